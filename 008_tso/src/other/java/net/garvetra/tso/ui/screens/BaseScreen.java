/*
 * Base Swing panel for app screens. It wires shared header widgets (basket, search, wallet, news
 * bell, notifications, lock) to navigation, arms a go-home inactivity timer in kiosk mode, and
 * routes keyboard input. Typed characters build up a barcode that Enter resolves. Tab moves focus
 * between tab groups by walking the component tree. Arrow keys either defer to an enclosing
 * FocusOwner or pick the nearest component in the same tab group by screen geometry. showScreen
 * and leaveScreen bracket each visit: they reset the barcode buffer and focus, and add or remove
 * the timer.
 */
package net.garvetra.tso.ui.screens;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.InactivityTimer;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.NotificationManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.WalletManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.AppScreen;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.FocusOwner;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.NavKeyListener;
import net.garvetra.tso.ui.events.TabKeyListener;
import net.garvetra.tso.ui.screens.context.BasketContext;
import net.garvetra.tso.ui.screens.context.CheckOrderContext;
import net.garvetra.tso.ui.screens.context.NewsAndEventsContext;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.ScreenContext;
import net.garvetra.tso.ui.screens.context.SearchContext;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.models.BasketModel;

public abstract class BaseScreen<CTX extends ScreenContext> extends TsoPanel
	implements AppScreen<CTX>, KeyboardListener, EscapeKeyListener, TabKeyListener, NavKeyListener {

	private static final long serialVersionUID = 1L;

	private TsoScreen screen;
	protected ScreenNavigator navigator;
	protected PosConfiguration config;
	protected InactivityTimer inactivityTimer;
	private ActionListener inactivityAction;
	/**
	 * Collects characters between Enter presses. It is filled only when isBarcodeListener is true
	 * and is cleared on each showScreen and after each handled barcode.
	 */
	private StringBuilder barcode = new StringBuilder();
	private ShopManager shopManager;
	
	/**
	 * Used as the addTimer period. A value of zero or less stops showScreen from arming the
	 * go-home timer.
	 */
	protected int inactivityGoHomePeriod = 60000;
	protected UiComponent currentFocus;
	protected CTX context;

	/**
	 * Only this constructor looks up the ShopManager that the barcode handling uses.
	 */
	public BaseScreen(XmlPanel scheme, TsoScreen screen) {
		super(scheme);
		shopManager = Main.findService(ShopManager.class);
		initBaseScreen(screen);
	}
	
	/**
	 * Builds the panel without a scheme and without the ShopManager lookup.
	 */
	protected BaseScreen(TsoScreen screen) {
		this.screen = screen;
		initBaseScreen(screen);
	}
	
	private void initBaseScreen(TsoScreen screen) {
		this.screen = screen;
		navigator = Main.findService(ScreenNavigator.class);
		config = PosConfiguration.getInstance();
		inactivityTimer = Main.findService(InactivityTimer.class);
		// Screens marked @UiHeadlessScreen skip all widget wiring, so inactivityAction stays null
		// for them.
		if (getClass().getAnnotation(UiHeadlessScreen.class) != null) return;
		
		// The is*Active hooks run from the superclass constructor, before subclass fields are set.
		// Overrides must therefore return values that do not depend on subclass state.
		if (isBasketActive()) {
			ActionListener toBasketAction = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					navigator.navigateTo(TsoScreen.basket, new BasketContext());
				}
			};
			((UiLabel)getById("basket.icon")).addActionListener(toBasketAction);
			((UiLabel)getById("basket.title.count")).addActionListener(toBasketAction);
			((UiLabel)getById("basket.title.amount")).addActionListener(toBasketAction);
			((TsoPanel)getById("basket")).addClickListener(toBasketAction);
		}
		
		if (isSearchActive()) {
			ActionListener toSearchAction = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					navigator.navigateTo(TsoScreen.search, new SearchContext());
				}
			};
			((UiButton)getById("header.btn_search")).addActionListener(toSearchAction);
			((TsoPanel)getById("header.search")).addClickListener(toSearchAction);
		}
		
		if (isWalletActive()) {
			ActionListener toChangeAction = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					walletIconClicked();
				}
			};
			((UiLabel)getById("header.btn_wallet")).addActionListener(toChangeAction);
			((UiLabel)getById("header.label_wallet_credit")).addActionListener(toChangeAction);
			((TsoPanel)getById("header.wallet")).addClickListener(toChangeAction);
		}
		
		if (isBellActive()) {
			ActionListener toNewsAction = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					navigator.navigateTo(TsoScreen.newsAndEvents, new NewsAndEventsContext());
				}
			};
			((TsoPanel)getById("header.newEvents")).addClickListener(toNewsAction);
			((TsoPanel)getById("header.newEvents.bell")).addClickListener(toNewsAction);
			((UiLabel)getById("header.newEvents.bell.unread")).addActionListener(toNewsAction);
		}
		
		((UiLabel)getById("header.notifications.close")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Models.findModel(NotificationManager.NotificationsModel.class).removeLast();
			}
		});
		
		((UiLabel)getById("header.notifications.text")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (config.getRunMode() == XmlRunMode.cashier) {
					Models.findModel(NotificationManager.NotificationsModel.class).removeLast();
					navigator.navigateTo(TsoScreen.cashierDashboard, new NullContext());
				}
			}
		});
		
		ActionListener lockAction = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Goes home first, so the lock screen is opened from the home screen.
				navigator.navigateHome();
				navigator.navigateTo(TsoScreen.appLock, new NullContext());
			}
		};
		((TsoPanel)getById("header.lock")).addClickListener(lockAction);
		((UiLabel)getById("header.btn_lock")).addActionListener(lockAction);
	
		// by default - hide the news indicator
		getById("header.newEvents").setVisible(false);
		
		// Kiosk mode hides the lock control, and every other mode hides the wallet.
		if (config.getRunMode() == XmlRunMode.kiosk) {
			getById("header.lock").setVisible(false);
		} else {
			getById("header.wallet").setVisible(false);
		}
		
		inactivityAction = new GoHomeOnInactivityAction();
	}
	
	protected void walletIconClicked() {
		WalletManager wallet = Main.findService(WalletManager.class);
		// With an empty wallet the click does nothing, and no dialog is shown.
		if (wallet.isEmpty()) return;
		CurrencyManager currencyManager = Main.findService(CurrencyManager.class);
		NumberFormat fmt = NumberFormat.getCurrencyInstance();
		fmt.setCurrency(currencyManager.getMainCurrency());
		if (BoxButton.yes == MessageBox.show(TextResources.getString("captions.change"), TextResources.getString("msg.q_change_to_operator", fmt.format(wallet.getCredit(currencyManager.getMainCurrency()))), BoxButton.yes, BoxButton.no)) {
			navigator.navigateTo(TsoScreen.changeToPhone, new NullContext());
		}
	}

	@Override
	public TsoScreen getScreenType() {
		return screen;
	}
	
	public UiComponent getCurrentFocus() {
		return currentFocus;
	}
	
	@Override
	public void showScreen(CTX context) {
		this.context = context;
		
		barcode.delete(0, barcode.length());
		
		// The timer is armed only in kiosk mode. It is removed again in leaveScreen.
		if (inactivityGoHomePeriod > 0 && config.getRunMode() == XmlRunMode.kiosk) {
			inactivityTimer.addTimer(inactivityGoHomePeriod, false, inactivityAction);
		}
		
		// reset focus
		if (currentFocus != null) {
			currentFocus.onFocus(false);
		}
		currentFocus = null;
	}
	
	private void removeFocus(UiComponent component) {
		currentFocus.onFocus(false);
	}

	@Override
	public void leaveScreen() {
		if (inactivityAction != null) {
			inactivityTimer.removeTimer(inactivityAction);
		}
		if (currentFocus != null) {
			removeFocus(currentFocus);
			currentFocus = null;
		}
	}
	
	protected boolean isBasketActive() {
		return true;
	}
	
	protected boolean isSearchActive() {
		return true;
	}
	
	protected boolean isWalletActive() {
		return true;
	}
	
	protected boolean isBellActive() {
		return true;
	}
	
	protected boolean isBarcodeListener() {
		return false;
	}

	@Override
	public void onCharacterTyped(char ch) {
		// Characters are dropped unless the subclass opts in as a barcode listener.
		if (!isBarcodeListener()) return;
		barcode.append(ch);
	}

	@Override
	public void onBackspace() {
		
	}
	
	protected void shopItemBarcodeRead(String bc, DtoShopItem item) {
		if (item != null) {
			// Modes other than the two listed do nothing with a found item.
			switch (config.getBarcoderReaderMode()) {
			case addToBasket:
				((BasketModel)MainFrame.findModel("app.basket")).addItem(item, 1);
				break;
			case openItem:
				navigator.navigateTo(TsoScreen.shopItem, new ShopItemContext(shopManager.getItemDetails(item.getOfferId())));
				break;
				
			}
		} else {
			MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.item_w_bc_not_found", bc), BoxButton.ok);
		}		
	}	
	
	protected void doDefaultEnterOperation() {
		
	}

	/**
	 * First fires every listener of the focused button, label or panel synchronously, with the
	 * focused component as the event source. Then a pending barcode is resolved: "%123" opens the
	 * order check for "123", and anything else is looked up as a shop item. A handled barcode
	 * returns early, which skips the cashier default Enter action.
	 */
	@Override
	public void onEnterPressed() {
		if (currentFocus != null) {
			if (currentFocus instanceof UiButton) {
				for (ActionListener listener: ((UiButton) currentFocus).getActionListeners()) {
					ActionEvent e = new ActionEvent(currentFocus, ActionEvent.ACTION_PERFORMED, ((UiButton) currentFocus).getActionCommand());
					listener.actionPerformed(e);
				}
			} else if (currentFocus instanceof UiLabel) {
				for (ActionListener listener: ((UiLabel) currentFocus).getActionListeners()) {
					ActionEvent e = new ActionEvent(currentFocus, ActionEvent.ACTION_PERFORMED, ((UiLabel) currentFocus).getActionCommand());
					listener.actionPerformed(e);
				}
			} else if (currentFocus instanceof TsoPanel) {
				for (ActionListener listener: ((TsoPanel) currentFocus).getClickListeners()) {
					ActionEvent e = new ActionEvent(currentFocus, ActionEvent.ACTION_PERFORMED, ((TsoPanel) currentFocus).getActionCommand());
					listener.actionPerformed(e);
				}
			}
		}
		if (isBarcodeListener()) {
			if (barcode.length() != 0) {
				String bc = barcode.toString();
				if (bc.startsWith("%")) {
					navigator.navigateTo(TsoScreen.checkOrder, new CheckOrderContext(bc.substring(1)));
				} else {
					DtoShopItem item = shopManager.getItemByBarcode(bc);
					shopItemBarcodeRead(bc, item);
				}
				barcode.delete(0, barcode.length());
				return;
			}
		}
		
		if (config.getRunMode() == XmlRunMode.cashier) {
			doDefaultEnterOperation();
		}
	}

	protected boolean canExitFromScreen() {
		return true;
	}
	
	@Override
	public void onEscapePressed() {
		if (canExitFromScreen()) {
			navigator.navigateBack();
		}
	}

	/**
	 * Shift reverses the walk direction through the component tree.
	 */
	@Override
	public void onTabPressed(boolean shift) {
		UiComponent newFocus = null;
		if (currentFocus == null) {
			newFocus = findNextTabComponentDeep(this, null, shift ? false : true);;
		} else {
			// Looks for the next component in a different tab group, starting from the current
			// one. When nothing follows, it wraps around by searching the whole screen from the
			// top.
			newFocus = findNextTabComponent(currentFocus, currentFocus.getScheme().getTabGroup(), shift ? false : true);
			// if newFocus == null, search full menu from scratch
			if (newFocus == null) {
				newFocus = findNextTabComponentDeep(this, null, shift ? false : true);
			}
		}
		changeFocus(newFocus);
	}
		
	@Override
	public void onNavigate(Direction direction) {
		FocusOwner focusOwner = getFocusOwner();
		if (focusOwner != null) {
			UiComponent n = focusOwner.moveFocus(direction, currentFocus);
			if (n != null) {
				changeFocus(n);
			}
		} else {
			// Directions map to angles measured clockwise from straight up, the same convention
			// navigateInGroup uses for candidates.
			switch (direction) {
			case up:
				navigateInGroup(0);
				break;
			case right:
				navigateInGroup(Math.PI / 2.0);
				break;
			case down:
				navigateInGroup(Math.PI);
				break;
			case left:
				navigateInGroup(-Math.PI / 2.0);
				break;
			}
		}
	}
	
	/**
	 * Walks up the parent chain from the focused component. It returns null if it reaches this
	 * screen or runs out of parents before finding a FocusOwner.
	 */
	private FocusOwner getFocusOwner() {
		if (currentFocus == null) return null;
		
		Component c = (Component) currentFocus;
		
		while ((c != this) &&(c != null) && !(c instanceof FocusOwner)) {
			// up tree
			c = c.getParent();
		}
		
		return (c == this) ? null : (FocusOwner)c;
	}
	
	/**
	 * Picks the component in the focused component's tab group that lies closest in the given
	 * direction. Centres are compared in this screen's coordinates, so components in nested panels
	 * can be compared directly.
	 */
	private void navigateInGroup(double direction) {
		if (currentFocus == null) return;
		
		List<UiComponent> groupComponents = new ArrayList<UiComponent>();
		findGroupComponents(currentFocus.getScheme().getTabGroup(), groupComponents, this);
		groupComponents.remove(currentFocus);
		
		Rectangle currentRect = SwingUtilities.convertRectangle(((Component)currentFocus).getParent(), ((Component)currentFocus).getBounds(), this);
		Point2D currentPoint = new Point2D.Double(currentRect.getCenterX(), currentRect.getCenterY());
		
		Double bestFactor = null;
		UiComponent best = null;

		
		for (int i = 0; i < groupComponents.size(); i++) {
			Rectangle r = SwingUtilities.convertRectangle(((Component)groupComponents.get(i)).getParent(), ((Component) groupComponents.get(i)).getBounds(), this);
			Point2D center = new Point2D.Double(r.getCenterX(), r.getCenterY());
			double dx = center.getX() - currentPoint.getX();
			double dy = center.getY() - currentPoint.getY();
			
			// calc angle. Angle will be in range -pi to pi. 0 is way up, -pi/2 to the left, pi/2 - to the right
			double angle;
			// Centres within one pixel vertically are treated as purely left or right, which
			// avoids dividing by a near-zero dy.
			if (Math.abs(center.getY() - currentPoint.getY()) < 1) {
				// avoid computation of atan(infinity) - use own rules
				if (center.getX() < currentPoint.getX()) {
					angle = -Math.PI / 2;
				} else {
					angle = Math.PI / 2;
				}
			} else {
				// This is the angle from vertical. For example, dx=10 and dy=-10 give atan(1)=pi/4
				// (up-right); dy<0 keeps it in the top half and dx>0 keeps it positive.
				angle = Math.atan(Math.abs(dx) / Math.abs(dy));
				// recalculate angle according to quadrant
				if (dy > 0) {
					// bottom half
					angle = Math.PI - angle;
				}
				if (dx < 0) {
					// left half
					angle = -angle;
				}
			}
			
			// store best candidate: distance weighted by (1 + |sin(angle_diff)|)
			double da = Math.abs(direction - angle);
			// Wraps the difference across the ±pi seam. Moving down (pi) to a candidate at -3pi/4
			// gives a raw 7pi/4, which becomes pi/4.
			if (da > Math.PI) da = 2 * Math.PI - da;
			// Only candidates within a 67.5° cone either side of the direction count. For moving
			// right (pi/2) to the pi/4 example, da=pi/4 gives factor sqrt(200)*(1+sin(pi/4)),
			// about 24.1.
			if (da < (3 * Math.PI) / 8) {
				double factor = Math.sqrt(dx*dx + dy*dy) * (1 + Math.abs(Math.sin(da)));
				if ((bestFactor == null) || (factor < bestFactor)) {
					best = groupComponents.get(i);
					bestFactor = factor;
				}
			}
		}
		if (best != null) {
			changeFocus(best);
		}
	}

	protected void changeFocus(UiComponent newFocus) {
		// Re-selecting the current component does nothing, so it does not get a spurious off/on
		// focus pair.
		if (currentFocus == newFocus) return;
		
		if (currentFocus != null) {
			currentFocus.onFocus(false);
		}
		currentFocus = newFocus;
		if (currentFocus != null) {
			currentFocus.onFocus(true);
			System.out.println("New focus: " + currentFocus.getId());
		}
		
	}
	
	/**
	 * Goes home on timeout only when no popup is open and the screen allows exit. Otherwise it
	 * re-arms itself for another full period.
	 */
	protected class GoHomeOnInactivityAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (!UiPopupBox.isPopupDisplayed() && canExitFromScreen()) {
				navigator.navigateHome();
			} else {
				inactivityTimer.addTimer(inactivityGoHomePeriod, false, inactivityAction);
			}
		}
	}
	
	/**
	 * Collects, depth first, every visible and enabled component whose tab group equals tabGroup.
	 * An invisible or disabled container hides its whole subtree. tabGroup must be non-null.
	 */
	private void findGroupComponents(String tabGroup, List<UiComponent> groupComponents, UiComponent from) {
		if (!from.isVisible()) return;
		if (!from.isEnabled()) return;
		
		if ((from.getScheme() != null) && tabGroup.equals(from.getScheme().getTabGroup())) {
			groupComponents.add(from);
		}
		if (from instanceof Container) {
			for (Component c: ((Container)from).getComponents()) {
				if (c instanceof UiComponent) {
					findGroupComponents(tabGroup, groupComponents, (UiComponent)c);
				}
			}
		}
	}
	
	/**
	 * Searches the current component's children first. It then climbs the tree, at each level
	 * scanning the siblings that follow current in the walk direction. The first component found
	 * outside currentGroup wins, so Tab jumps between groups rather than within one.
	 */
	private UiComponent findNextTabComponent(UiComponent current, String currentGroup, boolean forward) {
		UiComponent result = findNextTabComponentDeep(current, currentGroup, forward);
		if (result != null) return result;
		
		// up tree
		while (current != this) {
			// find current in parent
			Container parent = ((Component) current).getParent();
			// Counts positions in the same reversed order used for the scan, so that i after the
			// break points just past current in walk order.
			int i = 0;
			while (i < parent.getComponentCount()) {
				Component c = parent.getComponent(forward ? i : parent.getComponentCount() - i - 1);
				if (c == current) {
					// found. Start searching from next component.
					i++;
					break;
				}
				i++;
			}
			// search in followed components
			while (i < parent.getComponentCount()) {
				Component c = parent.getComponent(forward ? i : parent.getComponentCount() - i - 1);
				if (c instanceof UiComponent) {
					result = findNextTabComponentDeep((UiComponent)c, currentGroup, forward);
					if (result != null) return result;
				}
				i++;
			}
			
			// next level
			current = (UiComponent) parent;
		}
		
		// Reached when this screen has been climbed to with nothing found; onTabPressed then
		// restarts from the top.
		return null;
	}
	
	/**
	 * With a null group, returns the first visible and enabled component that has any tab group.
	 * Otherwise it returns the first one whose group differs from currentGroup. It does not
	 * descend into a component that carries a different group, and it returns null for hidden or
	 * disabled subtrees.
	 */
	private UiComponent findNextTabComponentDeep(UiComponent from, String currentGroup, boolean forward) {
		if (!from.isVisible()) return null;
		if (!from.isEnabled()) return null;
		
		if ((currentGroup == null) && (from.getScheme() != null) && (from.getScheme().getTabGroup() != null)) {
				return from;
		}

		if ((from != null) && (from.getScheme() != null) && (from.getScheme().getTabGroup() != null) && !from.getScheme().getTabGroup().equals(currentGroup)) {
			return from;
		} else if (from instanceof Container) {
			UiComponent result;
			for (int i = 0; i < ((Container)from).getComponentCount(); i++) {
				Component c = ((Container) from).getComponent(forward ? i : ((Container) from).getComponentCount() - i - 1);
				if (c instanceof UiComponent) {
					result = findNextTabComponentDeep((UiComponent) c, currentGroup, forward);
					if (result != null) return result;
				}
			}
		}
		return null;
	}
}
