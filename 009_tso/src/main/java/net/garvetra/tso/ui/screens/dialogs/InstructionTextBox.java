/*
 * Shows a take-or-return instruction for a numbered cell and reports whether the user acknowledged
 * it. The constructor fills the message and cell labels and picks the icon and header from
 * isGetting. The handler given to UiUtils.setActionForControls ends the modal with true, while
 * Escape and Enter end it with null.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.utils.UiUtils;

public class InstructionTextBox extends UiPopupBox<Boolean> implements KeyboardListener, EscapeKeyListener {
	/**
	 * Seconds passed to the popup as its autoclose time.
	 */
	public static final int DEFAULT_AUTOCLOSE_TIMER = 45;
	private static final String LABEL_MESSAGE = "label.message";

	public InstructionTextBox(String instruction, String cellNumber, boolean isGetting) {
		super(UiResources.getPanel("popup.instruction.text"), DEFAULT_AUTOCLOSE_TIMER);
		panel.setBackground(new Color(0, 0, 0, 85));
		((UiLabel) panel.getById(LABEL_MESSAGE)).setText(instruction);
		UiLabel labelCellNumber = (UiLabel) panel.getById("label.cell.number");
		labelCellNumber.setText(cellNumber);
		
		UiLabel labelIcon = (UiLabel) panel.getById("label.icon");
		UiLabel labelHeader = (UiLabel) panel.getById("label.header");
		// True picks the take-from-box icon and header, false the return-to-box ones.
		if (isGetting) {
			labelIcon.setImageIcon(UiResources.getInstance().loadImage("icon_get_from_box"));
			labelHeader.setText(TextResources.getString("captions.shopwindow.take.item"));
		} else {
			labelIcon.setImageIcon(UiResources.getInstance().loadImage("icon_return_to_box"));
			labelHeader.setText(TextResources.getString("captions.shopwindow.return.item"));
		}
		
		UiUtils.setActionForControls(panel, (e)->{
			endModal(true);
		}, "");
	}

	@Override
	public void onEscapePressed() {
		endModal(null);
	}

	@Override
	public void onBackspace() {}

	@Override
	public void onCharacterTyped(char ch) {}

	/**
	 * Enter, like Escape, gives null rather than true.
	 */
	@Override
	public void onEnterPressed() { endModal(null); }

}
