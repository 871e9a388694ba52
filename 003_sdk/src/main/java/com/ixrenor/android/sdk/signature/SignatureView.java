package com.ixrenor.android.sdk.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ixrenor.android.sdk.util.LoggerUtil;

import org.slf4j.Logger;

/**
 * View that presents signature graphics.
 *
 * @see Signature
 */
public class SignatureView extends View {

    private static final Logger LOG = LoggerUtil.create(SignatureView.class);


    /**
     * Stroke width is xdpi / 32, e.g. 320 dpi gives a 10 px stroke.
     */
    private static final float DPI_SCALE_FACTOR = 32.0f;

    /**
     * A stroke marks the view as signed after more than 5 move or up events, i.e. on the 6th.
     */
    private static final int MIN_SEGMENT_COUNT = 5;
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Signature signature;
    private final RectF dirtyRect = new RectF();
    private float lastTouchX;
    private float lastTouchY;
    private float strokeWidth;
    private Animation clearAnimation;
    private boolean clearing;
    /**
     * Reset on every ACTION_DOWN, so only events of the current stroke count.
     */
    private int curSegmentCount = 0;
    private SignatureStateListener listener;
    private SignatureChangeListener signatureChangeListener;
    private boolean signed;
    private long signatureFinishTime;

    /**
     * Interface definition for a callback to be invoked when signature is changed.
     */
    public interface SignatureChangeListener {
        /**
         * Called when signature is changed.
         *
         * @param aNonEmpty {@code true} if signature contains at least one glyph
         */
        public void onSignatureChange(boolean aNonEmpty);
    }


    public interface SignatureStateListener {
        /**
         * Called when the signed status changes.
         *
         * @param aSigned new signed status
         */
        public void onSigned(boolean aSigned);
    }


// ------------------------------------------------------------------------
// IMPLEMENTATION
// ------------------------------------------------------------------------


    public SignatureView(final Context aContext, final AttributeSet anAttrs) {
        super(aContext, anAttrs);

        final DisplayMetrics theMetrics = getResources().getDisplayMetrics();
        strokeWidth = theMetrics.xdpi / DPI_SCALE_FACTOR;

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(strokeWidth);

    }


    /**
     * The rect from resetDirtyRect already has left <= right and top <= bottom, so a point can
     * only pass one side on each axis.
     */
    private void expandDirtyRect(float aX, float aY) {
        if (aX < dirtyRect.left) {
            dirtyRect.left = aX;
        } else if (aX > dirtyRect.right) {
            dirtyRect.right = aX;
        }

        if (aY < dirtyRect.top) {
            dirtyRect.top = aY;
        } else if (aY > dirtyRect.bottom) {
            dirtyRect.bottom = aY;
        }
    }


    /**
     * Resets dirty rectangle.
     *
     * @param aX touch point X-coordinate
     * @param aY touch point Y-coordinate
     */
    private void resetDirtyRect(float aX, float aY) {

        // The rect starts from the previous touch point, so the segment joining it to this point
        // is repainted.
        dirtyRect.left = Math.min(lastTouchX, aX);
        dirtyRect.right = Math.max(lastTouchX, aX);
        dirtyRect.top = Math.min(lastTouchY, aY);
        dirtyRect.bottom = Math.max(lastTouchY, aY);
    }


    /**
     * Play the clear animation, and on completion, clear itself like the user
     * had called clear.
     *
     * @param aAnimationId the animation ID (to clear the signature).
     */
    public void clear(final int aAnimationId) {

        // Repeated calls are ignored while an animation is running.
        if (clearing) {
            return;
        }

        // The animation is loaded once; aAnimationId is used only on the first call.
        if (clearAnimation == null) {
            clearAnimation = AnimationUtils.loadAnimation(getContext(), aAnimationId);
        }

        // While clearing, hasGlyphs reports false even though strokes still exist until the
        // animation ends.
        clearing = true;
        startAnimation(clearAnimation);
    }

    public Signature getSignature() {
        return signature;
    }

    public long getSignatureFinishTime() {
        return signatureFinishTime;
    }

    /**
     * @return {@code true} if signature is not being cleared and has at least one glyph.
     */
    public boolean hasGlyphs() {
        return !clearing && signature != null && signature.hasGlyphs();
    }

