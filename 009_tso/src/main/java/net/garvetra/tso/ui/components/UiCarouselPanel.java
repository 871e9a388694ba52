/*
 * Shows an endless horizontal strip of the model's images, with the centred one fully opaque and
 * its neighbours fading out. The only position state is `offset`, a pixel position on a ring
 * `count*imageSpace` wide. Dragging changes `offset` directly. `scrollLeft`, `scrollRight`, clicks
 * and drag release set the target `scrollTo` under the panel's monitor and wake a daemon thread.
 * That thread animates `offset` toward the target in fixed steps and repaints each frame.
 * `paintComponent` maps `offset` back to image indices and x positions.
 */
package net.garvetra.tso.ui.components;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.config.jaxb.ui.XmlCarousel;
import net.garvetra.tso.ui.model.CarouselModel;

/**
 * Horizontal image carousel
 */
public class UiCarouselPanel extends TsoPanel {
	private static final long serialVersionUID = 1L;
	public static final int FPS = 50;
	public static final int SCROLL_SIZE = 20;
	
	/**
	 * Lowest alpha an image gets: alpha falls linearly from 1 at the centre and reaches this value
	 * one image width away.
	 */
	private double fadeRatio = 0.3;
	private double scaleRatio = 0.7;
	private Point dragPoint;
	private int hGap = 0;
	/**
	 * Scroll position in pixels; `move` keeps it within [0, count*imageSpace], so image `k` is
	 * centred when offset equals `k*imageSpace`.
	 */
	private int offset;
	private int imageWidth = 500;
	private int imageHeight = 200;
	private int imageSpace = imageWidth + hGap;
	/**
	 * Target offset for the scroll thread; null means no animation is pending, and mouse presses
	 * are ignored while it is set.
	 */
	private Integer scrollTo = null;
	private ScrollThread scrollThread;
	private CarouselModel carouselModel;
	private int relImageHeight;
	private double imageProportion;
	private Point originalDragPoint; 
	/**
	 * Compared with a squared distance, so a release within about 3 pixels of the press counts as
	 * a click, not a drag.
	 */
	private static final int DRAG_PROXIMITY = 10;
	
	/**
	 * Sleeps on the panel's monitor until `scrollTo` is set, then moves the offset 20 px every 20
	 * ms until it matches, and clears `scrollTo` when done.
	 */
	private class ScrollThread extends Thread {
		public ScrollThread() { 
			setDaemon(true); 
		}
		
		@Override
		public void run() {
			try {
				while (!isInterrupted()) {
					synchronized (UiCarouselPanel.this) {
						while (scrollTo == null) {
							UiCarouselPanel.this.wait();
						}
					}
					int direction;
					if (scrollTo > offset) {
						// Takes the shorter way round the ring: with 4 images of 300 px (ring
						// 1200, half 600), going from 0 to 900 gives a gap of 900, not under 600,
						// so it scrolls backwards and `move` wraps 0 to 1180.
						if (scrollTo - offset < carouselModel.getImagesCount()*imageSpace/2) {
							direction = 1;
						} else {
							direction = -1;
						}
					} else {
						if (offset - scrollTo < carouselModel.getImagesCount()*imageSpace/2) {
							direction = -1;
						} else {
							direction = 1;
						}
					}
					while (offset != scrollTo) {
						// Snaps the last partial step so the loop ends exactly on the target
						// instead of overshooting by up to SCROLL_SIZE.
						if (Math.abs(offset - scrollTo) <= SCROLL_SIZE) {
							offset = scrollTo;
						} else {
							move(direction * SCROLL_SIZE);
						}
						repaint();
						sleep(1000 / FPS);
					}	
					scrollTo = null;
				}
			} catch (InterruptedException e) {
			}
		}
	}

	public UiCarouselPanel(XmlCarousel scheme) {
		super(scheme);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		setOpaque(false);
		if (!(model instanceof CarouselModel)) {
			throw new UiSchemeErrorException(String.format("'%s' is not a carousel model", model));
		}
		carouselModel = (CarouselModel) model;
		scrollThread = new ScrollThread();
		scrollThread.start();
		
		// Image height as a percentage of panel height, applied in `reshape` together with the
		// width/height proportion.
		relImageHeight = scheme.getImageHeight();
		imageProportion = scheme.getProportion();
	}
	
	@Override
	public void addNotify() {
		super.addNotify();
		// Starts a fresh thread when the panel is added again after `removeNotify` interrupted and
		// dropped the previous one.
		if (scrollThread == null) {
			scrollThread = new ScrollThread();
			scrollThread.start();
		}
	}

	@Override
	public void removeNotify() {
		if (scrollThread != null) {
			scrollThread.interrupt();
			scrollThread = null;
		}
		super.removeNotify();
	}

	@Override
	public void reshape(int x, int y, int w, int h) {
		if (w > 0 && h > 0) {
			// Example: height 300, relImageHeight 50 and proportion 2.0 give images 150 high and
			// 300 wide, so imageSpace is 300.
			imageHeight = h * relImageHeight / 100;
			imageWidth = (int)(((double)imageHeight)*imageProportion); 
			imageSpace = imageWidth + hGap;
			// Resets the offset because its old value was measured in the previous imageSpace.
			offset = 0;
		}
		super.reshape(x, y, w, h);
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		if (carouselModel.getImagesCount() == 0) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); 
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		int cX = getWidth()/2;
		// Example with width 800, imageSpace 300 and offset 450: nImage 1, rel -150, so image 1 is
		// centred at x 250. The back-step below then starts the drawing at image 0 at x -50.
		int nImage = offset / imageSpace;
		int rel = -offset + nImage*imageSpace; 
		nImage %= carouselModel.getImagesCount();
		
