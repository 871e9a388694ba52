/*
 * Shows one shop item's details, a quantity stepper, navigation, text scroll buttons, a QR popup
 * and a quick purchase path. showScreen copies the context's item and quantity into the shared
 * ShopItemModel and fills the labels; button handlers and typed keys then read or change that
 * model, and getCurrentContext rebuilds a context from it. buyInOneClick checks alcohol
 * permission, collects scanned excise codes for alcohol, checks vending stock, and only then moves
 * on to choosing a payment method. ShopItemQRCodeModel listens to the same item model and draws
 * the item URL as a cached 200x200 QR picture.
 */
package net.garvetra.tso.ui.screens;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.AlcoholManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.AlcoholInfo;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.components.BaseScrollablePanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiHtmlPanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiTabPanel;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiPictureModel;
import net.garvetra.tso.ui.screens.context.CategoryViewContext;
import net.garvetra.tso.ui.screens.context.QuickBuyContext;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.dialogs.ScanEGAISDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.ShopItemModel;

public class ShopItemScreen extends BaseScreen<ShopItemContext> implements KeyboardListener {

	/**
	 * Used for category lookups by id; barcode lookups go through shopManager below.
	 */
	@UiAutowire
	private ShopManager shop;
	
	/**
	 * Current item and quantity; every handler reads it at click time, so they act on whatever
	 * item showScreen last set.
	 */
	@UiModel
	private ShopItemModel itemModel;
	
	@UiModel
	private BasketModel basketModel;
	
	@UiAutowire
	private AlcoholManager alcoManager;
	
	@UiAutowire
	private ShopManager shopManager;
	
	@UiAutowire
	private VendingManager vendingManager;
	
	/**
	 * Kept as a field so showScreen can hide the button for items without a URL.
	 */
	private UiButton btnItemQRCode;
	
