/*
 * The application's main, undecorated window builds a footer, the UI models, hidden popup panels
 * and one screen object per screen type. Each screen object becomes a named card of a single
 * CardLayout panel, and the window then moves between them. History is a stack of screen/context
 * pairs: navigateTo pushes the screen being left, the navigateBack variants pop from it, and
 * navigateHome and clearHistory empty it. Whenever a screen is current, every navigation call runs
 * leaveScreen on it and then showScreen on the next one, and the card switch itself is queued on
 * the Swing event thread. Popups sit on the layered pane above the cards and are placed relative
 * to a glue component. The constructor stores a static instance that the static helpers use.
 */
package net.garvetra.tso.core;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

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
import net.garvetra.tso.ui.AppScreen;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.TsoPopupPanel;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.model.UiModel;
import net.garvetra.tso.ui.screens.AcquireCardScreen;
import net.garvetra.tso.ui.screens.AddNewOfferScreen;
import net.garvetra.tso.ui.screens.AppLockScreen;
import net.garvetra.tso.ui.screens.BasketScreen;
import net.garvetra.tso.ui.screens.BillIssuedScreen;
import net.garvetra.tso.ui.screens.BonusPayerInfoScreen;
import net.garvetra.tso.ui.screens.CashChangeScreen;
import net.garvetra.tso.ui.screens.CashInScreen;
import net.garvetra.tso.ui.screens.CashierDashboardScreen;
import net.garvetra.tso.ui.screens.CashierInScreen2;
import net.garvetra.tso.ui.screens.ChangeToPhoneScreen;
import net.garvetra.tso.ui.screens.CloseShiftScreen;
import net.garvetra.tso.ui.screens.InfoScreen;
import net.garvetra.tso.ui.screens.ItemIncomeItemsScreen;
import net.garvetra.tso.ui.screens.ItemIncomeScreen;
import net.garvetra.tso.ui.screens.MainScreen;
import net.garvetra.tso.ui.screens.NewsAndEventsScreen;
import net.garvetra.tso.ui.screens.OpenShiftScreen;
import net.garvetra.tso.ui.screens.OrderDetailsScreen;
import net.garvetra.tso.ui.screens.OrdersScreen;
import net.garvetra.tso.ui.screens.PaidByCashCashierScreen;
import net.garvetra.tso.ui.screens.PaidByCashScreen;
import net.garvetra.tso.ui.screens.PayTypeAccountScreen;
import net.garvetra.tso.ui.screens.PayTypeChooseScreen;
import net.garvetra.tso.ui.screens.PaymentsReportScreen;
import net.garvetra.tso.ui.screens.PaysCatalogScreen;
import net.garvetra.tso.ui.screens.ProviderEditScreen;
import net.garvetra.tso.ui.screens.ProviderFieldsConfirmScreen;
import net.garvetra.tso.ui.screens.RandomizerScreen;
import net.garvetra.tso.ui.screens.RefundScreen;
import net.garvetra.tso.ui.screens.SearchResultsScreen;
import net.garvetra.tso.ui.screens.SearchScreen;
import net.garvetra.tso.ui.screens.ServiceAccessLockScreen;
import net.garvetra.tso.ui.screens.ServiceMenuScreen;
import net.garvetra.tso.ui.screens.SetDiscountScreen;
import net.garvetra.tso.ui.screens.ShopItemScreen;
import net.garvetra.tso.ui.screens.ShopScreenByCategory;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.VendingCellScreen;
import net.garvetra.tso.ui.screens.VendingShelfScreen;
import net.garvetra.tso.ui.screens.VendingShelvesScreen;
import net.garvetra.tso.ui.screens.context.BasketContext;
import net.garvetra.tso.ui.screens.context.MainScreenContext;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.ScreenContext;

public class MainFrame extends JFrame implements ScreenNavigator {


