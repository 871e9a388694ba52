/*
 * Keeps a single scroll offset along one axis and leaves the moving of content to subclasses
 * through shift, getContentLength and lengthChanged. Presses and drags set the offset directly,
 * clamped to EDGE_SCROLL beyond either end. A release either starts a decelerating fling or eases
 * back to a snapped offset. Animated scrolls run on a Swing timer whose ScrollThread listener
 * recomputes the offset each tick from a constant deceleration of SLOW_FACTOR. A round-capped
 * thumb is painted over the children.
 */
package net.garvetra.tso.ui.components;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.RepaintManager;
import javax.swing.Timer;
import javax.swing.border.Border;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.ui.XmlScrollPanel;

/**
 * Scrollable component with elasticity, inertia and mouse drag. Can go beyond
 * the scrollable area and snap to edges. The panel can be either horizontally or
 * vertically-scrollable, but not both
 **/
abstract public class BaseScrollablePanel extends TsoPanel implements MouseInterceptor {

	private static final long serialVersionUID = 1L;
	protected int EDGE_SCROLL = 80; // maximum overscrolling
	protected int SLOW_FACTOR = 1000; // linear slow-down of scrolling,
	// pixels/s^2
	protected int SCROLL_PROXIMITY = 15; // Proximity in pixels before triggering
	// scroll
	protected int MIN_AUTOSCROLL_SPEED = 200;
	protected int offset; // current scroll position
	private Point dragPoint; // mouse drag start point
	private int dragOffset; // offset on mouse drag start
	/**
	 * Set once a drag moves more than SCROLL_PROXIMITY from the press offset, and cleared on each
	 * press.
	 */
	public boolean dragged; // whether the panel is dragged
	private long lastKineticTime; // timer tick when computing
	// kineticSpeed
	private int kineticSpeed;
	/**
	 * Position sampled at lastKineticTime. Speeds derived from it are positive toward larger
	 * offsets.
	 */
	private Point lastKineticPoint;
	private Orientation orientation;

	public static enum Orientation {
		vertical, horizontal
	};

	private Timer scrollTimer;
	private ScrollThread scroller;

	private int scrollBarWidth;
	private Color scrollBarColor;

	/** scrollers paint **/
	int sbwDiv2;
	/**
	 * For example, a width of 8 gives 4 and 3. These offset the round-capped line from the right
	 * (or bottom) edge and from both ends.
	 */
	int sbwDiv2Min1;

	public BaseScrollablePanel(XmlScrollPanel scheme, Orientation orientation) {
		super(scheme);
		this.orientation = orientation;
		setDoubleBuffered(true);

		scroller = new ScrollThread();
		// The initial delay of 0 makes the first animation step run as soon as the timer starts.
		scrollTimer = new Timer(1000 / Main.refreshRate, scroller);
		scrollTimer.setInitialDelay(0);

		scrollBarWidth = scheme.getScrollerWidth();
		scrollBarColor = scheme.getScrollerColor();

		// With a width of zero or less, both half-widths stay 0 and paintScroller draws nothing.
		if (scrollBarWidth > 0) {
			sbwDiv2 = scrollBarWidth / 2;
			sbwDiv2Min1 = scrollBarWidth / 2 - 1;
		}

		// Enabling these events lets the process methods below receive them without any listeners.
		// Wheel events are enabled only when the scheme asks for them.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

		if (scheme.isUseWheel()) {
			enableEvents(AWTEvent.MOUSE_WHEEL_EVENT_MASK);
		}
	}

