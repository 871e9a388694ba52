/*
 * Abstract panel that scrolls its content along one axis by left-button drag, release flings, the
 * mouse wheel and paging calls. Subclasses move the content in shift, report its size in
 * getContentLength, react to resizes in lengthChanged, and may round targets in snapOffset. A
 * press records the start point. Drags call shift directly, with overscroll allowed up to
 * EDGE_SCROLL past either end. A release either flings through startSnappedScroll or settles
 * through scrollTo. Both of those end in startScroll, where ScrollThread, driven by a Swing Timer,
 * decelerates at SLOW_FACTOR until the target is reached. The offset field is never assigned in
 * this class, so every method reads it as whatever position shift implementations store.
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

abstract public class BaseScrollablePanel extends TsoPanel implements MouseInterceptor {
    public enum Orientation { vertical, horizontal }

    /**
     * Maximum distance in pixels a drag may pull the content past either end; calcDragOfs clamps
     * to it.
     */
    protected int EDGE_SCROLL = 80;
	/**
	 * Constant deceleration for animated scrolls; scrollTo and startSnappedScroll derive speeds
	 * and distances from it.
	 */
	protected int SLOW_FACTOR = 1000;		// pixels/sec^2
	/**
	 * Compared against the change in offset computed by calcDragOfs, not the raw pointer distance.
	 */
	protected int SCROLL_PROXIMITY = 15;		// drag proximity in pixels to scrolling to occur
	/**
	 * Minimum release speed, in pixels per second, for a release to start a fling.
	 */
	protected int MIN_AUTOSCROLL_SPEED = 200;

    protected int offset;
    /**
     * Stays null until the first left-button press; drag and release handling are skipped while it
     * is null.
     */
    private Point dragPoint;
    /**
     * Offset at the moment of the press; drag offsets are computed relative to it.
     */
    private int dragOffset;
    private boolean dragged;
    /**
     * Time, speed in pixels per second, and pointer position of the latest speed sample; sampling
     * happens at most every 100 ms.
     */
    private long lastKineticTime;
    private int kineticSpeed;
    private Point lastKineticPoint;
    private Orientation orientation;	// work in horizontal or vertical orientation? 

    /**
     * Fires every 1000 / Main.refreshRate ms, with scroller as its only listener.
     */
    private Timer scrollTimer;
	private ScrollThread scroller;

    private int scrollBarWidth;
    private Color scrollBarColor;
	
	/**
	 * Not a thread: an ActionListener run by the Swing Timer on the event dispatch thread, moving
	 * offset under constant deceleration.
	 */
	public class ScrollThread implements ActionListener {
        private int startOfs;
        /**
         * Seconds elapsed since start, advanced by one tick period on each tick.
         */
        private double time = 0;
	    /**
	     * Signed launch speed in pixels per second; zero means the animation is finished.
	     */
	    private double scrollSpeed;
	    private int scrollMaxOffset;
	    
	    /**
	     * Takes the current offset as the origin and resets time, so each animation starts fresh
	     * from wherever the content currently is.
	     */
	    public void start(double speed, int scrollMaxOffset) {
            time = 0;
	        scrollSpeed = speed;
	        this.scrollMaxOffset = scrollMaxOffset;
	        startOfs = offset;
	        scrollTimer.start();
	    }
        
	    /**
	     * Zeroing the speed also makes any tick that is already queued stop the timer instead of
	     * moving the content.
	     */
	    public void stop() {
	        scrollTimer.stop();
	        scrollSpeed = 0;
	    }

		@Override
        public void actionPerformed(ActionEvent e) {
            if (scrollSpeed == 0) {
                scrollTimer.stop();
                return;
            }

            // Distance is v*t - SLOW_FACTOR*t²/2 with the sign of the speed. With speed 400 and
            // time 0.2, that gives (400 - 100) * 0.2 = 60 pixels past startOfs.
            int o = startOfs + (int)((Math.abs(scrollSpeed) - SLOW_FACTOR * time / 2) * time * (Math.abs(scrollSpeed) / scrollSpeed));
            // Stops the animation exactly at 0 or at the maximum offset captured in start,
            // whichever end it is heading toward.
            if (scrollSpeed < 0 && o <= 0) {
                o = 0;
                scrollSpeed = 0;
            } else if (scrollSpeed > 0 && o >= scrollMaxOffset) {
                o = scrollMaxOffset;
                scrollSpeed = 0;
            }
            shift(o);

            // Velocity v - SLOW_FACTOR*t has reached zero. For speed 400 this happens at t = 0.4,
            // after 80 pixels, and the next tick then stops the timer.
            if (Math.abs(scrollSpeed) - SLOW_FACTOR * time <= 0) {
                scrollSpeed = 0;
                return;
            }                
            time += 1 / (double)Main.refreshRate;
        }
    }

	public BaseScrollablePanel(XmlScrollPanel scheme, Orientation orientation) {
	    super(scheme);
		this.orientation = orientation;
	    
        setDoubleBuffered(true);
		
        scroller = new ScrollThread();
        scrollTimer = new Timer(1000 / Main.refreshRate, scroller);
        // A zero initial delay makes the first tick run right away, at time 0.
        scrollTimer.setInitialDelay(0);

        scrollBarWidth = scheme.getScrollerWidth();
        scrollBarColor = scheme.getScrollerColor();

        // Enabling events lets the process*Event overrides receive mouse input without any
        // listener being registered; wheel input is enabled only when the scheme asks for it.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        if (scheme.isUseWheel()) {
            enableEvents(AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        }
	}

    @Override
    protected void processMouseWheelEvent(MouseWheelEvent e) {
        if (e.getScrollType() != MouseWheelEvent.WHEEL_UNIT_SCROLL) {
            return;
        }
        stopScrolling();
        shift(Math.max(0, Math.min(offset + 20 * e.getWheelRotation(), getContentLength() - getContainerLength())));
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

	/**
	 * The scroller is painted after the children so it appears on top of them.
	 */
	protected void paintChildren(Graphics g) {
	    super.paintChildren(g);
        Graphics2D g2 = (Graphics2D)g;

        // with a border, reset the clip and mark the whole panel for repainting
		Border border = getBorder();
		if (border != null) {
            g2.setClip(0, 0, getWidth(), getHeight());

    		RepaintManager.currentManager(this).addDirtyRegion(this, 0, 0, getWidth(), getHeight());
	    }
        
        paintScroller(g);
    }

    protected void paintScroller(Graphics g) {
        if (this.scrollBarWidth > 0 && getMaxOffset() > 0) {
            // Thumb length is proportional to the visible share, with a minimum of 20. Length 400
            // and max offset 400 give 200.
            int scrollLength = Math.max(20, getContainerLength() * getContainerLength() / (getContainerLength() + getMaxOffset()));
            // Maps offset 0..max onto 0..(container - thumb). With container 400, thumb 200, max
            // 400 and offset 200, the thumb starts at 200 * 200 / 400 = 100.
            int scrollPos = offset * (getContainerLength() - scrollLength) / getMaxOffset();

            Graphics2D g2 = (Graphics2D)g;
            g2.setColor(scrollBarColor);
            g2.setStroke(new BasicStroke(scrollBarWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            if (orientation == Orientation.vertical) {
                // Ends are inset by half the stroke width because round caps extend the line by
                // that much; the bar sits along the right edge here and along the bottom edge in
                // the horizontal case.
                g2.drawLine(getWidth()-scrollBarWidth/2-1, scrollPos + scrollBarWidth/2, getWidth()-scrollBarWidth/2-1, scrollPos + scrollLength - scrollBarWidth/2);
            } else {
                g2.drawLine(scrollPos + scrollBarWidth/2, getHeight()-scrollBarWidth/2-1, scrollPos + scrollLength - scrollBarWidth/2, getHeight()-scrollBarWidth/2-1);
            }
        }
    }

	private int getCoord(Point p) { // coordinate along the scrolling axis
	    return orientation == Orientation.vertical ? p.y : p.x;
	}

    /**
     * Returns the press offset plus the pointer distance moved against the scroll direction, with
     * any move larger than one container length capped at one length. The result is then clamped
     * to [-EDGE_SCROLL, max + EDGE_SCROLL]. For example, dragOffset 100 with the pointer moving
     * from y 300 to 250 gives 150. Moving from 300 to 900 in a 400-pixel container gives 100 - 400
     * = -300, which is clamped to -80.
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

	@Override
    protected void processMouseEvent(MouseEvent e) {
		// A left press halts any running animation and starts a new drag and speed sample.
		if(e.getID() == MouseEvent.MOUSE_PRESSED && e.getButton()==MouseEvent.BUTTON1) {
			stopScrolling();
			dragOffset = offset;
			dragPoint = e.getPoint();
			dragged = false;
			
			kineticSpeed = 0;
			lastKineticPoint = e.getPoint();
			lastKineticTime = System.currentTimeMillis();
		} else if(e.getID()==MouseEvent.MOUSE_RELEASED && dragPoint != null) {
            long now = System.currentTimeMillis();
            // An older sample is replaced by the speed since it, so holding still before release
            // starts no fling.
            if (now - lastKineticTime > 100) {
                // For example, 60 pixels moved upward since a sample taken 200 ms ago gives 1000 *
                // 60 / 200 = 300 pixels per second.
                kineticSpeed = (int)(1000 * (getCoord(lastKineticPoint) - getCoord(e.getPoint())) / (now - lastKineticTime));
            }
            // Fling speed is capped at two container lengths per second, so a 400-pixel panel
            // flings at most ±800.
            int autoScrollSpeed = kineticSpeed < 0 ? Math.max(kineticSpeed, -getContainerLength()*2) :
                Math.min(kineticSpeed, getContainerLength()*2);

            // A fling starts only when it is fast enough and not already at the edge it is heading
            // toward. Otherwise the panel settles where the drag ended, kept within range.
            if (dragged && Math.abs(autoScrollSpeed) >= MIN_AUTOSCROLL_SPEED && 
            			(autoScrollSpeed > 0 ? offset < getMaxOffset() : true) &&
                         (autoScrollSpeed < 0 ? offset > 0 : true)) {
                startSnappedScroll(autoScrollSpeed);
			} else {
                // Removes any overscroll by clamping the drag position into [0, max], then
                // animates to the snapped result.
                scrollTo(snapOffset(Math.max(0, Math.min(calcDragOfs(e.getPoint()), getMaxOffset()))));
			}
        } 
	}

    @Override
    public void processMouseMotionEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_DRAGGED && dragPoint != null) {
			long now = System.currentTimeMillis();
			if (now - lastKineticTime > 100) {
				this.kineticSpeed = 10 * (getCoord(lastKineticPoint) - (getCoord(e.getPoint())));
				lastKineticTime = now; 
				lastKineticPoint = e.getPoint();
			}
			int newOfs = calcDragOfs(e.getPoint());
			// Movement within SCROLL_PROXIMITY does not count as a drag, so releasing then starts
			// no fling.
			if (Math.abs(newOfs-dragOffset) > SCROLL_PROXIMITY) {
				dragged = true;
			}
			// Applied immediately and without snapping, so positions during a drag can lie outside
			// [0, max].
			shift(newOfs);
        } 
	}

    /**
     * Must move the content to the given position; during a drag this can range from -EDGE_SCROLL
     * to getMaxOffset() + EDGE_SCROLL.
     */
    protected abstract void shift(int position);

	/**
	 * Jumps to the snapped position without animation, after halting any running scroll.
	 */
	public void setScrollPosition(int scrollPosition) {
	    stopScrolling();
	    shift(snapOffset(scrollPosition));
	}
	
	public int getScrollPosition() {
		return snapOffset(offset);
	}

	protected abstract int getContentLength();

	/**
	 * Zero when the content fits within the container.
	 */
	protected int getMaxOffset() {
	    return Math.max(0, getContentLength() - getContainerLength());
	}

	/**
	 * Pages one container length with animation; the target is not clamped here, but ScrollThread
	 * stops at 0 and at the maximum offset.
	 */
	public void scrollLess() {
        scrollTo(snapOffset(offset - getContainerLength()));
	}

	public void scrollMore() {
        scrollTo(snapOffset(offset + getContainerLength()));
	}

	protected void startSnappedScroll(int speed) {
        if (speed == 0) {
            return;
        }
        // Braking distance v²/(2·SLOW_FACTOR) with the sign restored, so speed 800 gives 640000 /
        // 2000 = 320 pixels.
        int len = speed * speed /(2 * SLOW_FACTOR) * (Math.abs(speed) / speed);
        int newOfs = offset + len;
        scrollTo(snapOffset(newOfs));
    }

	/**
	 * Overridable; by default, does nothing.
	 */
	protected int snapOffset(int newOfs) {
	    return newOfs; 
	}
	
	protected void startScroll(int speed) {
	    stopScrolling();
	    scroller.start(speed, getMaxOffset());
	}

    protected void scrollTo(int newOffset) {
        if (newOffset == offset) {
            return;
        }
        
        int o = snapOffset(newOffset);
        // Launch speed sqrt(2·SLOW_FACTOR·d) makes the deceleration end after distance d, so d =
        // 320 gives 800. The sign comes from the unsnapped target.
        int speed = (int)Math.sqrt(Math.abs(o - offset) * SLOW_FACTOR * 2) * Math.abs((newOffset - offset)) / (newOffset - offset);
        if (speed != 0) {
            startScroll(speed);
        }
    }

	/**
	 * Receives the new length along the scroll axis before the component takes its new size.
	 */
	protected abstract void lengthChanged(int length);

    @Override
    public void reshape(int x, int y, int w, int h) {
        if (this.orientation ==  Orientation.vertical) {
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
}
