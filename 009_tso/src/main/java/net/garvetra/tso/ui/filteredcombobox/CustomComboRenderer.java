/*
 * Renders combo items by their toString text and bolds the first case-insensitive match of the
 * filter text, which is read from the supplier on every render so the marking follows the current
 * filter.
 */
package net.garvetra.tso.ui.filteredcombobox;

import java.awt.Component;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Combo renderer that shows an item's text with the current filter text in bold.
 */
public class CustomComboRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    private final Supplier<String> highlightTextSupplier;

    public CustomComboRenderer(Supplier<String> highlightTextSupplier) {
        this.highlightTextSupplier = highlightTextSupplier;
    }

    /**
     * Text an item is shown and filtered by.
     */
    public static String getDisplayText(Object value) {
        return value == null ? "" : value.toString();
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        String text = getDisplayText(value);
        String filter = highlightTextSupplier.get();
        // Matching runs on lower-cased copies: text "Coffee" with filter "FE" gives pos 2.
        int pos = filter == null || filter.isEmpty() ? -1 : text.toLowerCase().indexOf(filter.toLowerCase());
        if (pos >= 0) {
            // Each piece is escaped, so item text containing < or & shows literally inside the
            // HTML label.
            text = "<html>" + escape(text.substring(0, pos)) + "<b>" + escape(text.substring(pos, pos + filter.length()))
                    + "</b>" + escape(text.substring(pos + filter.length())) + "</html>";
        }
        return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
    }

    /**
     * The ampersand is replaced first, so the entities added for < and > are not escaped again.
     */
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
