/*
 * Guards the service menu with a four-character PIN typed on an on-screen keypad. The fourth
 * character triggers unlock, which checks the PIN through PasswordsManager. A match opens the
 * service menu for that employee. A miss clears the entry, uses up one of five attempts, shows an
 * error, and goes home when none are left. showScreen resets the entry and the counter and starts
 * a one-minute inactivity timer that goes home; leaveScreen removes it. All text changes go
 * through setPasswordText so the stars model is notified.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionListener;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.InactivityTimer;
import net.garvetra.tso.core.PasswordsManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.profiles.AuthorizedForRole;
import net.garvetra.tso.ui.AppScreen;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.ServiceMenuContext;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

@UiTsoPanel("app.service.access")
public class ServiceAccessLockScreen extends TsoPanel implements AppScreen<NullContext>, KeyboardListener, DeniedBannerScreen {
    private static final String BTN_000 = "btn.000";
    private static final String PASSWORD_STARS = "password.stars";
    private static final String PAYS_KEYPAD = "pays.keypad";
    @UiPanelComponent(id = "edit.password")
    private UiTextField textPassword;
    @UiPanelComponent(id = "btn.goBack")
    private UiButton btnBack;
    @UiPanelComponent(id = "btn.enter")
    private UiButton btnEnter;

    @UiModel("service.password.stars.model")
    ServicePasswordStarsModel starsModel;
    @UiAutowire
    private ScreenNavigator navigator;
    @UiAutowire
    private PasswordsManager passwords;
    @UiAutowire
    private InactivityTimer inactivityTimer;
    private int attempts;

    private ActionListener inactivityListener;

    /**
     * The body dereferences the annotated components, model and services directly, so they must
     * already be set by the time it runs.
     */
    public ServiceAccessLockScreen() {
        textPassword.setSelected(true);
        // The stars model is handed the same field whose text it mirrors; setPasswordText then
        // fires change events on it.
        starsModel.setTextPassword(textPassword);

        btnBack.addActionListener(e -> navigator.navigateHome());
        btnEnter.addActionListener((e) -> onEnterPressed());

        // KeypadHelper is given this screen as its KeyboardListener, and the keypad's btn.000 key
        // is hidden.
        new KeypadHelper(this, (UiCompositePanel) getById(PAYS_KEYPAD));
        ((TsoPanel) getById(PAYS_KEYPAD)).getById(BTN_000).setVisible(false);

        ((TsoPanel) getById(PASSWORD_STARS)).setBorder(CustomBordersFactory.createWhiteRoundBorder());
        // Kept in a field because removeTimer in leaveScreen needs the same listener instance that
        // was added.
        inactivityListener = e -> navigator.navigateHome();
    }

    @Override
    public NullContext getCurrentContext() {
        return null;
    }

    @Override
    public TsoScreen getScreenType() {
        return TsoScreen.serviceMenuAccess;
    }

    @Override
    public void onBackspace() {
        // An empty field is ignored so that substring never gets an end index of -1.
        if(textPassword.getText().isEmpty())
            return;
        setPasswordText(textPassword.getText().substring(0, textPassword.getText().length() - 1));
        textPassword.repaint();
    }

    @Override
    public void doAfterShowing() {
        // Do nothing
    }

    @Override
    public void showScreen(NullContext context) {
        setPasswordText("");
        // Five tries each time the screen is shown. Only showScreen restores the count; failures
        // only lower it.
        attempts = 5;
        // After 60 000 ms the listener sends the user home.
        inactivityTimer.addTimer(60_000L, false, inactivityListener);
    }

    @Override
    public void leaveScreen() {
        inactivityTimer.removeTimer(inactivityListener);
        changeFocus(null);
    }

    /**
     * Runs only from onCharacterTyped, once exactly four characters are present. A null result
     * from checkEmployeePin means no employee matched.
     */
    protected void unlock() {
        ShopEmployeesResponse.Employee employee = passwords.checkEmployeePin(textPassword.getText());
        if(employee != null) {
            // A merchant gets the ADMIN role added to the roles of the returned employee object
            // before that object goes into the service-menu context.
            if(employee.is_merchant)
                employee.roles.add(AuthorizedForRole.Roles.ADMIN);

            Main.logger.info("Employee {} {} is accessing service menu", employee.first_name, employee.last_name);
            navigator.navigateTo(TsoScreen.serviceMenu, new ServiceMenuContext(employee));
            return;
        }

        // The entry is cleared before the message box, so the next try starts from an empty field.
        setPasswordText("");

        // The message shows the count after the decrement. The first miss reports 4, and the fifth
        // reports 0 and then goes home.
        attempts--;
        MessageBox.show(TextResources.getString("captions.error"),
                TextResources.getString("msg.incorrect_service_password", attempts), BoxButton.getBtnOk());

        if(attempts <= 0)
            navigator.navigateHome();
    }

    @Override
    public void onCharacterTyped(char ch) {
        // Input beyond four characters is dropped. Reaching exactly four submits at once: typing
        // 1, 2, 3 waits, and 4 calls unlock.
        if(textPassword.getText().length() >= 4)
            return;

        setPasswordText(textPassword.getText() + ch);

        if (textPassword.getText().length() == 4)
            unlock();
    }

    /**
     * Writes the field, repaints it and fires CHANGED_STATE so the stars display follows the new
     * length.
     */
    private void setPasswordText(String text) {
        textPassword.setText(text);
        textPassword.repaint();

        starsModel.fireModelChanged(ModelChangedEvent.CHANGED_STATE);
    }

    /**
     * Subclass of the lock-screen stars model registered under this screen's model id; it adds no
     * members.
     */
    @UiModel("service.password.stars.model")
    public static class ServicePasswordStarsModel extends AppLockScreen.PasswordStarsModel {
    }
}
