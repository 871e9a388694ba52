/*
 * Shows a modal keypad popup for entering a whole number, reusing the amount popup layout, and
 * ends with the Integer, or with null on close or Escape. The value is held only as formatted text
 * in the field. Each key reads it back with getCurrentValue, changes it arithmetically and
 * rewrites it with setCurrentValue.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.text.ParseException;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.screens.KeypadHelper;

public class AskIntValueDialog extends UiPopupBox<Integer> implements KeyboardListener,
    EscapeKeyListener
{

   private NumberFormat numberFormat;

   private UiTextField editValue;

   private KeypadHelper keypadHelper;

   public AskIntValueDialog(String title, int value)
   {
      super(UiResources.getPanel("popup.amountAsk"), 0);

      if (title != null)
      {
         ((UiLabel) panel.getById("label.enter")).setText(title);
      }

      ((UiButton) panel.getById("btn.close")).addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            endModal(null);
         }
      });

      // The integer format groups thousands by locale, so 1234 may show as 1,234, and parsing
      // reads that grouping back.
      numberFormat = NumberFormat.getIntegerInstance();

      editValue = (UiTextField) panel.getById("edit.amount");

      keypadHelper = new KeypadHelper(this, (TsoPanel) panel.getPanel("popup.keypad"));

      ((UiButton) panel.getById("btn.clear")).addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            setCurrentValue(0);
         }
      });

      ((UiButton) panel.getById("btn.ok")).addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            acceptValue();
         }
      });

      // The separator key is hidden because only whole digits are accepted.
      panel.getById("btn.delim").setVisible(false);

      setCurrentValue(value);
   }

   @Override
   public void onBackspace()
   {
      // Integer division drops the last digit: 1234 becomes 123, and 0 stays 0.
      setCurrentValue(getCurrentValue() / 10);
   }

   @Override
   public void onCharacterTyped(char ch)
   {
      if (Character.isDigit(ch))
      {
         // Appends a digit: 123 and '4' give 1234. A digit that would exceed the int range is ignored.
         int current = getCurrentValue();
         int digit = Character.digit(ch, 10);
         // Worked limit: with 214748364 shown, digit 7 gives (2147483647 - 7) / 10 = 214748364, so
         // it is accepted and yields 2147483647. Digit 8 gives 214748363, so it is ignored.
         if (current <= (Integer.MAX_VALUE - digit) / 10)
         {
            setCurrentValue(current * 10 + digit);
         }
      }
   }

   @Override
   public void onEscapePressed()
   {
      endModal(null);
   }

   @Override
   public void onEnterPressed()
   {
      acceptValue();
   }

   private void acceptValue()
   {
      // Any value is returned, zero included.
      endModal(getCurrentValue());
   }

   protected int getCurrentValue()
   {
      try
      {
         return numberFormat.parse(editValue.getText()).intValue();
      }
      catch (ParseException e)
      {
         // Text with no leading number reads as 0.
         return 0;
      }
   }

   protected void setCurrentValue(int amount)
   {
      editValue.setText(numberFormat.format(amount));
      editValue.repaint();
   }

}
