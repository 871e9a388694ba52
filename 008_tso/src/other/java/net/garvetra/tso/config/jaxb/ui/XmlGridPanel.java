/*
 * Maps a gridPanel element, adding row and column counts, x and y gaps and a vertical flag to the
 * inherited XmlScrollPanel mapping. Counts and gaps stay as raw strings. Each getter resolves
 * constants through the inherited constantsResolver and parses an int on every call.
 */
package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="gridPanel")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlGridPanel extends XmlScrollPanel {
	
	@XmlAttribute(name="gridRows", required=true)
	private String gridRows;
	
	@XmlAttribute(name="gridColumns", required=true)
	private String gridColumns;
	
	/**
	 * The default is the text 5, so it also passes through the resolver; when gapx is absent,
	 * getGapx returns 5.
	 */
	@XmlAttribute(name="gapx", required=false)
	private String gapx="5";
	
	@XmlAttribute(name="gapy", required=false)
	private String gapy="5";
	
	@XmlAttribute(name="vertical", required=false)
	private boolean vertical;

	/**
	 * Needs setConstantsResolver first; text that does not resolve to an integer throws
	 * NumberFormatException.
	 */
	public int getGridRows() {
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