	@Override
	protected void processMouseWheelEvent(MouseWheelEvent e) {
		if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
			stopScrolling();
			// Each wheel notch moves 20 px, clamped between 0 and the content overflow. For
			// example, offset 100 with rotation 3 gives 160. When the content fits, the upper
			// bound is negative and the result is 0.
			shift(Math.max(0, Math.min(offset + e.getWheelRotation() * 20, getContentLength() - getContainerLength())));
		}
	}

	protected int getContainerLength() {
		return orientation == Orientation.vertical ? getHeight() : getWidth();
	}

	public void stopScrolling() {
		if (scrollTimer.isRunning()) {
			scroller.stop();
		}
	}

	public void reset() {
		stopScrolling();
		shift(0);
	}

	boolean addToDirty = false;

	@Override
	protected void paintChildren(Graphics g) {
		super.paintChildren(g);

		// Runs only on the first paint: if there is a border, it resets the clip to the whole
		// panel and marks the whole panel dirty so it is repainted in full.
		if (!addToDirty) {
			Graphics2D g2 = (Graphics2D) g;
			Border border = getBorder();
			if (border != null) {
				g2.setClip(0, 0, getWidth(), getHeight());
				RepaintManager.currentManager(this).addDirtyRegion(this, 0, 0, getWidth(), getHeight());
			}
			addToDirty = true;
		}

		paintScroller(g);
	}

	protected void paintScroller(Graphics g) {
		// No thumb is drawn when the scroll bar width is zero or less, or when the content fits.
		if (scrollBarWidth <= 0 || getMaxOffset() <= 0)
			return;
		// The thumb is proportional to the visible fraction, with a minimum of 20 px. For example,
		// length 400 and maxOffset 600 give 160. At offset 300 the thumb starts at 300·240/600 =
		// 120.
		int scrollLength = Math.max(20, getContainerLength() * getContainerLength() / (getContainerLength() + getMaxOffset()));
		int scrollPos = offset * (getContainerLength() - scrollLength) / getMaxOffset();
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(scrollBarColor);
		g2.setStroke(new BasicStroke(scrollBarWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

		// Both ends are pulled in by half the width, so the round caps end exactly at the thumb's
		// bounds.
		if (orientation == Orientation.vertical)
			g2.drawLine(getWidth() - sbwDiv2Min1, scrollPos + sbwDiv2, getWidth() - sbwDiv2Min1,
					scrollPos + scrollLength - sbwDiv2);
		else
			g2.drawLine(scrollPos + sbwDiv2, getHeight() - sbwDiv2Min1, scrollPos + scrollLength - sbwDiv2,
					getHeight() - sbwDiv2Min1);
	}

	// Mouse guard implementation
	private int getCoord(Point p) {
		return orientation == Orientation.vertical ? p.y : p.x;
	}

	/**
	 * Press offset plus the distance moved against the drag. A move farther than one container
	 * length counts as exactly one length. The result is then clamped between -EDGE_SCROLL and
	 * maxOffset+EDGE_SCROLL. For example, press offset 100 and a drag up of 50 px give 150. With
	 * maxOffset 600 and EDGE_SCROLL 80, a value of 700 becomes 680.
	 */
	protected int calcDragOfs(Point p) {
		int newOfs;
		if (getCoord(dragPoint) - getCoord(p) > getContainerLength()) {
			newOfs = dragOffset + getContainerLength();
		} else if (getCoord(p) - getCoord(dragPoint) > getContainerLength()) {
			newOfs = dragOffset - getContainerLength();
		} else {
			newOfs = dragOffset + getCoord(dragPoint) - getCoord(p);
		}
		if (newOfs < -EDGE_SCROLL) {
			newOfs = -EDGE_SCROLL;
		} else if (newOfs > getMaxOffset() + EDGE_SCROLL) {
			newOfs = getMaxOffset() + EDGE_SCROLL;
		}
		return newOfs;
	}

	public void processMouseEvent(MouseEvent e) {
		// Only button 1 starts a drag. It stops any animation and records the base offset, the
		// base point and the first speed sample.
		if (e.getID() == MouseEvent.MOUSE_PRESSED && e.getButton() == MouseEvent.BUTTON1) {
			stopScrolling(); // stop
			dragOffset = offset; // save current offset
			dragPoint = e.getPoint(); // save drag start point
			dragged = false;
			kineticSpeed = 0;
			lastKineticPoint = e.getPoint();
			lastKineticTime = System.currentTimeMillis();
		} else if (e.getID() == MouseEvent.MOUSE_RELEASED && dragPoint != null) {
			// A release that never passed SCROLL_PROXIMITY starts no fling; the panel settles at the
			// snapped drag position.
			if (dragged) {
				// An older sample is replaced by the speed since it, so holding still before release
				// starts no fling.
				long now = System.currentTimeMillis();
				// For example, a sample taken 200 ms earlier with 60 px moved gives 1000·60/200 =
				// 300 px/s.
				if (now - lastKineticTime > 100) {
					kineticSpeed = (int) (1000 * (getCoord(lastKineticPoint) - getCoord(e.getPoint())) / (now - lastKineticTime));
				}
				// Caps the fling at two container lengths per second. For example, a length of 400
				// caps it at ±800.
				int autoScrollSpeed = kineticSpeed < 0 ? Math.max(kineticSpeed, -getContainerLength() * 2)
						: Math.min(kineticSpeed, getContainerLength() * 2);
				// A fling needs at least MIN_AUTOSCROLL_SPEED and room left in its direction.
				if (Math.abs(autoScrollSpeed) >= MIN_AUTOSCROLL_SPEED && //
						(autoScrollSpeed > 0 ? offset < getMaxOffset() : true) && //
						(autoScrollSpeed < 0 ? offset > 0 : true)) {
					startSnappedScroll(autoScrollSpeed); // continue with inertia
				} else {
					scrollTo(snapOffset(calcDragOfs(e.getPoint()))); // snap to area
				}
			} else {
				scrollTo(snapOffset(calcDragOfs(e.getPoint())));
			}
			// Clearing the drag point makes later motion and release events ignored until the next
			// press.
			dragPoint = null;
		}
	}

	public void processMouseMotionEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_DRAGGED && dragPoint != null) {
			if (dragPoint != null) {
				long now = System.currentTimeMillis();
				if (now - lastKineticTime > 100) {
					// Samples come at least 100 ms apart, and the move is scaled by 10 as if
					// exactly 100 ms had passed.
					kineticSpeed = (getCoord(lastKineticPoint) - getCoord(e.getPoint())) * 10;
					lastKineticTime = now;
					lastKineticPoint = e.getPoint();
				}
				int newOfs = calcDragOfs(e.getPoint());
				if (Math.abs(newOfs - dragOffset) > SCROLL_PROXIMITY) {
					dragged = true;
				}
				shift(newOfs);
			}
		}
	}

	public void setScrollPosition(int scrollPosition) {
		stopScrolling();
		shift(snapOffset(scrollPosition));
	}

	public int getScrollPosition() {
		return snapOffset(offset);
	}

	public void scrollLess() {
		System.out.println("scrollLess");
		scrollTo(snapOffset(offset - getContainerLength()));
	}

	public void scrollMore() {
		scrollTo(snapOffset(offset + getContainerLength()));
	}

	protected abstract void shift(int o); // implement in sub-class

	protected abstract int getContentLength();// implement in sub-class

	/**
	 * Zero when the content fits in the container.
	 */
	protected int getMaxOffset() {
		return Math.max(0, getContentLength() - getContainerLength());
	}

	protected void startSnappedScroll(int speed) {
		if (speed == 0)
			return;
		// Stopping distance v²/(2·SLOW_FACTOR), signed like the speed and using integer division.
		// For example, speed 800 with SLOW_FACTOR 1000 gives 640000/2000 = 320 px.
		int len = (int) ((speed * speed / (2 * SLOW_FACTOR)) * (Math.abs(speed) / speed));
		int newOfs = offset + len;
		scrollTo(snapOffset(newOfs));
	}

	protected int snapOffset(int newOfs) {
		// Every snap in this class goes through this method, so an override changes all of them.
		return newOfs; // Can be overrided
	}

	protected void startScroll(int speed) {
		stopScrolling();
		scroller.start((double) speed, getMaxOffset());
	}

	public void scrollTo(int newOffset) {
		if (newOffset == offset) {
			return;
		}
		int o = snapOffset(newOffset);
		// Inverts the stopping distance: v = √(2·SLOW_FACTOR·d), using the snapped distance for d
		// and the unsnapped direction for the sign. For example, a distance of 320 gives √640000 =
		// 800. ScrollThread then stops after exactly that distance.
		int speed = (int) Math.sqrt(Math.abs(o - offset) * SLOW_FACTOR * 2) * Math.abs(newOffset - offset)
				/ (newOffset - offset);
		// A speed of 0 happens when the snapped target equals the current offset, and then nothing
		// starts.
		if (speed != 0) {
			startScroll(speed);
		}
	}

	protected abstract void lengthChanged(int l);

	/**
	 * A length change along the scroll axis stops the animation and notifies the subclass before
	 * super.reshape, so the size getters still return the old size there.
	 */
	public void reshape(int x, int y, int w, int h) {
		if (orientation == Orientation.vertical) {
			if (getHeight() != h) {
				stopScrolling();
				lengthChanged(h);
			}
		} else {
			if (getWidth() != w) {
				stopScrolling();
				lengthChanged(w);
			}
		}
		super.reshape(x, y, w, h);
	}

	/** The scene scrolling process **/
	public class ScrollThread implements ActionListener {
		private int startOfs;
		private double time = 0;
		private double scrollSpeed;
		private int scrollMaxOffset;

		/**
		 * The bound is fixed when the scroll starts and is not read again while it runs.
		 */
		public void start(double speed, int scrollMaxOffset) {
			time = 0;
			scrollSpeed = speed;
			this.scrollMaxOffset = scrollMaxOffset;
			startOfs = offset;
			scrollTimer.start();
		}

		public void stop() {
			scrollTimer.stop();
			scrollSpeed = 0;
		}

		public void actionPerformed(ActionEvent e) {
			// The timer is stopped on the tick after a scroll ends, because ending a scroll only
			// sets the speed to 0.
			if (scrollSpeed == 0) {
				scrollTimer.stop();
				return;
			}
			// Offset = start + (|v| − a·t/2)·t, signed like v. For example, v 800, a 1000 and t
			// 0.4 s give (800 − 200)·0.4 = 240.
			int o = startOfs + (int) ((Math.abs(scrollSpeed) - SLOW_FACTOR * time / 2) * time
					* (Math.abs(scrollSpeed) / scrollSpeed));
			// Stops at 0 or at scrollMaxOffset, whichever end lies in the direction of travel.
			if (scrollSpeed < 0 && o <= 0) {
				o = 0;
				scrollSpeed = 0;
			} else if (scrollSpeed > 0 && o >= scrollMaxOffset) {
				o = scrollMaxOffset;
				scrollSpeed = 0;
			}
			shift(o);
			// Ends at the apex, where t reaches |v|/a. For example, v 800 gives 0.8 s and 320 px
			// covered.
			if (Math.abs(scrollSpeed) - SLOW_FACTOR * time <= 0) {
				scrollSpeed = 0;
				return;
			}
			// Advances one timer period in seconds.
			time += 1.0 / Main.refreshRate;
		}
	}
}
