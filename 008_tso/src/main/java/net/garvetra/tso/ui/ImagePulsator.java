/*
 * Produces per-tick frames of an image that shrinks and regrows about its centre on a cosine
 * cycle. Each frame is drawn into a new canvas the same size as the source.
 */
package net.garvetra.tso.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class ImagePulsator {

	private BufferedImage sourceImage;
	private double amplitude;
	
	/**
	 * Must be non-zero, because getImage computes tick % periodTicks, which throws
	 * ArithmeticException on zero.
	 */
	private int periodTicks;
	
	public ImagePulsator(BufferedImage image, double amplitude, int periodTicks) {
		sourceImage = image;
		this.amplitude = amplitude;
		
		this.periodTicks = periodTicks;
	}
	
	public BufferedImage getImage(int tick) {
		// Every tick that is a multiple of the period returns the source image itself rather than
		// a new canvas, so drawing on that result alters the source.
		if (tick % periodTicks == 0) {
			return sourceImage;
		} else {
			// ratio runs from 1 at the period start down to 0 at mid-period, e.g. periodTicks 4,
			// tick 2 gives cos(pi) = -1 and ratio 0.
			double ratio = 0.5 + Math.cos(tick * 2 * Math.PI / periodTicks) / 2;
			
			// Scale falls from full size to amplitude times size, then the integer /2*2 rounds
			// down to even, e.g. width 100, amplitude 0.8, ratio 0 gives 80; 81 would become 80.
			int w = (int) Math.round(sourceImage.getWidth() * amplitude + sourceImage.getWidth() * (1 - amplitude) * ratio) / 2 * 2;
			int h = (int) Math.round(sourceImage.getHeight() * amplitude + sourceImage.getHeight() * (1 - amplitude) * ratio) / 2 * 2;
			
			BufferedImage img = new BufferedImage(sourceImage.getWidth(), sourceImage.getHeight(), sourceImage.getType());
			Graphics2D g2 = (Graphics2D) img.getGraphics();
			g2.setColor(new Color(255, 0, 0, 0));
			g2.fillRect(0, 0, img.getWidth(), img.getHeight());
			
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			
			// Scales the whole source into a w by h box centred in the canvas.
			g2.drawImage(sourceImage, 
						(img.getWidth() - w) / 2, (img.getHeight() - h) / 2, (img.getWidth() + w) / 2, (img.getHeight() + h) / 2, 
						0, 0, sourceImage.getWidth(), sourceImage.getHeight(), null);
			
			g2.dispose();
			
			return img;
		}
	}
}
