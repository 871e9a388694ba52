package net.garvetra.tso.ui.filteredcombobox;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Lets the user narrow a combo box by typing: the typed text filters the items with the given
 * predicate and the popup shows what is left. Backspace removes the last character, Escape or
 * leaving the combo clears the filter and brings all items back.
 */
public class ComboBoxFilterDecorator<T> {

    private final JComboBox<T> comboBox;
    private final BiPredicate<T, String> userFilter;
    private final List<T> allItems = new ArrayList<>();
    private String filterText = "";

    private ComboBoxFilterDecorator(JComboBox<T> comboBox, BiPredicate<T, String> userFilter) {
        this.comboBox = comboBox;
        this.userFilter = userFilter;
    }

    /**
     * textFunction gives the text an item is shown by; the renderer shows the same text.
     */
    public static <T> ComboBoxFilterDecorator<T> decorate(JComboBox<T> comboBox, Function<T, String> textFunction,
            BiPredicate<T, String> userFilter) {
        ComboBoxFilterDecorator<T> decorator = new ComboBoxFilterDecorator<>(comboBox, userFilter);
        decorator.init();
        return decorator;
    }

    private void init() {
        for (int i = 0; i < comboBox.getItemCount(); i++) {
            allItems.add(comboBox.getItemAt(i));
        }
        comboBox.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                    if (!filterText.isEmpty()) {
                        setFilter(filterText.substring(0, filterText.length() - 1));
                    }
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    setFilter("");
                } else if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(e.getKeyChar())) {
                    setFilter(filterText + e.getKeyChar());
                }
            }
        });
        comboBox.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                setFilter("");
            }
        });
    }

    /**
     * Shows only the items the filter accepts; the selection is kept while it is among them. An
     * empty filter shows every item.
     */
    void setFilter(String text) {
        filterText = text;
        Object selected = comboBox.getSelectedItem();
        DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>();
        for (T item : allItems) {
            if (text.isEmpty() || userFilter.test(item, text)) {
                model.addElement(item);
            }
        }
        if (selected != null && model.getIndexOf(selected) >= 0) {
            model.setSelectedItem(selected);
        }
        comboBox.setModel(model);
        comboBox.setToolTipText(text.isEmpty() ? null : text);
        if (!text.isEmpty() && comboBox.isShowing()) {
            comboBox.showPopup();
        }
    }

    /**
     * The renderer reads the current filter text through this to mark it in the items.
     */
    public Supplier<String> getFilterTextSupplier() {
        return () -> filterText;
    }
}
