/*
 * JAXB binding for a `scrollPanel` element: a panel that also carries a scroller width, a scroller
 * colour, a scroller alpha and a wheel flag; the colour and alpha are combined on read.
 */
package net.garvetra.tso.config.jaxb.ui;

import java.awt.Color;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement (name="scrollPanel")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlScrollPanel extends XmlPanel {
	
	@XmlAttribute(name="scrollerWidth", required=false)
	private int scrollerWidth = 0;
	
	@XmlAttribute(name="scrollerColor", required=false)
	private String scrollerColor = "#000000";
	
	@XmlAttribute(name="scrollerAlfa", required=false)
	private int scrollerAlfa = 0;

	@XmlAttribute(name="wheel")
	private boolean useWheel;

	public int getScrollerWidth() {
		return scrollerWidth;
	}

	public void setScrollerWidth(int scrollerWidth) {
		this.scrollerWidth = scrollerWidth;
	}

	public void setScrollerColor(String scrollerColor) {
		this.scrollerColor = scrollerColor;
	}

	public void setScrollerAlfa(int scrollerAlfa) {
		this.scrollerAlfa = scrollerAlfa;
	}

	// `Color.decode` parses the hex string, and its RGB parts are rebuilt with `scrollerAlfa` as
	// alpha. For example, "#FF0000" with alfa 128 gives half-transparent red. The default alfa of
	// 0 is fully transparent. Alpha outside 0–255 makes the `Color` constructor throw, and a
	// malformed colour string makes `decode` throw.
	public Color getScrollerColor() {
		Color c = Color.decode(scrollerColor);
		return new Color (c.getRed(), c.getGreen(), c.getBlue(), scrollerAlfa);
	}

	public boolean isUseWheel() {
		return useWheel;
	}

}
