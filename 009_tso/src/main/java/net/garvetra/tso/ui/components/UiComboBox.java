/*
 * Paints a label-style component from an XmlComboBox scheme: a nine-patch background, the label
 * text, and a per-state icon in a column at the right edge. paintComponent picks a UiState and
 * uses its ordinal to index both bgImages and imageIcons, so each array needs one entry per state.
 * Preferred and minimum sizes come from calcSizeForText and are stored in cachedPrefSize and
 * cachedMinSize on first use. Painting and sizing both fall back to UiLabel when the scheme, its
 * font name or imageIcons is null.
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
import net.garvetra.tso.config.jaxb.ui.UiState;
import net.garvetra.tso.config.jaxb.ui.UiVerticalAlign;
import net.garvetra.tso.config.jaxb.ui.XmlComboBox;
import net.garvetra.tso.config.jaxb.ui.XmlFontFace;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.utils.UiUtils;

/**
 *  Creates a combobox, it is a text label with predefined icon at the end
 */
public class UiComboBox extends UiLabel{

	private static final long serialVersionUID = 1L;
	
	public UiComboBox(XmlComboBox scheme) {
		super(scheme);
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		if (xmlScheme == null || xmlScheme.getFontName() == null || imageIcons == null){
			super.paintComponent(g);
			return;
		}
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
		
		// Armed means enabled and selected, normal means enabled only, and disabled wins whatever
		// the selection.
		UiState state;
		if (isEnabled())
			if (isSelected())
				state = UiState.armed;
			else
				state = UiState.normal;
		else
			state = UiState.disabled;	
			
		// Zero insets when there is no background, so the text gets the whole content rect left of
		// the icon column.
		Insets insets = new Insets(0,0,0,0); 
		// Without background images nothing is painted behind the text and the insets stay zero.
		if (bgImages != null){
			Rectangle r = new Rectangle(0,0, getWidth(), getHeight());	
			
			UiUtils.drawNinePatchImage(g2, r, bgImages[state.ordinal()]);
			
			insets = UiUtils.getContentInsets(bgImages[state.ordinal()]);
		}
		
		//Draw the text
		
		Rectangle textRect = UiUtils.getContentRect(this, insets);
		// Text ends 5 px before the icon column, whose width is the larger of the right inset and
		// the icon width; e.g. width 200, right inset 20, icon 24, textRect.x 8 gives at most
		// 200-24-5-8 = 163.
		textRect.width = Math.min(textRect.width, getWidth()-Math.max(insets.right, imageIcons[state.ordinal()].getWidth())-5-textRect.x);
		
		XmlFontFace fontface = UiResources.getFont(xmlScheme.getFontName()).getFace(state);
		
		String labelText;
		// Live text from a UiTextModel takes priority over the localized text looked up from
		// getText().
		if (model != null && model instanceof UiTextModel)
			labelText = ((UiTextModel)model).getText();
		else
			labelText = TextResources.getComponentText(getText());
		if (labelText != null && !labelText.isEmpty())
			UiUtils.drawText(g2, fontface, 
							labelText, 
							xmlScheme.getVerticalAlign(), xmlScheme.getHorizontalAlign(), 
							textRect);
		
		//draw the image
		
		BufferedImage icon = imageIcons[state.ordinal()];
		
		// This is the same column that was subtracted from the text width, spanning the full
		// height and ending 5 px before the right edge, with the icon centred in it.
		Rectangle iconRect = new Rectangle(getWidth()-Math.max(insets.right, icon.getWidth())-5, 0 
										, Math.max(insets.right, icon.getWidth()), getHeight() );
		
		UiUtils.drawIcon(g2, icon, UiVerticalAlign.center, UiHorizontalAlign.center, iconRect);
	}
	
	/**
	 * Measures the text with the font face of every UiState and keeps the largest width and
	 * height, so the size stays the same when the state changes; the 10x10 image only supplies a
	 * Graphics to measure with.
	 */
	protected Dimension calcTextSize(String text){
		//create temporary image
		BufferedImage tmp = new BufferedImage(10,10, BufferedImage.TYPE_4BYTE_ABGR);
		Dimension d = new Dimension(0,0);
		for (UiState st: UiState.values()){
			XmlFontFace xmlFont = UiResources.getFont(xmlScheme.getFontName()).getFace(st);
			Graphics g = tmp.getGraphics();
			try {
				
				g.setFont(xmlFont.getFont());
				FontMetrics fm = g.getFontMetrics();
				
				Rectangle r = UiUtils.calcTextRect(g, fm, text);
				d.width = Math.max(d.width, r.width);
				d.height = Math.max(d.height, r.height);
			} finally{
				g.dispose();
			}
		}
		return d;
	}
	
	private Dimension calcSizeForText(String text){
		Insets ins = UiUtils.getMaxContentInsets(bgImages);
		// Sizing uses the icon of the first state only and widens the right inset to fit it.
		ins.right = Math.max(ins.right, imageIcons[0].getWidth());
		// Vertical padding is the larger of the combined top and bottom insets and the icon
		// height, not their sum.
		int h  = Math.max(ins.top+ins.bottom, imageIcons[0].getHeight());
		
		Dimension textSize = calcTextSize(text);
		
		// E.g. text 60x14, insets left 6 and right 10, top+bottom 8, icon 16x16: right becomes 16
		// and h becomes 16, giving 82x30.
		return new Dimension(textSize.width + ins.left+ins.right, textSize.height + h);
	}
	
	@Override
	public Dimension getPreferredSize() {
		if (xmlScheme == null || xmlScheme.getFontName() == null || imageIcons == null)
			return super.getPreferredSize();
		
		if (cachedPrefSize != null){
			return cachedPrefSize;
		}
		String t;
		if (model != null && model instanceof UiTextModel)
			t = ((UiTextModel)model).getText();
		else
			t = TextResources.getComponentText(getText());
		// A single "A" stands in for empty text so an empty combobox still gets a usable height.
		if (t == null || t.isEmpty())
			t = "A";
		return (cachedPrefSize = calcSizeForText(t));
	}

	@Override
	public Dimension getMinimumSize() {
		if (xmlScheme == null || xmlScheme.getFontName() == null || imageIcons == null)
			return super.getMinimumSize();
		
		if (cachedMinSize != null){
			return cachedMinSize;
		}
		
		// The minimum size is the size needed for a single "A".
		return (cachedMinSize = calcSizeForText("A"));
	}
	

}
