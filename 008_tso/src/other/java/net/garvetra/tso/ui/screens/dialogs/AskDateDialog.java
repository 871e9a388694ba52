/*
 * Shows a modal keypad popup for entering a date as eight digits in year, month, day order and
 * ends with the parsed Date, or with null on close or Escape. Typed digits are appended to the
 * text field and backspace removes the last one. OK and Enter both wait until the field's pattern
 * is full, then parse the text strictly.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.screens.KeypadHelper;

public class AskDateDialog extends UiPopupBox<Date> implements KeyboardListener, EscapeKeyListener
{

   private UiTextField editDate;

   /**
    * This format both displays the start date and parses the typed text, so the field holds plain
    * digits with no dashes.
    */
   private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

   private KeypadHelper keypadHelper;

   public AskDateDialog(Date date)
   {
      super(UiResources.getPanel("popup.dateAsk"), 0);
      ((UiButton) panel.getById("btn.close")).addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            endModal(null);
         }
      });

      editDate = (UiTextField) panel.getById("edit.date");
      // The eight # slots match the eight digits that yyyyMMdd produces.
      editDate.setPattern("####-##-##");
      editDate.setText(dateFormat.format(date));

      keypadHelper = new KeypadHelper(this, (TsoPanel) panel.getPanel("popup.keypad"));

      ((UiButton) panel.getById("btn.clear")).addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            // After clearing, OK does nothing until the pattern is filled again.
            editDate.setText("");
            editDate.repaint();
         }
      });

      ((UiButton) panel.getById("btn.ok")).addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            okPressed();
         }
      });

      panel.getById("btn.delim").setVisible(false);

   }

   protected void okPressed()
   {
      // An incomplete entry is ignored and the dialog stays open.
      if (!editDate.isPatternComplete()) { return; }

      try
      {
         // SimpleDateFormat is lenient by default, so strict parsing is enabled to make an
         // out-of-range month or day fail instead of rolling over.
         dateFormat.setLenient(false);
         Date result = dateFormat.parse(editDate.getText());
         endModal(result);
      }
      catch (ParseException e1)
      {
         // A failed parse, such as month 13, is only logged, and the dialog stays open for
         // correction.
         Main.logger.error("Date parse error", e1);
      }
   }

   @Override
   public void onBackspace()
   {
      String t = editDate.getText();
      if (!t.isEmpty())
      {
         editDate.setText(t.substring(0, t.length() - 1));
         editDate.repaint();
      }
   }

   @Override
   public void onCharacterTyped(char ch)
   {
      // Once the pattern is full, further digits are dropped.
      if (Character.isDigit(ch) && !editDate.isPatternComplete())
      {
         editDate.setText(editDate.getText() + ch);
         editDate.repaint();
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
      okPressed();
   }

}