    /**
     * @return {@code false} if doesn't have minimum number of segments.
     */
    public boolean isSigned() {
        return signed;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // Do the actual clear.
        clearing = false;
        // Signed is reset only here, so once set it stays true across later strokes until a clear
        // completes.
        setSigned(false);

        if (signature != null) {
            signature.clear();
        }

        // The change listener must be set before a clear finishes.
        signatureChangeListener.onSignatureChange(false);
        invalidate();
    }

    protected void onDraw(Canvas aCanvas) {
        if (signature != null) {
            signature.onDraw(aCanvas, linePaint);
        }
    }

    /**
     * Handles controls.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent anEvent) {

        // Created lazily with the view size at the first touch, so getSignature returns null
        // before any touch. Later size changes are not recorded.
        if (signature == null) {
            signature = new Signature(getWidth(), getHeight());
        }

        final float theX = anEvent.getX();
        final float theY = anEvent.getY();
        // Event time is in uptime milliseconds, unlike the wall-clock signatureFinishTime.
        final long theTime = anEvent.getEventTime();

        boolean theStatus;
        switch (anEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                signature.startGlyph();

                signature.extendGlyph(theX, theY, theTime);

                lastTouchX = theX;
                lastTouchY = theY;

                curSegmentCount = 0;

                // The change listener must be set before the first touch.
                signatureChangeListener.onSignatureChange(true);

                theStatus = true;

                break;


            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:

                // Wall-clock time of the latest move or up event.
                signatureFinishTime = System.currentTimeMillis();

                // Start tracking the dirty region.
                resetDirtyRect(theX, theY);

                // expand dirty rect to cover all historical points
                final int theHistorySize = anEvent.getHistorySize();
                // Batched historical samples are older than the current point, so they are added
                // first to keep the glyph in time order.
                for (int i = 0; i < theHistorySize; i++) {
                    final float theHistoricalX = anEvent.getHistoricalX(i);
                    final float theHistoricalY = anEvent.getHistoricalY(i);
                    final long theHistoricalTime = anEvent.getHistoricalEventTime(i);

                    expandDirtyRect(theHistoricalX, theHistoricalY);

                    signature.extendGlyph(
                            theHistoricalX, theHistoricalY, theHistoricalTime
                    );
                }

                expandDirtyRect(theX, theY);

                signature.extendGlyph(theX, theY, theTime);

                // Increase number of glyph's segment.
                if (!signed) {
                    // Counting stops once signed.
                    curSegmentCount++;
                    setSigned(curSegmentCount > MIN_SEGMENT_COUNT);
                }

                // Padded by the stroke width plus 1 px so the round caps and anti-aliased edges
                // are repainted.
                invalidate(
                        (int) (dirtyRect.left - strokeWidth - 1), (int) (dirtyRect.top - strokeWidth - 1),
                        (int) (dirtyRect.right + strokeWidth + 1), (int) (dirtyRect.bottom + strokeWidth + 1)
                );

                lastTouchX = theX;
                lastTouchY = theY;

                theStatus = true;

                break;


            default:
                LOG.warn("Ignore touch event {}", anEvent);

                theStatus = false;
        }

        return theStatus;
    }

    /**
     * Set the signature flag, and notify the listener of the change.
     */
    void setSigned(final boolean aSigned) {
        // Only do it if the status changes.
        if (signed == aSigned) {
            return;
        }

        signed = aSigned;

        // Notify the signature state listener, if available.
        if (listener != null) {
            listener.onSigned(aSigned);
        }
    }

    public void setListener(final SignatureStateListener aListener) {
        listener = aListener;
    }

    public void setSignatureChangeListener(final SignatureChangeListener aListener) {
        signatureChangeListener = aListener;
    }

    /**
     * Creates {@link Bitmap} out of current signature view.
     *
     * @return created bitmap
     */
    public Bitmap toBitmap() {
        // Uses the current view size. Only the strokes are drawn, on a transparent background; the
        // view background is not included.
        final Bitmap theBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas theCanvas = new Canvas(theBitmap);
        onDraw(theCanvas);

        return theBitmap;
    }
}
