/*
 * Collects a required number of distinct excise codes from a scanner, one per Enter, and returns
 * them as a set, while cancel or Escape return null. A code is rejected if it was already scanned
 * here or the optional checker reports it as existing elsewhere. Each accepted code lowers the
 * remaining count shown in labelLeft.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Set;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;

public class ScanEGAISDialog extends UiPopupBox<Set<String>> implements KeyboardListener, EscapeKeyListener {
    
    private static final long serialVersionUID = 1L;

    private NumberFormat numberFormat;
    private Set<String> egaisCodes;
    private StringBuilder barcode = new StringBuilder();
    private UiLabel labelLeft;
    /**
     * Codes still needed; the dialog ends only when this reaches exactly zero, so a count of 2
     * ends on the second distinct code.
     */
    private double count;
    private EgaisUniquityChecker checker;
    private UiLabel labelError;

    public ScanEGAISDialog(double count, EgaisUniquityChecker checker) {
        super(UiResources.getPanel("popup.egais.scan"), 0);
        this.checker = checker;
        
        this.count = count;
        egaisCodes = new HashSet<>();
        
        UiButton btnCancel = (UiButton) panel.getById("btn.cancel");
        btnCancel.addActionListener((e) -> {
            endModal(null);
        });
        
        numberFormat = NumberFormat.getIntegerInstance();
        labelLeft = ((UiLabel)panel.getById("label.left"));
        labelLeft.setText(numberFormat.format(count));
        
        labelError = (UiLabel) panel.getById("label.error");
        labelError.setVisible(false);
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
	String code = barcode.toString();
	if (code.isEmpty()) {
	    return;
	}
	// A repeated code shows the error and leaves the count unchanged; with a null checker only
	// this dialog's own set is consulted.
	if (egaisCodes.contains(code) || (checker != null && checker.checkEgaisAlreadyExists(code))) {
	    labelError.setVisible(true);
	} else {
	    egaisCodes.add(code);
	    count--;
	    labelLeft.setText(numberFormat.format(count));
	    labelLeft.repaint();
	    if (count == 0d)
		endModal(egaisCodes);
	    labelError.setVisible(false);
	}
	// Cleared after every Enter, accepted or not, so the next scan starts fresh.
	barcode.delete(0, barcode.length());
    }
    public interface EgaisUniquityChecker {
        boolean checkEgaisAlreadyExists(String code);        
    }

    @Override
    public void onEscapePressed() {
	endModal(null);
    }
}
