/*
 * Shows a modal popup where the user enters a from/to numeric range for a shop filter parameter,
 * and ends it with a FilterRangedValue or with null when closed. The constructor wires the panel's
 * text fields, buttons and on-screen keypad. Typed characters and backspace go to whichever field
 * is currently selected. One shared NumberFormat, limited to two decimals, both reformats that
 * input as it is typed and parses it in applyValue. A field that cannot be parsed therefore yields
 * a null, open bound.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.shop.FilterRangedValue;
import net.garvetra.tso.core.shop.PriceParameter;
import net.garvetra.tso.core.shop.RangedShopItemParameter;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.screens.KeypadHelper;

@SuppressWarnings("serial")
public class EditRangeValueDialog extends UiPopupBox<FilterRangedValue> implements KeyboardListener, EscapeKeyListener {
	private static final long serialVersionUID = 1L;

	private UiTextField textFrom;
	private UiTextField textTo;
	private NumberFormat numberFormat;
	
	public EditRangeValueDialog(RangedShopItemParameter parameter, FilterRangedValue value, boolean activateTo) {
		super(UiResources.getPanel("popup.filter.range"), 0);
        ((UiButton)panel.getById(BTN_CLOSE)).addActionListener((e) -> EditRangeValueDialog.this.endModal(null));
		
        textFrom = (UiTextField) panel.getById(INPUT_FROM);
        textTo = (UiTextField) panel.getById(INPUT_TO);
        
        // The default locale sets grouping and the decimal separator, and onCharacterTyped reads
        // the same separator through DecimalFormatSymbols.
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(0);
        
        // The hint texts come from the parameter's available minimum and maximum, formatted the
        // same way as user input.
        textFrom.setDefaultText(numberFormat.format(parameter.getAvailableValues().getMin()));
        textTo.setDefaultText(numberFormat.format(parameter.getAvailableValues().getMax()));
        
        // A missing value or bound leaves the field empty, so applyValue later parses it to null
        // and keeps that bound open.
        if(value == null || value.getMin() == null) {
        	textFrom.setText("");
        } else {
            textFrom.setText(numberFormat.format(value.getMin()));
        }


        if(value == null || value.getMax() == null) {
        	textTo.setText("");
        } else {
            textTo.setText(numberFormat.format(value.getMax()));
        }
        
		String name;
		if (parameter instanceof PriceParameter) { // custom handling for price values
			name = TextResources.getString("captions.price");
		} else {
			name = parameter.getName();
		}
        ((UiLabel)panel.getById(LABEL_ENTER)).setText(TextResources.getString("captions.shop.filter.enter", name));
        
        // activateTo picks which field receives keypad and keyboard input first.
        if(activateTo) {
        	panel.setSelectedTextField(textTo);
        } else {
        	panel.setSelectedTextField(textFrom);
        }
        
        // Tapping a field makes it the target for subsequent typed characters.
        textTo.addActionListener((e) -> panel.setSelectedTextField(textTo));
        textFrom.addActionListener((e) -> panel.setSelectedTextField(textFrom));
        
        new KeypadHelper(this, panel.getPanel(POPUP_KEYPAD));
        ((UiButton)panel.getById(BTN_CLEAR)).addActionListener(e -> {
        	textFrom.setText("");
        	textTo.setText("");
        	textFrom.repaint();
        	textTo.repaint();
        });
        
        ((UiButton)panel.getById(BTN_APPLY)).addActionListener(e -> applyValue());
	}

	protected void applyValue() {
		// Each bound stays null when parsing fails, for example on empty text, so clearing a field
		// removes that limit.
		Double min = null, max = null;
		try {
			min = numberFormat.parse(textFrom.getText()).doubleValue();
		} catch (ParseException e) {
		}
		try {
			max = numberFormat.parse(textTo.getText()).doubleValue();
		} catch (ParseException e) {
		}
		endModal(new FilterRangedValue(min, max));
	}

	@Override
	public void onBackspace() {
	   	// Backspace empties the whole selected field rather than deleting one character.
	   	UiTextField sel = panel.getSelectedTextField();
    	if(sel == null) {
    		return;
    	}
    	sel.setText("");
    	sel.repaint();
	}

	@Override
	public void onEnterPressed() {
		applyValue();
	}

	@Override
	public void onEscapePressed() {
		// Escape and the close button both end with null, so the caller gets no value and the
		// edits are discarded.
		endModal(null);
	}

	@Override
	public void onCharacterTyped(char ch) {
    	UiTextField sel = panel.getSelectedTextField();
    	if(sel == null) {
    		return;
    	}
    	// A dot maps to the locale decimal separator and is added at most once. It is appended
    	// without reformatting, because parsing "1." and formatting it again would drop the
    	// separator.
    	if(ch == '.') {
    		ch = DecimalFormatSymbols.getInstance().getDecimalSeparator();
    		if(sel.getText().indexOf(ch) != -1) {
    			return;
    		}
    		sel.setText(sel.getText() + ch);
    		sel.repaint();
    		return;
    	}
    	// Every other key reformats the whole text. "1234" may gain grouping and "12a" becomes
    	// "12". A zero within the first two decimals is appended raw, since reformatting "1.0"
    	// would drop it. Text that does not start with a number stays unchanged.
    	String txt = sel.getText() + ch;
    	int sepPos = txt.indexOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
    	if(ch == '0' && sepPos != -1 && txt.length() - sepPos - 1 <= 2) {
    		sel.setText(txt);
    		sel.repaint();
    		return;
    	}
    	try {
			// Parsing then formatting rounds to two decimals, so typing "4" after "1.23" gives
			// "1.23" again.
			sel.setText(numberFormat.format(numberFormat.parse(txt)));
			sel.repaint();
		} catch (ParseException e) {
		}
	}
	
	private static final String BTN_APPLY = "btn.apply";
	private static final String BTN_CLEAR = "btn.clear";
	private static final String POPUP_KEYPAD = "popup.keypad";
	private static final String LABEL_ENTER = "label.enter";
	private static final String INPUT_TO = "input.to";
	private static final String INPUT_FROM = "input.from";
	private static final String BTN_CLOSE = "btn.close";

}
