/*
 * Shows the cashier's pop-up menu and turns clicks on its labels into navigation, a catalog
 * refresh, opening or closing a shift, or an application shutdown. Each entry has an icon label
 * and a text label, and the constructor binds both to one shared ActionListener. The shift pair is
 * the exception: showModal rebinds it on every showing, because whether it opens or closes a shift
 * depends on ShiftManager at that moment. Escape, the back label and a click on the backdrop all
 * end the modal with null. Other keyboard callbacks are forwarded to the panel.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;

import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.ContentFormatException;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.NotificationManager;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.ShiftManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.NavKeyListener;
import net.garvetra.tso.ui.events.TabKeyListener;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.OrdersViewContext;
import net.garvetra.tso.ui.screens.context.ServiceMenuContext;
import net.garvetra.tso.ui.screens.models.orders.NewOrdersCountModel;

public class CashierMenuDialog extends UiPopupBox<Void> implements EscapeKeyListener, TabKeyListener,
		KeyboardListener, NavKeyListener {

	private static final long serialVersionUID = 1L;
	private static final String CASHIER_EXIT_TEXT = "cashier.exit.text";
	private static final String CASHIER_EXIT = "cashier.exit";
	private static final String CASHIER_HELP_TEXT = "cashier.help.text";
	private static final String CASHIER_HELP = "cashier.help";
	private static final String CASHIER_CASHIER_OPER_TEXT = "cashier.cashier_oper.text";
	private static final String CASHIER_CASHIER_OPER = "cashier.cashier_oper";
	private static final String CASHIER_CONFIG_TEXT = "cashier.config.text";
	private static final String CASHIER_CONFIG = "cashier.config";
	private static final String CASHIER_ORDERS_TEXT = "cashier.orders.text";
	private static final String CASHIER_ORDERS = "cashier.orders";
	private static final String CASHIER_UPDATECAT_TEXT = "cashier.updatecat.text";
	private static final String CASHIER_UPDATECAT = "cashier.updatecat";
	private static final String CASHIER_HOME_TEXT = "cashier.home.text";
	private static final String CASHIER_HOME = "cashier.home";
	private static final String CASHIER_BACK = "cashier.back";
	private static final String CASHIER_NAME = "cashier.name";
	private static final String CASHIER_SHIFT_TEXT = "cashier.shift.text";
	private static final String CASHIER_SHIFT = "cashier.shift";
	private ScreenNavigator navigator;
	private PaysManager paysManager;
	private ShiftManager shiftManager;
	private ShopManager shopManager;
	private NotificationManager noteManager;

	{
		// Resolved once per dialog through Main.findService; the listener lambdas below read these
		// fields only when they fire.
		navigator = Main.findService(ScreenNavigator.class);
		paysManager = Main.findService(PaysManager.class);
		shiftManager = Main.findService(ShiftManager.class);
		shopManager = Main.findService(ShopManager.class);
		noteManager = Main.findService(NotificationManager.class);
	}

	/**
	 * The menu is ended before the yes/no question, so the box is shown on its own. Any answer
	 * other than yes reopens the menu through showModal, which rebuilds its labels from the
	 * current state.
	 */
	private ActionListener closeShift = (e) -> {
		System.out.println("close shift");
		endModal(null);
		if (BoxButton.BoxButtonType.yes == MessageBox.show("", TextResources.getString("msg.close_shift_question"), BoxButton.getBtnYes(),
				BoxButton.getBtnNo())) {
			navigator.navigateTo(TsoScreen.closeShift, null);
			return;
		} else {
			showModal();
		}
	};

	/**
	 * No confirmation is asked for opening; it navigates first and then closes the menu.
	 */
	private ActionListener openShift = (e) -> {
		System.out.println("open shift");
		navigator.navigateTo(TsoScreen.openShift, null);
		endModal(null);
	};

	private ActionListener goHome = (e) -> {
		navigator.navigateHome();
		endModal(null);
	};

	/**
	 * On success a replacement notification, built with marker values 100 and false, reports the
	 * update. A format or configuration failure is only logged, and the menu closes in both cases.
	 */
	private ActionListener updateCatalog = (e) -> {
		try {
			shopManager.refreshCatalog();
			noteManager.replaceNotification(
					new NotificationManager.Notification(new NotificationManager.Marker(100, false), TextResources.getString("captions.catalog.updated"), false));
		} catch (ContentFormatException | ConfigurationException e1) {
			e1.printStackTrace();
			Main.logger.error("An error occured during catalog updating {}", e1);
		}
		endModal(null);
	};

	private ActionListener showOrdersList = (e) -> {
		navigator.navigateTo(TsoScreen.orders, new OrdersViewContext());
		endModal(null);
	};

	/**
	 * Shuts the application down with the reconfigure reason without ending the menu first.
	 */
	private ActionListener goConfig = (e) -> {
		Main.exitApplication(Main.ShutdownReason.reconfigure);
	};

	/**
	 * Passes the same current employee that showModal checks for null, so the context may carry
	 * null when nobody is set.
	 */
	private ActionListener showCashierOperation = (e) -> {
		navigator.navigateTo(TsoScreen.cashierDashboard, new ServiceMenuContext(paysManager.getCurrentEmployee()));
		endModal(null);
	};

	private ActionListener help = (e) -> {
		System.out.println("Help Not implemented");
		endModal(null);
	};

	/**
	 * Shuts the application down with the exit reason without ending the menu first.
	 */
	private ActionListener exit = (e) -> {
		System.out.println("Not implemented");
		Main.exitApplication(Main.ShutdownReason.exit);
	};

	/**
	 * Refreshes the name, the shift entry and the new-orders badge from the current state each
	 * time the menu opens, then returns whatever the base showModal returns.
	 */
	@Override
	public Void showModal() {
		// the shift listeners are re-attached on every show depending on the shift state
		((UiLabel) panel.getById(CASHIER_SHIFT)).removeActionListener(closeShift);
		((UiLabel) panel.getById(CASHIER_SHIFT_TEXT)).removeActionListener(closeShift);
		((UiLabel) panel.getById(CASHIER_SHIFT)).removeActionListener(openShift);
		((UiLabel) panel.getById(CASHIER_SHIFT_TEXT)).removeActionListener(openShift);
		// The name label shows first and last name joined by one space, or is emptied when there
		// is no current employee, so an earlier cashier's name does not remain.
		if (paysManager.getCurrentEmployee() != null) {
			((UiLabel) panel.getById(CASHIER_NAME))
					.setText(paysManager.getCurrentEmployee().first_name + " " + paysManager.getCurrentEmployee().last_name);
		} else {
			((UiLabel) panel.getById(CASHIER_NAME)).setText("");
		}
		// An open shift gets the close-shift icon and caption, otherwise the open-shift ones. Each
		// branch adds one matching listener to both labels, and the removals above keep it from
		// being added twice over repeated showings.
		if (shiftManager.isShiftOpened()) {
			((UiLabel) panel.getById(CASHIER_SHIFT)).setImageIcon(UiResources.getInstance().loadImage("icon_cm_close_shift"));
			((UiLabel) panel.getById(CASHIER_SHIFT)).addActionListener(closeShift);
			((UiLabel) panel.getById(CASHIER_SHIFT_TEXT)).setText(TextResources.getString("captions.close_shift"));
			((UiLabel) panel.getById(CASHIER_SHIFT_TEXT)).addActionListener(closeShift);
		} else {
			((UiLabel) panel.getById(CASHIER_SHIFT)).setImageIcon(UiResources.getInstance().loadImage("icon_cm_updatecat"));
			((UiLabel) panel.getById(CASHIER_SHIFT)).addActionListener(openShift);
			((UiLabel) panel.getById(CASHIER_SHIFT_TEXT)).setText(TextResources.getString("captions.open_shift"));
			((UiLabel) panel.getById(CASHIER_SHIFT_TEXT)).addActionListener(openShift);
		}
		
		UiLabel newOrdersCount = (UiLabel) panel.getById("cashier.new.orders.count");
		// The badge text comes from a model registered with MainFrame under this name. A text of
		// "0" hides the badge, while any other text, such as "3", shows it.
		NewOrdersCountModel model = ((NewOrdersCountModel)MainFrame.findModel("newOrdersCountModel"));
		newOrdersCount.setText(model.getText());
		System.out.println(model.getText());
		newOrdersCount.setVisible(!model.getText().equals("0"));
		// Revalidate and repaint so the new text and visibility take effect on this showing.
		newOrdersCount.revalidate();
		newOrdersCount.repaint();

		// Focus is reset to the menu panel on every showing.
		panel.changeFocus((UiComponent) panel.getById("panel.cashierMenu"));
		try {
			// A veto of the deselection is only printed, and the menu is still shown.
			setSelected(false);
		} catch (PropertyVetoException e) {
			e.printStackTrace();
		}
		return super.showModal();
	}

	@Override
	public void endModal(Void result) {
		super.endModal(result);
	}

	/**
	 * Binds the fixed entries once. The shift pair is left to showModal because its action changes
	 * with the shift state.
	 */
	public CashierMenuDialog(XmlPanel scheme, int autocloseSeconds) {
		super(scheme, autocloseSeconds);

		((UiLabel) panel.getById(CASHIER_BACK)).addActionListener((e) -> {
			endModal(null);
		});
		((UiLabel) panel.getById(CASHIER_HOME)).addActionListener(goHome);
		((UiLabel) panel.getById(CASHIER_HOME_TEXT)).addActionListener(goHome);
		((UiLabel) panel.getById(CASHIER_UPDATECAT)).addActionListener(updateCatalog);
		((UiLabel) panel.getById(CASHIER_UPDATECAT_TEXT)).addActionListener(updateCatalog);
		((UiLabel) panel.getById(CASHIER_ORDERS)).addActionListener(showOrdersList);
		((UiLabel) panel.getById(CASHIER_ORDERS_TEXT)).addActionListener(showOrdersList);
		((UiLabel) panel.getById(CASHIER_CONFIG)).addActionListener(goConfig);
		((UiLabel) panel.getById(CASHIER_CONFIG_TEXT)).addActionListener(goConfig);
		((UiLabel) panel.getById(CASHIER_CASHIER_OPER)).addActionListener(showCashierOperation);
		((UiLabel) panel.getById(CASHIER_CASHIER_OPER_TEXT)).addActionListener(showCashierOperation);

		((UiLabel) panel.getById(CASHIER_HELP)).addActionListener(help);
		((UiLabel) panel.getById(CASHIER_HELP_TEXT)).addActionListener(help);

		((UiLabel) panel.getById(CASHIER_EXIT)).addActionListener(exit);
		((UiLabel) panel.getById(CASHIER_EXIT_TEXT)).addActionListener(exit);

		// An alpha of 20 out of 255 gives a faint dark tint behind the menu.
		panel.setBackground(new Color(0, 0, 0, 20));
		// A click that reaches the panel's own listener ends the menu without running any action.
		panel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				endModal(null);
			}
		});
	}


	/**
	 * One dialog shared through getInstance, so its bound listeners and services are reused on
	 * every showing.
	 */
	private static CashierMenuDialog instance;

	/**
	 * Made on the first call, then the same dialog is shown again.
	 */
	public static CashierMenuDialog getInstance() {
		if (instance == null)
			instance = new CashierMenuDialog();
		return instance;
	}

	/**
	 * Uses the popup.cashierMenu scheme with autocloseSeconds 0 and starts with no focused
	 * component. showModal sets the focus later.
	 */
	public CashierMenuDialog() {
		this(UiResources.getPanel("popup.cashierMenu"), 0);
		panel.changeFocus(null);
	}


	@Override
	public void onEscapePressed() {
		endModal(null);
	}

	@Override
	public void onTabPressed(boolean shift) {
		panel.onTabPressed(shift);
	}

	@Override
	public void onBackspace() {
		panel.onBackspace();
		
	}

	@Override
	public void onCharacterTyped(char ch) {
		panel.onCharacterTyped(ch);
	}

	@Override
	public void onEnterPressed() {
		panel.onEnterPressed();
		
	}

	/**
	 * Up moves focus backward, like Shift+Tab, and every other direction moves it forward.
	 */
	@Override
	public void onNavigate(Direction direction) {
		if (direction == Direction.up) {
			onTabPressed(true);
		} else {
			onTabPressed(false);
		}
	}
}
