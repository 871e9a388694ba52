/*
 * Modal that collects a given number of distinct scanned codes: typed characters build up a code
 * until Enter, each accepted code lowers the remaining count shown on screen, and the set is
 * returned once the count reaches zero; Cancel and Escape return null.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Set;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;

public class ScanEGAISDialog extends UiPopupBox<Set<String>> implements KeyboardListener, EscapeKeyListener
{
	private NumberFormat numberFormat;
	private Set<String> egaisCodes;
	private StringBuilder barcode = new StringBuilder();
	private UiLabel  labelLeft;
	private int        count;
	private EgaisUniquityChecker checker;
	private UiLabel labelError;

	/**
	 * checker may be null, which skips the external check; count should be positive, since
	 * endModal fires only when decrementing reaches exactly zero.
	 */
	public ScanEGAISDialog(int count, EgaisUniquityChecker checker)
	{
		super(UiResources.getPanel("popup.egais.scan"), 0);
		this.checker = checker;
		this.count = count;
		egaisCodes = new HashSet<String>();
		((UiButton)panel.getById("btn.cancel")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				endModal(null);
			}
		});

		numberFormat = NumberFormat.getIntegerInstance();
		labelLeft = ((UiLabel)panel.getById("label.left"));
		labelLeft.setText(numberFormat.format(count));
		labelError = (UiLabel)panel.getById("label.error");
		labelError.setVisible(false);
	}

	@Override
	public void onBackspace()
	{

	}

	@Override
	public void onCharacterTyped(char ch)
	{
		barcode.append(ch);
	}

	@Override
	public void onEnterPressed()
	{
		String code = barcode.toString();
		if (code.isEmpty())
			return;

		// A code already scanned here or reported as existing by the checker shows the error and
		// is not counted.
		if (egaisCodes.contains(code) || (checker != null && checker.checkEgaisAlreadyExists(code)))
		{
			labelError.setVisible(true);
		}
		else
		{
			egaisCodes.add(code);
			count--;
			labelLeft.setText(numberFormat.format(count));
			labelLeft.repaint();
			if (count == 0)
				endModal(egaisCodes);
			labelError.setVisible(false);
		}
		// The buffer is cleared after every non-empty Enter, accepted or rejected, so the next
		// scan starts fresh.
		barcode.delete(0, barcode.length());
	}

	@Override
	public void onEscapePressed()
	{
		endModal(null);
	}

	public static interface EgaisUniquityChecker
	{
		public boolean checkEgaisAlreadyExists(String code);
	}
}
