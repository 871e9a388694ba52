/*
 * Asks for an employee PIN before the service menu is opened. Each time the screen is shown it
 * clears the field, allows 5 attempts and registers a 60000 ms inactivity timer that returns home;
 * leaveScreen removes that timer again. Typed characters, backspace and Enter arrive through the
 * KeyboardListener callbacks. Enter checks the PIN with PasswordsManager: a match opens the
 * service menu with the employee in its context, while a miss clears the field, uses up one
 * attempt and goes home when none are left.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.InactivityTimer;
import net.garvetra.tso.core.PasswordsManager;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.ui.AppScreen;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.ServiceMenuContext;

/**
 * Pass screen to access service menu.
 * Entering incorrect password displays message box
 * with the number of remaining attempts.
 * After 5 attempts to enter password, user is redirected to 
 *  the home screen.
 */
@UiTsoPanel("app.service.access")
public class ServiceAccessLockScreen extends TsoPanel 
	implements AppScreen<NullContext>, KeyboardListener 
{
	/** Password field. */
	@UiPanelComponent(id="edit.password")
	private UiTextField textPassword;
	/** Back button. */
	@UiPanelComponent(id="btn.goBack")
	private UiButton btnBack;
	/** Enter button. */
	@UiPanelComponent(id="btn.enter")
	private UiButton btnEnter;
	
	/** Screen navigator. */
	@UiAutowire private ScreenNavigator navigator;
	/** Pos configuration. */
	@UiAutowire private PosConfiguration config;
	/** Vending manager. */
	@UiAutowire private VendingManager vending;
	/** Passwords manager. */
	@UiAutowire
	private PasswordsManager passwords;
	/** Pays manager. */
	@UiAutowire
	private PaysManager paysManager;
	/** Inactivity timer. */
	@UiAutowire
	private InactivityTimer inactivityTimer;
	/** Remaining attempts to enter password. */
	private int attempts;
	/**
	 * Kept in a field so that the same instance given to addTimer in showScreen can later be given
	 * to removeTimer in leaveScreen; when it fires, the user is sent to the home screen.
	 */
	private ActionListener inactivityListener;
	
	/**
	 * textPassword is used directly in this body, so it must already be set when the constructor
	 * runs; navigator is only read later, when a listener fires.
	 */
	public ServiceAccessLockScreen() {
		textPassword.setSelected(true);
		btnBack.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateHome();
			}
		});
		btnEnter.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onEnterPressed();
			}
		});
		// Connects the panel with id pays.keypad to this screen through KeypadHelper; the helper
		// instance is not stored.
		new KeypadHelper(this, (UiCompositePanel) getById("pays.keypad"));
		inactivityListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateHome();
			}
		};
	}
	
	/**
	 * No context is carried, so this always returns null.
	 */
	@Override
	public NullContext getCurrentContext() { return null; }

	@Override
	public TsoScreen getScreenType() {
		return TsoScreen.serviceMenuAccess;
	}

	@Override
	public void onBackspace() {
		textPassword.removeLastCharacter();
		textPassword.repaint();
	}

	/**
	 * Resets the screen state on every show, so a new visit always starts with an empty field and
	 * 5 attempts.
	 */
	@Override
	public void showScreen(NullContext context) {
		textPassword.setText("");
		attempts = 5;
		inactivityTimer.addTimer(60000L, false, inactivityListener);
	}
	
	/**
	 * Unregisters the listener added in showScreen, so the timer cannot send the user home after
	 * they have already left.
	 */
	@Override
	public void leaveScreen() {
		inactivityTimer.removeTimer(inactivityListener);
	}
	
	/**
	 * Counts failures down from 5; for example, the first wrong PIN reports 4 remaining, and the
	 * fifth reports 0 and then navigates home.
	 */
	@Override
	public void onEnterPressed() {
		ShopEmployeesResponse.Employee e;
		// A non-null employee means the PIN was accepted; that employee is handed to the service
		// menu context.
		if ((e = passwords.checkEmployeePin(textPassword.getText())) != null) {
			Main.logger.info("Employee {} {} is accessing service menu", e.first_name, e.last_name);
			navigator.navigateTo(TsoScreen.serviceMenu, new ServiceMenuContext(e));
			return;
		}

		// The wrong PIN is cleared so the next attempt starts from an empty field.
		textPassword.setText("");
		textPassword.repaint();
		attempts--;
		MessageBox.show(TextResources.getString("captions.error"), 
				TextResources.getString("msg.incorrect_service_password", attempts), 
				BoxButton.ok);
		// The message box is shown before this check, so the last failure still reports 0 attempts
		// before leaving.
		if (attempts <= 0)
			navigator.navigateHome();
	}

	/**
	 * Appends any character with no digit or length filter.
	 */
	@Override
	public void onCharacterTyped(char ch) {
		textPassword.setText(textPassword.getText()+ch);
		textPassword.repaint();
	}
}
