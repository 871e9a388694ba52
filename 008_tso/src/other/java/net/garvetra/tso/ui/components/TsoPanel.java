/*
 * Base panel configured from an XmlPanel scheme. It draws either a solid colour or a nine-patch
 * image whose margins set its border insets and its minimum and preferred sizes. When the scheme
 * names a visibility model, the panel follows that model's visibility. Unconsumed left clicks go
 * out as one ActionEvent carrying actionCommand to every listener in clickListeners.
 */
package net.garvetra.tso.ui.components;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.border.EmptyBorder;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.ui.UiUtils;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.UiModel;
import net.garvetra.tso.ui.model.UiVisibilityModel;

public class TsoPanel extends UiCompositePanel {
	protected BufferedImage backgroundImage;
	/**
	 * Margins of the nine-patch image; when set, they put a floor under the minimum and preferred
	 * sizes.
	 */
	protected Insets bgMargins;
	protected UiModel model;
	protected String actionCommand;
	/**
	 * A HashSet, so adding the same listener twice has no effect and dispatch order is
	 * unspecified.
	 */
	protected Set<ActionListener> clickListeners = new HashSet<ActionListener>();
	
	protected TsoPanel() {
		init();
	}
	
	public TsoPanel(XmlPanel scheme) {
		super(scheme);
		init();
    }
	
	private void init() {
		if (scheme != null && scheme.getBackground() != null && !scheme.getBackground().isEmpty()) {
			// A value starting with '#' is decoded as a colour and painted opaque; any other value
			// is loaded as an image and painted as a nine-patch.
			if (scheme.getBackground().startsWith("#")) {
				setBackground(Color.decode(scheme.getBackground()));
				setOpaque(true);
			} else {
				backgroundImage = UiResources.getInstance().loadImage(scheme.getBackground());
				bgMargins = UiUtils.getImageMargins(backgroundImage);
				// Unless the scheme sets noInsets, the image's content insets become an empty
				// border, keeping children inside the image's frame.
				if (!scheme.isNoInsets()) {
					setBorder(new EmptyBorder(UiUtils.getContentInsets(backgroundImage)));
				}
		    	setOpaque(false);
			}
		} else {
	    	setOpaque(false);
		}
		
		if (scheme != null && scheme.getModel() != null) {
			this.model = MainFrame.findModel(scheme.getModel());
			if (model instanceof UiVisibilityModel) {
				model.addModelDataListener(new ModelDataListener() {
					@Override
					public void modelDataChanged(ModelChangedEvent e) {
						// react only to the low three change flags
						if ((e.getWhatChanged() & 7) != 0) {
							// Updates only when the state differs, which avoids needless
							// revalidation.
							if (isVisible() != ((UiVisibilityModel)model).isVisible()) {
								setVisible(((UiVisibilityModel)model).isVisible());
								revalidate();
							}
						}
					}
				});
				// Brings the panel in line with the model's current state before any change event
				// arrives.
				setVisible(((UiVisibilityModel)model).isVisible());
			}
		}
		
		// Lets processMouseEvent run even when no mouse listener is registered.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}
	
	@Override
	protected void processMouseEvent(MouseEvent e) {
		super.processMouseEvent(e);
		if (!e.isConsumed() && e.getID() == MouseEvent.MOUSE_CLICKED && e.getButton() == MouseEvent.BUTTON1) {
			ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
			for(ActionListener l : clickListeners) {
				l.actionPerformed(ae);
			}
		}
	}

	public void setBackgroundImage(String bgBaseName) {
		setBackgroundImage(UiResources.getInstance().loadImage(bgBaseName));
	}
	
	/**
	 * Switches painting to the image by clearing opacity; this method reads scheme, so it needs a
	 * non-null scheme.
	 */
	public void setBackgroundImage(BufferedImage image) {
		backgroundImage = image;
		bgMargins = UiUtils.getImageMargins(backgroundImage);
		if (!scheme.isNoInsets()) {
			setBorder(new EmptyBorder(UiUtils.getContentInsets(backgroundImage)));
		}
    	setOpaque(false);
    	repaint();
    }
    
	@Override
	protected void paintComponent(Graphics g) {
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		} else if (backgroundImage != null) {
			UiUtils.drawNinePatchImage(g, new Rectangle(0, 0, getWidth(), getHeight()), backgroundImage);
		}
    }
	
	@Override
	protected void paintChildren(Graphics g) {
		super.paintChildren(g);
		
		if (focused) {
			Rectangle focusRect;
			if (getBorder() != null) {
		        Insets insets = getBorder().getBorderInsets(this);
		        focusRect = new Rectangle(insets.left, insets.top, getWidth() - insets.left - insets.right - 1, getHeight() - insets.top - insets.bottom);
			} else {
				focusRect = new Rectangle(scheme.getTabWidth() / 2, scheme.getTabWidth() / 2, getWidth() - scheme.getTabWidth(), getHeight() - scheme.getTabWidth());
			}
			Graphics2D g2 = (Graphics2D)g;
			g2.setStroke(new BasicStroke(scheme.getTabWidth(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[]{4,4}, 0));
			g2.setColor(Color.BLACK);
			g2.draw(focusRect);
		}
	}
	
	@Override
	public Dimension getMinimumSize() {
		Dimension ms = super.getMinimumSize();
		if (bgMargins == null) {
			return ms;
		}
		return new Dimension(Math.max(ms.width, bgMargins.left + bgMargins.right + 1), Math.max(ms.height, bgMargins.top + bgMargins.bottom + 1));
	}
	
	@Override
	public Dimension getPreferredSize() {
		Dimension ps = super.getPreferredSize();
		if (bgMargins == null) {
			return ps;
		}
		Dimension d = new Dimension(Math.max(ps.width, bgMargins.left + bgMargins.right + 1), Math.max(ps.height, bgMargins.top + bgMargins.bottom + 1));		
		return d;
	}
	
	public void addClickListener(ActionListener l) {
		clickListeners.add(l);
	}
	
	public void removeClickListener(ActionListener l) {
		clickListeners.remove(l);
	}
	
	public Collection<ActionListener> getClickListeners() {
		// Returns the live set, so changes made through it affect later dispatches.
		return clickListeners;
	}

	public void setActionCommand(String actionCommand) {
		this.actionCommand = actionCommand;
	}
	
	public String getActionCommand() {
		return actionCommand;
	}
	
}
