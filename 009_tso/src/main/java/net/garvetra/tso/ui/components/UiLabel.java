/*
 * Draws a label described by an XML scheme: a colour or state-indexed nine-patch background,
 * borders, then a model picture, a per-state icon or text, and a dashed outline while focused.
 * Painting goes through paintToCache into the off-screen drawBuffer, which paintComponent reuses
 * until uiDirty is set or the size changes. Setters that change the look set that flag, and most
 * also drop the cached minimum and preferred sizes. A bound UiModel calls modelDataChanged to
 * resync visibility and invalidate caches, and left clicks are turned into ActionEvents for the
 * registered listeners.
 */
package net.garvetra.tso.ui.components;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.border.Border;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.UiHorizontalAlign;
import net.garvetra.tso.config.jaxb.ui.UiState;
import net.garvetra.tso.config.jaxb.ui.UiVerticalAlign;
import net.garvetra.tso.config.jaxb.ui.XmlElement;
import net.garvetra.tso.config.jaxb.ui.XmlFont;
import net.garvetra.tso.config.jaxb.ui.XmlFontFace;
import net.garvetra.tso.config.jaxb.ui.XmlLabel;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.UiModel;
import net.garvetra.tso.ui.model.UiPictureModel;
import net.garvetra.tso.ui.model.UiStateTextModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.model.UiVisibilityModel;
import net.garvetra.tso.ui.utils.CustomBordersFactory;
import net.garvetra.tso.ui.utils.UiUtils;

/**
 * UI label with background image, text and image icon states.
 */
public class UiLabel extends JComponent implements UiComponent, ModelDataListener {

	private static final long serialVersionUID = 1L;

	/** Text */
	protected String text;
	/** Label Backgrounds */
	protected BufferedImage[] bgImages;
	
	/** Label Icons */
	protected BufferedImage[] imageIcons;

	/** Offsets of the background image */
	protected Insets insets;

	/** Scheme with label params */
	protected XmlLabel xmlScheme;

	/** Current label font */
	public XmlFont xmlFont;
	/** Model for label text & visibility */
	public UiModel model;

	/**
	 * Sent as the command string of each ActionEvent fired on a click; it stays null until
	 * setActionCommand is called.
	 */
	private String actionCommand;

	private boolean selected;

	/**
	 * While true, the next paintComponent rebuilds drawBuffer through paintToCache and then clears
	 * the flag. drawBuffer holds the last rendering at the component's size.
	 */
	protected boolean uiDirty = true;
	public BufferedImage drawBuffer;
	
	/** Set of {@link ActionListener ActionListeners} */
	private Set<ActionListener> listeners = new HashSet<>();
	
	/** Indicates whether the component has a focus. */
	public boolean focused;

	/**
	 * A null value means the size is recomputed and stored on the next query; changes to text,
	 * font, background, icon or model data reset them.
	 */
	protected Dimension cachedMinSize;
	protected Dimension cachedPrefSize;


