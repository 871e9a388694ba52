/*
 * Modal message popup built from the "popup.message" panel; show constructs one and returns
 * whatever showModal yields. The panel holds a button "btn.<name>" for every BoxButton. Only the
 * requested buttons are made visible, and each button ends the modal with its own value. Typed
 * keys are matched against the button shortcuts, and Escape ends the modal with the default action
 * chosen in the constructor.
 */
package net.garvetra.tso.ui.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;

public class MessageBox extends UiPopupBox<BoxButton> implements KeyboardListener, EscapeKeyListener {
	public static final int DEFAULT_AUTOCLOSE_TIMER = 45; 
	public static BoxButton show(String title, String message, BoxButton ...buttons) {
		MessageBox box = new MessageBox(title, message, buttons);
		return box.showModal();
	}

	protected MessageBox(String title, String message, final BoxButton[] buttons) {
    	super(UiResources.getPanel("popup.message"), DEFAULT_AUTOCLOSE_TIMER);
    	
    	// A set, so listing the same button twice changes nothing.
    	final Set<BoxButton> visible = new HashSet<BoxButton>();
    	for (BoxButton b : buttons) {
    		visible.add(b);
    	}

    	((UiLabel) panel.getById("label.message")).setText(message);
    	((UiLabel) panel.getById("label.title")).setText(title);
    	
    	// Wires all four constants, hidden or not, so the panel must define a button for each one.
    	for(BoxButton b : BoxButton.values()) {
    		UiButton btn = (UiButton) panel.getById("btn."+b.name());
    		btn.setVisible(visible.contains(b));
    		
    		final BoxButton b2 = b;
    		btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					endModal(b2);
				}
			});
    	}
    	
    	// Priority for the default action is cancel, then no, then ok; a box showing only yes
    	// leaves the default to whatever the superclass holds.
    	if (visible.contains(BoxButton.cancel)) {
    		setDefaultAction(BoxButton.cancel);
    	} else if (visible.contains(BoxButton.no)) {
    		setDefaultAction(BoxButton.no);
    	} else if (visible.contains(BoxButton.ok)) {
    		setDefaultAction(BoxButton.ok);
    	} 
    	panel.revalidateRecursive();
    }

	public void onBackspace() {
		// '\t' appears in no shortcut, so Backspace triggers nothing.
		processShortcut('\t');
	}

	public void onCharacterTyped(char ch) {
		processShortcut(ch);
	}

	public void onEnterPressed() {
		processShortcut('\r');
	}

	/**
	 * Matching is case-sensitive, so 'y' does not trigger yes. Enter matches both ok and yes, and
	 * each visible match fires in enum order by calling its button's listeners directly.
	 */
	private void processShortcut(char ch) {
		for (BoxButton b : BoxButton.values()) {
			if (b.getShortcut().contains(""+ch)) {
				final UiButton btn = (UiButton) panel.getById("btn."+b.name());
				if (btn.isVisible()) {
					for (ActionListener l : btn.getActionListeners()) {
						l.actionPerformed(new ActionEvent(btn, ActionEvent.ACTION_PERFORMED, btn.getActionCommand()));
					}
				}
			}
		}
	}

	@Override
	public void onEscapePressed() {
		endModal(defaultAction);
	}
}