	/**
	 * Handlers are wired once here and reused for every item shown later.
	 */
	public ShopItemScreen() {
		super(UiResources.getPanel("screen.shopItem"), TsoScreen.shopItem);
		
		final UiHtmlPanel htmlDescription = (UiHtmlPanel) getById("html.description");
		final UiHtmlPanel htmlParams = (UiHtmlPanel) getById("html.parameters");
		final UiHtmlPanel htmlDelivery = (UiHtmlPanel) getById("html.delivery");
		
		((UiButton) getById("btn.quantity.minus")).addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent e) {
				decreaseQuantity();
			}
		});
		
		((UiButton) getById("btn.quantity.plus")).addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent e) {
				increaseQuantity();
			}
		});
		
		((UiButton) getById("btn.goBack")).addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent e) {
				navigator.navigateBack();
			}
		});
		
		((UiButton) getById("btn.goHome")).addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent e) {
				navigator.navigateHome();
			}
		});
		
		((UiButton) getById("btn.toBasket")).addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent e) {
				// Adds the current quantity straight to the basket, without the alcohol and
				// vending checks that buyInOneClick makes.
				basketModel.addItem(itemModel.getItemDetails(), itemModel.getQuantity());
			}
		});
		
		((UiButton) getById("btn.buyOneClick")).addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent e) {
				buyInOneClick();
			}
		});
		
		((UiLabel) getById("label.itemCategory")).addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent e) {
				// Looks up the category DTO by the item's category id and opens the category view
				// for it.
				navigator.navigateTo(TsoScreen.shopByCategory, new CategoryViewContext(
						shop.getCategory(itemModel.getItemDetails().getCategory())
					));
			}
		});
		
		((UiLabel) getById("leftArrow")).addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent e) {
				navigator.navigateBack();
			}
		});
		
		((UiButton) getById("btn.scrollUp.description")).addActionListener(new ScrollerUp(htmlDescription));
		((UiButton) getById("btn.scrollDn.description")).addActionListener(new ScrollerDown(htmlDescription));
		((UiButton) getById("btn.scrollUp.params")).addActionListener(new ScrollerUp(htmlParams));
		((UiButton) getById("btn.scrollDn.params")).addActionListener(new ScrollerDown(htmlParams));
		((UiButton) getById("btn.scrollUp.delivery")).addActionListener(new ScrollerUp(htmlDelivery));
		((UiButton) getById("btn.scrollDn.delivery")).addActionListener(new ScrollerDown(htmlDelivery));
		
		btnItemQRCode = (UiButton) getById("btn.itemQRcode");
		btnItemQRCode.addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent e) {
				navigator.showPopup("popup.itemQRCode");
			}
		});
	}
	
	protected void buyInOneClick() {
		// When alcohol sales are not allowed, an alcohol item stops here with an error box and
		// nothing is bought.
		if(itemModel.getItemDetails().getOfferType().isAlcohol() && !alcoManager.isAlcoholAllowed()) {
			MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.alcohol_disabled"), BoxButton.ok);
			return;
		}
		// Stays empty for non-alcohol items but is still passed on to the payment context.
		Set<AlcoholInfo> alco = new HashSet<>();
		if(itemModel.getItemDetails().getOfferType().isAlcohol()) {
			// The dialog is given the quantity to scan for; a null result means the user left it,
			// so the purchase is dropped.
			Set<String> alcoCodes = (Set<String>) new ScanEGAISDialog(itemModel.getQuantity(), null).showModal();
			if(alcoCodes == null) {
				return;
			}
			// Only the first barcode is used for each code, or an empty string if the item has
			// none; each scanned code becomes one AlcoholInfo at the item's unit price.
			List<String> ean = shopManager.getItemBarcodes(itemModel.getItemDetails());
			for(String code : alcoCodes) {
				alco.add(new AlcoholInfo(code, ean.isEmpty() ? "" : ean.get(0), itemModel.getItemDetails().getPrice(), null));
			}
		}
		// Stock is checked only in vending mode, e.g. quantity 3 with 2 available shows a message
		// naming the item and 2, and stays on this screen.
		if(vendingManager.isVendingEnabled()) {
			int available = vendingManager.countAvailableItems(itemModel.getItemDetails());
			if(available < itemModel.getQuantity()) {
				MessageBox.show(TextResources.getString("captions.sorry"), TextResources.getString("msg.vending.not_enough", itemModel.getItemDetails().getName(), available), BoxButton.ok);
				return;
			}
		}
		navigator.navigateTo(TsoScreen.choosePayMethod, new QuickBuyContext(itemModel.getItemDetails(), itemModel.getQuantity(), alco));
	}
	
	/**
	 * No upper bound; stock limits are checked only when buying in one click.
	 */
	protected void increaseQuantity() {
		itemModel.setQuantity(itemModel.getQuantity() + 1);
	}
	
	/**
	 * Keeps the quantity at least 1, e.g. pressing minus at 1 leaves it at 1.
	 */
	protected void decreaseQuantity() {
		if(itemModel.getQuantity() > 1) {
			itemModel.setQuantity(itemModel.getQuantity() - 1);
		}
	}

	@Override
	public void showScreen(ShopItemContext context) {
		super.showScreen(context);
		NumberFormat intFormat = NumberFormat.getIntegerInstance();
		NumberFormat priceFormat = NumberFormat.getCurrencyInstance();
		DtoShopItemDetails itemDetails = context.getItem();
		// Model is filled before the labels so handlers, the QR model and getCurrentContext all
		// see the new item.
		itemModel.setItemDetails(itemDetails);
		itemModel.setQuantity(context.getQuantity());
		
		UiLabel labelCatName = (UiLabel) getById("label.itemCategory");
		// An item without a category shows an empty label instead of looking one up.
		labelCatName.setText( (itemDetails.getCategory() == null ? "" : shop.getCategory(itemDetails.getCategory()).getName()));
		
		UiLabel labelItemName = (UiLabel) getById("label.itemName");
		// The leading " / " makes the name read as a crumb after the category label.
		labelItemName.setText(" / " + itemDetails.getName());
		
		// Currency.getInstance needs a valid ISO 4217 code and throws IllegalArgumentException
		// otherwise.
		priceFormat.setCurrency(Currency.getInstance(itemDetails.getCurrency()));
		
		UiLabel labelPros = (UiLabel) getById("label.votes.pros");
		labelPros.setText(intFormat.format(itemDetails.getVotesPros()));
		
		UiLabel labelCons = (UiLabel) getById("label.votes.cons");
		labelCons.setText(intFormat.format(itemDetails.getVotesCons()));
		
		UiLabel labelBuyers = (UiLabel) getById("label.buyers.amount");
		// Uses String.format on the fetched template rather than passing the argument to
		// TextResources as the article label does.
		labelBuyers.setText(String.format(TextResources.getString("captions.shop.buyers_cnt2"), itemDetails.getBuyers()));

		UiLabel labelArticle = (UiLabel) getById("label.article");
		labelArticle.setText(TextResources.getString("captions.article", itemDetails.getShopOfferId()));
		
		// Picture paging shows only with more than one picture, e.g. 1 picture hides it.
		getById("pictures.paging").setVisible(itemDetails.getPictures() > 1);
		// Matches the QR model, which draws a code only when the URL is set.
		btnItemQRCode.setVisible(itemDetails.getUrl() != null);
		
		((UiTabPanel) getById("itemDetails")).selectTab(1);
		
		revalidateRecursive();
	}

	@Override
	public ShopItemContext getCurrentContext() {
		// Snapshot of item and quantity so the screen can be restored when navigated back to.
		return new ShopItemContext(itemModel.getItemDetails(), itemModel.getQuantity());
	}
	
	@Override protected boolean isBarcodeListener() { return true; }
	
	/**
	 * '+' and '-' change the quantity; every other character goes to the base screen, which also
	 * takes barcode input here.
	 */
	@Override public void onCharacterTyped(char ch) {
		if(ch == '+') {
			increaseQuantity();
		} else if(ch == '-') {
			decreaseQuantity();
		} else {
			super.onCharacterTyped(ch);
		}
	}

	/**
	 * Enter starts the same quick purchase as the one-click button.
	 */
	@Override protected void doDefaultEnterOperation() {
		buyInOneClick();
	}
	
	/**
	 * Picture model for the QR popup; it renders lazily and keeps the image until the item details
	 * change.
	 */
	public static class ShopItemQRCodeModel extends DefaultUiModel implements UiPictureModel, ModelDataListener {

		private BufferedImage qr;
		private ShopItemModel shopItem;
		
		public ShopItemQRCodeModel(ShopItemModel shopItem) {
			this.shopItem = shopItem;
			// Registers itself so a change of item clears the cached picture.
			shopItem.addModelDataListener(this);
		}
		
		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			// item details changed: drop the cached code and report the picture as changed
			if((e.getWhatChanged() & 1) != 0) {
				qr = null;
				fireModelChanged(1);
			}
		}

		@Override
		public BufferedImage getPicture() {
			if(qr != null) {
				return qr;
			}
			// White is filled first so the image is blank white when there is no URL; that blank
			// image is cached too.
			qr = new BufferedImage(200, 200, BufferedImage.TYPE_3BYTE_BGR); 
			Graphics2D g = (Graphics2D) qr.getGraphics();
			try {
				g.setColor(Color.white);
				g.fillRect(0, 0, qr.getWidth(), qr.getHeight());
				if(shopItem.getItemDetails() != null && shopItem.getItemDetails().getUrl() != null) {
					QRCodeWriter qrCodeWriter = new QRCodeWriter();
					g.setColor(Color.black);
					try {
						Map<EncodeHintType, Object> hintMap = new HashMap<EncodeHintType, Object>();
						// Level L has the least redundancy and so fits the longest URL into the
						// code.
						hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
						
						// ZXing scales the code to fill the requested 200x200, so each matrix cell
						// maps to one pixel of the image.
						BitMatrix byteMatrix = qrCodeWriter.encode(shopItem.getItemDetails().getUrl(), BarcodeFormat.QR_CODE, 200, 200, hintMap);
						
						for(int i = 0 ; i < byteMatrix.getWidth(); i++) {
							for(int j = 0 ; j < byteMatrix.getHeight(); j++) {
								if(byteMatrix.get(i, j)) {
									g.fillRect(i, j, 1, 1);
								}
							}
						}
					} catch (WriterException e) {
					}
				}
			} finally {
				// Disposed in finally so the graphics context is released even if encoding throws
				// an unchecked exception.
				g.dispose();
			}
			
			return qr;
		}
		
	}
	
	/**
	 * Scroll-button listener that moves its panel on by calling scrollMore.
	 */
	private static class ScrollerDown implements ActionListener {
		
		private BaseScrollablePanel panel; 
		
		public ScrollerDown(BaseScrollablePanel panel) {
			this.panel = panel;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			panel.scrollMore();
		}
		
	}
	
	/**
	 * Scroll-button listener that moves its panel back by calling scrollLess.
	 */
	private static class ScrollerUp implements ActionListener {
		
		private BaseScrollablePanel panel;
		
		public ScrollerUp(BaseScrollablePanel panel) {
			this.panel = panel;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			panel.scrollLess();
		}
		
	}

}