	/**
	 * Default constructor, enables processing of mouse events.
	 */
	public UiLabel() {
		// Enabling the mask makes processMouseEvent receive clicks even when no MouseListener is
		// registered.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}


	/**
	 * Creates UI label from XML scheme.
	 * 
	 * @param xmlScheme label scheme from XML file
	 */
	public UiLabel(XmlLabel xmlScheme)
	{
		this.xmlScheme = xmlScheme;

		// A value beginning with "#" is decoded as a colour and the label is made opaque so
		// paintToCache fills it; any other value is an image base name. The insets of the first
		// image define the content area for text and icons.
		if (xmlScheme.getBackground() != null && !xmlScheme.getBackground().isEmpty()) {
			if (xmlScheme.getBackground().startsWith("#")) {
				setBackground(Color.decode(xmlScheme.getBackground()));
				setOpaque(true);
			} else {
				bgImages = UiResources.getInstance().loadImage3(xmlScheme.getBackground());
				insets = UiUtils.getContentInsets(bgImages[0]);
			}
		}

		if (xmlScheme.getIconName() != null) {
			imageIcons = UiResources.getInstance().loadImage3(xmlScheme.getIconName());
		}
		
		selected = xmlScheme.isSelected();
		// Both are overridden to mark the cache dirty only when the flag really changes.
		setEnabled(xmlScheme.isEnabled());
		setVisible(xmlScheme.isVisible());

		if (xmlScheme.getText() != null) {
			setText(xmlScheme.getText());
		}
		if (xmlScheme.getFontName() != null) {
			xmlFont = UiResources.getFont(xmlScheme.getFontName());
		}

		// Applied after the scheme's visible flag, so a visibility model overrides it.
		if (xmlScheme.getModel() != null) {
			model = MainFrame.findModel(xmlScheme.getModel());
			model.addModelDataListener(this);
			if (model instanceof UiVisibilityModel)
				setVisible(((UiVisibilityModel) model).isVisible());
		}

		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	/**
	 * Sets the font of the label.
	 * 
	 * @param fontName font name
	 */
	public void setFontScheme(String fontName) 
	{
		xmlFont = UiResources.getFont(fontName);
		cachedMinSize = null;
		cachedPrefSize = null;
		setUiDirty(true);
		repaint();
	}

	/**
	 * Changes the label selection state.
	 * 
	 * @param value <code>true</code> if the label is selected, <code>false</code> otherwise
	 */
	public void setSelected(boolean value)
	{
		// Runs only on a real change, so the old value is always the negation of the new one.
		// Selection affects drawing only in the last branch of the state choice in paintToCache.
		if(selected != value){
			firePropertyChange("selected", !value, value);
			selected = value;
			setUiDirty(true);
			repaint();
		}
	}

	/**
	 * Returns the selection state of label.
	 * 
	 * @return <code>true</code> if the label is selected, <code>false</code> otherwise
	 */
	public boolean isSelected() 
	{
		return selected;
	}

	/**
	 * Sets background image.
	 * 
	 * @param bgBaseName base name of the background images, or <code>null</code> to remove the background
	 */
	public void setBackgroundImage(String bgBaseName) 
	{		
		// If getContentInsets returns null, insets stay null and the content area is the whole
		// component. Passing null drops the images but keeps any colour background set earlier.
		if (bgBaseName != null) {
			bgImages = UiResources.getInstance().loadImage3(bgBaseName);
			Insets[] bgInsets = UiUtils.getContentInsets(bgImages);
			insets = bgInsets == null ? null : bgInsets[0];
		} else {
			bgImages = null;
			insets = null;
		}

		cachedMinSize = null;
		cachedPrefSize = null;
		setUiDirty(true);

		repaint();
	}

	@Override
	protected void processMouseEvent(MouseEvent e) 
	{
		// Only a left-button click fires. Listeners run on a copied array, so one may add or
		// remove listeners during dispatch. super.processMouseEvent is not called, so
		// MouseListeners added to this label are not notified.
		if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getButton() == MouseEvent.BUTTON1) 
		{
			ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
			for (ActionListener l : listeners.toArray(new ActionListener[0])) {
				l.actionPerformed(ev);
			}
		}
	}

	/**
	 * Adds new action listener.
	 * 
	 * @param l action listener
	 */
	public void addActionListener(ActionListener l)
	{
		// The set ignores duplicates, and its notification order is not defined.
		listeners.add(l);
	}
	
	/**
	 * Removes action listener.
	 * 
	 * @param l action listener to remove
	 */
	public void removeActionListener(ActionListener l){
		listeners.remove(l);
	}
	
	/**
	 * Returns collection of action listeners.
	 * 
	 * @return {@link Collection Collection&lt;ActionListener&gt;}
	 */
	public Collection<ActionListener> getActionListeners(){
		// Returns the live set, so changes made through it affect later dispatch.
		return listeners;
	}
	
	/**
	 * Sets action command.
	 * 
	 * @param command action command
	 */
	public void setActionCommand(String command)
	{
		actionCommand = command;
	}

	/**
	 * Returns action command.
	 *  
	 * @return action command
	 */
	public String getActionCommand() 
	{
		return actionCommand;
	}

	@Override
	public String getId() {
		// Labels built with the default constructor report an empty id.
		return xmlScheme != null ? xmlScheme.getId() : "";
	}

	
	/**
	 * Sets label text. The text is resolved through {@link TextResources} when drawn.
	 * 
	 * @param text label text
	 */
	public void setText(String text) 
	{
		// Holds a key that drawText and getPreferredSize resolve with
		// TextResources.getComponentText. It is not shown when the model is a UiTextModel.
		this.text = text;
		
		cachedMinSize = null;
		cachedPrefSize = null;
		setUiDirty(true);
		repaint();
	}

	/**
	 * Returns text of the label.
	 * 
	 * @return label text
	 */
	public String getText() 
	{
		return text;
	}

	@Override
	public void setVisible(boolean aFlag) 
	{
		if(isVisible() != aFlag){
			setUiDirty(true);
			super.setVisible(aFlag);
		}
	}

	@Override
	public XmlElement getScheme() 
	{
		return xmlScheme;
	}

	@Override
	public void modelDataChanged(ModelChangedEvent e) 
	{
		// If any of the low three bits of the change mask is set, visibility is resynced, both
		// size caches are dropped and revalidate asks the parent for a new layout. An
		// animation-only change just redraws the cache.
		if ((e.getWhatChanged() & 7) != 0) {
			if (model != null && model instanceof UiVisibilityModel) {
				if (isVisible() != ((UiVisibilityModel) model).isVisible()) {
					setVisible(((UiVisibilityModel) model).isVisible());
				}
			}
			
			cachedMinSize = null;
			cachedPrefSize = null;
			setUiDirty(true);
			revalidate();
			repaint();
		} 
		else if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_ANIMATION) != 0) {
			setUiDirty(true);
			repaint();
		}
	}

	/**
	 * The same image fills every state slot, so state-indexed lookup still works. The buffer is
	 * marked dirty only when the icon actually changes, and no repaint is requested here.
	 */
	public void setImageIcon(BufferedImage img) {
		if (img == null) {
			if (imageIcons != null)
				setUiDirty(true);
			imageIcons = null;
		}
		else {
			if (imageIcons == null || imageIcons[0] != img)
				setUiDirty(true);
			imageIcons = new BufferedImage[] { img, img, img };
		}

		cachedMinSize = null;
		cachedPrefSize = null;
	}
	
	public BufferedImage getImageIcon() {
		return imageIcons == null ? null : imageIcons[0];
	}

	@Override
	public void onFocus(boolean focused) {
		// Always repaints, but the buffer is rebuilt only if the focus flag changed.
		if(this.focused != focused){
			setUiDirty(true);
		}
		this.focused = focused;
		repaint();
	}

	@Override
	public void setEnabled(boolean enabled) 
	{
		if(isEnabled() != enabled){
			setUiDirty(true);
		}
		super.setEnabled(enabled);
	}

	@Override
	protected void paintComponent(Graphics g) {
		// With no scheme, or with nothing to draw (no font, icon or model), plain JComponent
		// painting is used. paintBorder and getPreferredSize use the same test.
		if (xmlScheme == null || (xmlFont == null && imageIcons == null && model == null)) {
			super.paintComponent(g);
			return;
		}
		
		// The cached image is rebuilt only when marked dirty, missing or of another size. Otherwise
		// the previous rendering is blitted.
		if(uiDirty || drawBuffer == null || drawBuffer.getWidth() != getWidth() || drawBuffer.getHeight() != getHeight()){
			uiDirty = false;
			
			// A type with alpha keeps undrawn areas transparent so the parent shows through. For
			// example, a resize from 100x20 to 120x20 forces a rebuild even when uiDirty is false.
			drawBuffer = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D g2 = (Graphics2D)drawBuffer.getGraphics();
			paintToCache(g2);
			g2.dispose();
		}
		
		g.drawImage(drawBuffer, 0, 0, null);		
	}
	
	@Override
	protected void paintBorder(Graphics g) {
		// A label painted from its cache has its border painted there, under the content
		if (xmlScheme == null || (xmlFont == null && imageIcons == null && model == null))
			super.paintBorder(g);
	}

	@Override
	public void setBorder(Border border) {
		// Borders are painted into the buffer, so any border change must rebuild it.
		uiDirty = true;
		super.setBorder(border);
	}

	/**
	 * The state is chosen in priority order: disabled, focused, hot state model, then selection.
	 * For example, an enabled, unfocused label whose UiStateTextModel is not hot draws as normal
	 * even when selected. The ordinal of that state indexes both background and icon arrays.
	 */
	public void paintToCache(Graphics2D g2){
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		UiState state;
		if (!isEnabled())
			state = UiState.disabled;
		else if (isFocused())
			state = UiState.armed;
		else if (model != null && model instanceof UiStateTextModel) {
			if (((UiStateTextModel) model).isHot())
				state = UiState.armed;
			else
				state = UiState.normal;
		} else
			state = selected ? UiState.armed : UiState.normal;

		if (bgImages != null) 
		{
			Rectangle r = new Rectangle(0, 0, getWidth(), getHeight());
			UiUtils.drawNinePatchImage(g2, r, bgImages[state.ordinal()]);
		} else if (isOpaque()) {
			g2.setPaint(getBackground());
			g2.fillRect(0, 0, getWidth(), getHeight());
		}
		
		// The scheme border is rebuilt from the factory on every cache rebuild and drawn in buffer
		// coordinates starting at 0,0.
		if(!xmlScheme.getBorder().isEmpty()){

			Border border = CustomBordersFactory.createBorder(((XmlLabel) getScheme()).getBorder());
			
			// the cache buffer has its own origin at 0,0
			border.paintBorder(this, g2, 0, 0, getWidth(), getHeight());
		}
		// A border set in code (a fill background) also lies under the content, not over it (paintBorder)
		if (getBorder() != null)
			getBorder().paintBorder(this, g2, 0, 0, getWidth(), getHeight());

		// A picture model takes priority over icons, and icons over text. The font is restored
		// because drawText switches to the state's face.
		if (model != null && model instanceof UiPictureModel) {
			drawIcon(g2, ((UiPictureModel) model).getPicture());
		} else if (imageIcons != null) {
			drawIcon(g2, imageIcons[state.ordinal()]);
		} else {
			Font oldFont = g2.getFont();
			drawText(g2, state);
			g2.setFont(oldFont);
		}

		// draw the dotted line when the component have focus
		if (isFocused() && (bgImages == null || bgImages[0] == bgImages[1])) {
			Rectangle focusRect;
			if(insets != null){
				focusRect = new Rectangle(insets.left, insets.top, getWidth() - insets.left - insets.right - 1, getHeight() - insets.top - insets.bottom - 1);
			} else {
				focusRect = new Rectangle(0, 0, getWidth() - 1, getHeight() - 1);
			}
			g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[] {4, 4}, 0));
			g2.setColor(Color.BLACK);
			g2.draw(focusRect);
		}
	}

	/**
	 * Unscaled images are drawn at the top-left of the content area without alignment, cropped to
	 * it. For example, a 64x64 image in a 50x30 area shows only its top-left 50x30 part.
	 */
	protected void drawIcon(Graphics2D g2, BufferedImage img) {
		if(xmlScheme.isScaled()){
			drawScaledIcon(g2, img);
			return;
		} else {
			if (img == null)
				return;
			Rectangle imgRect = UiUtils.getContentRect(this, insets);
			if (imgRect.width <= 0 || imgRect.height <= 0)
				return;
			
			int w = Math.min(imgRect.width, img.getWidth());
			int h = Math.min(imgRect.height, img.getHeight());
			
			g2.drawImage(img, imgRect.x, imgRect.y, imgRect.x + w, imgRect.y + h, 0, 0, w, h, null);
			return;
		}
	}

	/**
	 * Every branch ends up with the smaller ratio, so the image keeps its aspect ratio and fits
	 * the content area, and small images are enlarged. For example, a 200x200 image in a 100x50
	 * area gives ratios 0.5 and 0.25 and draws at 50x50, while a 20x20 image gives 5 and 2.5, also
	 * 50x50.
	 */
	protected void drawScaledIcon(Graphics2D g2, BufferedImage img) {

		if (img == null)
			return;
		Rectangle imgRect = UiUtils.getContentRect(this, insets);
		if (imgRect.width <= 0 || imgRect.height <= 0)
			return;

		double ratiox = (double)imgRect.width / (double)img.getWidth();
		double ratioy = (double)imgRect.height / (double)img.getHeight();
		double ratio = 1.0;
		if(ratiox > 1.0 && ratioy < 1.0){
			ratio = ratioy;
		} else if(ratiox < 1.0 && ratioy > 1.0){
			ratio = ratiox;
		} else {
			ratio = Math.min(ratiox, ratioy);
		}
		Dimension sz = new Dimension((int)(img.getWidth() * ratio), (int)(img.getHeight() * ratio)); 

		// Alignments other than bottom/center and right/center leave the image at the top or left
		// edge.
		if (xmlScheme.getVerticalAlign() == UiVerticalAlign.bottom)
			imgRect.y = imgRect.y + imgRect.height - sz.height;
		else if (xmlScheme.getVerticalAlign() == UiVerticalAlign.center)
			imgRect.y += (imgRect.height - sz.height) / 2;

		if (xmlScheme.getHorizontalAlign() == UiHorizontalAlign.right)
			imgRect.x = imgRect.x + imgRect.width - sz.width;
		else if (xmlScheme.getHorizontalAlign() == UiHorizontalAlign.center)
			imgRect.x += (imgRect.width - sz.width) / 2;

		g2.drawImage(img, imgRect.x, imgRect.y, imgRect.x + sz.width, imgRect.y
						+ sz.height, 0, 0, img.getWidth(), img.getHeight(),
				null);
	}
	
	
	/**
	 * Uses the font face for the given state. The text comes from a UiTextModel or from the text
	 * key resolved through TextResources, and it is wrapped to the content area when the scheme
	 * sets wrapLines. A null result draws nothing.
	 */
	public void drawText(Graphics2D g2, UiState state) {
		if (xmlFont == null)
			return;
		XmlFontFace fontface = xmlFont.getFace(state);
		Font font = fontface.getFont();
		g2.setFont(font);
		Rectangle textRect = UiUtils.getContentRect(this, insets);

		FontMetrics fm = g2.getFontMetrics();

		String labelText;
		if (model != null && model instanceof UiTextModel) {
			labelText = ((UiTextModel) model).getText();
			if (xmlScheme.getWrapLines() != null)
				labelText = UiUtils.wrapText(g2, fm, labelText, textRect, xmlScheme.getWrapLines());
		} else {
			// Text must be internationalized key id.
			labelText = xmlScheme.getWrapLines() != null ?
							UiUtils.wrapText(g2, fm, TextResources.getComponentText(text), textRect, xmlScheme.getWrapLines())
						  : TextResources.getComponentText(text);
		}
		
		if(labelText == null){
			return;
		}
		
		UiUtils.drawText(g2, fontface, labelText, xmlScheme.getVerticalAlign(), xmlScheme.getHorizontalAlign(), textRect);
	}


	/**
	 * Checked in order: cached value, fallback, first icon, picture model, then text. Each
	 * non-fallback size adds the insets; for example, a 32x32 icon with 4-pixel insets on every
	 * side gives 40x40.
	 */
	@Override
	public Dimension getPreferredSize() {
		if (cachedPrefSize != null)
			return cachedPrefSize;

		if (xmlScheme == null || (xmlFont == null && imageIcons == null && model == null)) {
			cachedPrefSize = super.getPreferredSize();
			return cachedPrefSize;
		}

		if (imageIcons != null && imageIcons[0] != null) {
			cachedPrefSize = new Dimension(imageIcons[0].getWidth() + (insets == null ? 0 : insets.left + insets.right),
					imageIcons[0].getHeight() + (insets == null ? 0 : insets.top + insets.bottom));
			return cachedPrefSize;
		}

		if (model instanceof UiPictureModel) {
			BufferedImage img = ((UiPictureModel) model).getPicture();

			if (img == null) {
				cachedPrefSize = new Dimension(insets == null ? 0 : insets.left + insets.right, insets == null ? 0 : insets.top
						+ insets.bottom);
				return cachedPrefSize;
			}

			cachedPrefSize = new Dimension(img.getWidth() + (insets == null ? 0 : insets.left + insets.right), img.getHeight()
					+ (insets == null ? 0 : insets.top + insets.bottom));
			return cachedPrefSize;
		}

		String t;
		if (model != null && model instanceof UiTextModel) {
			t = ((UiTextModel) model).getText();
		} else {
			t = TextResources.getComponentText(getText());
		}

		// Handle empty strings with any text to prevent size 0,0.
		if (t == null || t.isEmpty()) {
			t = "A";
		}

		// The armed face is never measured, so an armed font wider than the normal one can exceed
		// this size.
		XmlFontFace f = (!isEnabled()) ? xmlFont.getFace(UiState.disabled) : xmlFont.getFace(UiState.normal);
		FontMetrics fm = getFontMetrics(f.getFont());

		Rectangle r;

		// With wrapLines set, the width comes from the text with newlines turned into spaces, and
		// the height is the line height times max(1, wrapLines); for example, 3 lines at 14 pixels
		// gives 42. With wrapLines 0 and a laid-out width above 10, the text is wrapped at the
		// current width and its real height is used.
		if (xmlScheme.getWrapLines() == null) {
			r = UiUtils.calcTextRect(getGraphics(), fm, t);
		} else {
			r = UiUtils.calcTextRect(getGraphics(), fm, t.replace('\n', ' '));
			
			r = new Rectangle(0, 0, r.width, fm.getHeight() * Math.max(1, xmlScheme.getWrapLines()));
			
			if(xmlScheme.getWrapLines() == 0 && getWidth() > 10){
				String wrapped = UiUtils.wrapText(getGraphics(), fm, t, new Rectangle(getWidth(), 0), xmlScheme.getWrapLines());
				
				r.height = UiUtils.calcTextRect(getGraphics(), fm, wrapped).height;
				
			} else {
				r = new Rectangle(0, 0, r.width, fm.getHeight() * Math.max(1, xmlScheme.getWrapLines()));
			}
		}

		int iw = 0;
		int ih = 0;
		if (insets != null) {
			iw = insets.left + insets.right;
			ih = insets.top + insets.bottom;
		}

		cachedPrefSize = new Dimension(r.width + iw, r.height + ih);
		return cachedPrefSize;
	}

	@Override
	public Dimension getMinimumSize() {
		// Unlike the other size tests, this one ignores the model, so a model-only label without
		// font or icon falls back to JComponent's minimum. Otherwise it is the first icon plus the
		// insets, or the size of "A..." in the current face.
		if (cachedMinSize != null)
			return cachedMinSize;

		if (xmlScheme == null || (xmlFont == null && imageIcons == null)) {
			cachedMinSize = super.getMinimumSize();
			return cachedMinSize;
		}

		if (imageIcons != null) {
			cachedMinSize = new Dimension(imageIcons[0].getWidth() + (insets == null ? 0 : insets.left + insets.right), imageIcons[0].getHeight()
					+ (insets == null ? 0 : insets.top + insets.bottom));
			return cachedMinSize;
		}

		String t = "A...";
		XmlFontFace f = (!isEnabled()) ? xmlFont.getFace(UiState.disabled) : xmlFont.getFace(UiState.normal);
		FontMetrics fm = getFontMetrics(f.getFont());

		Rectangle r;

		if (xmlScheme.getWrapLines() == null){
			r = UiUtils.calcTextRect(getGraphics(), fm, t);
		} else {
			r = UiUtils.calcTextRect(getGraphics(), fm, t);
			r = new Rectangle(0, 0, r.width, fm.getHeight() * Math.max(1, xmlScheme.getWrapLines()));
		}

		int iw = 0;
		int ih = 0;
		if (insets != null) {
			iw = insets.left + insets.right;
			ih = insets.top + insets.bottom;
		}

		cachedMinSize = new Dimension(r.width + iw, r.height + ih);
		return cachedMinSize;
	}

	
	@Override
	public Dimension getMaximumSize() {
		// The maximum is effectively unbounded in both directions.
		return new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
	}

	/**
	 * Nothing needs to change when the label is added to or removed from a composite panel.
	 */
	@Override
	public void componentAdded(UiCompositePanel container) {
		
	}

	@Override
	public void componentRemoved(UiCompositePanel container) {
		
	}

	/**
	 * Returns whether the component has focus.
	 * 
	 * @return <code>true</code> if component has focus, <code>false</code> otherwise
	 */
	public boolean isFocused()
	{
		return focused;
	}

	@Override
	public boolean isUiDirty() {
		return uiDirty;
	}

	@Override
	public void setUiDirty(boolean dirty) {
		uiDirty = dirty;
	}

	@Override
	public String toString() {
		return "UiLabel [text=" + text + ", getId()=" + getId() + "]";
	}
	
}
