/*
 * Records a handwritten signature as an ordered list of glyphs, each an ordered list of timed
 * touch points, and can draw it or encode it as JSON. A caller opens a stroke with startGlyph and
 * then feeds points to extendGlyph, which appends to the glyph opened most recently; calling
 * extendGlyph before any startGlyph fails because no glyph is open. onDraw walks every glyph and
 * lets each draw its own polyline. encode writes the width and height given at construction, then
 * all points, with times made relative to the first point of the first glyph.
 */
package com.ixrenor.android.sdk.signature;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Android signature representation. Contains all glyphs of signature. I.e. each time when user
 * places and removes his finger onto touch screen creates a signature glyph and adds to current
 * signature.
 */
public class Signature implements Serializable {

    /**
     * Tuple that represents touch point
     */
    public static class Tuple implements Serializable {
        /**
         * touch x coordinate point
         */
        public final float x;
        /**
         * touch y coordinate point
         */
        public final float y;
        /**
         * touch time
         */
        public final long time;

        @Override
        public String toString() {
            // Prints for example (10.5, 20.0) @ 1016, with the coordinates as floats and the raw
            // time.
            return "(" + x + ", " + y + ") @ " + time;
        }

        /**
         * Package-private, so points enter a signature only through extendGlyph.
         */
        Tuple(float x, float y, long time) {
            this.x = x;
            this.y = y;
            this.time = time;
        }
    }

    /**
     * Represents glyph of signature.
     */
    public static class Glyph implements Iterable<Tuple>, Serializable {

        /**
         * Adds new point to current glyph
         *
         * @param tuple point to be added
         */
        public void add(Tuple tuple) {

            // When the new point has the same x and y as the last one, the old point is dropped
            // and the new one appended, so a finger that stays still leaves one point carrying the
            // latest time.
            if (content.size() > 0) {
                // Do not write same point several times in a row.
                Tuple lastTuple = content.get(content.size() - 1);
                if (lastTuple.x == tuple.x && lastTuple.y == tuple.y) {
                    content.remove(lastTuple);
                }
            }

            content.add(tuple);
        }

        public long getStartTime() {
            // Throws IndexOutOfBoundsException on an empty glyph; encode calls this on the first
            // glyph, so that glyph must hold at least one point.
            return content.get(0).time;
        }

        @Override
        public Iterator<Tuple> iterator() {
            return content.iterator();
        }

        public void onDraw(Canvas aCanvas, Paint aLinePaint) {

            final int theSize = content.size();
            // A single tap has no segment to draw, so it is shown as a dot; an empty glyph skips
            // the loop below and draws nothing.
            if (theSize == 1) {
                final Tuple theTuple = content.get(0);
                aCanvas.drawPoint(theTuple.x, theTuple.y, aLinePaint);
            } else {
                // Each pair of neighbouring points becomes one segment, so n points give n - 1
                // lines.
                for (int i = 1; i < theSize; i++) {
                    final Tuple thePrevious = content.get(i - 1);
                    final Tuple theCur = content.get(i);
                    // Draw line from previous point to current point.
                    aCanvas.drawLine(
                            thePrevious.x, thePrevious.y, theCur.x, theCur.y, aLinePaint
                    );
                }
            }

        }

        public List<Tuple> getTuples() {
            // Returns the live list, so changes made by the caller alter what this glyph draws and
            // encodes.
            return content;
        }

        List<Tuple> content = new ArrayList<Tuple>();
    }


    public Signature(final int aWidth, final int aHeight) {
        width = aWidth;
        height = aHeight;

        currentGlyph = null;

    }

    /**
     * Writes the glyphs as nested JSON arrays, each point as [x,y,dt] with the coordinates cut to
     * int and dt equal to the point time minus aStartTime; points (10.7, 20.2, 1000) and (12, 22,
     * 1016) with start 1000 give [[[10,20,0],[12,22,16]]].
     */
    private void walkGlyphs(final StringBuilder aBuilder, final long aStartTime) {
        aBuilder.append('[');
        // The two flags put a comma before every element except the first at each nesting level.
        boolean theGlyphsFlag = false;
        for (final Glyph next : signatureGlyphs) {
            if (theGlyphsFlag) {
                aBuilder.append(',');
            }
            aBuilder.append('[');
            boolean theTuplesFlag = false;
            for (final Tuple theTuple : next) {

                if (theTuplesFlag) {
                    aBuilder.append(',');
                } else {
                    theTuplesFlag = true;
                }

                aBuilder.append('[');
                aBuilder.append((int) theTuple.x);
                aBuilder.append(',');
                aBuilder.append((int) theTuple.y);
                aBuilder.append(',');
                aBuilder.append(theTuple.time - aStartTime);
                aBuilder.append(']');
            }
            aBuilder.append(']');
            theGlyphsFlag = true;
        }
        aBuilder.append(']');
    }

    /**
     * Removes signature.
     */
    public void clear() {
        // Drops all glyphs; the width and height stay as given at construction.
        signatureGlyphs.clear();
    }


    /**
     * Converts signature into string.
     *
     * @return JSON representation of the signature
     */
    public String encode() {
        final StringBuilder theBuilder = new StringBuilder();

        // The result looks like {"width": 300, "height": 150, "glyphs": [...]}, with a space after
        // each colon and comma at this level only.
        theBuilder.append('{');

        theBuilder.append('\"');
        theBuilder.append("width");
        theBuilder.append('\"');
        theBuilder.append(": ");
        theBuilder.append(width);

        theBuilder.append(", ");

        theBuilder.append('\"');
        theBuilder.append("height");
        theBuilder.append('\"');
        theBuilder.append(": ");
        theBuilder.append(height);

        theBuilder.append(", ");
        theBuilder.append('\"');
        theBuilder.append("glyphs");
        theBuilder.append('\"');
        theBuilder.append(": ");
        // The empty case is handled here because walkGlyphs needs the first glyph's start time,
        // which an empty list cannot supply.
        if (signatureGlyphs.isEmpty()) {
            theBuilder.append("[]");
        } else {
            walkGlyphs(theBuilder, signatureGlyphs.get(0).getStartTime());
        }


        theBuilder.append('}');

        return theBuilder.toString();
    }

    @Override
    public String toString() {
        return encode();
    }

    public void extendGlyph(float x, float y, long time) {
        currentGlyph.add(new Tuple(x, y, time));
    }

    public boolean hasGlyphs() {
        return !signatureGlyphs.isEmpty();
    }

    /**
     * Draws signature.
     *
     * @param aCanvas drawing canvas
     */
    public void onDraw(Canvas aCanvas, Paint aPaint) {
        for (final Glyph nextGlyph : signatureGlyphs) {
            nextGlyph.onDraw(aCanvas, aPaint);
        }
    }

    /**
     * Initializes and adds new glyph of this signature.
     */
    public void startGlyph() {
        // The new glyph receives every later extendGlyph call until the next startGlyph.
        currentGlyph = new Glyph();
        signatureGlyphs.add(currentGlyph);
    }

    public List<Glyph> getGlyphs() {
        // Returns the live list, not a copy.
        return signatureGlyphs;
    }
// ------------------------------------------------------------------------
// Fields
// ------------------------------------------------------------------------

    private final List<Glyph> signatureGlyphs = new ArrayList<Glyph>();
    private Glyph currentGlyph;
    private final int width;
    private final int height;


}