	/**
	 * Each screen type maps to one screen object, and the enum constant's name() doubles as its
	 * CardLayout card name. Which keys exist depends on the run mode. Asking for a type that is
	 * not registered gets null from get, so showScreen throws, and navigateTo's catch then falls
	 * back to navigateBack.
	 */
	private Map<TsoScreen,AppScreen<?>> screens = new HashMap<TsoScreen,AppScreen<?>>();
	/**
	 * Navigation history, with the most recently left screen on top. Every entry stores the
	 * context that screen had when it was left, and navigateBack shows the screen again with that
	 * context.
	 */
	private Stack<ScreenData> surfStack = new Stack<ScreenData>();
	/**
	 * Popups are kept in the order UiResources.getPanels returns them, and every lookup by id
	 * stops at the first panel whose id matches.
	 */
	private List<TsoPopupPanel> popups = new ArrayList<TsoPopupPanel>();

	/**
	 * This is null until the first navigation, and it is also set to null in navigateTo when
	 * leaveScreen throws.
	 */
	private AppScreen<?> currentScreen;
	private JPanel mainPanel;

	private PosConfiguration config;
	private ShopManager shopManager;

	/**
	 * Set by the constructor. changeLocale and getInstance read it, so both need the frame to have
	 * been built first.
	 */
	private static MainFrame instance;

