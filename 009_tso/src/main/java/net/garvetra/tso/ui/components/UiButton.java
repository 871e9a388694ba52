/*
 * A Swing button whose look comes from an XmlButton scheme. It draws a per-state nine-patch
 * background, a per-state icon, localized text and a dashed outline when focused. Painting goes
 * through an off-screen buffer that is rebuilt only when the dirty flag is set or the visual state
 * changes; otherwise the buffer is copied as is. layoutButtonElements places the icon and text
 * inside the content area left by the background insets. getPreferredSize measures the same pieces
 * and caches the result until invalidate. When the scheme names a model, the button registers with
 * it and can toggle its own visibility on data changes.
 */
package net.garvetra.tso.ui.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JButton;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.config.jaxb.ui.UiHorizontalAlign;
import net.garvetra.tso.config.jaxb.ui.UiIconPosition;
import net.garvetra.tso.config.jaxb.ui.UiState;
import net.garvetra.tso.config.jaxb.ui.UiVerticalAlign;
import net.garvetra.tso.config.jaxb.ui.XmlButton;
import net.garvetra.tso.config.jaxb.ui.XmlFont;
import net.garvetra.tso.config.jaxb.ui.XmlFontFace;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.UiModel;
import net.garvetra.tso.ui.model.UiVisibilityModel;
import net.garvetra.tso.ui.utils.UiUtils;

