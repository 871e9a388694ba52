/*
 * Shows a modal keypad popup that collects a positive money amount in a given currency and ends
 * with an AmountValue, or with null on close or Escape. The amount is held only in the text field
 * as formatted currency text. Each keystroke reads it back as a count of minor units through
 * getCurrentAmount, changes that count and writes it again with setCurrentAmount. Digits shift in
 * from the right, so with two fraction digits typing 1, 2, 3 shows 0.01, then 0.12, then 1.23.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.shop.AmountValue;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.screens.KeypadHelper;

public class AskAmountDialog extends UiPopupBox<AmountValue> implements KeyboardListener,
    EscapeKeyListener
{

   private Currency currency;

   private NumberFormat numberFormat;

   private UiTextField editAmount;

   private KeypadHelper keypadHelper;

   public AskAmountDialog(Currency currency)
   {
      this(currency, null, BigDecimal.ZERO);
   }

   public AskAmountDialog(Currency currency, String title, BigDecimal amount)
   {
      super(UiResources.getPanel("popup.amountAsk"), 0);
      this.currency = currency;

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

      // Minimum and maximum fraction digits both equal the currency's, so 100 minor units with two
      // digits shows as 1.00, never as 1 or 1.000.
      numberFormat = NumberFormat.getCurrencyInstance();
      numberFormat.setCurrency(currency);
      numberFormat.setMinimumFractionDigits(currency.getDefaultFractionDigits());
      numberFormat.setMaximumFractionDigits(currency.getDefaultFractionDigits());

      editAmount = (UiTextField) panel.getById("edit.amount");

      keypadHelper = new KeypadHelper(this, (TsoPanel) panel.getPanel("popup.keypad"));

      ((UiButton) panel.getById("btn.clear")).addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            setCurrentAmount(0);
         }
      });

      ((UiButton) panel.getById("btn.ok")).addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            acceptAmount();
         }
      });

      // The separator key is hidden because the amount is entered purely as minor units.
      panel.getById("btn.delim").setVisible(false);

      // Converts the start amount to minor units; longValue drops any extra fraction, so 12.345
      // with two fraction digits becomes 1234.
      setCurrentAmount(amount.multiply(
          new BigDecimal(BigInteger.valueOf((long) Math.pow(10, currency.getDefaultFractionDigits()))))
          .longValue());
   }

   @Override
   public void onBackspace()
   {
      // Integer division drops the last digit: 1234 becomes 123, shown as 1.23.
      setCurrentAmount(getCurrentAmount() / 10);
   }

   @Override
   public void onCharacterTyped(char ch)
   {
      if (Character.isDigit(ch))
      {
         setCurrentAmount(getCurrentAmount() * 10 + Character.digit(ch, 10));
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
      acceptAmount();
   }

   private void acceptAmount()
   {
      // Treats the minor units as an unscaled value, so 1234 at scale 2 gives 12.34. A zero amount
      // is ignored and the dialog stays open.
      BigDecimal v = new BigDecimal(BigInteger.valueOf(getCurrentAmount()), currency.getDefaultFractionDigits());
      if (v.compareTo(BigDecimal.ZERO) > 0)
      {
         endModal(new AmountValue(v));
      }
   }

   // returns the displayed amount in minor currency units
   protected long getCurrentAmount()
   {
      NumberFormat fmt = NumberFormat.getCurrencyInstance();
      fmt.setCurrency(currency);
      try
      {
         // Rounding corrects the double product, since 12.34 times 100 comes out just under 1234
         // in floating point. Text that does not parse counts as 0.
         long n = Math.round(fmt.parse(editAmount.getText()).doubleValue() * Math.pow(10, currency.getDefaultFractionDigits()));
         return n;
      }
      catch (ParseException e)
      {
         return 0;
      }
   }

   protected void setCurrentAmount(long amount)
   {
      String text = numberFormat.format(amount / Math.pow(10, currency.getDefaultFractionDigits()));
      editAmount.setText(text);
      editAmount.repaint();
   }

}
