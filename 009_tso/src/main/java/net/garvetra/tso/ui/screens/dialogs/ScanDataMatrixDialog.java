/*
 * Popup that collects keystrokes from a scanner and returns the whole scanned string as its modal
 * result when Enter arrives; the close label and OK button both end it with null. Backspace is
 * ignored, so the result is exactly the characters received.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.events.KeyboardListener;

public class ScanDataMatrixDialog extends UiPopupBox<String> implements KeyboardListener {

    private StringBuilder barcode;
    private boolean scannerBlock = false;

    public ScanDataMatrixDialog() {
	super(UiResources.getPanel("popup.scan.datamatrix"), 30);
	panel.setBackground(new Color(0, 0, 0, 85));

	UiLabel label = (UiLabel) panel.getById("label.close");
	label.addActionListener(e -> endModal(null));

	UiButton btnOk = (UiButton) panel.getById("btn.ok");
	btnOk.addActionListener((e) -> {
	    endModal(null);
	});

	barcode = new StringBuilder();
    }

    @Override
    public void onBackspace() {

    }

    @Override
    public void onCharacterTyped(char ch) {
	barcode.append(ch);
    }

    @Override
    public void onEnterPressed() {
	if (scannerBlock) {
	    return;
	}
	scannerBlock = true;
	// The result string is built before the buffer is cleared, so clearing does not change what
	// the caller receives.
	endModal(barcode.toString());
	barcode.delete(0, barcode.length());
	scannerBlock = false;
    }

}