public class UiButton extends JButton implements UiComponent, ModelDataListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Indexed by UiState ordinal, the same way as bgImages; setImage fills every slot with one
	 * image.
	 */
	protected BufferedImage[] imageIcons;
	protected BufferedImage[] bgImages;
	private Dimension cachedPrefSize;
	protected XmlButton buttonScheme;
	/**
	 * Content insets per state, parallel to bgImages; they are read only when bgImages is
	 * non-null, and setBackgroundImage(null) clears both together.
	 */
	private Insets[] insets = new Insets[3];

	/**
	 * When true, the next paintComponent rebuilds drawBuffer; it starts true so the first paint
	 * always renders.
	 */
	protected boolean dirty = true;
	private BufferedImage drawBuffer;
	/**
	 * State that drawBuffer was painted for; a mismatch in paintComponent forces a rebuild.
	 */
	private UiState cachedState;
	/**
	 * Explicit font that takes priority over the scheme's font name in paintToCache but not in
	 * getPreferredSize.
	 */
	private XmlFont font;
	private UiModel schemeModel;
	protected boolean focused;

	public UiButton(XmlButton scheme) {
		setBorderPainted(false);
		setOpaque(false);
		setVisible(scheme.isVisible());
		buttonScheme = scheme;
		if (buttonScheme.getBackground() != null) {
		    bgImages = UiResources.getInstance().loadImage3(buttonScheme.getBackground());
		    insets = UiUtils.getContentInsets(bgImages);
		}

		if (buttonScheme.getIconName() != null)
		    imageIcons = UiResources.getInstance().loadImage3(buttonScheme.getIconName());

		if (scheme.getText() != null)
		    setText(scheme.getText());

		// The button registers itself with the model found by the scheme's model name, which is
		// what makes modelDataChanged fire.
		if (scheme.getModel() != null) {
			schemeModel = MainFrame.findModel(scheme.getModel());
			schemeModel.addModelDataListener(this);
		}
	}

	@Override
	public XmlButton getScheme() {
		return buttonScheme;
	}

	@Override
	public String getId() {
		return buttonScheme.getId();
	}

	@Override
	public void componentAdded(UiCompositePanel container) {

	}

	@Override
	public void componentRemoved(UiCompositePanel container) {

	}

	@Override
	public void modelDataChanged(ModelChangedEvent e) {
		// Reacts only when either of the two low bits of the change mask is set, and only if the
		// model is a visibility model.
		if ((e.getWhatChanged() & 3) != 0)
			if (schemeModel instanceof UiVisibilityModel)
			    this.setVisible(((UiVisibilityModel) schemeModel).isVisible());
	}

	public void setImage(BufferedImage image) {
		imageIcons = new BufferedImage[3];

		for (int i = 0; i < 3; i++)
			imageIcons[i] = image;

		dirty = true;
		repaint();
	}

	@Override
	public void setText(String t) {
		dirty = true;
		super.setText(t);
	}

	@Override
	public void onFocus(boolean focused) {
		this.focused = focused;
		dirty = true;
		repaint();
	}

	public void setBackgroundImage(String bgBaseName) {
		if (bgBaseName != null) {
		    bgImages = UiResources.getInstance().loadImage3(bgBaseName);
		    insets = UiUtils.getContentInsets(bgImages);
		} else {
			bgImages = null;
			insets = null;
		}

		dirty = true;
		repaint();
	}

	public void setBackgroundImage(BufferedImage image) {
		bgImages = new BufferedImage[] { image, image, image };
		insets = UiUtils.getContentInsets(bgImages);
		dirty = true;
		repaint();
	}

	/**
	 * Neither marks the cache dirty nor repaints, so a new font shows only after something else
	 * triggers a rebuild.
	 */
	public void setFont(XmlFont font) {
		this.font = font;
	}

	@Override
	public void reshape(int x, int y, int w, int h) {
		// The buffer matches the component's size, so only a size change invalidates it; a pure
		// move keeps the cached image.
		if (w != getWidth() || h != getHeight())
			dirty = true;

		super.reshape(x, y, w, h);
	}

	/**
	 * Renders in a fixed order: font, background, layout, icon, text, focus outline; later steps
	 * paint over earlier ones. Without an explicit font or a scheme font, fontFace stays null, so
	 * layout measures with the Graphics default font and no text is drawn.
	 */
	protected void paintToCache(Graphics2D g2) {
		XmlFontFace fontFace = null;
		UiState state = getState();

		if (font == null) {
			if (buttonScheme.getFontName() != null) {
			    fontFace = UiResources.getFont(buttonScheme.getFontName()).getFace(state);
			    g2.setFont(fontFace.getFont());
			}
		} else {
			fontFace = font.getFace(state);
			g2.setFont(fontFace.getFont());
		}

		BufferedImage bgImage = null;
		Insets ins = null;

		if (bgImages != null) {
		    bgImage = bgImages[state.ordinal()];
		    ins = insets[state.ordinal()];
		}

		Rectangle componentRect = new Rectangle(0, 0, getWidth(), getHeight());
		Rectangle iconRect = new Rectangle(0, 0, 0, 0);
		Rectangle textRect = new Rectangle(0, 0, 0, 0);

		if (bgImage != null)
		    UiUtils.drawNinePatchImage(g2, componentRect, bgImage);

		BufferedImage imageIcon = null;

		if (imageIcons != null)
		    imageIcon = imageIcons[state.ordinal()];

		Rectangle viewRect = componentRect;

		// The content area is the component shrunk by the current state's background insets;
		// without a background the whole component is used.
		if (ins != null)
		    viewRect = new Rectangle(ins.left, ins.top, getWidth() - ins.left - ins.right, getHeight() - ins.top - ins.bottom);

		// getText() is passed through as a localization key; a null result is laid out as empty
		// text.
		String t = TextResources.getComponentText(getText());
		layoutButtonElements(g2, g2.getFontMetrics(), t == null ? "" : t, imageIcon, buttonScheme.getVerticalAlign(), buttonScheme.getHorizontalAlign(),
				buttonScheme.getIconPosition(), viewRect, iconRect, textRect, buttonScheme.getIconGap());

		// iconRect carries the icon's own width and height from layout, so the
		// source-to-destination copy draws it at 1:1 scale.
		if (imageIcon != null)
		    g2.drawImage(imageIcon, iconRect.x, iconRect.y, iconRect.x + iconRect.width, iconRect.y + iconRect.height, 0, 0, imageIcon.getWidth(), imageIcon.getHeight(), null);

		// Alignment inside textRect is always centered; the scheme's alignment already acts
		// through where layout placed textRect.
		if (t != null && !t.isEmpty() && fontFace != null)
		    UiUtils.drawText(g2, fontFace, t, UiVerticalAlign.center, UiHorizontalAlign.center, textRect);

		if (focused) {
			// Dashed 1-pixel stroke, 4 on and 4 off.
			g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, new float[] { 4, 4 }, 0));
			g2.setColor(Color.BLACK);
			// With no insets the rectangle is shrunk by one so its right and bottom edges stay
			// inside the buffer: a 100x30 button gets a 99x29 rectangle whose edges land on pixels
			// 0 and 99.
			g2.draw(viewRect.equals(componentRect) ? new Rectangle(viewRect.x, viewRect.y, viewRect.width - 1, viewRect.height - 1) : viewRect);
		}
	}

	/**
	 * Focus wins over every other condition, so a focused but disabled button paints in the armed
	 * state; pressed or selected also map to armed.
	 */
	protected UiState getState() {
		if (focused)
			return UiState.armed;
		else if (!model.isEnabled())
			return UiState.disabled;
		else if (model.isPressed() || model.isSelected())
			return UiState.armed;
		else
			return UiState.normal;
	}

	@Override
	protected void paintComponent(Graphics parentG) {
		// BufferedImage cannot be created with a zero or negative size, so painting is skipped
		// until the button has an area.
		if (getWidth() <= 0 || getHeight() <= 0)
			return;

		UiState state = getState();

		if (cachedState != state) {
			dirty = true;
			cachedState = state;
		}

		if (dirty || drawBuffer == null) {
			dirty = false;
			// A fresh buffer sized to the current component is made on each rebuild, so a resize
			// never paints into an image of the old size.
			drawBuffer = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D g2 = (Graphics2D) drawBuffer.getGraphics();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			paintToCache(g2);
			g2.dispose();
		}

		parentG.drawImage(drawBuffer, 0, 0, null);
	}

	/**
	 * Static helper that fills iconRect and textRect in place. textRect starts at the measured
	 * text size and iconRect at the icon's size. The cases are: no icon, icon without text, and
	 * icon with text at top, bottom, left or otherwise. Example for top with gap 4, icon height 20
	 * and text height 10: alignment is computed for a 34-pixel block at offset o, giving icon y =
	 * view.y + o and text y = view.y + o + 24.
	 */
	public static void layoutButtonElements(Graphics g, FontMetrics fm, String text, BufferedImage icon, UiVerticalAlign verticalAlignment,
			UiHorizontalAlign horizontalAlignment, UiIconPosition iconPosition, Rectangle viewRect, Rectangle iconRect, Rectangle textRect, int iconGap) {
		textRect.setBounds(UiUtils.calcTextRect(g, fm, text));

		if (icon != null)
		    iconRect.setBounds(viewRect.x, viewRect.y, icon.getWidth(), icon.getHeight());
		else
		    iconRect.setBounds(0, 0, 0, 0);

		if (icon == null) {
			// The text width is clipped to the view width only in the no-icon, top and bottom
			// cases; left and right keep the measured width.
			textRect.width = Math.min(textRect.width, viewRect.width);
			textRect.y = viewRect.y + UiUtils.alignObjectVert(viewRect.height, textRect.height, verticalAlignment);
			textRect.x = viewRect.x + UiUtils.alignObjectHoriz(viewRect.width, textRect.width, horizontalAlignment);
		} else {
		    if (text == null || text.length() == 0) {
				iconRect.y = viewRect.y + UiUtils.alignObjectVert(viewRect.height, iconRect.height, verticalAlignment);
				iconRect.x = viewRect.x + UiUtils.alignObjectHoriz(viewRect.width, iconRect.width, horizontalAlignment);
			} else {
			    if (iconPosition == UiIconPosition.top) {
					textRect.width = Math.min(textRect.width, viewRect.width);
					textRect.x = viewRect.x + UiUtils.alignObjectHoriz(viewRect.width, textRect.width, horizontalAlignment);
					iconRect.x = viewRect.x + UiUtils.alignObjectHoriz(viewRect.width, iconRect.width, horizontalAlignment);

					// A negative gap is allowed only for top and left; there the icon is pinned to
					// the view's edge and the text is aligned in the remaining space.
					if (iconGap >= 0) {
						iconRect.y = viewRect.y
								+ UiUtils.alignObjectVert(viewRect.height, textRect.height + iconRect.height + iconGap, verticalAlignment);
						textRect.y = viewRect.y + UiUtils.alignObjectVert(viewRect.height, textRect.height + iconRect.height + iconGap, verticalAlignment)
								+ iconRect.height + iconGap;
					} else {
						iconRect.y = viewRect.y;
						textRect.y = iconRect.y + iconRect.height + UiUtils.alignObjectVert(viewRect.height - iconRect.height, textRect.height,
								verticalAlignment);
					}
				} else if (iconPosition == UiIconPosition.bottom) {
					textRect.width = Math.min(textRect.width, viewRect.width);
					textRect.x = viewRect.x + UiUtils.alignObjectHoriz(viewRect.width, textRect.width, horizontalAlignment);
					iconRect.x = viewRect.x + UiUtils.alignObjectHoriz(viewRect.width, iconRect.width, horizontalAlignment);

					// Bottom, like the final else branch, rejects a negative gap with a scheme
					// error.
					if (iconGap < 0)
					    throw new UiSchemeErrorException("Negative icon gap");

					textRect.y = viewRect.y + UiUtils.alignObjectVert(viewRect.height, textRect.height + iconRect.height + iconGap, verticalAlignment);
					iconRect.y = viewRect.y + UiUtils.alignObjectVert(viewRect.height, textRect.height + iconRect.height + iconGap, verticalAlignment)
							+ textRect.height + iconGap;
				} else if (iconPosition == UiIconPosition.left) {
					iconRect.y = viewRect.y + UiUtils.alignObjectVert(viewRect.height, iconRect.height, verticalAlignment);
					// For side-by-side layouts the text is aligned vertically within the icon's
					// height rather than within the view.
					textRect.y = iconRect.y + UiUtils.alignObjectVert(iconRect.height, textRect.height, verticalAlignment);
					if (iconGap >= 0) {
						int gX = UiUtils.alignObjectHoriz(viewRect.width, textRect.width + iconRect.width + iconGap, horizontalAlignment);
						iconRect.x = viewRect.x + gX;
						textRect.x = iconRect.x + iconRect.width + iconGap;
					} else {
						iconRect.x = viewRect.x;
						textRect.x = iconRect.x + iconRect.width
								+ UiUtils.alignObjectHoriz(viewRect.width - iconRect.width, textRect.width, horizontalAlignment);
					}
				} else {
					// Covers right and any other icon position value, including null, with the
					// text first and the icon after it.
					iconRect.y = viewRect.y + UiUtils.alignObjectVert(viewRect.height, iconRect.height, verticalAlignment);
					textRect.y = iconRect.y + UiUtils.alignObjectVert(iconRect.height, textRect.height, verticalAlignment);

					if (iconGap < 0)
					    throw new UiSchemeErrorException("Negative icon gap");

					int gX = UiUtils.alignObjectHoriz(viewRect.width, textRect.width + iconRect.width + iconGap, horizontalAlignment);
					textRect.x = viewRect.x + gX;
					iconRect.x = textRect.x + textRect.width + iconGap;
				}
			}
		}
	}

	@Override
	public Dimension getPreferredSize() {
		// The size is computed once and reused until invalidate clears it. Text is measured as "0"
		// when empty, so a button with no icon and no text still gets one character's size. A
		// button with an icon but no text is sized from the icon alone. The icon gap is added only
		// along the axis where icon and text are stacked.
		if (cachedPrefSize == null) {
			Dimension result = new Dimension(0, 0);
			// A small scratch image that only supplies a Graphics for font metrics; its contents
			// are never used.
			BufferedImage tmpImage = new BufferedImage(10, 10, BufferedImage.TYPE_4BYTE_ABGR);

			Graphics g = tmpImage.getGraphics();
			try {
				FontMetrics fm;

				if (buttonScheme.getFontName() != null) {
				    XmlFontFace fontFace = UiResources.getFont(buttonScheme.getFontName()).getFace(UiState.normal);
				    fm = g.getFontMetrics(fontFace.getFont());
				} else {
				    fm = g.getFontMetrics();
				}
				String t = TextResources.getComponentText(super.getText());
				String text = t == null ? "" : t;
				Rectangle textRect = UiUtils.calcTextRect(g, fm, text.isEmpty() ? "0" : text);

				Insets padding = new Insets(0, 0, 0, 0);

				if (bgImages != null) {
				    // Padding comes from the first background image only, whatever the current
				    // state.
				    padding = UiUtils.getContentInsets(bgImages[0]);
				    UiUtils.getImageMargins(bgImages[0]);
				}

				Dimension iconSize = null;

				if (imageIcons != null && imageIcons[0] != null)
				    iconSize = new Dimension(imageIcons[0].getWidth(), imageIcons[0].getHeight());

				if (iconSize == null)
				    result = new Dimension(textRect.width + padding.left + padding.right, textRect.height + padding.top + padding.bottom);
				else if (text.isEmpty())
				    result = new Dimension(iconSize.width + padding.left + padding.right, iconSize.height + padding.top + padding.bottom);
				else if (buttonScheme.getIconPosition() == UiIconPosition.top || buttonScheme.getIconPosition() == UiIconPosition.bottom)
				    result = new Dimension(Math.max(iconSize.width, textRect.width) + padding.left + padding.right, iconSize.height + textRect.height
							+ buttonScheme.getIconGap() + padding.top + padding.bottom);
				else
				    result = new Dimension(iconSize.width + textRect.width + buttonScheme.getIconGap() + padding.left + padding.right, Math.max(iconSize.height,
							textRect.height) + padding.top + padding.bottom);

				cachedPrefSize = result;
			} finally {
			    g.dispose();
			}
		}
		return cachedPrefSize;
	}

	@Override
	public Dimension getMinimumSize() {
		// The minimum size equals the preferred size, so layouts never shrink the button below its
		// measured content.
		return getPreferredSize();
	}

	@Override
	public Dimension getMaximumSize() {
		return new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
	}

	@Override
	public void invalidate() {
		// Clearing the cached size makes the next getPreferredSize measure again, and dirty forces
		// a repaint of the buffer.
		cachedPrefSize = null;
		dirty = true;
		super.invalidate();
	}
}