		int x = cX + rel; 
		// Step back to the leftmost image that is still visible
		while(x - imageSpace > -imageWidth/2) {
			nImage = (nImage + carouselModel.getImagesCount() - 1) % carouselModel.getImagesCount();
			x -= imageSpace;
		}
		// Draws image centres from the leftmost one up to half an image past the right edge,
		// wrapping indices modulo the image count.
		while(x < getWidth() + imageWidth/2) {
			double scale = 1;
			// Example with width 300 and fadeRatio 0.3: an image 150 px from the centre gets 1 -
			// 0.5*0.7 = 0.65.
			double alfa = Math.max(fadeRatio, 1 - ((double)Math.abs(x - cX))/imageWidth * (1-fadeRatio));
			drawByCenter(g2, nImage, x, getHeight()/2, scale, alfa);	
			nImage = (nImage + 1) % carouselModel.getImagesCount();
			x += imageSpace;
		}
	}
	
	private void drawByCenter(Graphics2D g2, int nImage, int cx, int cy, double scale, double alfa) {
		BufferedImage img = carouselModel.getImage(nImage);
		Composite oldComposite = g2.getComposite();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) alfa));
		g2.drawImage(img, cx - (int)(imageWidth*scale/2), cy - (int)(imageHeight*scale/2), 
				(int)(imageWidth*scale), (int)(imageHeight*scale), null);
		g2.setComposite(oldComposite);
	}
	
	public void scrollLeft() {
		if (carouselModel.getImagesCount() == 0) {
			return;
		}
		synchronized (this) {
			// Offset is never negative, so the cast floors. With 4 images at offset 0, the target
			// is image 3, which the thread reaches by wrapping backwards.
			int n = (int) (((double) offset) / imageSpace);
			scrollTo = ((n + carouselModel.getImagesCount() - 1) % carouselModel.getImagesCount()) * imageSpace;
			notifyAll();
		}
	}

	public void scrollRight() {
		if (carouselModel.getImagesCount() == 0) {
			return;
		}
		synchronized (this) {
			int n = (int) (((double) offset) / imageSpace);
			scrollTo = ((n + 1) % carouselModel.getImagesCount()) * imageSpace;
			notifyAll();
		}
	}
	
	@Override
	protected void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED && e.getButton()==MouseEvent.BUTTON1) {
			// Drags start only when no scroll animation is pending, so a drag cannot fight the
			// thread over `offset`.
			if (scrollTo == null) {
				dragPoint = e.getPoint();
				originalDragPoint = e.getPoint();
			}
		} else if (e.getID() == MouseEvent.MOUSE_RELEASED && e.getButton()==MouseEvent.BUTTON1 && dragPoint != null) {
			if (e.getPoint().distanceSq(originalDragPoint) < DRAG_PROXIMITY) {
				dragPoint = null;
				imageClicked(e);
			} else {
				dragPoint = null;
				if (scrollTo == null) {
					// Snaps to the nearest image. Offset 1100 with imageSpace 300 rounds to 4, so
					// the target is 1200, which `move` allows as the ring end.
					int n = (int) Math.round(((double) offset) / imageSpace);
					synchronized (this) {
						scrollTo = n * imageSpace;
						notifyAll();
					}
				}
			}
		}
	}
	
	private void imageClicked(MouseEvent sourceEvent) {
		if (carouselModel.getImagesCount() == 0) {
			return;
		}
		// Adding `count*imageSpace` keeps the value positive before rounding. Example: offset 0,
		// width 800, click at x 700, imageSpace 300, 4 images: 1500/300 = 5, plus 4 gives 9, mod 4
		// gives image 1.
		int nClickedImage = ((int) Math.round((double)(offset + sourceEvent.getPoint().x - getWidth()/2 + carouselModel.getImagesCount()*imageSpace)/imageSpace) + carouselModel.getImagesCount()) % carouselModel.getImagesCount();
		int nCurrentImage = offset/imageSpace;
		if (nClickedImage != nCurrentImage) {
			synchronized (this) {
				scrollTo = nClickedImage*imageSpace;
				notifyAll();
			}
		} else {
			carouselModel.imageClicked(nCurrentImage);
		}
	}

	@Override
	protected void processMouseMotionEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_DRAGGED && dragPoint != null) {
			if (dragPoint != null) {
				// Pointer moving left gives a positive delta, so the strip follows the pointer.
				move(dragPoint.x - e.getPoint().x);
				dragPoint = e.getPoint();
				repaint();
			}
		} else {
			super.processMouseMotionEvent(e);
		}
	}
	
	private void move(int delta) {
		// Wraps by one ring length, which is enough as long as a single delta is smaller than the
		// ring.
		offset += delta;
		if (offset < 0) {
			offset += carouselModel.getImagesCount()*imageSpace;
		}
		if (offset > carouselModel.getImagesCount()*imageSpace) {
			offset -= carouselModel.getImagesCount()*imageSpace;
		}
	}
	
}
