/*
 * Draws a check-box-style toggle: a nine-patch background, the label text, and a per-state icon
 * placed at the left or right edge. `getState` decides which background, font and icon are used.
 * The size methods measure the text in every state's font so the box keeps one size whichever
 * state is shown.
 */
package net.garvetra.tso.ui.components;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.UiHorizontalAlign;
import net.garvetra.tso.config.jaxb.ui.UiIconPosition;
import net.garvetra.tso.config.jaxb.ui.UiState;
import net.garvetra.tso.config.jaxb.ui.UiVerticalAlign;
import net.garvetra.tso.config.jaxb.ui.XmlFontFace;
import net.garvetra.tso.config.jaxb.ui.XmlToggleButton;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.utils.UiUtils;

/**
 * Checkbox as ui component
 */
public class UiCheckBox extends UiToggleButton {

	private static final long serialVersionUID = 1L;

	public UiCheckBox(XmlToggleButton scheme) {
		super(scheme);
	}
	
	@Override
	protected UiState getState() {
    	// Only three states come out here: disabled when disabled and unselected, normal when
    	// enabled, unpressed and unselected, and armed for focus and every other case.
    	if (focused) {
    		return UiState.armed;
    	} else if (!model.isEnabled() && !model.isSelected()) {
			return UiState.disabled;
		} else if (!model.isEnabled() && model.isSelected()) {
			return UiState.armed;
		} else if (!model.isPressed() && !model.isSelected()) {
			return UiState.normal;
		} else {
			return UiState.armed;
		}		
	}

	@Override
	protected void paintToCache(Graphics2D g2) {
		// Draws an error placeholder when there is no scheme, no font or no icons.
		if (buttonScheme == null || buttonScheme.getFontName()==null || imageIcons == null) {
			UiUtils.paintError(g2, getWidth(), getHeight());
			return;
		}
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); 
		UiState state = getState();
		Insets insets = new Insets(0, 0, 0, 0);
		// The content insets come from the current state's background, so text does not overlap
		// the nine-patch border. With no background, the insets stay zero.
		if (bgImages != null) {
			Rectangle r = new Rectangle(0, 0, getWidth(), getHeight());
			UiUtils.drawNinePatchImage(g2, r, bgImages[state.ordinal()]);
			insets = UiUtils.getContentInsets(bgImages[state.ordinal()]);
		}
		Rectangle textRect = UiUtils.getContentRect(this, insets);
		XmlFontFace fontface = UiResources.getFont(buttonScheme.getFontName()).getFace(state);		
		g2.setFont(fontface.getFont()); 
		FontMetrics fm = g2.getFontMetrics();
		String labelText = TextResources.getComponentText(getText());
		if (labelText != null && !labelText.isEmpty()) {
			UiUtils.drawText(g2, fontface, labelText, buttonScheme.getVerticalAlign(), buttonScheme.getHorizontalAlign(), textRect);
		}
		BufferedImage icon = imageIcons[state.ordinal()];
		Rectangle iconRect;
		// The icon column is as wide as the icon or the border on that side, whichever is larger,
		// spans the full height, and the icon is centred in it.
		if (buttonScheme.getIconPosition() == UiIconPosition.right) {
			iconRect = new Rectangle(
					getWidth() - Math.max(insets.right, icon.getWidth()), 
					0, 
					Math.max(insets.right, icon.getWidth()), 
					getHeight());
		} else {
			iconRect = new Rectangle(
				0, 
				0, 
				Math.max(insets.left, icon.getWidth()), 
				getHeight());
		}
		UiUtils.drawIcon(g2, icon, UiVerticalAlign.center, UiHorizontalAlign.center, iconRect);
	}
	
	protected Dimension calcTextSize(String text) {
		// Measures the text on a 10x10 scratch image in each state's font and keeps the largest
		// width and height.
		BufferedImage tmp = new BufferedImage(10, 10, BufferedImage.TYPE_4BYTE_ABGR);
		Dimension d = new Dimension(0, 0);
		for (UiState st: UiState.values()) {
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
		// Example: text 60x14, insets 4 on each side and 3 top and bottom, icon 16x16. The right
		// inset becomes 16 and the extra height is max(6, 16) = 16, giving 80x30.
		ins.right = Math.max(ins.right, imageIcons[0].getWidth());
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
		// An empty label is measured as "A", so the box keeps the height of one line of text.
		if (t == null || t.isEmpty()) {
			t = "A"; //$NON-NLS-1$
		}
		return calcSizeForText(t);
	}
		
	@Override
	public Dimension getMinimumSize() {
		if (buttonScheme == null || buttonScheme.getFontName() == null || imageIcons == null) {
			return super.getMinimumSize();
		}
		return calcSizeForText("A"); //$NON-NLS-1$
	}
		
}
