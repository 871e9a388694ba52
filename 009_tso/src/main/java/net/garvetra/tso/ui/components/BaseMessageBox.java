/*
 * Modal message popup built from the "popup.message" panel scheme. The constructor shows only the
 * button types passed in, and wires every button label to end the modal with its own type. It also
 * picks a default action. Keyboard callbacks either go to a listener set through the chainable
 * setters or are matched against the button types' shortcuts.
 */
package net.garvetra.tso.ui.components;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.ui.components.BoxButton.BoxButtonType;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;

public class BaseMessageBox extends UiPopupBox<BoxButtonType> implements KeyboardListener, EscapeKeyListener {
	private static final long serialVersionUID = 1L;

	private static final String LABEL_TITLE = "label.title";
	private static final String LABEL_MESSAGE = "label.message";
	public static final int DEFAULT_AUTOCLOSE_TIMER = 45;

	private ActionListener onCharacterTypedListener;
	private ActionListener onEnterPressedListener;
	private ActionListener onBackspaceListener;

	public BaseMessageBox(boolean isIconable, String title, String message, BoxButton[] buttons) {
		super(UiResources.getPanel("popup.message"), DEFAULT_AUTOCLOSE_TIMER);
		panel.setBackground(new Color(0, 0, 0, 85));

		// Keyed by type, so a later button of the same type replaces an earlier one.
		Map<BoxButtonType, BoxButton> visible = new HashMap<>();
		for (BoxButton b : buttons) {
			visible.put(b.getType(), b);
		}

		((UiLabel) panel.getById(LABEL_MESSAGE)).setText(message);
		((UiLabel) panel.getById(LABEL_TITLE)).setVisible(isIconable);
		if (isIconable) {
			((UiLabel) panel.getById(LABEL_TITLE)).setBackgroundImage(title);
		}

		// The scheme must hold a UiLabel with the id "btn." plus the type name for every type.
		// Hidden labels also get the listener. Labels with no passed button keep their scheme
		// text.
		for (final BoxButtonType b : BoxButtonType.values()) {
			UiLabel btn = (UiLabel) panel.getById("btn." + b.name());
			btn.setVisible(visible.containsKey(b));
			if (btn.isVisible()) {
				btn.setText(visible.get(b).getButtonText());
			}

			btn.addActionListener((ActionListener) e -> {
				endModal(b);
			});
		}

		// Escape, and Enter after a custom listener, end with this action: cancel if shown, else
		// no, else ok. If none of these is shown, defaultAction keeps whatever the superclass set.
		if (visible.containsKey(BoxButtonType.cancel))
			setDefaultAction(BoxButtonType.cancel);
		else if (visible.containsKey(BoxButtonType.no))
			setDefaultAction(BoxButtonType.no);
		else if (visible.containsKey(BoxButtonType.ok))
			setDefaultAction(BoxButtonType.ok);

		panel.revalidateRecursive();
	}

	public BaseMessageBox setOnBackspaceListener(ActionListener action) {
		this.onBackspaceListener = action;
		return this;
	}

	public BaseMessageBox setOnEnterPressedListener(ActionListener action) {
		this.onEnterPressedListener = action;
		return this;
	}

	public BaseMessageBox setOnCharacterTyped(ActionListener action) {
		this.onCharacterTypedListener = action;
		return this;
	}

	@Override
	public void onBackspace() {
		if (onBackspaceListener == null) {
			// Without a custom listener, Backspace is handled as a tab shortcut.
			processShortcut('\t');
		} else {
			onBackspaceListener.actionPerformed(new ActionEvent(this, 0, ""));
		}
	}

	@Override
	public void onCharacterTyped(char c) {
		if (onCharacterTypedListener == null) {
			processShortcut(c);
		} else {
			onCharacterTypedListener.actionPerformed(new ActionEvent(this, 0, "" + c));
		}
	}

	@Override
	public void onEnterPressed() {
		if (onEnterPressedListener == null) {
			processShortcut('\r');
		} else {
			onEnterPressedListener.actionPerformed(new ActionEvent(this, 0, ""));
			// The custom Enter listener runs first, then the box closes with the default action.
			endModal(defaultAction);
		}
	}

	/**
	 * Fires the listeners of every visible button whose shortcut string contains c. If several
	 * types match, all of them fire, in enum order.
	 */
	private void processShortcut(char c) {
		for (BoxButtonType b : BoxButtonType.values()) {
			if (b.getShortcut().contains("" + c)) {
				UiLabel btn = (UiLabel) panel.getById("btn." + b.name());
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
