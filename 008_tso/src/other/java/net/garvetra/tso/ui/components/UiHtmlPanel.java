/*
 * Shows HTML from an HtmlModel inside a read-only JTextPane, wrapped in a scroll pane whose
 * scrollbars are never shown. Scrolling is driven by the base scrollable panel through shift,
 * snapOffset and getContentLength, which move the hidden vertical scrollbar. The constructor
 * requires the inherited model to be an HtmlModel and registers as its listener, so each model
 * change reloads the text through setHtml. A custom layout places the scroll pane inside the
 * insets derived from the background image.
 */
package net.garvetra.tso.ui.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.config.jaxb.ui.UiState;
import net.garvetra.tso.config.jaxb.ui.XmlFont;
import net.garvetra.tso.config.jaxb.ui.XmlHtmlPanel;
import net.garvetra.tso.ui.UiUtils;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.HtmlModel;

public class UiHtmlPanel extends BaseScrollablePanel implements ModelDataListener {
    private JTextPane htmlView;
    private JScrollPane scrollPane;
    /**
     * When null, the scroll pane fills the whole panel.
     */
    private Insets contentInsets;

    public UiHtmlPanel(XmlHtmlPanel scheme) {
        super(scheme, Orientation.vertical);

        this.scheme = scheme;
        // The model comes from the superclass constructor; any other model type is a scheme error,
        // which lets modelDataChanged cast without checking.
        if (!(model instanceof HtmlModel)) {
            throw new UiSchemeErrorException("Incorrect model type for Html component");
        }

        htmlView = new JTextPane();
        htmlView.setEditable(false);
        htmlView.setFocusable(false);
        
        // Users cannot scroll directly; the offset set in shift is the only way to move the
        // content.
        scrollPane = new JScrollPane(htmlView, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        
        if (scheme.getHtmlBackground() != null) {
            htmlView.setBackground(scheme.getHtmlBackground());
        } else {
            // The text pane, scroll pane and viewport are made non-opaque, so the panel's
            // background shows through.
            htmlView.setBackground(new Color(0, 0, 0, 0));
            htmlView.setOpaque(false);
            scrollPane.setOpaque(false);
            scrollPane.getViewport().setOpaque(false);
        }
        
        setLayout(new InnerLayout());
        add(scrollPane);

        model.addModelDataListener(this);
        
        contentInsets = UiUtils.getContentInsets(backgroundImage);
        setBorder(null);
    }

    @Override
    protected void shift(int newOfs) {
        // Before the panel is sized, the request is ignored and the offset stays unchanged.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        offset = newOfs;

        scrollPane.getVerticalScrollBar().setValue(offset);

        repaint();
    }

    @Override
    protected int snapOffset(int newOfs) {
        // Clamps to the valid range: with a maximum of 300, -20 becomes 0 and 450 becomes 300.
        return Math.max(0, Math.min(getMaxOffset(), newOfs));
    }

    @Override
    protected int getContentLength() {
        // The content length is the text pane's full height, which the base class compares with
        // the visible height.
        return htmlView.getHeight();
    }

    @Override
    protected void lengthChanged(int newContainerLength) {
    }

	@Override
	public Dimension getMinimumSize() {
		return new Dimension(100, 100);
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(200, 200);
	}
	
	public void setHtml(String html) {
		// The content type must be set before the text, or the markup is shown as plain text.
		htmlView.setContentType("text/html");
		htmlView.setText(html);

        // A configured font overrides the HTML's family and size across the whole document, using
        // the font's normal-state face.
        if (((XmlHtmlPanel)scheme).getFontName() != null) {
        	XmlFont font = UiResources.getFont(((XmlHtmlPanel)scheme).getFontName());
            Font awtFont = font.getFace(UiState.normal).getFont();
            
            MutableAttributeSet attrs = htmlView.getInputAttributes();
            StyleConstants.setFontFamily(attrs, awtFont.getFamily());
            StyleConstants.setFontSize(attrs, awtFont.getSize());

            StyledDocument doc = htmlView.getStyledDocument();
            // The range runs one past getLength to include the document's trailing implicit
            // character. replace=false merges the family and size into the existing attributes
            // instead of wiping other styling.
            doc.setCharacterAttributes(0, doc.getLength() + 1, attrs, false);
        }
        
        // Each new text starts at the top.
        shift(0);
        
        // Deferred to the event queue, then scrolls the text view toward its top with a rectangle
        // starting above the origin and repaints.
        SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				htmlView.scrollRectToVisible(new Rectangle(0, -100, getWidth(), getHeight()));
                repaint();
			}
		});
	}

	@Override
	public void modelDataChanged(ModelChangedEvent e) {
		HtmlModel htmlModel = (HtmlModel)model;
		setHtml(htmlModel.getHtml());
	}
	
    public class InnerLayout implements LayoutManager {
		@Override
		public void addLayoutComponent(String name, Component comp) {
		}

		@Override
		public void removeLayoutComponent(Component comp) {
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
	    	// Preferred size is the scroll pane's plus the content insets on each side.
	    	Dimension size = scrollPane.getPreferredSize();
	    	if(contentInsets != null) {
	    		size = new Dimension(size.width + contentInsets.left + contentInsets.right, 
		    		size.height + contentInsets.top + contentInsets.bottom);
	    	}	    	
	    	return size;
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
	    	Dimension size = scrollPane.getMinimumSize();
	    	if(contentInsets != null) {
	    		size = new Dimension(size.width + contentInsets.left + contentInsets.right, 
		    		size.height + contentInsets.top + contentInsets.bottom);
	    	}
	    	return size;
		}

		@Override
		public void layoutContainer(Container parent) {
	    	// Without insets the scroll pane covers the panel; otherwise it is shrunk by the
	    	// insets on every edge.
	    	if(contentInsets == null) {
	    		scrollPane.setBounds(0, 0, getWidth(), getHeight());
	    	} else {
	    		scrollPane.setBounds(contentInsets.left, contentInsets.top,
	    				getWidth() - contentInsets.left - contentInsets.right,
	    				getHeight() - contentInsets.top - contentInsets.bottom);
	    	}
		}
    }
}
