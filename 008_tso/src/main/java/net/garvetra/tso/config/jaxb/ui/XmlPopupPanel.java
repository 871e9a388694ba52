/*
 * JAXB binding for a `popup` element: a panel with extra placement and sizing attributes. Absent
 * integer offsets default to 0, absent flags to false, and absent enums and strings stay null. The
 * optional `maxWidth` and `maxHeight` strings are turned into pixel limits only when a caller
 * passes the content size to `getMaxWidth` or `getMaxHeight`.
 */
package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="popup")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlPopupPanel extends XmlPanel {

	public static enum GluePoint {
		leftTop, leftBottom, rightTop, rightBottom, center, middleBottom, middleTop
	}
	
	public static enum GlueSize {
		width, height, both
	}
	
	@XmlAttribute(name="glue", required=false)
	private String glue;
	
	@XmlAttribute(name="deltaX", required=false)
	private int deltaX = 0;
	
	@XmlAttribute(name="deltaY", required=false)
	private int deltaY = 0;
	
	@XmlAttribute(name="deltaW", required=false)
	private int deltaW = 0;
	
	@XmlAttribute(name="deltaH", required=false)
	private int deltaH = 0;
	
	/**
	 * Neither point has a setter; JAXB writes these fields directly through field access, and an
	 * attribute value that is not one of the `GluePoint` constant names is not mapped to any
	 * constant.
	 */
	@XmlAttribute(name="popupPoint", required=false)
	private GluePoint popupPoint;
	
	@XmlAttribute(name="gluePoint", required=false)
	private GluePoint gluePoint;
	
	@XmlAttribute(name="hideOnOutClick")
	private boolean hideOnOutClick;

	@XmlAttribute(name="glueSize")
	private GlueSize glueSize;

	@XmlAttribute(name="maxHeight")
	private String maxHeight;

	@XmlAttribute(name="maxWidth")
	private String maxWidth;
	

	public String getGlue() {
		return glue;
	}

	public void setGlue(String glue) {
		this.glue = glue;
	}

	public int getDeltaX() {
		return deltaX;
	}

	public void setDeltaX(int deltaX) {
		this.deltaX = deltaX;
	}

	public int getDeltaY() {
		return deltaY;
	}

	public void setDeltaY(int deltaY) {
		this.deltaY = deltaY;
	}

	public int getDeltaW() {
		return deltaW;
	}

	public void setDeltaW(int deltaW) {
		this.deltaW = deltaW;
	}

	public int getDeltaH() {
		return deltaH;
	}

	public void setDeltaH(int deltaH) {
		this.deltaH = deltaH;
	}

	public GluePoint getPopupPoint() {
		return popupPoint;
	}

	public GluePoint getGluePoint() {
		return gluePoint;
	}

	public boolean isHideOnOutClick() {
		return hideOnOutClick;
	}

	public void setHideOnOutClick(boolean hideOnOutClick) {
		this.hideOnOutClick = hideOnOutClick;
	}

	public GlueSize getGlueSize() {
		return glueSize;
	}

	public void setGlueSize(GlueSize glueSize) {
		this.glueSize = glueSize;
	}
	
	/**
	 * Null `maxWidth` means no limit, so the content width comes back unchanged. A trailing `%`
	 * scales the content width with integer division: "50%" with 801 gives 400. Any other value is
	 * an absolute width: "300" gives 300 whatever the content width. Text that is not an integer
	 * makes `parseInt` throw `NumberFormatException`.
	 */
	public int getMaxWidth (int contentWidth) {
		if (maxWidth == null)
			return contentWidth;
		if (maxWidth.endsWith("%")) 
			return (contentWidth * Integer.parseInt(maxWidth.substring(0, maxWidth.length()-1))) / 100;
		else
			return Integer.parseInt(maxWidth);
	}

	/**
	 * Uses the same rules as `getMaxWidth`: "25%" with a content height of 600 gives 150.
	 */
	public int getMaxHeight (int contentHeight) {
		if (maxHeight == null) 
			return contentHeight;
		if (maxHeight.endsWith("%"))
			return (contentHeight * Integer.parseInt(maxHeight.substring(0, maxHeight.length()-1))) / 100;
		else 
			return Integer.parseInt(maxHeight);
	}
	
}
