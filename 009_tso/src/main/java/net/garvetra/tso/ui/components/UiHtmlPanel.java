/*
 * Shows read-only HTML content from an HtmlModel in a text pane inside a scroll pane whose scroll
 * bars are hidden. Scrolling is driven by the inherited offset: shift moves the hidden vertical
 * scroll bar to that offset. Each model change calls setHtml, which loads the HTML, applies the
 * scheme's font and returns to the top. InnerLayout places the scroll pane inside the content
 * insets of the background image.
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
import javax.swing.SwingUtilities;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.config.jaxb.ui.UiState;
import net.garvetra.tso.config.jaxb.ui.XmlFont;
import net.garvetra.tso.config.jaxb.ui.XmlHtmlPanel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.HtmlModel;
import net.garvetra.tso.ui.utils.UiUtils;

public class UiHtmlPanel extends BaseScrollablePanel implements ModelDataListener {
    private static final long serialVersionUID = 1L;
    private JTextPane htmlView;
    private JScrollPane scrollPane;
    private Insets contentInsets;

    public UiHtmlPanel(XmlHtmlPanel scheme) {
        super(scheme, Orientation.vertical);
        this.scheme = scheme;
        // Checked here because modelDataChanged later casts the model to HtmlModel without any
        // further test.
        if (!(model instanceof HtmlModel))
            throw new UiSchemeErrorException("Incorrect model type for Html component");
        htmlView = new JTextPane();
        htmlView.setEditable(false);
        htmlView.setFocusable(false);
        // The text pane would otherwise consume wheel events, so they are passed on to the panel's
        // own wheel handling.
        htmlView.addMouseWheelListener(e-> processMouseWheelEvent(e));
        scrollPane = new JScrollPane(htmlView, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setWheelScrollingEnabled(true);
        scrollPane.setBorder(null);
        if (scheme.getHtmlBackground() != null) {
            htmlView.setBackground(scheme.getHtmlBackground());
        } else {
            // The text pane, scroll pane and viewport are made non-opaque, so the panel's background
            // image shows through.
            htmlView.setBackground(new Color(0,0,0,0));
            htmlView.setOpaque(false);
            scrollPane.setOpaque(false);
            scrollPane.getViewport().setOpaque(false);
        }
       // The layout reads scrollPane and contentInsets, but contentInsets is only set below; a
       // layout pass before then uses no insets.
       setLayout(new InnerLayout());
        add(scrollPane);
        model.addModelDataListener(this);
        // May be null, and every method of InnerLayout falls back to the full panel area in that
        // case.
        contentInsets = UiUtils.getContentInsets(backgroundImage);
        setBorder(null);
    }

    @Override
    protected void shift(int newOfs) {
        // Before the panel has a size, nothing is scrolled and the stored offset is left
        // unchanged.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        offset = newOfs;
        scrollPane.getVerticalScrollBar().setValue(offset);
        repaint();
    }

    @Override
    protected int snapOffset(int newOfs) {
        // Clamps to the range 0 to the maximum offset; with a maximum of 300, an offset of 350
        // becomes 300 and -20 becomes 0.
        return Math.max(0, Math.min(getMaxOffset(), newOfs));
    }

    @Override
    protected int getContentLength() {
        // The text pane's full height, not the visible height, is the length that is scrolled
        // through.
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
        return  new Dimension(200,200);
    }

    public void setHtml(String html) {
        htmlView.setContentType("text/html");
        htmlView.setText(html);
        // Without a font name in the scheme, the HTML keeps its own fonts.
        if (((XmlHtmlPanel)scheme).getFontName() != null) {
            XmlFont font = UiResources.getFont(((XmlHtmlPanel)scheme).getFontName());
            Font f = font.getFace(UiState.normal).getFont();
            MutableAttributeSet attrs = htmlView.getInputAttributes();
            StyleConstants.setFontFamily(attrs, f.getFamily());
            StyleConstants.setFontSize(attrs, f.getSize());
            StyledDocument doc = htmlView.getStyledDocument();
            // The range runs to length plus one so it also covers the document's final end-of-line
            // mark; false merges the family and size into the existing attributes, so other
            // styling such as bold is kept.
            doc.setCharacterAttributes(0, doc.getLength()+1, attrs, false);
        }
        shift(0);
        // Deferred until queued events run, so the new content is laid out before the rectangle,
        // which starts above the top, brings the view back to the start.
        SwingUtilities.invokeLater(()-> { htmlView.scrollRectToVisible(new Rectangle(0, -100, getWidth(), getHeight())); repaint();});
    }

    @Override
    public void modelDataChanged(ModelChangedEvent e) {
        HtmlModel m = (HtmlModel) model;
        setHtml(m.getHtml());
    }

    public class InnerLayout implements LayoutManager {
        public InnerLayout() {
        }

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            Dimension d = scrollPane.getPreferredSize();
            if (contentInsets != null) {
                // With left and right insets of 10 each, a preferred width of 200 becomes 220.
                d = new Dimension(d.width + contentInsets.left + contentInsets.right,
                        d.height + contentInsets.top + contentInsets.bottom);
            }
             return d;
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            Dimension d =  scrollPane.getMinimumSize();
            if (contentInsets != null) {
                d = new Dimension(d.width + contentInsets.left + contentInsets.right,
                        d.height + contentInsets.top + contentInsets.bottom);
            }
            return d;
        }

        @Override
        public void layoutContainer(Container parent) {
            if (contentInsets == null) {
               scrollPane.setBounds(0, 0, getWidth(), getHeight());
            } else {
                // Uses the outer panel's size; for a 300 by 200 panel with top 10, left 10, bottom
                // 20 and right 20, the bounds are 10, 10, 270, 170.
                scrollPane.setBounds(contentInsets.left, contentInsets.top,  getWidth() - contentInsets.left - contentInsets.right,
                         getHeight() - contentInsets.top - contentInsets.bottom);
            }
        }
    }

}
