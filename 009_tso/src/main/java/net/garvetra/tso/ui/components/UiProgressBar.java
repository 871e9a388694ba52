/*
 * Draws a horizontal bar from images named by the XML scheme. The part left of the progress point
 * uses the third image, or the first when the third is null; the rest uses the first image.
 * setProgress keeps the value in 0..100 and repaints.
 */
package net.garvetra.tso.ui.components;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.XmlElement;
import net.garvetra.tso.config.jaxb.ui.XmlProgressBar;
import net.garvetra.tso.ui.utils.UiUtils;

public class UiProgressBar extends JComponent implements UiComponent {

	private XmlProgressBar xmlScheme;
	private BufferedImage[] background;
	private int progress;
	
	/**
	 * Creates UiProgressBar
	 * @param xmlScheme
	 */
	public UiProgressBar(XmlProgressBar xmlScheme) {
		this.xmlScheme = xmlScheme;
		
		if (xmlScheme.getBackground() != null) {
			UiResources resources = UiResources.getInstance();
			background = resources.loadImage3(xmlScheme.getBackground());
		}
	}

	@Override
	public String getId() {
		return xmlScheme.getId();
	}

	@Override
	public void componentAdded(UiCompositePanel container) {
	}

	@Override
	public void componentRemoved(UiCompositePanel container) {
	}

	@Override
	public XmlElement getScheme() {
		return xmlScheme;
	}

	@Override
	public void onFocus(boolean focused) {
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (xmlScheme == null) {
			return;
		}
		// With no background images in the scheme, nothing is drawn.
		if (background == null)
			return;
		
		BufferedImage img1 = background[0];
		BufferedImage img2 = background[2] == null ? background[0] : background[2];
		
		if (getWidth() <= 0)
			return;
		
		// Example: progress 40 on a 250-pixel width gives x = 100. Multiplying before dividing
		// keeps the integer result accurate to a pixel.
		int x = getProgress()*getWidth()/100;
		if (x > 0)
			UiUtils.drawNinePatchImage(g, new Rectangle(0, 0, x, getHeight()), img2);
		
		if (x < getWidth())
			UiUtils.drawNinePatchImage(g, new Rectangle(x, 0, getWidth()-x, getHeight()), img1);
	}

	protected int getProgress() {
		return progress;
	}
	
	public void setProgress(int value) {
		// Clamping turns 150 into 100 and -5 into 0, so x always stays within 0..width.
		progress = Math.max(0, Math.min(100, value));
		repaint();
	}
}
