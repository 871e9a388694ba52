/*
 * Main undecorated application window: it holds every screen as a card in one CardLayout panel,
 * and puts popups and a cart button on top in the layered pane. The constructor runs in a fixed
 * order. It looks up services, builds models, builds popups and the cart button, builds the
 * screens from configuration, then opens the first screen. navigateTo keeps a history stack of
 * screen and context pairs, which navigateBack pops and navigateHome clears. Each switch ends in
 * showScreenPanel, which changes the card later on the Swing event thread and updates the cart
 * button. Basket model changes come back through modelDataChanged to keep the cart button in step.
 */
package net.garvetra.tso.core;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicInternalFrameUI;

import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.config.jaxb.ui.XmlPopupPanel;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.EGAISException;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.hw.acquiring.AcquiringException;
import net.garvetra.tso.profiles.AuthorizedForRole;
import net.garvetra.tso.ui.AppScreen;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.LoadingWindow;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.TsoPopupPanel;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.UiModel;
import net.garvetra.tso.ui.screens.AcquireCardScreen;
import net.garvetra.tso.ui.screens.AcquiringNotMoneyScreen;
import net.garvetra.tso.ui.screens.AddNewOfferScreen;
import net.garvetra.tso.ui.screens.AppLockScreen;
import net.garvetra.tso.ui.screens.BaseScreen;
import net.garvetra.tso.ui.screens.BasketForMarketScreen;
import net.garvetra.tso.ui.screens.BasketScreen;
import net.garvetra.tso.ui.screens.BillIssuedScreen;
import net.garvetra.tso.ui.screens.CashChangeScreen;
import net.garvetra.tso.ui.screens.CashInScreen;
import net.garvetra.tso.ui.screens.CashierDashboardScreen;
import net.garvetra.tso.ui.screens.CashierInScreen2;
import net.garvetra.tso.ui.screens.ChangeToPhoneScreen;
import net.garvetra.tso.ui.screens.CloseShiftScreen;
import net.garvetra.tso.ui.screens.CoffeeCornerCalibrationScreen;
import net.garvetra.tso.ui.screens.CoffeeMaintananceJournalScreen;
import net.garvetra.tso.ui.screens.CoffeeNectaServiceScreen;
import net.garvetra.tso.ui.screens.InfoScreen;
import net.garvetra.tso.ui.screens.ItemIncomeItemsScreen;
import net.garvetra.tso.ui.screens.ItemIncomeScreen;
import net.garvetra.tso.ui.screens.MDBCoffeeMainScreen;
import net.garvetra.tso.ui.screens.MainScreen;
import net.garvetra.tso.ui.screens.NewsAndEventsScreen;
import net.garvetra.tso.ui.screens.OnlinePaymentScreen;
import net.garvetra.tso.ui.screens.OpenShiftScreen;
import net.garvetra.tso.ui.screens.OrderDetailsScreen;
import net.garvetra.tso.ui.screens.OrderEditScreen;
import net.garvetra.tso.ui.screens.OrdersScreen;
import net.garvetra.tso.ui.screens.PaidByCashCashierScreen;
import net.garvetra.tso.ui.screens.PaymentsReportScreen;
import net.garvetra.tso.ui.screens.PayTypeAccountScreen;
import net.garvetra.tso.ui.screens.PaysCatalogScreen;
import net.garvetra.tso.ui.screens.ProviderEditScreen;
import net.garvetra.tso.ui.screens.ProviderFieldsConfirmScreen;
import net.garvetra.tso.ui.screens.ReKassaTester;
import net.garvetra.tso.ui.screens.RefundCardScreen;
import net.garvetra.tso.ui.screens.RefundScreen;
import net.garvetra.tso.ui.screens.ScreenAbstractFactory;
import net.garvetra.tso.ui.screens.SearchResultsScreen;
import net.garvetra.tso.ui.screens.SearchScreen;
import net.garvetra.tso.ui.screens.ServiceAccessLockScreen;
import net.garvetra.tso.ui.screens.ServiceMenuScreen;
import net.garvetra.tso.ui.screens.ServiceRoboArmScreen;
import net.garvetra.tso.ui.screens.ServiceTeaStationScreen;
import net.garvetra.tso.ui.screens.ShopItemFavoritesScreen;
import net.garvetra.tso.ui.screens.ShopItemScreen;
import net.garvetra.tso.ui.screens.ShopScreenByCategory;
import net.garvetra.tso.ui.screens.TerminalBlockerScreen;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.UserManagerScreen;
import net.garvetra.tso.ui.screens.VendingAddFoodScreen;
import net.garvetra.tso.ui.screens.VendingCellScreen;
import net.garvetra.tso.ui.screens.VendingExtraShopWindowScreen;
import net.garvetra.tso.ui.screens.VendingShelfScreen;
import net.garvetra.tso.ui.screens.VendingShelvesScreen;
import net.garvetra.tso.ui.screens.VendingShopWindowActionsScreen;
import net.garvetra.tso.ui.screens.VendingShopWindowDispencingScreen;
import net.garvetra.tso.ui.screens.VendingShopWindowScreen;
import net.garvetra.tso.ui.screens.context.BasketContext;
import net.garvetra.tso.ui.screens.context.MDBContext;
import net.garvetra.tso.ui.screens.context.MainScreenContext;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.ScreenContext;
import net.garvetra.tso.ui.screens.context.TrustContext;
import net.garvetra.tso.ui.screens.dialogs.CartFrame;
import net.garvetra.tso.ui.screens.models.BasketAbandonedCartsModel;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.rpi.small.RPISmallBasketScreen;
import net.garvetra.tso.ui.screens.rpi.small.RPISmallMainScreen;
import net.garvetra.tso.ui.utils.UiUtils;
import net.garvetra.tso.utils.ShopInfoHelper;

