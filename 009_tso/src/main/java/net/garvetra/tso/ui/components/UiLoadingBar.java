/*
 * Shows a loading bar as wide as the display and 80 pixels tall. A 100-pixel segment is drawn over
 * a nine-patch background and moves 20 pixels to the right on each one-second Swing Timer tick.
 * Once its left edge reaches the display width, the segment jumps back to the start.
 */
package net.garvetra.tso.ui.components;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.Timer;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.ui.utils.UiUtils;

public class UiLoadingBar extends JComponent 
{
	BufferedImage background;
	BufferedImage loading;
	
	public UiLoadingBar()
	{
		background = UiResources.getInstance().loadImage("bg_white");
		loading = UiResources.getInstance().loadImage("button_green_bg");
		setBounds(0, 0, UiResources.getInstance().displayWidth, 80);
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		UiUtils.drawNinePatchImage(g, new Rectangle(0, 0, getWidth(), getHeight()), background);
		UiUtils.drawNinePatchImage(g, new Rectangle(xStart, 0, xEnd - xStart, getHeight()), loading);
	}
	
	private int xStart;
	private int xEnd;
	private Timer repainter;
	
	{
		// The segment starts at the left edge and spans xStart to xEnd, 100 pixels.
		xStart = 0;
		xEnd = 100;
	}
	public void startLoading()
	{
		repainter = new Timer(1000, e -> 
		{
			xStart += 20;
			xEnd += 20;
			if(xStart >= UiResources.getInstance().displayWidth)
			{
				xStart = 0;
				xEnd = 100;
			}
			repaint();
		});
		repainter.start();
	}
	
	/**
	 * Stopping leaves the segment where it is, so a later startLoading resumes from that position.
	 */
	public void stopLoading()
	{
		if(repainter != null && repainter.isRunning())
			repainter.stop();
	}
}
