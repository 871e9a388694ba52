/*
 * Draws a waveform of 16-bit audio samples as a polyline across the view. fireAudioData copies the
 * samples into a fixed 100000-slot array, stores the count in a volatile field and posts a message
 * to a Handler, whose handleMessage invalidates the view on the thread that built it. onDraw then
 * thins the samples to about one per pixel column and maps each one to a height around the
 * vertical centre.
 */
package com.ixrenor.android.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class AudioWaveView extends View {

	// ------------------------------------------------------------------------
	// PRIVATE
	// ------------------------------------------------------------------------

	private Paint thePaint;
	private Paint theTextPaint;
	private float theDensity;
	private short[] theArray = new short[100000];
	private volatile int theLength;
	private Handler theHandler;

	public AudioWaveView(Context context) {
		super(context);
		initUi();
	}

	private void initUi() {
		theDensity = getResources().getDisplayMetrics().density;

		int theColor = 0xFF00DDCD;
		thePaint = createPaint(Paint.Style.STROKE, theColor, 1 * theDensity);
		theTextPaint = createFontPaint(30, Color.BLACK);

		// Redraws the view on the UI thread when new audio data arrives.
		theHandler = new Handler() {
			public void handleMessage(Message msg) {
				invalidate();
			}
		};

		theLength = 0;

	}

	public AudioWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUi();
	}

	public AudioWaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initUi();
	}

	protected void onDraw(Canvas aCanvas) {

		// nonZero keeps the width at least 1, so the step division cannot divide by zero before
		// layout.
		int theWidth = nonZero(getWidth());
		int theHeight = nonZero(getHeight());

		int theMaxValue = 32767;

		int theHeightSize = theHeight / 2;

		int theElementCount = theLength;

		// Samples per column: 4410 samples on a 441-pixel view give a step of 10 and about 441
		// segments, while 300 samples give a step of 1 and a line that stops at x = 299.
		int theStep = Math.max(1, theElementCount / theWidth);

		int i = 0;

		float x0 = 0;
		// The first segment starts at the left edge on the centre line.
		float y0 = theHeightSize;

		for (int j = 0; j < theElementCount; j += theStep) {
			short next = theArray[j];

			// A zero sample is treated as 1, which still lands on the centre row for any height
			// below 65534 after integer division.
			next = (short) nonZero(next);

			// Maps the full short range onto the view height around half height; with a height of
			// 200, a sample of 16384 gives 100 + 16384*100/32767 = 150, so positive samples plot
			// below the centre because y grows downward.
			int y1 = theHeightSize + next * theHeightSize / theMaxValue;

			float x1 = i;

			aCanvas.drawLine(x0, y0, x1, y1, thePaint);

			y0 = y1;
			x0 = x1;

			i++;
		}

	}

	private int nonZero(int aValue) {
		return aValue != 0 ? aValue : 1;
	}

	@SuppressWarnings("unused")
	private int calculateMax() {
		int theMax = 0;
		for (short next : theArray) {
			int theAbs = Math.abs(next);
			if (theAbs > theMax) {
				theMax = theAbs;
			}
		}

		return theMax;
	}

	/**
	 * @noinspection UnusedDeclaration
	 */
	public void fireAudioData(short[] aBuffer, int aLength) {
		// arraycopy throws if aLength exceeds aBuffer's length or the 100000-slot array.
		System.arraycopy(aBuffer, 0, theArray, 0, aLength);
		theLength = aLength;
		// Posting instead of calling invalidate directly lets this be called from a thread other
		// than the one that built the view.
		theHandler.sendEmptyMessage(1);
	}

	/**
	 * Builds an anti-aliased paint; the wave paint gets a stroke one density-independent pixel
	 * wide.
	 */
	private static Paint createPaint(Paint.Style aStyle, int aColor,
			float aWeight) {
		Paint theResult = new Paint();
		theResult.setAntiAlias(true);
		theResult.setStyle(aStyle);
		theResult.setStrokeWidth(aWeight);
		theResult.setColor(aColor);

		return theResult;
	}

	private static Paint createFontPaint(float aSize, int aColor) {
		Paint theResult = new Paint();

		theResult.setAntiAlias(true);
		theResult.setFakeBoldText(true);
		theResult.setTextSize(aSize);
		theResult.setColor(aColor);

		return theResult;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
