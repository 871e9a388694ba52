/*
 * Single-line text field drawn from an XmlTextField scheme, with an optional input pattern,
 * password masking and a coral or gray border that follows the selection state. Text is built one
 * character at a time through append, deleteLast and removeLastCharacter, each going through
 * setText, which caps input at the pattern's slot count and clears the cached preferred size.
 * drawText paints the entered text, then the unfilled pattern remainder in the disabled face.
 * getPreferredSize sizes the field from a sample string as long as the scheme's character count.
 */
package net.garvetra.tso.ui.components;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.border.Border;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.ui.UiHorizontalAlign;
import net.garvetra.tso.config.jaxb.ui.UiState;
import net.garvetra.tso.config.jaxb.ui.XmlFont;
import net.garvetra.tso.config.jaxb.ui.XmlFontFace;
import net.garvetra.tso.config.jaxb.ui.XmlTextField;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.utils.CustomBordersFactory;
import net.garvetra.tso.ui.utils.UiUtils;

public class UiTextField extends UiLabel
{
	private static final long serialVersionUID = 1L;
	/**
	 * Input mask in which each '#' or '?' is one slot for an entered character; its other
	 * characters are not counted as slots.
	 */
	private String pattern;
	private String defaultText;
	private Border selectedBorder;
	private Border unSelectedBorder;
	
	/**
	 * Computed once from the font and character count, and cleared by setPattern, setDefaultText
	 * and setText so the next getPreferredSize call recalculates it.
	 */
	private Dimension cachedPrefSize;
	
	public UiTextField(XmlTextField scheme)
	{
		super(scheme);
		
		defaultText = scheme.getDefaultText();
		
		// An explicitly empty border string in the scheme turns the border off; a null border,
		// like any non-empty value, gets the selection-dependent line borders.
		if(scheme.getBorder()!=null && scheme.getBorder().isEmpty())
		{
			setBorder(null);
		}
		else
		{
			selectedBorder = CustomBordersFactory.createBorder("lineCoralBorder");
			unSelectedBorder = CustomBordersFactory.createBorder("lineGrayBorder");
			setBorder(unSelectedBorder);
	
			//switch the border whenever the selection state changes
			addPropertyChangeListener("selected",(e) -> {
				if(isSelected())
					setBorder(selectedBorder);
				else
					setBorder(unSelectedBorder);
				
				// Revalidate because the two borders may have different insets, which changes the
				// layout.
				revalidate();
				repaint();
			});
		}
	}
	
	public void setPattern(String pattern)
	{
		this.pattern = pattern;
		cachedPrefSize = null;
	}
	
	public void setDefaultText(String defText)
	{
		cachedPrefSize = null;
		defaultText = defText;	
	}
	
	public String getPattern()
	{
		return pattern;
	}
	
	//handle pattern
	@Override
	public void setText(String text)
	{
		cachedPrefSize = null;
		
		// Without a pattern the text goes through TextResources.getComponentText and is not
		// length-limited.
		if(pattern == null)
		{
			super.setText(TextResources.getComponentText(text));
			return;
		}

		int nSymbols = 0;
		for(int i=0; i<pattern.length(); i++)
		{
			if(pattern.charAt(i) == '#' || pattern.charAt(i) == '?')			
				nSymbols++;			
		}
		// Truncate to the number of slots, e.g. pattern "##-##" has 4 slots, so "123456" is stored
		// as "1234".
		super.setText(text.substring(0, Math.min(nSymbols,text.length())));
	}
	
	@Override
	public void drawText(Graphics2D g2, UiState state)
	{
		String[] parts;
		// Password fields show masked text only, with an empty second part, so no pattern
		// remainder is drawn.
		if(((XmlTextField)xmlScheme).isPassword())
			parts = new String[] {Utils.createPasswordText(getText()), ""};
		else
			parts = Utils.splitPatternText(pattern, getText(), defaultText);
		
		XmlFont xmlFont = UiResources.getFont(xmlScheme.getFontName());
		
		// Index 0 draws the entered part (armed face when armed, else normal), index 1 the
		// remainder in the disabled face.
		XmlFontFace[] faces = new XmlFontFace[] {
				xmlFont.getFace(state == UiState.armed ? UiState.armed : UiState.normal),
				xmlFont.getFace(UiState.disabled)
		};
		
		Rectangle r = UiUtils.getContentRect(this, insets); 
		
		//entered part first, then the remaining pattern part with the disabled face
		for(int i=0; i<2; i++)
		{
			XmlFontFace face = faces[i];
			g2.setFont(face.getFont());

			if(xmlScheme.getHorizontalAlign() != null)
				UiUtils.drawText(g2, face, parts[i], 
					xmlScheme.getVerticalAlign(), 
					xmlScheme.getHorizontalAlign(), 
					r);
			else
				UiUtils.drawText(g2, face, parts[i], 
						xmlScheme.getVerticalAlign(), 
						UiHorizontalAlign.left, 
						r);				
			
			// Move the rectangle's left edge past the text just drawn so the second part starts
			// where the first ended.
			int w = UiUtils.calcTextRect(g2, g2.getFontMetrics(face.getFont()), parts[i]).width;
			r.width -= w;
			r.x += w;
		}					
	}
	
	@Override
	public Dimension getPreferredSize()
	{
		if(xmlScheme == null || xmlScheme.getFontName() == null)
			return super.getPreferredSize();
		
		if(cachedPrefSize != null)
			return cachedPrefSize;
		
		XmlFont xmlFont = UiResources.getFont(xmlScheme.getFontName());
		XmlFontFace face = !isEnabled() ? xmlFont.getFace(UiState.disabled) : xmlFont.getFace(UiState.normal);

		FontMetrics fm = getFontMetrics(face.getFont());
		String calcText = "0123456789WZ_?";
		// Doubles the 14-character sample until it reaches the configured count, then cuts it,
		// e.g. for 20 chars: 14, then 28, then the first 20.
		while(calcText.length() < ((XmlTextField)xmlScheme).getChars())
		{
			calcText = calcText + calcText;
		}
		calcText = calcText.substring(0, ((XmlTextField)xmlScheme).getChars());
		
		Rectangle r = UiUtils.calcTextRect(getGraphics(), fm, calcText);
		int iw = 0, ih = 0;
		
		if(insets!=null)
		{
			iw = insets.left + insets.right;
			ih = insets.top + insets.bottom;
		}
		
		return cachedPrefSize =  new Dimension(r.width + iw, r.height + ih);
	}
	
	public boolean isPatternComplete()
	{
		if(pattern == null || pattern.isEmpty())
			return true;

		String result[] = Utils.splitPatternText(pattern, getText(), defaultText);
		
		// The pattern counts as complete when splitPatternText leaves no unfilled remainder.
		return (result[1].isEmpty());
	}
	
	public void deleteLast()
	{
		String t = getText();
		if(t == null || t.isEmpty())
			return;
			
		setText(t.substring(0, t.length()-1));
		repaint();
	}
	
	public void append(char ch)
	{
		String t = getText();
		if(t == null)
			t = "";
		
		if(pattern == null || pattern.isEmpty())
		{
			setText(t+ch);
		}
		else
		{
			setText(t+ch);
		}
		
		repaint();
	}
	
	public boolean canAppend()
	{
		if(pattern == null || pattern.isEmpty())
			return true;
		
		// Another character fits only while there are more pattern slots than characters entered.
		return Utils.getPatternSymbolsCount(pattern) > getText().length();
			
	}
	
	public void removeLastCharacter()
    {   
    	if(getText().length()>0)
    		setText(getText().substring(0, getText().length()-1));
    }
}
