/*
 * Lock screen that takes a four-character employee PIN from an on-screen keypad and tries to
 * unlock as soon as the fourth character arrives. Keys come in through the KeyboardListener
 * callbacks. Every change to the input passes through setPasswordText, which refreshes the text
 * field and notifies the star model that lights one star per entered character. unlock checks the
 * PIN with PasswordsManager. A wrong PIN shows an error and clears the input. A match sets the
 * current employee, may warn about the print shift, navigates home and starts the splash slider.
 */
package net.garvetra.tso.ui.screens;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.PasswordsManager;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.SplashScreenActivator;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.hw.print.PrinterStatus;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

@UiTsoPanel(value = "app.lock")
@UiHeadlessScreen
public class AppLockScreen extends BaseScreen<NullContext> implements KeyboardListener, DeniedBannerScreen {
	
	/**
	 * Component ids used to look up the keypad, the star row, the password field and the hidden
	 * keypad key.
	 */
	private static final String BTN_000 = "btn.000";
	private static final String PASSWORD_STARS = "password.stars";
	private static final String PAYS_KEYPAD = "pays.keypad";
	private static final String EDIT_PASSWORD = "edit.password";

	@UiPanelComponent(id = EDIT_PASSWORD)
	private UiTextField textPassword;

	@UiModel(PASSWORD_STARS+".model")
	PasswordStarsModel starsModel;

	@UiAutowire
	private PasswordsManager passwords;

	@UiAutowire
	private PosConfiguration config;

	@UiAutowire
	private PaysManager paysManager;

	public AppLockScreen() {
		super(TsoScreen.appLock);
		// The star model reads this field's text when updating stars, so it is wired here before
		// any input arrives.
		starsModel.setTextPassword(textPassword);
		// KeypadHelper receives this screen as the listener together with the keypad panel; the
		// keypad key with id btn.000 is then hidden.
		new KeypadHelper(this, (TsoPanel) getById(PAYS_KEYPAD));
		((TsoPanel)getById(PAYS_KEYPAD)).getById(BTN_000).setVisible(false);
		((TsoPanel)getById(PASSWORD_STARS)).setBorder(CustomBordersFactory.createWhiteRoundBorder());
		inactivityGoHomePeriod = 0;
	}

	@Override
	public void leaveScreen() {
		super.leaveScreen();
	}
	
	/**
	 * Looks up the employee whose PIN matches the entered text. On no match, it logs the attempt,
	 * shows the auth error and clears the input, so the user can type a fresh PIN.
	 */
	protected void unlock() {
		ShopEmployeesResponse.Employee employee = passwords.checkEmployeePin(textPassword.getText());
		if (employee == null) {
			Main.logger.info("Unsuccessfull unlock attempt");
			MessageBox.show(TextResources.getString("captions.cashier.auth_error"), TextResources.getString("msg.auth_error"), BoxButton.getBtnOk());
			setPasswordText("");
			return;
		}
		Main.logger.info("{} {} logged in", employee.first_name, employee.last_name);
        PaysManager paysManager = Main.findService(PaysManager.class);
        paysManager.setCurrentEmployee(employee, employee.pin);
        
        PrintManager printManager = Main.findService(PrintManager.class);
        // A warning appears only when the printer reports an expired shift and either the shift is
        // still open or auto shift is off. With auto shift on and the shift closed, no message is
        // shown.
        if (printManager.getPrinterStatus() == PrinterStatus.shiftExpired &&
        	(printManager.isShiftOpened() || !config.isAutoShift())) {
            if (printManager.isShiftOpened()) {
                MessageBox.show(TextResources.getString("captions.warn"),
                        TextResources.getString("msg.shift_expired"),
                        BoxButton.getBtnOk());
            } else {
                MessageBox.show(TextResources.getString("captions.warn"),
                        TextResources.getString("msg.shift_closed"),
                        BoxButton.getBtnOk());
            }
        }
		Main.findService(ScreenNavigator.class).navigateHome();
		
		SplashScreenActivator.getInstance().startSlider();
	}

	@Override
	public void showScreen(NullContext context) {
		super.showScreen(context);
		setPasswordText("");
		revalidateRecursive();
	}
	
	@Override
	public void onBackspace() {
		// Backspace on empty input does nothing; otherwise it drops the last character.
		if (textPassword.getText().isEmpty()) {
			return;
		}
		setPasswordText(textPassword.getText().substring(0, textPassword.getText().length() - 1));
	}
	
	@Override
	public void onEscapePressed() {
		
	}
	
	@Override
	public void onCharacterTyped(char ch) {
		// Input is capped at four characters, so extra keys are ignored. Typing '7' after "123"
		// gives "1237" and calls unlock straight away.
		if (textPassword.getText().length() >= 4) {
			return;
		}
		setPasswordText(textPassword.getText() + ch);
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
	
	@Override
	/**
	 * Don't display back and home buttons on this screen.
	 */
	protected boolean isBackAndHomeExists() {
		return false;
	}

	/**
	 * Each input change fires CHANGED_STATE on the star model, which re-evaluates every star
	 * against the new text length.
	 */
	private void setPasswordText(String text) {
		textPassword.setText(text);
		textPassword.repaint();
		starsModel.fireModelChanged(ModelChangedEvent.CHANGED_STATE);
	}
	
	/**
	 * Supplies four cloned star labels. The star at index i is enabled while the PIN has more than
	 * i characters, so with "12" stars 0 and 1 are on and stars 2 and 3 are off.
	 */
	public static class PasswordStarsModel extends DefaultUiModel implements ComponentsCloningModel {
		private UiTextField textPassword;
		
		@Override
		public int getCloneCount() {
			return 4;
		}

		@Override
		public void prepareComponent(int index, UiComponent component) {
			// Until a password field is set, prepared stars keep their default state.
			if (getTextPassword() == null) {
				return;
			}
			UiLabel start = (UiLabel) component;
			start.setEnabled(false);
		}

		@Override
		public void updateComponentState(int index, UiComponent component) {
			UiLabel start = (UiLabel) component;
			if (index < getTextPassword().getText().length()) {
				start.setEnabled(true);
			} else {
				start.setEnabled(false);
			}
		}

		public UiTextField getTextPassword() {
			return textPassword;
		}

		public void setTextPassword(UiTextField textPassword) {
			this.textPassword = textPassword;
		}
		
	}

	/* (non-Javadoc)
	 * @see net.garvetra.tso.ui.screens.BaseScreen#isBasketActive()
	 */
	@Override
	protected boolean isBasketActive() {
		return false;
	}

	/* (non-Javadoc)
	 * @see net.garvetra.tso.ui.screens.BaseScreen#isSearchActive()
	 */
	@Override
	public boolean isSearchActive() {
		return false;
	}
	
}
