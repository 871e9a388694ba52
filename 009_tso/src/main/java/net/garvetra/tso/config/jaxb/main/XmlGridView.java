/*
 * Holds a column count and a row count for a grid layout, bound from the vColumns and vRows
 * elements. XmlConfiguration builds its defaults through the two-int constructor.
 */
package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "gridView")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlGridView {
    @XmlElement(name = "vColumns", required = true)
    private int vColumns;

    @XmlElement(name = "vRows", required = true)
    private int vRows;

    public int getColumns() {
        return vColumns;
    }

    public void setColumns(int columns) {
        vColumns = columns;
    }

    public int getRows() {
        return vRows;
    }

    public void setRows(int rows) {
        vRows = rows;
    }

    public XmlGridView(int vColumns, int vRows) {
        this.vColumns = vColumns;
        this.vRows = vRows;
    }

    /**
     * JAXB instantiates through this constructor, so a gridView element that lacks a child leaves
     * that count at 0.
     */
    public XmlGridView() {}
}
