/*
 * Model for a single shop item and its quantity, with three nested models that depend on it:
 * quantity text, price text and a product QR code. Each nested model registers itself as a
 * listener on the item model in its constructor. Each one refreshes from the item model only when
 * the change bits it checks are set in the event. The item model also forwards any change event it
 * receives to its own listeners, with the same bits.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.text.NumberFormat;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.CoffeeMaker;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiPictureModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.utils.QRCreator;
import net.garvetra.tso.utils.ShopInfoHelper;

public class BaseItemModel extends DefaultUiModel implements ProductVariantItem, ModelDataListener {
	public DtoShopItem itemDetails;
	public BigDecimal quantity;
	protected ShopManager shop = Main.findService(ShopManager.class);

	private VendingManager vendingManager = Main.findService(VendingManager.class);
	private CoffeeMaker coffeeMaker = Main.findService(CoffeeMaker.class);

	/**
	 * Stores the item and quantity without any stock check and fires a change with the raw value
	 * 5.
	 */
	@Override
	public void setItemDetails(DtoShopItem itemDetails, BigDecimal quantity) {
		this.itemDetails = itemDetails;
		this.quantity = quantity;

		fireModelChanged(5);
	}

	/**
	 * A quantity that was never set counts as one.
	 */
	@Override
	public BigDecimal getQuantity() {
		if (quantity == null)
			return BigDecimal.ONE;
		else
			return quantity;
	}

	/**
	 * Ignored until an item is set. In vending mode, for a non-coffee item, a quantity above the
	 * available stock shows a message and keeps the old quantity. Otherwise it stores the quantity
	 * and notifies the dependent models.
	 */
	@Override
	public void setQuantity(BigDecimal quantity) {
		if (itemDetails == null) {
			return;
		}
		// intValue drops the fraction, so a request of 2.7 is checked as 2 against the stock
		// count.
		if (vendingManager != null && vendingManager.isVendingEnabled() && !coffeeMaker.isCoffee(itemDetails) && vendingManager.countAvailableItems(itemDetails) < quantity.intValue()) {
			MessageBox.show(TextResources.getString("captions.sorry"), TextResources.getString("msg.vending.not_enough",
					itemDetails.getName(), vendingManager.countAvailableItems(itemDetails)), BoxButton.getBtnOk());
			return;
		}
		this.quantity = quantity;
		fireModelChanged(ModelChangedEvent.CHANGED_DEPENDENT_CONTENT);
	}

	@Override
	public DtoShopItem getItem() {
		return itemDetails;
	}

	/**
	 * Never returns null: an item that is not a DtoShopItemDetails gives a new, empty details
	 * object instead.
	 */
	@Override
	public DtoShopItemDetails getItemDetails() {
		if (itemDetails instanceof DtoShopItemDetails) {
			return (DtoShopItemDetails) itemDetails;
		}
		return new DtoShopItemDetails();
	}

	/**
	 * Keeps its own copy of the quantity and fires CHANGED_DATA only when the item's quantity
	 * really differs from it.
	 */
	public static class QuantityModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
		private BaseItemModel itemModel;
		private BigDecimal quantity = BigDecimal.ONE;

		public QuantityModel(BaseItemModel itemModel) {
			this.itemModel = itemModel;
			itemModel.addModelDataListener(this);
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_DEPENDENT_CONTENT) != 0) {
				// compareTo ignores scale, so 2 and 2.00 count as equal and fire no event.
				if (quantity.compareTo(itemModel.getQuantity()) != 0) {
					quantity = itemModel.getQuantity();
					fireModelChanged(ModelChangedEvent.CHANGED_DATA);
				}
			}
		}

		@Override
		public String getText() {
			// A new default-locale number format is made on each call, so for example 1.5 shows
			// with the locale's decimal sign.
			NumberFormat intFormat = NumberFormat.getInstance();
			return intFormat.format(quantity);
		}
	}

	/**
	 * Formats the unit price times the quantity in the main currency. Both values are refreshed
	 * when a CHANGED_DEPENDENT_CONTENT event arrives.
	 */
	public static class PriceModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
		protected BaseItemModel itemModel;
		protected BigDecimal quantity = BigDecimal.ONE;
		protected BigDecimal price = new BigDecimal(0);
		NumberFormat priceFormat;

		public PriceModel(BaseItemModel itemModel) {
			this.itemModel = itemModel;
			priceFormat = CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency());
			itemModel.addModelDataListener(this);
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			System.out.println("PriceModel modelDataChanged");
			if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_DEPENDENT_CONTENT) != 0) {
				if (quantity.compareTo(itemModel.getQuantity()) != 0) {
					quantity = itemModel.getQuantity();
					fireModelChanged(ModelChangedEvent.CHANGED_DATA);
				}
				// Also re-reads the price on every such event, so one incoming event can fire
				// CHANGED_DATA twice.
				if (itemModel.getItemDetails() != null) {
					price = itemModel.getItemDetails().getPrice();
					fireModelChanged(ModelChangedEvent.CHANGED_DATA);
				}

			}
		}

		@Override
		public String getText() {
			if (itemModel.getItemDetails() == null) {
				return "";
			}
			// With a price of 1.50 and a quantity of 2, this formats 3.00 in the main currency.
			return priceFormat.format(price.multiply(quantity));
		}
	}

	/**
	 * Builds the QR image lazily and caches it. A CHANGED_DATA event drops the cached image so the
	 * next getPicture call rebuilds it.
	 */
	public static class ShopItemQRCodeModel extends DefaultUiModel implements UiPictureModel, ModelDataListener {
		private BufferedImage qr;
		private BaseItemModel shopItem;
		public int size = 200;

		public ShopItemQRCodeModel(BaseItemModel shopItem) {
			this.shopItem = shopItem;
			shopItem.addModelDataListener(this);
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_DATA) != 0) {
				qr = null;
				fireModelChanged(ModelChangedEvent.CHANGED_DATA);
			}
		}

		@Override
		public BufferedImage getPicture() {
			if (qr != null)
				return qr;

			if (shopItem.getItemDetails() != null && shopItem.getItemDetails().getOfferId() != null) {
				String url;
				// The link is the online shop URL plus "/product/" plus the offer id. No image is
				// built while the offer id is null, and null is then returned.
				url = ShopInfoHelper.getOnlineShopUrl();
				url += "/product/" + shopItem.getItemDetails().getOfferId();
				qr = QRCreator.createQRImage(url, this.size);
			}

			return qr;
		}
	}

	/**
	 * Passes the incoming change bits on unchanged to this model's own listeners.
	 */
	@Override
	public void modelDataChanged(ModelChangedEvent e) {
		fireModelChanged(e.getWhatChanged());
	}

	public ShopManager getShop() {
		return shop;
	}
}