	/**
	 * The order of steps matters here. Models and popups are created before the screens, every
	 * screen is in the map before the cards are added, and the first navigation happens only after
	 * BackgroundOperation.init.
	 */
	public MainFrame() throws ConfigurationException {
		instance = this;
		Main.registerService(this);
		config = Main.findService(PosConfiguration.class);
		shopManager = Main.findService(ShopManager.class);
		setUndecorated(true);
		setAlwaysOnTop(Main.alwaysOnTop);
		// The glass pane is installed and made visible once, so it stays over the whole root pane
		// for the frame's lifetime.
		getRootPane().setGlassPane(new MainGlassPanel(getRootPane()));
		getRootPane().getGlassPane().setVisible(true);

		// A CardLayout shows one card at a time, and each card here is chosen by screen name in
		// showScreenPanel.
		mainPanel = new JPanel(new CardLayout());
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		TsoPanel footer = new TsoPanel(UiResources.getPanel("app.footer"));
		getContentPane().add(footer, BorderLayout.SOUTH);
		footer.componentAdded(null);
		((UiLabel)footer.getById("label.name")).setText(shopManager.getMerchantName());
		((UiLabel)footer.getById("label.phone")).setText(shopManager.getMerchantPhone());
		
		// models creation
		Models.getInstanse().createModels();
		
		// popups creation
		for (XmlPanel xmlPanel : UiResources.getPanels()) {
			// Only schemes of the popup type become panels. Each one starts hidden and goes on
			// PALETTE_LAYER, so when shown it paints above the content pane's cards.
			if (xmlPanel instanceof XmlPopupPanel) {
				TsoPopupPanel p = new TsoPopupPanel((XmlPopupPanel)xmlPanel);
				p.setVisible(false);
				popups.add(p);
				getLayeredPane().add(p, JLayeredPane.PALETTE_LAYER);
			}
		}
		
		// creating screens
		
		screens.put(TsoScreen.main, new MainScreen());
		screens.put(TsoScreen.shopByCategory, new ShopScreenByCategory());
		screens.put(TsoScreen.shopItem, new ShopItemScreen());
		screens.put(TsoScreen.paysCatalog, new PaysCatalogScreen());
		screens.put(TsoScreen.providerEdit, new ProviderEditScreen());
		screens.put(TsoScreen.providerConfirm, new ProviderFieldsConfirmScreen());
		screens.put(TsoScreen.payMethodAccount, new PayTypeAccountScreen());
		screens.put(TsoScreen.orderIssued, new BillIssuedScreen());
		screens.put(TsoScreen.choosePayMethod, new PayTypeChooseScreen());
		
		// Kiosk mode registers the cash-in, service-menu, vending and blocker screens, and any
		// other mode registers the cashier screens. The paidByCash key gets a different class in
		// each branch.
		if(config.getRunMode() == XmlRunMode.kiosk) {
			screens.put(TsoScreen.cashIn, new CashInScreen());
			screens.put(TsoScreen.serviceMenuAccess, new ServiceAccessLockScreen());
			screens.put(TsoScreen.serviceMenu, new ServiceMenuScreen());
			screens.put(TsoScreen.vendingShelves, new VendingShelvesScreen());
			screens.put(TsoScreen.vendingShelf, new VendingShelfScreen());
			screens.put(TsoScreen.vendingCell, new VendingCellScreen());
			// The blocker screen is the TerminalBlocker service itself, cast to AppScreen, instead
			// of a new object.
			screens.put(TsoScreen.blockerScreen, (AppScreen)Main.findService(TerminalBlocker.class));
			screens.put(TsoScreen.paidByCash, new PaidByCashScreen());
		} else {
			// cashier screens
			screens.put(TsoScreen.cashierInput, new CashierInScreen2());
			screens.put(TsoScreen.cashierChange, new CashChangeScreen());
							
			screens.put(TsoScreen.newsAndEvents, new NewsAndEventsScreen());
			screens.put(TsoScreen.randomizer, new RandomizerScreen());
			screens.put(TsoScreen.addNewOffer, new AddNewOfferScreen());
			screens.put(TsoScreen.setDiscount, new SetDiscountScreen());
			screens.put(TsoScreen.paidByCash, new PaidByCashCashierScreen());
			screens.put(TsoScreen.itemIncome, new ItemIncomeScreen());
			screens.put(TsoScreen.itemIncomeList, new ItemIncomeItemsScreen());
			screens.put(TsoScreen.orders, new OrdersScreen());
			screens.put(TsoScreen.closeShift, new CloseShiftScreen());
			screens.put(TsoScreen.openShift, new OpenShiftScreen());
		}

		// From here on, screens are registered in both run modes.
		screens.put(TsoScreen.refundOrder, new RefundScreen());
		screens.put(TsoScreen.acquireCard, new AcquireCardScreen());
		screens.put(TsoScreen.bonusPayerInfo, new BonusPayerInfoScreen());
		screens.put(TsoScreen.basket, new BasketScreen());
		screens.put(TsoScreen.information, new InfoScreen());
		screens.put(TsoScreen.search, new SearchScreen());
		screens.put(TsoScreen.searchResults, new SearchResultsScreen());
		screens.put(TsoScreen.changeToPhone, new ChangeToPhoneScreen());
		screens.put(TsoScreen.appLock, new AppLockScreen());
		screens.put(TsoScreen.checkOrder, new OrderDetailsScreen());
		
		screens.put(TsoScreen.cashierDashboard, new CashierDashboardScreen());
		screens.put(TsoScreen.paymentsReport, new PaymentsReportScreen());

		// HashMap iteration order sets the order in which cards are added. That order does not
		// matter, because cards are always shown by name.
		for (Map.Entry<TsoScreen, AppScreen<?>> e : screens.entrySet()) {
			mainPanel.add((JComponent) e.getValue(), e.getKey().name());
		}

		// init threads and resources
		
		BackgroundOperation.init();

		// Picks the first screen. Kiosk mode goes to the basket or to the catalog with
		// MainScreenContext(0), and any other mode goes to the lock screen. Since currentScreen is
		// still null, nothing is pushed onto the history.
		if(config.getRunMode() == XmlRunMode.kiosk) {
			// navigate to default screen
			if(config.isBasketScenario()) {
				// basket
				navigateTo(TsoScreen.basket, new BasketContext());
			} else {
				// catalog
				navigateTo(TsoScreen.main, new MainScreenContext(0));
			}
		} else {
			// cashier screen
			navigateTo(TsoScreen.appLock, new NullContext());
		}
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// The blocker check is queued so that it runs after windowOpened returns. It runs
				// only in kiosk mode, and it navigates only when the blocker reports reasons to
				// block.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if(config.getRunMode() == XmlRunMode.kiosk) {
							// go to blocker screen when the terminal has reasons to be blocked
							
							TerminalBlocker blocker = Main.findService(TerminalBlocker.class);
							
							if(blocker.hasReasonsToBlock()) {
								navigateTo(TsoScreen.blockerScreen, new NullContext());
							}
						}
					}
				});

			}

			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window shuts down the whole application through Main, not only this
				// frame.
				Main.exitApplication(Main.ShutdownReason.exit);
			}
		});
	}

	/**
	 * The card switch is posted to the event queue, so it happens after the caller returns. The
	 * screen's showScreen has therefore already run by the time its card becomes visible.
	 */
	private void showScreenPanel(final TsoScreen screen) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				((CardLayout) mainPanel.getLayout()).show(mainPanel, screen.name());
			}
		});
	}

	@Override
	public <CTX extends ScreenContext> void navigateTo(TsoScreen newScreen, CTX newContext) {
		if (currentScreen != null) {
			ScreenContext ctx = currentScreen.getCurrentContext();

			if (ctx == null) {
				// reset location history and goHome()
				surfStack.clear();
				surfStack.add(new ScreenData(TsoScreen.main, new MainScreenContext()));
			} else {
				surfStack.push(new ScreenData(currentScreen.getScreenType(), ctx));
			}
			// If leaveScreen throws, the error is logged, currentScreen is set to null and
			// navigateHome runs, which clears the history. Execution then still goes on to show
			// the requested screen.
			try {
				currentScreen.leaveScreen();
			} catch (Exception e) {
				Main.logger.error("Error leaving screen " + currentScreen.getScreenType(), e);
				currentScreen = null;
				navigateHome();
			}
		}
		try {
			AppScreen<CTX> s = (AppScreen<CTX>) screens.get(newScreen);
			currentScreen = s;
			s.showScreen(newContext);
			showScreenPanel(newScreen);
		} catch (Exception e) {
			Main.logger.error("Error navigating to screen " + newScreen, e);
			navigateBack();
		}

	}

	@Override
	public void navigateBack() {
		if (surfStack.isEmpty()) {
			// do nothing
			return;
		}
		ScreenData prevScreen = surfStack.pop();
		if (currentScreen != null)
			currentScreen.leaveScreen();
		AppScreen s = screens.get(prevScreen.screen);
		currentScreen = s;
		s.showScreen(prevScreen.context);
		showScreenPanel(prevScreen.screen);
	}
	
	@Override
	public void navigateBack(TsoScreen to) {
		ScreenData prevScreen = null;
		while(!surfStack.isEmpty()) {
			prevScreen = surfStack.pop();
			if(prevScreen.getScreen() == to) break;
		}
		if(prevScreen==null) {
			// history is empty
			navigateHome();
			return;
		}
		
		if (currentScreen != null)
			currentScreen.leaveScreen();
		AppScreen s = screens.get(prevScreen.screen);
		currentScreen = s;
		s.showScreen(prevScreen.context);
		showScreenPanel(prevScreen.screen);
	}

	@Override
	public void clearHistory() {
		surfStack.clear();
	}

	@Override
	public void navigateHome() {
		surfStack.clear();
		if (currentScreen != null)
			currentScreen.leaveScreen();
		TsoScreen homeScreen;
		ScreenContext ctx;
		
		// decide where to go
		if (config.isBasketScenario()){
			homeScreen = TsoScreen.basket;
			ctx = new BasketContext();
		} else {
			homeScreen = TsoScreen.main;
			ctx = new MainScreenContext();
		}

		AppScreen s = screens.get(homeScreen);
		currentScreen = s;
		s.showScreen(ctx);
		showScreenPanel(homeScreen);
	}

	/**
	 * Returns the first visible popup in creation order, or null when none is visible. If several
	 * popups are visible, only the first one is reported.
	 */
	public TsoPanel getVisiblePopup() {
		for (TsoPanel panel : popups) {
			if (panel.isVisible())
				return panel;
		}
		return null;
	}

	@Override
	public void showPopup(String id) {
		for (TsoPanel panel : popups) {
			if (panel.getId().equals(id)) {
				XmlPopupPanel scheme = (XmlPopupPanel) panel.getScheme();
				
				
				// ugly hack
				if(!config.useScreenKeyboard()) {
					try {
						panel.getById("pays.keypad");
						return; // do not display pays keypad when screen keyboard not used
					} catch (UiSchemeErrorException e) {
						// no "pays.keypad" field in this panel - ok
						try {
							panel.getById("panel.keyboard");
							return;
						} catch (UiSchemeErrorException e1) {
							// no keyboard in this panel
						}
						
					}
				}

				// get gluing component
				Component glue;
				// Without a glue id the popup is placed relative to the whole content pane.
				// Otherwise it is placed relative to the named element of the current screen,
				// which must then be a UiCompositePanel.
				if (scheme.getGlue() == null) {
					glue = getContentPane();
				} else {
					glue = ((UiCompositePanel) currentScreen).getById(scheme.getGlue());
				}

				// position panel
				if (scheme.getGluePoint() != null && scheme.getPopupPoint() != null) {
					Point gluePoint;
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
						gluePoint = new Point(glue.getWidth() + scheme.getDeltaX(), glue.getHeight()
								+ scheme.getDeltaY());
						break;
					case center:
						gluePoint = new Point(glue.getWidth() / 2, glue.getHeight() / 2);
						break;
					case middleBottom:
						gluePoint = new Point(scheme.getDeltaX() + glue.getWidth() / 2, scheme.getDeltaY()
								+ glue.getHeight());
						break;
					case middleTop:
						gluePoint = new Point(scheme.getDeltaX() + glue.getWidth() / 2, scheme.getDeltaY());
						break;
					default:
						gluePoint = new Point(0, 0);
					}

					// The panel is revalidated before its preferred size is read below.
					panel.revalidateRecursive();

					Dimension size = panel.getPreferredSize();
					// The glue size can replace the preferred width, height or both with the
					// glue's own size. deltaW and deltaH are added afterwards in every case.
					if (scheme.getGlueSize() != null) {
						if (scheme.getGlueSize() == XmlPopupPanel.GlueSize.width || scheme.getGlueSize() == XmlPopupPanel.GlueSize.both) {
							size.width = glue.getWidth();
						}
						if (scheme.getGlueSize() == XmlPopupPanel.GlueSize.height || scheme.getGlueSize() == XmlPopupPanel.GlueSize.both) {
							size.height = glue.getHeight();
						}
					}
					size.width += scheme.getDeltaW();
					size.height += scheme.getDeltaH();

					Point pt;
					// The popup point says which spot of the popup is pinned to the glue point.
					// Continuing the example, a 200x100 popup pinned at rightBottom on (790,590)
					// starts at (590,490).
					switch (scheme.getPopupPoint()) {
					case leftBottom:
						pt = new Point(gluePoint.x, gluePoint.y - size.height);
						break;
					case leftTop:
						pt = new Point(gluePoint.x, gluePoint.y);
						break;
					case rightTop:
						pt = new Point(gluePoint.x - size.width, gluePoint.y);
						break;
					case rightBottom:
						pt = new Point(gluePoint.x - size.width, gluePoint.y - size.height);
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
					}

					// The rectangle is converted from glue coordinates to content-pane
					// coordinates. It is then clamped: negative x and y become 0, the size is
					// capped by the scheme's maxima for the pane size, and a popup running past
					// the right or bottom edge is shifted back. Example: in a pane 1024 wide, x
					// 900 with width 200 becomes x 824.
					Rectangle r = SwingUtilities.convertRectangle(glue, new Rectangle(pt, size), getContentPane());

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
				} else {
					Rectangle r = SwingUtilities.convertRectangle(glue,
							new Rectangle(scheme.getDeltaX(), scheme.getDeltaY(), glue.getWidth() + scheme.getDeltaW(),
									glue.getHeight() + scheme.getDeltaH()), getContentPane());
					panel.setBounds(r);
					panel.setVisible(true);
				}
				return;
			}
		}
	}

	@Override
	public void showPopup(String id, Rectangle rect, Component glue) {
		for (TsoPanel panel : popups) {
			if (panel.getId().equals(id)) {
				XmlPopupPanel scheme = (XmlPopupPanel) panel.getScheme();

				Rectangle r = SwingUtilities.convertRectangle(glue, rect, getContentPane());
				
				panel.setBounds(r);
				panel.revalidateRecursive();
				panel.setVisible(true);
				
				return;
			}
		}
	}
	
	@Override
	public void hidePopup(String id) {
		for (TsoPanel panel : popups) {
			if (panel.getId().equals(id)) {
				panel.setVisible(false);
				return;
			}
		}
	}

	@Override
	public UiCompositePanel getPopup(String id) {
		for (TsoPanel panel : popups) {
			if (panel.getId().equals(id)) {
				return panel;
			}
		}
		throw new UiSchemeErrorException("Popup with id "+id+" not found");
	}

	public static <T extends UiModel> T findModel(String id) throws UiSchemeErrorException {
		return Models.findModel(id);
	}

	/**
	 * After the locale changes, every model is told to fire a change with index -1, and then the
	 * current screen is revalidated. This needs the frame to exist and a screen to be current;
	 * otherwise instance or currentScreen is null.
	 */
	public static void changeLocale(Locale locale) {
		TextResources.setLocale(locale);
		// update model contents
		for (UiModel m : Models.all()) {
			m.fireModelChanged(-1);
		}

		((TsoPanel) instance.currentScreen).revalidateRecursive();

	}

	@SuppressWarnings("unused")
	private void invalidateRecursive(Container c) {
		if (c.getComponentCount() == 0) {
			c.revalidate();
			c.repaint();
		} else {
			for (int i = 0; i < c.getComponentCount(); i++) {
				if (c.getComponent(i) instanceof Container) {
					invalidateRecursive((Container) c.getComponent(i));
				}
			}
		}
	}

	public TsoPanel getCurrentScreen() {
		// The cast assumes every registered screen is a TsoPanel. Before the first navigation this
		// returns null.
		return (TsoPanel) currentScreen;
	}
	
	@Override
	public TsoScreen getCurrentScreenType() {
		return currentScreen.getScreenType();
	}

	public static MainFrame getInstance() {
		return instance;
	}
	
	/**
	 * A history entry pairing a screen type with the context it had when it was left. The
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
	 * The error is always logged as a warning, and then a modal OK box is shown.
	 * msg.server.internal is the message for any exception that no branch below matches. The
	 * nested NoConnectionToHostException, SettlementException and IoException are tested before
	 * AcquiringException and TransactionException, so a nested type that is also one of those
	 * still gets its own message.
	 */
	public static void displayErrorMessage(String operationName,
			Exception e) {
		Main.logger.warn("Exception occured while \'"+operationName+"\'", e);
		// create exception message
		String message = TextResources.getString("msg.server.internal");
		if(e instanceof AcquiringException.NoConnectionToHostException) {
			message = TextResources.getString("msg.acquiring.no_connection");
		} else if(e instanceof AcquiringException.SettlementException) {
			message = TextResources.getString("msg.acquiring.settle_error", e.getMessage());
		} else if(e instanceof AcquiringException) {
			message = TextResources.getString("msg.acquiring.settle_error_other");
		} else if(e instanceof EGAISException) {
			message = TextResources.getString("msg.egais_error");
		} else if(e instanceof TransactionException.IoException) {
			message = TextResources.getString("msg.server.no_connection");
		} else if(e instanceof TransactionException) {
			// A TransactionException shows its title. Only when the title is null or empty does it
			// fall back to the server text for its message. If both are missing, whatever the
			// title held is shown.
			message = ((TransactionException) e).getTitle();
			if((message==null || message.isEmpty() ) && ((TransactionException) e).getMessage()!=null) {
				message = TextResources.getServerString(((TransactionException) e).getMessage());
			}
		}
		MessageBox.show(TextResources.getString("captions.error"), message , BoxButton.ok);
	}
	
	
	/**
	 * A single-callback interface, invoked to enter the service menu.
	 */
	public interface ServiceMenuListener {
		public void enterServiceMenu();
	}

}
