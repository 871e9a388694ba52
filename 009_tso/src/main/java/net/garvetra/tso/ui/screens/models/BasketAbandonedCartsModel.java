/*
 * Holds up to 20 parked baskets ("abandoned carts"), kept in order by cart number, and feeds them
 * to a scrollable list where each row shows the cart's number and total. Clicking a row selects
 * it, and double-clicking swaps that cart into the working basket. The basket that was in use is
 * parked again through push. push and removeChosenCart keep the list and the AbandonedCartManager
 * storage in step. The nested text models build captions from the configuration and from the cart
 * count, and refresh when this model fires a change.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.core.AbandonedCartManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultScrollableModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.screens.models.basket.items.AbstractShopBasketItem;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

public class BasketAbandonedCartsModel extends DefaultScrollableModel implements ModelDataListener, ActionListener {
	private static final String CART_AMOUNT = "cart.amount";
	private static final String CART_NAME = "cart.name";

	@UiAutowire
	public PosConfiguration config;

	/**
	 * Capacity of the list. push also checks the literal 20 directly.
	 */
	int savedCount = 20;

	List<AbandonedCart> carts;

	AbandonedCart currentChoose = null;

	public String text = null;

	@UiAutowire
	AbandonedCartManager cartManager;

	@UiAutowire
	ShopManager shopManager;

	Currency currentCurrency = CurrencyManager.getMainCurrency();
	NumberFormat formatter = CurrencyManager.getPriceFormater(currentCurrency);

	BasketModel currentBasket;

	public BasketAbandonedCartsModel(BasketModel currentBasket) {
		carts = new ArrayList<AbandonedCart>(savedCount);
		this.currentBasket = currentBasket;
	}

	/**
	 * Returns the selected cart only while it is still in the list, otherwise null.
	 */
	public AbandonedCart getCurrentCart() {
		int i = carts.indexOf(currentChoose);
		return (currentChoose != null && i > -1 && i < carts.size()) ? carts.get(i) : null;
	}

	/**
	 * Fills an empty list with 20 new empty carts and does nothing if any cart exists already.
	 */
	public void debugInit() {
		if (carts.size() > 0)
			return;

		for (int i = 0; i < savedCount; i++) {
			carts.add(new AbandonedCart());
		}
		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	}

	/**
	 * A null cart is ignored. A cart with a new cartId is inserted in number order. A cart whose
	 * cartId is already listed has its items copied into the listed cart. In both cases the passed
	 * cart is saved and listeners are notified.
	 */
	public void push(AbandonedCart cart) {

		if (cart == null)
			return;

		if (carts.stream().filter(c -> c.cartId == cart.cartId).count() == 0) {
			// When the list is full, the last cart, the one with the highest number, is removed
			// and deleted from storage to make room.
			if (carts.size() == 20)
				cartManager.deleteCart(carts.remove(savedCount - 1).cartId);
			int pos;
			// first free position in the sequence of cart numbers
			for (pos = 0; pos < carts.size() && pos < 20; pos++) {
				// With carts numbered 1, 2 and 4, the loop stops at pos 2, so an unnumbered cart
				// gets number 3 and goes in at index 2.
				if (pos != carts.get(pos).cartNumber - 1) {
					break;
				}
			}
			// A cart that already has a number keeps it and is placed in order by that number.
			if (cart.cartNumber == -1) {
				cart.cartNumber = pos + 1;
			} else {
				// Insertion goes before the first cart whose number is not lower, so a numbered
				// cart keeps the list in order.
				pos = 0;
				while (pos < carts.size() && carts.get(pos).cartNumber < cart.cartNumber) {
					pos++;
				}
			}
			carts.add(pos, cart);
		} else {
			// A matching cart is known to exist here, so get() cannot fail.
			Optional<AbandonedCart> c = carts.stream().filter(item -> item.cartId == cart.cartId).findFirst();
			c.get().getItems().clear();
			for (AbstractShopBasketItem o : cart.getItems()) {
				c.get().items.add(o);
			}
		}
		cartManager.saveAbandonedCart(cart);
		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	}

	@Override
	public int getTotalItems() {
		return carts.size();
	}

	/**
	 * Builds row n. Both buttons and the panel share one mouse listener, which selects the row on
	 * any press.
	 */
	@Override
	public void prepareComponent(int n, UiComponent component) {
		System.out.println("Prepare abandoned cart " + n);
		TsoPanel panel = (TsoPanel) component;
		UiButton btnName = (UiButton) panel.getById(CART_NAME);
		UiButton btnAmount = (UiButton) panel.getById(CART_AMOUNT);

		MouseListener ml = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				currentChoose = carts.get(n);
				fireModelChanged(ModelChangedEvent.CHANGED_STATE);
				// A left double-click that no other handler has consumed loads the selected cart
				// into the working basket.
				if (e.getButton() == 1 && e.getClickCount() == 2 && !e.isConsumed()) {
					e.consume();
					updateCurrentWorkBasket(getCurrentCart());
				}
			}
		};

		btnName.addMouseListener(ml);
		btnAmount.addMouseListener(ml);
		panel.addMouseListener(ml);

		btnName.setText("№" + carts.get(n).cartNumber);
		btnAmount.setText(formatter.format(carts.get(n).getTotalAmount(currentCurrency)));
		panel.revalidate();
		panel.repaint();
	}

	/**
	 * Swaps the chosen cart into the working basket. The old basket contents are copied out first,
	 * only if it has items, and are parked again after the chosen cart has been removed from the
	 * list.
	 */
	public void updateCurrentWorkBasket(AbandonedCart currentChosenACart) {
		BasketModel currentBasketToAbandoned = null;

		if (currentBasket.getItems().size() > 0)
			currentBasketToAbandoned = new AbandonedCart(currentBasket);

		currentBasket.clear();
		currentBasket.setCartId(currentChosenACart.cartId);
		currentBasket.cartNumber = currentChosenACart.cartNumber;
		for (AbstractShopBasketItem o : currentChosenACart.items) {
			currentBasket.getItems().add(o);
		}
		System.out.println("Basket is full");

		// removeChosenCart removes the selected cart, not the argument, so the argument must be
		// the selected cart. Removing it first frees a slot, so pushing the old basket into a full
		// list evicts nothing.
		removeChosenCart();
		text = TextResources.getString("captions.basket") + " №" + currentChosenACart.cartNumber;
		// An empty working basket leaves this null, which push ignores.
		push((AbandonedCart) currentBasketToAbandoned);
		currentBasket.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	}

	/**
	 * The selected row gets a gray top and bottom border. Every other row has its border removed
	 * and its name drawn in a teal color.
	 */
	@Override
	public void updateComponentState(int n, UiComponent component) {
		System.out.println("updateComponentState");
		if (carts.indexOf(currentChoose) == n) {
			((TsoPanel) component).setBorder(CustomBordersFactory.createGrayTopBottomBorder());
		} else {
			((TsoPanel) component).setBorder(null);
			((TsoPanel) component).getById(CART_NAME).setForeground(Color.decode("#48CCA5"));
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public void modelDataChanged(ModelChangedEvent e) {
		fireModelChanged(e.getWhatChanged());
	}

	/**
	 * Removes the selected cart from the list and from storage, then clears the selection. Returns
	 * the cart's former index, or -1 when no cart was selected.
	 */
	public long removeChosenCart() {
		long currentCart = -1;
		int index = -1;
		if (currentChoose != null) {
			currentCart = currentChoose.cartId;
			index = carts.indexOf(currentChoose);
			carts.remove(currentChoose);
			cartManager.deleteCart(currentCart);
			currentChoose = null;
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}
		return index;
	}

	/**
	 * Caption text chosen from the configuration on each change. When the basket sits at the
	 * bottom but the mode is neither cashier nor self-service, the text stays as it was. It fires
	 * no event of its own.
	 */
	public static class CurrentAbandonedCart extends DefaultUiModel implements UiTextModel, ModelDataListener {
		protected BasketAbandonedCartsModel abandonedModel;
		protected String text = TextResources.getString("captions.basket") + " ";


		public CurrentAbandonedCart(BasketAbandonedCartsModel abandonedModel) {
			this.abandonedModel = abandonedModel;
			abandonedModel.addModelDataListener(this);
		}

		@Override
		public String getText() {
			return text;
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			if (!abandonedModel.config.isBasketBottom()) {
				text = TextResources.getString("captions.shop.items") + " ";
			} else {
				if (abandonedModel.config.getRunMode() == XmlRunMode.cashier) {
					text = TextResources.getString("captions.basket") + " ";
				} else if (abandonedModel.config.isYourselfService()) {
					text = TextResources.getString("captions.your.order") +" ";
				}
			}
		}
	}

	/**
	 * Shows the number of parked carts, for example "(3)" after the caption when three are listed,
	 * and passes the event on.
	 */
	public static class AbandonedCartsCount extends CurrentAbandonedCart {
		String partText = TextResources.getString("captions.basket.another");

		public AbandonedCartsCount(BasketAbandonedCartsModel abandonedModel) {
			super(abandonedModel);
			text = String.format("%s (%s)", partText, 0);
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			text = String.format("%s (%s)", partText, abandonedModel.getTotalItems());
			fireModelChanged(e.getWhatChanged());
		}
	}

	/**
	 * A parked basket. The no-argument constructor uses the current time in milliseconds as the
	 * cart id.
	 */
	public static class AbandonedCart extends BasketModel {

		public AbandonedCart() {
			cartId = new Date().getTime();
		}

		/**
		 * Copies the id, number and discount, and puts the same item objects into its own list, so
		 * both baskets share those items.
		 */
		public AbandonedCart(BasketModel basketModel) {
			cartId = basketModel.getCartId();
			cartNumber = basketModel.cartNumber;
			basketDiscount = basketModel.getBasketDiscount();
			for (AbstractShopBasketItem item : basketModel.items) {
				this.items.add(item);
			}
		}
	}

	public boolean isEmpty() {
		return carts.isEmpty();
	}
}
