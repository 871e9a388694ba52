/*
 * JAXB binding for the "gridPanel" element: a grid layout whose rows, columns and gaps are stored
 * as raw strings. Each numeric getter first passes its string through the inherited
 * constantsResolver, so values can refer to scheme constants, and then parses the result as an
 * int. The resolver therefore has to be set before any of these getters runs.
 */
package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "gridPanel")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class XmlGridPanel extends XmlScrollPanel {
    
    /**
     * Количество строк в сетке
     */
    @XmlAttribute(name = "gridRows", required = true)
    protected String gridRows;

    /**
     * Количество столбцов в сетке
     */
    @XmlAttribute(name = "gridColumns", required = true)
    protected String gridColumns;

    /**
     * Расстояние между элементами сетки по горизонтали
     */
    @XmlAttribute(name = "gapx", required = false)
    private String gapx = "5";

    /**
     * Расстояние между элементами сетки по вертикали
     */
    @XmlAttribute(name = "gapy", required = false)
    private String gapy = "5";
    
    /**
     * Optional flag. Left unset, it is false because that is the primitive default.
     */
    @XmlAttribute(name = "vertical", required = false)
    private boolean vertical;

    public int getGridRows() {
        // Integer.parseInt throws NumberFormatException if the resolved text is null or not a
        // whole number.
        return Integer.parseInt(constantsResolver.applyConstants(gridRows));
    }

    public void setGridRows(String gridRows) {
        this.gridRows = gridRows;
    }

    public int getGridColumns() {
        return Integer.parseInt(constantsResolver.applyConstants(gridColumns));
    }

    public void setGridColumns(String gridColumns) {
        this.gridColumns = gridColumns;
    }

    /**
     * When the gapx attribute is absent, the field keeps its "5" default string, which still goes
     * through the resolver before it is parsed. getGapy behaves the same way.
     */
    public int getGapx() {
        return Integer.parseInt(constantsResolver.applyConstants(gapx));
    }

    public void setGapx(String gapx) {
        this.gapx = gapx;
    }

    public int getGapy() {
        return Integer.parseInt(constantsResolver.applyConstants(gapy));
    }

    public void setGapy(String gapy) {
        this.gapy = gapy;
    }

    public boolean isVertical() {
        return vertical;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }
}
