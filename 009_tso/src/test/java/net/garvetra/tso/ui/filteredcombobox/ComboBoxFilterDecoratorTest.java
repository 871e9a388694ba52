/*
 * Drives a decorated JComboBox without a screen by feeding key presses straight to the decorator's
 * own listeners. It then checks the item count, the selection and the renderer's marking of the
 * typed text.
 */
package net.garvetra.tso.ui.filteredcombobox;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.Test;

/**
 * Typing into a decorated combo narrows its items; Backspace and Escape widen them again.
 */
public class ComboBoxFilterDecoratorTest {

    private static void type(JComboBox<String> combo, int code, char c) {
        // A KEY_PRESSED event with time and modifiers 0.
        KeyEvent e = new KeyEvent(combo, KeyEvent.KEY_PRESSED, 0, 0, code, c);
        // Only the decorator's listener: the look and feel's own one needs a screen.
        for (java.awt.event.KeyListener l : combo.getKeyListeners()) {
            // The name test also matches nested and anonymous classes of the decorator, whose
            // names start with the outer class's name.
            if (l.getClass().getName().startsWith(ComboBoxFilterDecorator.class.getName())) {
                l.keyPressed(e);
            }
        }
    }

    @Test
    public void typedTextFiltersAndIsMarked() {
        // Headless mode is set before the first Swing component is created.
        System.setProperty("java.awt.headless", "true");
        JComboBox<String> combo = new JComboBox<>(new String[] { "Cola", "Coffee", "Tea" });
        combo.setSelectedItem("Tea");
        ComboBoxFilterDecorator<String> decorator = ComboBoxFilterDecorator.decorate(combo,
                CustomComboRenderer::getDisplayText, (item, text) -> item.toLowerCase().contains(text.toLowerCase()));
        CustomComboRenderer renderer = new CustomComboRenderer(decorator.getFilterTextSupplier());

        // "co" matches Cola and Coffee but not Tea.
        type(combo, KeyEvent.VK_C, 'c');
        type(combo, KeyEvent.VK_O, 'o');
        assertEquals(2, combo.getItemCount());
        assertEquals("Cola", combo.getItemAt(0));
        // The selection is not among the shown items, so the first match takes its place.
        assertEquals("Cola", combo.getSelectedItem());
        JLabel cell = (JLabel) renderer.getListCellRendererComponent(new JList<>(), "Coffee", 1, false, false);
        // The typed text is wrapped in bold inside an HTML label.
        assertEquals("<html><b>Co</b>ffee</html>", cell.getText());

        type(combo, KeyEvent.VK_F, 'f');
        assertEquals(1, combo.getItemCount());
        // Backspace turns "cof", which only Coffee matches, back into "co".
        type(combo, KeyEvent.VK_BACK_SPACE, '\b');
        assertEquals(2, combo.getItemCount());

        combo.setSelectedItem("Coffee");
        // Escape clears the filter: all three items return, the selection stays, and the highlight
        // goes.
        type(combo, KeyEvent.VK_ESCAPE, (char) 27);
        assertEquals(3, combo.getItemCount());
        assertEquals("Coffee", combo.getSelectedItem());
        cell = (JLabel) renderer.getListCellRendererComponent(new JList<>(), "Coffee", 1, false, false);
        assertEquals("Coffee", cell.getText());
    }
}
