/*
 * Paints a check box into a cached image and computes its size. Painting stretches the background
 * nine-patch for the current state, draws the label in the area inside that image's insets, and
 * centers the state's icon in a full-height column at the left or right edge. Sizing measures the
 * text with the font face of every state and keeps the largest width and height, then adds the
 * background insets and the icon size. The paint method and both size methods fall back to an
 * error pattern or the superclass when the scheme, its font name or the icons are missing.
 */
package net.garvetra.tso.ui.components;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.UiHorizontalAlign;
import net.garvetra.tso.config.jaxb.ui.UiIconPosition;
import net.garvetra.tso.config.jaxb.ui.UiState;
import net.garvetra.tso.config.jaxb.ui.UiVerticalAlign;
import net.garvetra.tso.config.jaxb.ui.XmlFontFace;
import net.garvetra.tso.config.jaxb.ui.XmlToggleButton;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.UiUtils;

public class UiCheckBox extends UiToggleButton {

    public UiCheckBox(XmlToggleButton scheme) {

        super(scheme);
    }

    @Override
    protected void paintToCache(Graphics2D g2) {

        // both the font and the icons are needed below
        if (buttonScheme == null || (buttonScheme.getFontName() == null || imageIcons == null)) {

            // Without a font name or icons the font lookup and icon indexing below cannot run, so
            // the whole area gets the error pattern instead.
            UiUtils.paintError(g2, getWidth(), getHeight());
            return;
        }

        // The state's ordinal indexes both bgImages and imageIcons, so each array needs an entry
        // at every ordinal that getState can return.
        UiState state = getState();

        // TODO cache
        Insets insets = new Insets(0, 0, 0, 0);

        // paint button background image
        if (bgImages != null) {

            Rectangle r = new Rectangle(0, 0, getWidth(), getHeight());

            // TODO сделать как в UiButton

            UiUtils.drawNinePatchImage(g2, r, bgImages[state.ordinal()]);

            // The insets come from the same state's background image; with no background they stay
            // zero and the text may use the whole component.
            insets = UiUtils.getContentInsets(bgImages[state.ordinal()]);
        }

        Rectangle textRect = UiUtils.getContentRect(this, insets);

        // draw button text

        XmlFontFace fontface = UiResources.getFont(buttonScheme.getFontName()).getFace(state);
        // The font face is chosen per state, so the label may change font between states.
        g2.setFont(fontface.getFont());

        FontMetrics fm = g2.getFontMetrics();

        // A null or empty resolved text only skips the label; the icon is still painted.
        String labelText = TextResources.getComponentText(getText());

        if (labelText != null && !labelText.isEmpty()) {

            UiUtils.drawText(g2, fontface, labelText, buttonScheme.getVerticalAlign(), buttonScheme.getHorizontalAlign(),
                    textRect);
        }

        // draw button icon
        BufferedImage icon = imageIcons[state.ordinal()];
        Rectangle iconRect;

        if (buttonScheme.getIconPosition() == UiIconPosition.right) {

            // The column is the wider of the right inset and the icon: with width 100,
            // insets.right 6 and a 16-pixel icon, the column is x 84 to 100, and the icon is
            // centered in it.
            iconRect = new Rectangle(getWidth() - Math.max(insets.right, icon.getWidth()), 0,
                    Math.max(insets.right, icon.getWidth()), getHeight());
        } else { // left

            iconRect = new Rectangle(0, 0, Math.max(insets.left, icon.getWidth()), getHeight());
        }

        UiUtils.drawIcon(g2, icon, UiVerticalAlign.center, UiHorizontalAlign.center, iconRect);
    }

    protected Dimension calcTextSize(String text) {

        // The scratch image only supplies a Graphics for font metrics, so its 10x10 size does not
        // matter.
        BufferedImage tmp = new BufferedImage(10, 10, BufferedImage.TYPE_4BYTE_ABGR);

        Dimension d = new Dimension(0, 0);

        // Taking the maximum over every state's font lets the text fit whichever state is painted
        // later.
        for (UiState st : UiState.values()) {

            XmlFontFace xmlFont = UiResources.getFont(buttonScheme.getFontName()).getFace(st);

            Graphics g = tmp.getGraphics();

            try {

                g.setFont(xmlFont.getFont());

                FontMetrics fm = g.getFontMetrics();

                Rectangle r = UiUtils.calcTextRect(g, fm, text);

                d.width = Math.max(d.width, r.width);
                d.height = Math.max(d.height, r.height);

            } finally {

                g.dispose();
            }
        }

        return d;
    }

    private Dimension calcSizeForText(String text) {

        Insets ins = UiUtils.getMaxContentInsets(bgImages);

        // The right side widens to fit the icon, so with right inset 6 and a 16-pixel icon it
        // becomes 16.
        ins.right = Math.max(ins.right, imageIcons[0].getWidth());

        // Vertical padding is the larger of the summed insets and the icon height; with insets 4
        // and 4 and a 16-pixel icon h is 16, so 14-pixel text gives a height of 30.
        int h = Math.max(ins.top + ins.bottom, imageIcons[0].getHeight());

        Dimension textSize = calcTextSize(text);

        return new Dimension(textSize.width + ins.left + ins.right, textSize.height + h);
    }

    @Override
    public Dimension getPreferredSize() {

        if (buttonScheme == null || buttonScheme.getFontName() == null || imageIcons == null) {

            return super.getPreferredSize();
        }

        String t = TextResources.getComponentText(getText());

        if (t == null || t.isEmpty()) {

            // The one-letter placeholder keeps an unlabeled box one text line tall instead of
            // collapsing to the icon.
            t = "A";
        }

        return calcSizeForText(t);
    }

    @Override
    public Dimension getMinimumSize() {

        if (buttonScheme == null || buttonScheme.getFontName() == null || imageIcons == null) {

            return super.getMinimumSize();
        }

        // The minimum size ignores the real label and always fits a single "A".
        return calcSizeForText("A");
    }
}
