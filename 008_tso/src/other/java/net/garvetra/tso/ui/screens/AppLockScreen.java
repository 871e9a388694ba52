/*
 * Locks the terminal until an employee enters a valid PIN, typed on an on-screen keypad or the
 * keyboard or submitted with the unlock button. Each typed character is appended to the password
 * field, and the fourth one triggers unlock at once. unlock checks the PIN, makes the matching
 * employee current in PaysManager, warns about the printer's shift state when needed and goes
 * home; a wrong PIN clears the field.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.PasswordsManager;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.hw.print.PrinterStatus;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.screens.context.NullContext;

@UiTsoPanel("app.lock")
@UiHeadlessScreen
public class AppLockScreen extends BaseScreen<NullContext> implements KeyboardListener {

    @UiPanelComponent(id = "edit.password")
    private UiTextField textPassword = (UiTextField) getById("edit.password");

    @UiAutowire
    private PasswordsManager passwords;

    @UiAutowire
    private PosConfiguration config;

    public AppLockScreen() {
        super(TsoScreen.appLock);

        new KeypadHelper(this, (TsoPanel) getById("pays.keypad"));

        ((UiButton) getById("btn.unlock")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                unlock();
            }
        });


        inactivityGoHomePeriod = 0;
    }

    @Override
    public void leaveScreen() {
        // nothing
    }

    /**
     * Called by both the unlock button and the fourth typed character, so the button can also
     * submit a shorter entry.
     */
    protected void unlock() {
        ShopEmployeesResponse.Employee employee = passwords.checkEmployeePin(textPassword.getText());

        if (employee == null) {
            Main.logger.info("Unsuccessfull unlock attempt");

            MessageBox.show(TextResources.getString("captions.cashier.auth_error"), TextResources.getString("msg.auth_error"), BoxButton.ok);
            textPassword.setText("");
            textPassword.repaint();
            return;
        }

        Main.logger.info("{} {} logged in", employee.first_name, employee.last_name);

        PaysManager paysManager = Main.findService(PaysManager.class);
        paysManager.setCurrentEmployee(employee, employee.pin);

        // checking shift expiration
        PrintManager printManager = Main.findService(PrintManager.class);

        // A message appears only when the printer reports an expired shift: with a shift still
        // open it warns that the shift expired, with none open and auto shift off it says the
        // shift is closed, and with none open and auto shift on it shows nothing. Login goes ahead
        // in every case.
        if (printManager.getPrinterStatus() == PrinterStatus.shiftExpired) {
            if (printManager.isShiftOpened() || !config.isAutoShift()) {
                if (printManager.isShiftOpened()) {
                    MessageBox.show(TextResources.getString("captions.warn"),
                            TextResources.getString("msg.shift_expired"),
                            BoxButton.ok
                            );
                } else {
                    MessageBox.show(TextResources.getString("captions.warn"),
                            TextResources.getString("msg.shift_closed"),
                            BoxButton.ok
                            );
                }
            }
        }

        Main.findService(ScreenNavigator.class).navigateHome();
    }

    @Override
    public void showScreen(NullContext context) {
        super.showScreen(context);

        // The field is cleared each time the lock is shown, so no characters from an earlier entry
        // remain.
        textPassword.setText("");
        revalidateRecursive();
    }

    @Override
    public void onBackspace() {
        // Removes the last character; an empty field is left as it is.
        if (textPassword.getText().isEmpty()) {
            return;
        }

        textPassword.setText(textPassword.getText().substring(0, textPassword.getText().length() - 1));
        textPassword.repaint();
    }

    @Override
    public void onEscapePressed() {
        // do nothing
    }

    @Override
    public void onCharacterTyped(char ch) {
        // we limit to 4 symbols password (length of pin code)
        if (textPassword.getText().length() >= 4) {
            return;
        }

        // Any character is appended, not only digits; after a failed unlock the field is empty
        // again, so the next four characters form a new attempt.
        textPassword.setText(textPassword.getText() + ch);
        textPassword.repaint();

        // recording is finished by entering 4th digit
        if (textPassword.getText().length() == 4) {
            unlock();
        }
    }

    @Override
    public NullContext getCurrentContext() {
        return null;
    }

    @Override
    public TsoScreen getScreenType() {
        return TsoScreen.appLock;
    }
}