/**
 * One instance acts as the navigator for the whole app: the constructor stores it in the static
 * instance field, and static helpers such as changeLocale use that field.
 */
public class MainFrame extends JFrame implements ScreenNavigator, ModelDataListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Filled once by initScreens, and what it holds depends on configuration. A screen type that
	 * was never put here has no entry, so navigateTo fails on it, logs the error and goes back.
	 */
	private Map<TsoScreen, AppScreen<?>> screens = new HashMap<>();
	/**
	 * History for back navigation. navigateTo pushes the screen being left, navigateBack pops, and
	 * navigateHome and clearHistory empty it.
	 */
	private Stack<ScreenData> surfStack = new Stack<>();
	/**
	 * Popup panels keyed by their scheme id. Each is created hidden and already sits on the
	 * layered pane, so showing one only needs bounds and visibility.
	 */
	private Map<String, TsoPopupPanel> popups = new HashMap<>();
	/**
	 * Set only by the navigation methods, and null until the constructor makes its first
	 * navigation call.
	 */
	private AppScreen<?> currentScreen;
	private JPanel mainPanel;
	private PosConfiguration config;
	private PaysManager paysManager;
	private PasswordsManager passwordsManager;
	private TerminalBlockerScreen.TerminalBlockerService blockerService;
	private VendingManager vendingMan;
	private TsoPanel footer;
	/**
	 * True only when the configuration is a mini market with no coffee maker installed and vending
	 * disabled. navigateHome then sends an empty basket to a trust screen.
	 */
	private boolean isJustMiniMarket = false;
	private BasketModel basketModel;
	private BasketAbandonedCartsModel abandonedCartModel;

	/**
	 * Borderless internal frame with no title bar, used as the cart button on the small RPI
	 * window. Any control in its panel opens the basket with a fresh BasketContext. Its bounds
	 * fill the right half of the display near the bottom: on an 800x480 display it sits at (395,
	 * 330), 400 wide and 120 high.
	 */
	public static class CartButtonFrame extends JInternalFrame {
		public CartButtonFrame() {
			super();
			setBorder(null);
			((BasicInternalFrameUI) getUI()).setNorthPane(null);
			setOpaque(false);

			TsoPanel panel = new TsoPanel(UiResources.getPanel("panel.cart.button"));
			add(panel, BorderLayout.CENTER);
			UiUtils.setActionForControls(panel, e -> {
				MainFrame.getInstance().navigateTo(TsoScreen.basket, new BasketContext());
			}, "");

			setBounds(UiResources.getInstance().displayWidth / 2 - 5,
					UiResources.getInstance().displayHeight - 150, UiResources.getInstance().displayWidth / 2, 120);

		}
	}

	private static MainFrame instance;

	/**
	 * The order of steps matters: later steps use the services found here, the models created
	 * below and the screens built by initScreens.
	 */
	public MainFrame() throws ConfigurationException {
		// Set first so that code running during construction, such as the cart button's action and
		// the screens' own setup, can reach the frame through getInstance.
		instance = this;
		UiResources uir = UiResources.getInstance();
		// The frame puts itself in Main's service registry before any screen or popup is built.
		Main.registerService(this);
		config = Main.findService(PosConfiguration.class);
		passwordsManager = Main.findService(PasswordsManager.class);
		blockerService = Main.findService(TerminalBlockerScreen.TerminalBlockerService.class);
		paysManager = Main.findService(PaysManager.class);
		vendingMan = Main.findService(VendingManager.class);

		setUndecorated(true);
		setAlwaysOnTop(Main.alwaysOnTop);
		getRootPane().setGlassPane(new MainGlassPanel(getRootPane()));
		getRootPane().getGlassPane().setVisible(true);

		// Each screen becomes a card named after its TsoScreen constant. showScreenPanel shows a
		// card by that same name.
		mainPanel = new JPanel(new CardLayout());
		BorderLayout layout = new BorderLayout();
		getContentPane().setLayout(layout);
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		footer = new TsoPanel(UiResources.getPanel("app.footer"));
		// removeFooter attaches the footer and fills it in, and it runs only on the small RPI
		// window. On other displays the footer object exists but never joins the content pane.
		if (!uir.isSmallRpiWindow())
			removeFooter();
		// Models must exist before popups and screens are built. The basketModel and
		// abandonedCartModel lookups further down also depend on this.
		Models.getInstance().createModels();
		createPopups();
		addCartButton();
		initScreens();
		// Card names must match TsoScreen.name(), because showScreenPanel looks cards up by that
		// string.
		for (Map.Entry<TsoScreen, AppScreen<?>> e : screens.entrySet())
			mainPanel.add((JComponent) e.getValue(), e.getKey().name());

		BackgroundOperation.init();
		LoadingWindow.init();
		isJustMiniMarket = config.isMiniMarket() && !Main.findService(CoffeeMaker.class).isInstalled()
				&& !Main.findService(VendingManager.class).isVendingEnabled();
		// Only the basket model is listened to here. Its CHANGED_DATA events make modelDataChanged
		// recompute whether the cart button is shown.
		basketModel = (BasketModel) Models.findModel("app.basket");
		basketModel.addModelDataListener(this);
		abandonedCartModel = Models.findModel(BasketAbandonedCartsModel.class);
		// Self-service terminals open on the home screen chosen by navigateHome and start the
		// splash slider. Cashier mode opens on the lock screen with an empty context.
		if (config.isYourselfService()) {
			navigateHome();
			SplashScreenActivator.getInstance().startSlider();
		} else { //cashier start
			navigateTo(TsoScreen.appLock, new NullContext());
		}
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				Main.logger.debug("Window opened");
				// The blocker check is put off until the window has opened, so the blocker screen
				// replaces whichever first screen the constructor showed.
				SwingUtilities.invokeLater(() -> {
					TerminalBlocker blocker = Main.findService(TerminalBlocker.class);
					if (blocker.hasReasonsToBlock())
						navigateTo(TsoScreen.blockerScreen, null);
				});
				SwingUtilities.invokeLater(() -> Main.logger.debug("Main frame has shown"));
			}

			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window ends the whole application, not just the frame.
				Main.exitApplication(Main.ShutdownReason.exit);
			}
		});
	}

	/**
	 * Puts the footer at the bottom and fills its labels. label.shopUrl is optional, looked up
	 * with getByIdWithNull. label.phone is read with getById, which throws UiSchemeErrorException
	 * if the footer scheme lacks it.
	 */
	private void removeFooter() {
		getContentPane().add(footer, BorderLayout.SOUTH);
		footer.componentAdded(null);
		UiLabel labelShopUrl = (UiLabel) footer.getByIdWithNull("label.shopUrl");
		if (labelShopUrl != null) labelShopUrl.setText(ShopInfoHelper.getMerchantName());
		// The device description from the pays manager, when it is non-empty, wins over the shop's
		// tech-support contact for the phone label.
		String techContact = paysManager.getDeviceInfo().description;
		if (techContact != null && !techContact.isEmpty())
			((UiLabel) footer.getById("label.phone")).setText(techContact);
		else {
			String merchantPhone = ShopInfoHelper.getShopTechSupport();
			((UiLabel) footer.getById("label.phone")).setText(merchantPhone);
		}
		((UiLabel) footer.getById("label.info.for.customer")).addActionListener(e -> {
			// Clicks on the info label do nothing while the frame is disabled.
			if (isEnabled()) Main.findService(ScreenNavigator.class).navigateTo(TsoScreen.information, new NullContext());
		});
	}

	/**
	 * Builds one panel for each XmlPopupPanel in the UI scheme. With no class name a plain
	 * TsoPopupPanel is created. Otherwise the named class is loaded and built through its public
	 * constructor that takes an XmlPopupPanel. Any reflection failure is wrapped in
	 * UiSchemeErrorException, which stops the frame from being built. If two popups share an id,
	 * the later one replaces the earlier in the map, yet both stay on the layered pane.
	 */
	@SuppressWarnings("unchecked")
	private void createPopups() {
		for (XmlPanel xmlPanel : UiResources.getPanels()) {
			if (xmlPanel instanceof XmlPopupPanel) {
				String className = xmlPanel.getClassName();
				TsoPopupPanel panel;
				if (className == null) {
					panel = new TsoPopupPanel((XmlPopupPanel) xmlPanel);
				} else {
					try {
						Class<TsoPopupPanel> clazz = (Class<TsoPopupPanel>) Class.forName(className);
						panel = clazz.getConstructor(XmlPopupPanel.class).newInstance(xmlPanel);
					} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
							| IllegalArgumentException | InvocationTargetException | NoSuchMethodException
							| SecurityException e) {
						throw new UiSchemeErrorException("Error creating panel " + className + " class instance", e);
					}
				}
				panel.setVisible(false);
				popups.put(panel.getId(), panel);
				getLayeredPane().add(panel, JLayeredPane.PALETTE_LAYER);
			}
		}
	}

	/**
	 * Null until addCartButton runs. showCartButton and toggleCartButton check for null before
	 * using it.
	 */
	private JInternalFrame cartButton;

	/**
	 * The small RPI window gets CartButtonFrame. Other displays get CartFrame, or its cashier
	 * variant in cashier run mode. All three go onto the layered pane at the same layer.
	 */
	private void addCartButton() {
		if (UiResources.getInstance().isSmallRpiWindow()) {
			cartButton = new CartButtonFrame();
			getLayeredPane().add(cartButton, 55);
		} else {
			if (config.getRunMode() != XmlRunMode.cashier)
				cartButton = new CartFrame();
			else
				cartButton = new CartFrame.CashierCartFrame();
			getLayeredPane().add(cartButton, 55);
		}
	}

	/**
	 * Registers screens in three groups: those common to every mode, those for self-service or
	 * cashier mode only, then a final common group. A screen type that is not registered here
	 * cannot be navigated to.
	 */
	private void initScreens() {
		screens.put(TsoScreen.main, ScreenAbstractFactory.getInstance().createMainScreen());
		screens.put(TsoScreen.shopByCategory, ScreenAbstractFactory.getInstance().createShopScreenByCategory());
		screens.put(TsoScreen.shopItem, new ShopItemScreen());
		screens.put(TsoScreen.paysCatalog, new PaysCatalogScreen());
		screens.put(TsoScreen.providerEdit, new ProviderEditScreen());
		screens.put(TsoScreen.providerConfirm, new ProviderFieldsConfirmScreen());
		screens.put(TsoScreen.payMethodAccount, new PayTypeAccountScreen());
		screens.put(TsoScreen.orderIssued, new BillIssuedScreen());
		screens.put(TsoScreen.choosePayMethod, ScreenAbstractFactory.getInstance().createPayTypeChooseScreen());
		screens.put(TsoScreen.onlinePayment, new OnlinePaymentScreen());

		// Self-service and cashier mode each register their own paidByCash screen, so that key
		// always maps to the variant for the current mode.
		if (config.isYourselfService()) {
			screens.put(TsoScreen.cashIn, new CashInScreen());
			screens.put(TsoScreen.serviceMenuAccess, new ServiceAccessLockScreen());
			screens.put(TsoScreen.serviceMenu, new ServiceMenuScreen());
			screens.put(TsoScreen.vendingShelves, new VendingShelvesScreen());
			screens.put(TsoScreen.vendingShelf, new VendingShelfScreen());
			screens.put(TsoScreen.vendingCell, new VendingCellScreen());
			screens.put(TsoScreen.vendingAddFood, new VendingAddFoodScreen());
			if (vendingMan.isVendingEnabled()) {
				// The two shop-window conditions exclude each other, so vendingShopWindow gets
				// exactly one variant: plain shop-window mode uses VendingShopWindowScreen, extra
				// mode uses VendingExtraShopWindowScreen.
				if (vendingMan.isShopWindowMode() && !vendingMan.isExtraShopWindowMode())
					screens.put(TsoScreen.vendingShopWindow, new VendingShopWindowScreen());
				if (vendingMan.isExtraShopWindowMode()) {
					screens.put(TsoScreen.vendingShopWindow, new VendingExtraShopWindowScreen());
					screens.put(TsoScreen.vendingShopViewDispence, new VendingShopWindowDispencingScreen());
					screens.put(TsoScreen.vendingShopViewActions, new VendingShopWindowActionsScreen());
				}
				// isShopView is assigned only here and needs vending enabled, the Soyuz board in
				// use and a shop-window mode. Its field initializer near the end of the class runs
				// before the constructor body, so it does not undo this assignment.
				isShopView = vendingMan.isSoyuzBoardUsed() && (vendingMan.isShopWindowMode() || vendingMan.isExtraShopWindowMode());
			}
			screens.put(TsoScreen.paidByCash, ScreenAbstractFactory.getInstance().createPaidByCashScreen());
			screens.put(TsoScreen.coffeeCalibration, new CoffeeCornerCalibrationScreen());
			screens.put(TsoScreen.coffeeMaintananceJournal, new CoffeeMaintananceJournalScreen());
			screens.put(TsoScreen.coffeeNectaService, new CoffeeNectaServiceScreen());
			screens.put(TsoScreen.usersManagers, new UserManagerScreen());
			// When both trust flags are set, only the trust-plus screen is registered.
			if (config.getConfig().getAccount().isTrustPlusMarket()) {
				screens.put(TsoScreen.miniMarketPlusTrust,
						ScreenAbstractFactory.getInstance().createMiniMarketTrustPlusScreen());
			} else if (config.getConfig().getAccount().isTrustMarket()) {
				screens.put(TsoScreen.miniMarketTrust,
						ScreenAbstractFactory.getInstance().createMiniMarketTrustScreen());
			}
			screens.put(TsoScreen.authCardError, new AcquiringNotMoneyScreen());
			if (config.getHeater().isEnabled())
				screens.put(TsoScreen.heatFood, ScreenAbstractFactory.getInstance().createHeatFoodScreen());
			if (config.getCoffeeMaker().isMDB())
				screens.put(TsoScreen.mdbCoffee, new MDBCoffeeMainScreen());
			CupDispenserManager cups = Main.findService(CupDispenserManager.class);
			if (cups.isEnabled() && cups.isRoboticCupDispenser()) {
				screens.put(TsoScreen.robocupsTest, new ServiceRoboArmScreen());
			}
		} else {
			screens.put(TsoScreen.cashierInput, new CashierInScreen2());
			screens.put(TsoScreen.cashierChange, new CashChangeScreen());
			screens.put(TsoScreen.newsAndEvents, new NewsAndEventsScreen());
			screens.put(TsoScreen.addNewOffer, new AddNewOfferScreen());
			screens.put(TsoScreen.paidByCash, new PaidByCashCashierScreen());
			screens.put(TsoScreen.closeShift, new CloseShiftScreen());
			screens.put(TsoScreen.openShift, new OpenShiftScreen());
			screens.put(TsoScreen.orderEdit, new OrderEditScreen());
		}
		screens.put(TsoScreen.blockerScreen, new TerminalBlockerScreen());
		screens.put(TsoScreen.itemIncome, new ItemIncomeScreen());
		screens.put(TsoScreen.itemIncomeList, new ItemIncomeItemsScreen());
		screens.put(TsoScreen.orders, new OrdersScreen());
		screens.put(TsoScreen.refundOrder, new RefundScreen());
		screens.put(TsoScreen.refundCardPayment, new RefundCardScreen());
		screens.put(TsoScreen.acquireCard, new AcquireCardScreen());
		screens.put(TsoScreen.teaStationService, new ServiceTeaStationScreen());
		// The basket key maps to the RPI variant on the small window and to the standard screen
		// elsewhere, matching the cart button choice in addCartButton.
		if (UiResources.getInstance().isSmallRpiWindow())
			screens.put(TsoScreen.basket, new RPISmallBasketScreen());
		else
			screens.put(TsoScreen.basket, new BasketScreen());
		if (config.getConfig().getAccount().isTrustPlusMarket()
				|| config.getConfig().getAccount().isTrustMarket())
			screens.put(TsoScreen.basketForMarket, new BasketForMarketScreen());
		screens.put(TsoScreen.information, new InfoScreen());
		screens.put(TsoScreen.search, new SearchScreen());
		screens.put(TsoScreen.searchResults, new SearchResultsScreen());
		screens.put(TsoScreen.changeToPhone, new ChangeToPhoneScreen());
		screens.put(TsoScreen.appLock, new AppLockScreen());
		screens.put(TsoScreen.checkOrder, new OrderDetailsScreen());
		screens.put(TsoScreen.cashierDashboard, new CashierDashboardScreen());
		screens.put(TsoScreen.paymentsReport, new PaymentsReportScreen());
		screens.put(TsoScreen.shopItemFavories, new ShopItemFavoritesScreen());
		screens.put(TsoScreen.rekassaTest, new ReKassaTester());
	}

	/**
	 * Read once, when the class is first initialized, so PosConfiguration must already be
	 * registered in Main. A padding of 8 gives Insets(8, 8, 8, 8), and getInsets returns these for
	 * the frame.
	 */
	static int intPadding = Main.findService(PosConfiguration.class).getConfig().getMainScreenView().getPadding();
	static Insets padding = new Insets(intPadding, intPadding, intPadding, intPadding);

	@Override
	public Insets getInsets() {
		return padding;
	}

	/**
	 * The card switch, doAfterShowing, the cart button update and the ScreenNavigationAware
	 * callbacks run later on the event thread. doAfterShowing is called on whatever currentScreen
	 * holds when the task runs. So if a second navigation happens before then, the later screen
	 * receives it.
	 */
	private void showScreenPanel(TsoScreen screen) {
		Main.logger.debug("*******load screen  " + screen);
			SwingUtilities.invokeLater(() -> {
				((CardLayout) mainPanel.getLayout()).show(mainPanel, screen.name());
				currentScreen.doAfterShowing();
				showCartButton();
				for (ScreenNavigationAware listener : Main.findServices(ScreenNavigationAware.class))
					listener.navigatedTo(screen);
			});
	}

	/**
	 * Hides a visible cart button. Otherwise it goes through showCartButton, which may still keep
	 * the button hidden on screens where it does not belong or when both baskets are empty.
	 */
	public void toggleCartButton() {
			if (null != cartButton) {
				if (cartButton.isShowing())
					cartButton.hide();
				else
					showCartButton();
			}
	}

	/**
	 * The button shows only on the main, RPI main and category shop screens, and only while the
	 * basket or the abandoned-carts model has something in it. On every other screen it is hidden.
	 */
	public void showCartButton() {
		if (cartButton != null) {
			if (!(currentScreen instanceof RPISmallMainScreen) && !(currentScreen instanceof ShopScreenByCategory)
					&& !(currentScreen instanceof MainScreen))
				cartButton.setVisible(false);
			else
				cartButton.setVisible(!basketModel.isEmpty() || !abandonedCartModel.isEmpty());
		}
	}

	/**
	 * Controling customer service button independently of current config (true/false) in footer panel
	 * @param isEnabled true if button shows, false otherwise
	 */
	public void toggleCustomerServiceInfoBtn(boolean isEnabled) {
		((UiLabel) footer.getById("label.info.for.customer")).setVisible(isEnabled);
	}

	/**
	 * Saves the current screen and its context before leaving it. A current screen with no context
	 * resets the history to a single main-screen entry, so going back from the new screen lands on
	 * main. If leaving fails, the frame logs it and goes home, which clears that history, and then
	 * still goes on to the requested screen.
	 */
	@Override
	public <CTX extends ScreenContext> void navigateTo(TsoScreen newScreen, CTX newContext) {
		if (currentScreen != null) {
			ScreenContext ctx = currentScreen.getCurrentContext();
			if (ctx == null) {
				surfStack.clear();
				surfStack.add(new ScreenData(TsoScreen.main, new MainScreenContext()));
			} else
				surfStack.push(new ScreenData(currentScreen.getScreenType(), ctx));
			try {
				Main.logger.debug("*******leave screen  " + currentScreen);
				currentScreen.leaveScreen();
			} catch (Exception e) {
				Main.logger.error("Error leaving screen " + currentScreen.getScreenType(), e);
				// The current screen stays set when the failing screen is the shop window in
				// shop-view mode, because navigateHome returns without doing anything in that
				// state.
				if (!(isShopView && currentScreen instanceof VendingShopWindowScreen))
					currentScreen = null;
				navigateHome();
			}
		}
		try {
			@SuppressWarnings("unchecked")
			AppScreen<CTX> appScreen = (AppScreen<CTX>) screens.get(newScreen);
			// Role checks are read from the screen class's AuthorizedForRole annotation. When the
			// check fails, navigateBack pops the entry pushed above, so the user stays on the
			// screen they were on.
			AuthorizedForRole roleFor = appScreen.getClass().getAnnotation(AuthorizedForRole.class);
			if (roleFor != null && !passwordsManager.checkCurrentUserAndRole(roleFor.role())) {
				MessageBox.show("", TextResources.getString("captions.role.cant.use"),
						BoxButton.getBtnOk());
				navigateBack();
				return;
			}
			// currentScreen changes before showScreen runs. If showScreen throws, the catch below
			// goes back, and navigateBack leaves this new screen first.
			currentScreen = appScreen;
			appScreen.showScreen(newContext);
			showScreenPanel(newScreen);
		} catch (Exception e) {
			Main.logger.error("Error navigating to screen " + newScreen, e);
			navigateBack();
		}
	}

	/**
	 * Does nothing when the history is empty. Otherwise it leaves the current screen and shows the
	 * popped entry with the context saved for it. Nothing is pushed here, so going back is
	 * one-way. Errors from leaveScreen or showScreen are not caught here.
	 */
	@Override
	public void navigateBack() {
		if (surfStack.isEmpty())
			return;
		ScreenData prevScreen = surfStack.pop();
		if (currentScreen != null)
			currentScreen.leaveScreen();
		AppScreen appScreen = screens.get(prevScreen.screen);
		currentScreen = appScreen;
		appScreen.showScreen(prevScreen.context);
		showScreenPanel(prevScreen.screen);
	}

	/**
	 * Pops entries until one matches the target, then shows it. If none matches, it shows the last
	 * entry popped, which is the oldest, and the history ends up empty. Example: with history
	 * [main, shopByCategory, shopItem] and target shopByCategory, it pops shopItem and then
	 * shopByCategory, shows shopByCategory and leaves [main]. It goes home only when the history
	 * was already empty.
	 */
	@Override
	public void navigateBack(TsoScreen to) {
		ScreenData prevScreen = null;
		while (!surfStack.isEmpty()) {
			prevScreen = surfStack.pop();
			if (prevScreen.getScreen() == to)
				break;
		}
		if (prevScreen == null) {
			navigateHome();
			return;
		}
		if (currentScreen != null)
			currentScreen.leaveScreen();
		AppScreen appScreen = screens.get(prevScreen.screen);
		currentScreen = appScreen;
		appScreen.showScreen(prevScreen.context);
		showScreenPanel(prevScreen.screen);
	}

	@Override
	public void clearHistory() {
		surfStack.clear();
	}

	/**
	 * Stays put while the shop-window screen is current in shop-view mode. Otherwise it clears the
	 * history and picks home in this priority order: the blocker screen with its own current
	 * context, then the vending shop window, then the configured scenario's start screen.
	 */
	@Override
	public void navigateHome() {
		if (isShopView && currentScreen instanceof VendingShopWindowScreen)
			return; //NOOP
		surfStack.clear();
		if (currentScreen != null)
			currentScreen.leaveScreen();
		TsoScreen homeScreen;
		ScreenContext ctx;
		if (blockerService.hasReasonsToBlock()) {
			homeScreen = TsoScreen.blockerScreen;
			ctx = screens.get(homeScreen).getCurrentContext();
		} else if (isShopView) {
			homeScreen = TsoScreen.vendingShopWindow;
			ctx = new VendingExtraShopWindowScreen.VendinShopViewContext(null, null, "", null);
		} else {
			// In the basket scenario, an empty basket on a pure mini market goes to the trust
			// screen, and the trust-plus check comes last so it wins when both flags are set. Any
			// other mini market goes to main, and everything else stays on the basket.
			if (config.isBasketScenario()) {
				homeScreen = TsoScreen.basket;
				ctx = new BasketContext();
				if (basketModel.isEmpty() && isJustMiniMarket) {
					ctx = new TrustContext();
					if (config.getAccount().isTrustMarket())
						homeScreen = TsoScreen.miniMarketTrust;
					if (config.getAccount().isTrustPlusMarket())
						homeScreen = TsoScreen.miniMarketPlusTrust;
				} else if (config.isMiniMarket()) {
					homeScreen = TsoScreen.main;
					ctx = new MainScreenContext();
				}
			} else {
				// Without the basket scenario, an MDB coffee maker that is not part of a mini
				// market gets the MDB coffee screen. Every other setup gets the main screen.
				if (config.getCoffeeMaker().isMDB() && !config.isMiniMarket()) {
					homeScreen = TsoScreen.mdbCoffee;
					ctx = new MDBContext();
				} else {
					homeScreen = TsoScreen.main;
					ctx = new MainScreenContext();
				}
			}
		}
		AppScreen appScreen = screens.get(homeScreen);
		currentScreen = appScreen;
		appScreen.showScreen(ctx);
		showScreenPanel(homeScreen);
	}

	/**
	 * Returns the first visible registered popup in HashMap iteration order. Failing that, it
	 * returns the open UiPopupBox window, and null when nothing is shown.
	 */
	public Object getVisiblePopup() {
		for (TsoPanel panel : popups.values())
			if (panel.isVisible())
				return panel;
		if (UiPopupBox.isPopupDisplayed())
			return UiPopupBox.getCurrentWindow();
		return null;
	}

	/**
	 * Unknown ids are ignored. If the on-screen keyboard is turned off, a popup that contains a
	 * keypad or keyboard component is never shown. getById throws UiSchemeErrorException when the
	 * id is absent, so a lookup that returns normally means the component exists.
	 */
	@Override
	public void showPopup(String id) {
		TsoPanel panel = popups.get(id);
		if (panel != null) {
			XmlPopupPanel scheme = (XmlPopupPanel) panel.getScheme();
			if (!config.useScreenKeyboard()) {
				try {
					panel.getById("pays.keypad");
					return;
				} catch (UiSchemeErrorException e1) {
				}
				try {
					panel.getById("panel.keyboard");
					return;
				} catch (UiSchemeErrorException e1) {
				}
			}

			Component glue;
			// With no glue id, the popup is placed relative to the content pane. Otherwise the
			// glue is a component of the current screen, which must then be a UiCompositePanel.
			if (scheme.getGlue() == null)
				glue = getContentPane();
			else
				glue = ((UiCompositePanel) currentScreen).getById(scheme.getGlue());

			// Without both anchor points, the popup covers the glue's bounds, shifted by deltaX
			// and deltaY and grown by deltaW and deltaH. Example: a 300x200 glue with deltas (10,
			// 20, -20, -40) gives (10, 20, 280, 160) in glue coordinates before conversion.
			if (scheme.getGluePoint() == null || scheme.getPopupPoint() == null) {
				Rectangle r = SwingUtilities.convertRectangle(glue,
						new Rectangle(scheme.getDeltaX(), scheme.getDeltaY(), glue.getWidth() + scheme.getDeltaW(),
								glue.getHeight() + scheme.getDeltaH()), getContentPane());
				panel.setBounds(r);
				panel.setVisible(true);
			} else {
				Point gluePoint;
				// The anchor on the glue is a corner or edge midpoint plus deltaX and deltaY. The
				// center case ignores the deltas.
				switch (scheme.getGluePoint()) {
				case leftBottom:
					gluePoint = new Point(scheme.getDeltaX(), glue.getHeight() + scheme.getDeltaY());
					break;
				case leftTop:
					gluePoint = new Point(scheme.getDeltaX(), scheme.getDeltaY());
					break;
				case rightTop:
					gluePoint = new Point(glue.getWidth() + scheme.getDeltaX(), scheme.getDeltaY());
					break;
				case rightBottom:
					gluePoint = new Point(glue.getWidth() + scheme.getDeltaX(),
							glue.getHeight() + scheme.getDeltaY());
					break;
				case center:
					gluePoint = new Point(glue.getWidth() / 2, glue.getHeight() / 2);
					break;
				case middleBottom:
					gluePoint = new Point(scheme.getDeltaX() + glue.getWidth() / 2,
							scheme.getDeltaY() + glue.getHeight());
					break;
				case middleTop:
					gluePoint = new Point(scheme.getDeltaX() + glue.getWidth() / 2, scheme.getDeltaY());
					break;
				default:
					gluePoint = new Point(0, 0);
					break;
				}

				// Revalidating first makes the preferred size reflect the popup's current
				// contents. GlueSize can then replace its width, height or both with the glue's,
				// and deltaW and deltaH are added last.
				panel.revalidateRecursive();
				Dimension size = panel.getPreferredSize();

				if (scheme.getGlueSize() != null) {
					if (scheme.getGlueSize() == XmlPopupPanel.GlueSize.width || scheme.getGlueSize() == XmlPopupPanel.GlueSize.both)
						size.width = glue.getWidth();
					if (scheme.getGlueSize() == XmlPopupPanel.GlueSize.height || scheme.getGlueSize() == XmlPopupPanel.GlueSize.both)
						size.height = glue.getHeight();
				}
				size.width += scheme.getDeltaW();
				size.height += scheme.getDeltaH();

				Point pt;
				// Chooses which point of the popup lands on the anchor. Example: a 400x300 glue
				// anchored rightBottom with zero deltas gives (400, 300). A 200x100 popup with
				// popupPoint rightBottom then starts at (200, 200).
				switch (scheme.getPopupPoint()) {
				case leftBottom:
					pt = new Point(gluePoint.x, gluePoint.y - size.height);
					break;
				case leftTop:
					pt = new Point(gluePoint.x, gluePoint.y);
					break;
				case rightBottom:
					pt = new Point(gluePoint.x - size.width, gluePoint.y - size.height);
					break;
				case rightTop:
					pt = new Point(gluePoint.x - size.width, gluePoint.y);
					break;
				case center:
					pt = new Point(gluePoint.x - size.width / 2, gluePoint.y - size.height / 2);
					break;
				case middleBottom:
					pt = new Point(gluePoint.x - size.width / 2, gluePoint.y - size.height);
					break;
				case middleTop:
					pt = new Point(gluePoint.x - size.width / 2, gluePoint.y);
					break;
				default:
					pt = gluePoint;
					break;
				}
				Rectangle r = SwingUtilities.convertRectangle(glue, new Rectangle(pt, size), getContentPane());
				// Clamping order matters. Negative positions go to 0 first, then the size is
				// capped by the scheme maximums for the content size, then the popup is shifted
				// back inside. Example: content width 800, x 700 and width 200 gives x 600.
				if (r.x < 0)
					r.x = 0;
				if (r.y < 0)
					r.y = 0;
				r.width = Math.min(scheme.getMaxWidth(getContentPane().getWidth()), r.width);
				r.height = Math.min(scheme.getMaxHeight(getContentPane().getHeight()), r.height);
				if (r.x + r.width > getContentPane().getWidth())
					r.x = getContentPane().getWidth() - r.width;
				if (r.y + r.height > getContentPane().getHeight())
					r.y = getContentPane().getHeight() - r.height;

				panel.setBounds(r);
				panel.setVisible(true);
			}
		}
	}

	/**
	 * The rectangle is in the glue's coordinates and is converted to content-pane coordinates.
	 * Unlike the other variant, this one revalidates after setting the bounds and does no
	 * clamping.
	 */
	@Override
	public void showPopup(String id, Rectangle rect, Component glue) {
		TsoPanel panel = popups.get(id);
		if (panel != null) {
			Rectangle r = SwingUtilities.convertRectangle(glue, rect, getContentPane());
			panel.setBounds(r);
			panel.revalidateRecursive();
			panel.setVisible(true);
		}
	}

	@Override
	public void hidePopup(String id) {
		TsoPanel panel = popups.get(id);
		if (panel != null) {
			panel.setVisible(false);
		}
	}

	/**
	 * Unlike showPopup and hidePopup, which ignore unknown ids, this throws
	 * UiSchemeErrorException.
	 */
	@Override
	public UiCompositePanel getPopup(String id) {
		TsoPanel panel = popups.get(id);
		if (panel != null) {
			return panel;
		}
		throw new UiSchemeErrorException("Popup with id " + id + " not found");
	}

	public static <T extends UiModel> T findModel(String id) throws UiSchemeErrorException {
		return Models.findModel(id);
	}

	/**
	 * Needs a constructed frame with a current screen. Every model is told that everything
	 * changed. Then a BaseScreen re-applies its language, and any other screen is cast to TsoPanel
	 * and revalidated.
	 */
	public static void changeLocale(Locale locale) {
		TextResources.setLocale(locale);
		for (UiModel m : Models.all())
			m.fireModelChanged(ModelChangedEvent.CHANGED_ALL);
		if (instance.currentScreen instanceof BaseScreen)
			((BaseScreen) instance.currentScreen).changeLanguage();
		else
			((TsoPanel) instance.currentScreen).revalidateRecursive();
	}

	/**
	 * Screens are treated as TsoPanel instances here and in changeLocale.
	 */
	public TsoPanel getCurrentScreen() {
		return (TsoPanel) currentScreen;
	}

	@Override
	public TsoScreen getCurrentScreenType() {
		// Throws NullPointerException if called before the first navigation.
		return currentScreen.getScreenType();
	}

	public static MainFrame getInstance() {
		return instance;
	}

	/**
	 * The order of the checks matters: subclasses come before their parents, so NoConnectionToHost
	 * and Settlement are tested before AcquiringException, and IoException before
	 * TransactionException. Any other exception gets the generic server message.
	 */
	public static void displayErrorMessage(String operationName, Exception e) {
		Main.logger.warn("Exception occured while '" + operationName + "'", e);
		String message = TextResources.getString("msg.server.internal");
		if (e instanceof AcquiringException.NoConnectionToHostException)
			message = TextResources.getString("msg.acquiring.no_connection");
		else if (e instanceof AcquiringException.SettlementException)
			message = TextResources.getString("msg.acquiring.settle_error", e.getMessage());
		else if (e instanceof AcquiringException)
			message = TextResources.getString("msg.acquiring.settle_error_other");
		else if (e instanceof EGAISException)
			message = TextResources.getString("msg.egais_error");
		else if (e instanceof TransactionException.IoException)
			message = TextResources.getString("msg.server.no_connection");
		else if (e instanceof TransactionException) {
			// A TransactionException shows its title. When the title is empty and a message
			// exists, the message is passed through the server string table.
			message = ((TransactionException) e).getTitle();
			if ((message == null || message.isEmpty()) && ((TransactionException) e).getMessage() != null)
				message = TextResources.getServerString(((TransactionException) e).getMessage());
		}
		MessageBox.show(TextResources.getString("captions.error"), message, BoxButton.getBtnOk());
	}

	public Map<String, TsoPopupPanel> getPopups() {
		return popups;
	}

	/**
	 * One history entry: a screen type and the context to show it with again. MainFrame's
	 * navigation methods read its fields directly.
	 */
	public static class ScreenData {
		private TsoScreen screen;
		private ScreenContext context;

		public ScreenData(TsoScreen screen, ScreenContext context) {
			this.screen = screen;
			this.context = context;
		}

		public TsoScreen getScreen() {
			return screen;
		}

		public ScreenContext getContext() {
			return context;
		}
	}

	/**
	 * Hides every registered popup and ends any open UiPopupBox modal with a null result.
	 */
	public void hideAllPopups() {
		for (TsoPanel popup : popups.values()) {
			popup.setVisible(false);
		}
		if (UiPopupBox.isPopupDisplayed())
			UiPopupBox.getCurrentWindow().endModal(null);
	}

	/**
	 * Sets the localized captions on whichever footer labels the scheme defines. It runs even when
	 * the footer was never added to the frame.
	 */
	@Override
	public void updateFooter() {
		UiLabel footerSupport = (UiLabel) footer.getByIdWithNull("footer.support");
		if (footerSupport != null) footerSupport.setText(TextResources.getString("captions.support"));
		UiLabel footerCompany = (UiLabel) footer.getByIdWithNull("footer.company");
		if (footerCompany != null) footerCompany.setText(TextResources.getString("captions.created.by"));
		UiLabel footerInfoForCustomer = (UiLabel) footer.getByIdWithNull("label.info.for.customer");
		if (footerInfoForCustomer != null) footerInfoForCustomer.setText(TextResources.getString("captions.info.for.customers"));
		footer.revalidate();
		footer.repaint();
	}

	/**
	 * Method for revalidating all components on MainFrame
	 */
	public void changeLocaleForAll() {
		validateView(getInstance().getCurrentScreen());
		getInstance().getCurrentScreen().revalidateRecursive();
		updateFooter();
	}

	/**
	 * Method for validating all components in view
	 * @param component component which is revalidating (throwing through all components recursively)
	 */
	public void validateView(Component component) {
		if (component instanceof JPanel) {
			for (Component comp : ((JPanel) component).getComponents()) {
				validateView(comp);
			}
			if (component instanceof ModelDataListener) {
				((ModelDataListener) component).modelDataChanged(new ModelChangedEvent(1, ModelChangedEvent.CHANGED_STATE));
			}
		} else {
			component.revalidate();
			component.repaint();
		}
	}

	public interface ServiceMenuListener {
		void enterServiceMenu();
	}

	/**
	 * Stays false unless initScreens finds a Soyuz board with a vending shop-window mode.
	 * navigateTo and navigateHome read it to keep the shop window in place.
	 */
	boolean isShopView = false;

	/**
	 * Registered only on basketModel. Only CHANGED_DATA events update the cart button, and all
	 * other kinds are ignored.
	 */
	@Override
	public void modelDataChanged(ModelChangedEvent e) {
		if (e.getWhatChanged() == ModelChangedEvent.CHANGED_DATA) showCartButton();	}
}
