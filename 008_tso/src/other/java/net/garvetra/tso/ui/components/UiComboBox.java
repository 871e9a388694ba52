/*
 * A label subclass painted like a drop-down field, with text on a state background and an icon at
 * the right edge. The state is disabled when the component is disabled, armed when it is selected,
 * and normal otherwise. That state selects the background nine-patch, the font face and the icon.
 * The text comes from a UiTextModel when one is attached, otherwise from TextResources. Sizing
 * measures the text with every state's font, keeps the largest dimensions, and adds the background
 * insets and the icon size. Without a font name or icons, painting and sizing fall back to
 * UiLabel.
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
import net.garvetra.tso.config.jaxb.ui.UiState;
import net.garvetra.tso.config.jaxb.ui.UiVerticalAlign;
import net.garvetra.tso.config.jaxb.ui.XmlComboBox;
import net.garvetra.tso.config.jaxb.ui.XmlFontFace;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.UiUtils;
import net.garvetra.tso.ui.model.UiTextModel;

public class UiComboBox extends UiLabel {

    public UiComboBox(XmlComboBox scheme) {

        super(scheme);
    }

    @Override
    protected void paintComponent(Graphics g) {

        Graphics2D g2 = (Graphics2D) g;

        // both the font and the icons are needed below
        if (xmlScheme == null || (xmlScheme.getFontName() == null || imageIcons == null)) {

            // Here the fallback is ordinary label painting, not an error pattern.
            super.paintComponent(g);
            return;
        }

        // determine desired state of the button
        UiState state;

        // Painting only reaches three states, while calcTextSize measures all UiState values.
        if (isEnabled()) {

            if (isSelected()) {

                state = UiState.armed;
            } else {

                state = UiState.normal;
            }

        } else {

            state = UiState.disabled;
        }

        // TODO cache

        Insets insets = new Insets(0, 0, 0, 0);

        // paint button background image
        if (bgImages != null) {

            Rectangle r = new Rectangle(0, 0, getWidth(), getHeight());

            // TODO сделать как в UiButton

            UiUtils.drawNinePatchImage(g2, r, bgImages[state.ordinal()]);

            // With no background images the insets stay zero and the text area is the whole
            // component.
            insets = UiUtils.getContentInsets(bgImages[state.ordinal()]);
        }

        Rectangle textRect = UiUtils.getContentRect(this, insets);

        // draw button text

        XmlFontFace fontface = UiResources.getFont(xmlScheme.getFontName()).getFace(state);

        String labelText;

        // A text model takes priority, and its text is drawn as it is, without going through
        // TextResources.
        if (model != null && model instanceof UiTextModel) {

            labelText = ((UiTextModel) model).getText();

        } else {

            labelText = TextResources.getComponentText(getText());
        }

        // A null or empty text skips only the label; the background and icon are still drawn.
        if (labelText != null && !labelText.isEmpty()) {

            UiUtils.drawText(g2, fontface, labelText, xmlScheme.getVerticalAlign(), xmlScheme.getHorizontalAlign(),
                    textRect);
        }

        // draw button icon
        BufferedImage icon = imageIcons[state.ordinal()];
        // The icon always sits at the right, in a column as wide as the larger of the right inset
        // and the icon; with width 120, right inset 8 and a 12-pixel icon the column spans x 108
        // to 120.
        Rectangle iconRect = new Rectangle(getWidth() - Math.max(insets.right, icon.getWidth()), 0,
                Math.max(insets.right, icon.getWidth()), getHeight());

        UiUtils.drawIcon(g2, icon, UiVerticalAlign.center, UiHorizontalAlign.center, iconRect);
    }

    protected Dimension calcTextSize(String text) {

        // The scratch image only provides a Graphics to measure with.
        BufferedImage tmp = new BufferedImage(10, 10, BufferedImage.TYPE_4BYTE_ABGR);

        Dimension d = new Dimension(0, 0);

        for (UiState st : UiState.values()) {

            // The font face is fetched for each state because faces can differ, and the widest and
            // tallest result is kept.
            XmlFontFace xmlFont = UiResources.getFont(xmlScheme.getFontName()).getFace(st);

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

        // The right padding grows to the icon width so the text never runs under the icon.
        ins.right = Math.max(ins.right, imageIcons[0].getWidth());

        // Vertical padding is the larger of the summed insets and the icon height, for example 6
        // plus 6 against a 16-pixel icon gives 16.
        int h = Math.max(ins.top + ins.bottom, imageIcons[0].getHeight());

        Dimension textSize = calcTextSize(text);

        return new Dimension(textSize.width + ins.left + ins.right, textSize.height + h);
    }

    @Override
    public Dimension getPreferredSize() {

        if (xmlScheme == null || xmlScheme.getFontName() == null || imageIcons == null) {

            return super.getPreferredSize();
        }

        String t;

        // The text is chosen the same way as in paintComponent, so the preferred size matches the
        // text that is drawn.
        if (model != null && model instanceof UiTextModel) {

            t = ((UiTextModel) model).getText();

        } else {

            t = TextResources.getComponentText(getText());
        }

        if (t == null || t.isEmpty()) {

            // The placeholder keeps an empty combo box one text line tall.
            t = "A";
        }

        return calcSizeForText(t);
    }

    @Override
    public Dimension getMinimumSize() {

        if (xmlScheme == null || xmlScheme.getFontName() == null || imageIcons == null) {

            return super.getMinimumSize();
        }

        // The minimum size is based on the single letter "A", whatever the current text.
        return calcSizeForText("A");
    }
}
