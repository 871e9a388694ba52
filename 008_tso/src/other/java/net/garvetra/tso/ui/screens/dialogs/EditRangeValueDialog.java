/*
 * Shows a modal keypad popup for editing the lower and upper bounds of a ranged filter parameter
 * and ends with a new FilterRangedValue, or with null on close or Escape. The two text fields
 * share one keypad, and each key goes to whichever field the panel reports as selected. The upper
 * field is selected first when activateTo is set, and a field's action event selects it. The
 * fields start with the current bounds, blank where a bound is null, and show the parameter's
 * available minimum and maximum as default text. Apply or Enter parses each field on its own.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.shop.FilterRangedValue;
import net.garvetra.tso.core.shop.PriceParameter;
import net.garvetra.tso.core.shop.RangedShopItemParameter;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.screens.KeypadHelper;

public class EditRangeValueDialog extends UiPopupBox<FilterRangedValue> implements KeyboardListener,
        EscapeKeyListener
{

    private RangedShopItemParameter parameter;

    private FilterRangedValue value;

    private UiTextField textFrom;

    private UiTextField textTo;

    /**
     * Shows up to two decimals, and none when they are not needed, so 5.0 formats as 5 and 3.456
     * as 3.46.
     */
    private NumberFormat numberFormat;

    public EditRangeValueDialog(RangedShopItemParameter parameter, FilterRangedValue value, boolean activateTo)
    {
        super(UiResources.getPanel("popup.filter.range"), 0);
        this.parameter = parameter;
        this.value = value;

        // init dialog
        ((UiButton) panel.getById("btn.close")).addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                endModal(null);
            }
        });

        textFrom = (UiTextField) panel.getById("input.from");
        textTo = (UiTextField) panel.getById("input.to");

        numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(0);

        // The default text shows the parameter's available range, formatted the same way as the
        // input.
        textFrom.setDefaultText(numberFormat.format(parameter.getAvailableValues().getMin()));
        textTo.setDefaultText(numberFormat.format(parameter.getAvailableValues().getMax()));

        // A null value or a null bound leaves that field empty rather than showing a number.
        if (value != null && value.getMin() != null)
        {
            textFrom.setText(numberFormat.format(value.getMin()));
        }
        else
        {
            textFrom.setText("");
        }

        if (value != null && value.getMax() != null)
        {
            textTo.setText(numberFormat.format(value.getMax()));
        }
        else
        {
            textTo.setText("");
        }

        // FIXME: generalize param names
        String name = parameter instanceof PriceParameter ? TextResources.getString("captions.price") : parameter
                .getName();
        ((UiLabel) panel.getById("label.enter")).setText(TextResources.getString("captions.shop.filter.enter", name));

        if (activateTo)
        {
            panel.setSelectedTextField(textTo);
        }
        else
        {
            panel.setSelectedTextField(textFrom);
        }

        textTo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                panel.setSelectedTextField(textTo);
            }
        });

        textFrom.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                panel.setSelectedTextField(textFrom);
            }
        });

        new KeypadHelper(this, (TsoPanel) panel.getPanel("popup.keypad"));

        ((UiButton) panel.getById("btn.clear")).addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                textFrom.setText("");
                textTo.setText("");
                textFrom.repaint();
                textTo.repaint();
            }
        });

        ((UiButton) panel.getById("btn.apply")).addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                applyValue();
            }
        });

    }

    protected void applyValue()
    {
        // Each bound stays null when its text does not parse, so an empty field yields a null
        // bound. Text with a leading number, such as 12abc, keeps just that number, 12.
        Double min = null;
        Double max = null;

        try
        {
            min = numberFormat.parse(textFrom.getText()).doubleValue();
        }
        catch (ParseException e)
        {
            // do nothing, let value be null
        }
        try
        {
            max = numberFormat.parse(textTo.getText()).doubleValue();
        }
        catch (ParseException e)
        {
            // do nothing, let value be null
        }

        endModal(new FilterRangedValue(min, max));
    }

    @Override
    public void onBackspace()
    {
        UiTextField sel = panel.getSelectedTextField();
        // With no field selected, the key is ignored.
        if (sel == null)
        {
            return;
        }
        // Backspace clears the whole selected field, not just its last character.
        sel.setText("");
        sel.repaint();
    }

    @Override
    public void onEnterPressed()
    {
        applyValue();
    }

    @Override
    public void onEscapePressed()
    {
        endModal(null);
    }

    @Override
    public void onCharacterTyped(char ch)
    {
        UiTextField sel = panel.getSelectedTextField();
        if (sel == null)
        {
            return;
        }

        if (ch == '.')
        {
            // A typed period becomes the locale's decimal separator, and a second separator in the
            // same field is ignored.
            ch = DecimalFormatSymbols.getInstance().getDecimalSeparator();
            if (sel.getText().indexOf(ch) != -1)
            {
                return;
            }
            // The separator is appended raw, because reformatting would drop a trailing separator:
            // 12 plus the separator stays as "12." instead of turning back into "12".
            sel.setText(sel.getText() + ch);
            sel.repaint();
            return;
        }

        // Each digit, except a zero within the first two decimals, triggers a reparse and
        // reformat. "123" plus '4' becomes "1,234" in a
        // comma-grouping locale. A third decimal is rounded away, so "1.23" plus '4' stays "1.23".
        // Text with no leading number is left unchanged.
        String txt = sel.getText() + ch;
        // Such a zero is appended raw, since reformatting "1.0" would drop it.
        int sepPos = txt.indexOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
        // Example: "2." plus '0' gives sepPos 1 and one decimal, so "2.0" is kept. A zero in the
        // third decimal place falls through to reformatting.
        if (ch == '0' && sepPos != -1 && txt.length() - sepPos - 1 <= 2)
        {
            sel.setText(txt);
            sel.repaint();
            return;
        }
        try
        {
            // Parsing accepts the grouping separators a previous reformat inserted, so "1,234"
            // plus '5' reads as 12345 and shows as "12,345".
            sel.setText(numberFormat.format(numberFormat.parse(txt)));
            sel.repaint();
        }
        catch (ParseException e)
        {
            // do nothing
        }

    }

}
