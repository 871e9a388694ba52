/*
 * Screen that adds a shop offer for a barcode passed in its context. On each showing it resets its
 * state and asks the server for an offer with that barcode in the current profile. If an offer is
 * found, the screen shows it and the forward button re-enables it. If the server reports the
 * barcode as unknown, the screen looks the barcode up in the catalog and the user must set a price
 * before forward imports it. Both paths reload categories and local offer data through
 * refreshOffer. The context's action-after value then decides between adding the item to the
 * basket, opening the item screen or going back.
 */
package net.garvetra.tso.ui.screens;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.ShopItemSkusManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.EnableExistingOfferRequest;
import net.garvetra.tso.core.server.req.FindOfferByBarcodeRequest;
import net.garvetra.tso.core.server.req.GetOfferByBarcodeRequest;
import net.garvetra.tso.core.server.req.GetShopCategoriesRequest;
import net.garvetra.tso.core.server.req.ImportOfferRequest;
import net.garvetra.tso.core.server.resp.FindOfferByBarcodeResponse;
import net.garvetra.tso.core.server.resp.GetOfferByBarcodeResponse;
import net.garvetra.tso.core.server.resp.ImportOfferResponse;
import net.garvetra.tso.core.server.resp.ShopCategoriesResponse;
import net.garvetra.tso.core.shop.AmountValue;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiHtmlPanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.context.AddOfferContext;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.dialogs.AskAmountDialog;
import net.garvetra.tso.ui.screens.dialogs.SingleSelectValueDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;

@UiTsoPanel("screen.addOffer")
public class AddNewOfferScreen extends BaseScreen<AddOfferContext> {
	@UiAutowire
	private TransactionManager transactionManager;
	@UiAutowire
	private CurrencyManager currencyManager;

	@UiPanelComponent(id = "label.barcode")
	private UiLabel labelBarcode;

	@UiPanelComponent(id = "label.price")
	private UiLabel labelPrice;

	@UiPanelComponent(id = "label.name")
	private UiLabel labelName;

	@UiPanelComponent(id = "label.category")
	private UiLabel labelCategory;

	@UiPanelComponent(id = "btn.goBack")
	private UiButton btnGoBack;

	@UiPanelComponent(id = "btn.goForward")
	private UiButton btnGoForward;

	@UiModel
	private BasketModel basketModel;

	/**
	 * Set when the server already holds an offer for the barcode. While it is non-null, the price
	 * and category labels ignore clicks and forward enables this offer instead of importing one.
	 */
	private String existingOfferId;
	/**
	 * Server category id sent with the import. It is null when the catalog's category name matched
	 * no local category, or when the user picked the new-category entry.
	 */
	private String existingCategory;
	/**
	 * Catalog category name that had no local match; when set, the category chooser lists it as an
	 * extra first entry.
	 */
	private String newCategoryName;
	// imported offer
	private Integer importedBarcodeId;

	@UiPanelComponent(id = "html.description")
	private UiHtmlPanel htmlDescription;

	/**
	 * Kept from showScreen so the background success handlers can read its action-after value.
	 */
	private AddOfferContext context;

	public AddNewOfferScreen() {
		super(TsoScreen.addNewOffer);
		btnGoBack.addActionListener(e -> navigator.navigateBack());
		// Which lookup filled the screen picks the action: a known offer is re-enabled, otherwise
		// the catalog item is imported with the entered price.
		btnGoForward.addActionListener(e -> {
			if (existingOfferId != null) {
				enableExistingOffer();
			} else {
				importOfferByBarcode();
			}
		});
		labelPrice.addActionListener(e -> {
			if (existingOfferId != null) {
				return;
			}
			// The dialog opens with the price currently shown, parsed back by getCurrentAmount, so
			// reopening it edits the earlier value.
			AskAmountDialog dlg = new AskAmountDialog(CurrencyManager.getMainCurrency(), TextResources.getString("captions.add_offer.set_price"), getCurrentAmount());
			AmountValue amount = dlg.showModal();
			if (amount != null) {
				NumberFormat fmt = CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency());
				// The price is kept only as formatted label text; getCurrentAmount parses it back
				// when the import runs.
				labelPrice.setText(fmt.format(amount.getValue()));
			}
			// This also runs when the dialog is cancelled, so the forward button always follows
			// whether any price text is present.
			enableForwardButton();
		});
		labelCategory.addActionListener(e -> {
			if (existingOfferId != null) {
				return;
			}
			List<Object> variants = new ArrayList<>();
			// Lets the dialog list categories by name while the chosen entry still carries its
			// category id.
			class CatNameWrapper {
				private DtoShopCategory category;

				public CatNameWrapper(DtoShopCategory c) {
					category = c;
				}
				@Override
				public String toString() {
					return category.getName();
				}
			}
			for (DtoShopCategory c : shopManager.getAllCategories()) {variants.add(new CatNameWrapper(c));}
			if (newCategoryName != null) {
				class NewCatWrapper {
					private String name;

					public NewCatWrapper(String name) {
						this.name = name;
					}
					@Override
					public String toString() {
						return TextResources.getString("captions.add_offer.new_category", name);
					}
				}
				// The unmatched catalog category is inserted at index 0, ahead of all existing
				// categories.
				variants.add(0, new NewCatWrapper(newCategoryName));
			}
			SingleSelectValueDialog<Object> dlg = new SingleSelectValueDialog<>(TextResources.getString("captions.add_offer.choose_category"), variants);
			Object newCat = dlg.showModal();
			if (newCat != null) {
				labelCategory.setText(newCat.toString());
				// Picking the new-category entry clears existingCategory, so the import sends a
				// null category.
				if (newCat instanceof CatNameWrapper) {
					existingCategory = ((CatNameWrapper) newCat).category.getShopCatId();
				} else {
					existingCategory = null;
				}
			}
		});
	}

	protected void enableForwardButton() {
		// Any non-empty price text enables forward; the text itself is not checked here.
		btnGoForward.setEnabled(!labelPrice.getText().isEmpty());
	}

	/**
	 * In the background, sends the enable request, then fetches the offer again by the trimmed
	 * barcode and stores the id returned by refreshOffer. On success, that id loads the item
	 * details that the action-after choice uses.
	 */
	protected void enableExistingOffer() {
		BackgroundOperation.runBackground(new BackgroundOperation<Boolean>() {

			@Override
			public Boolean run() throws Exception {
				EnableExistingOfferRequest enableRequest = new EnableExistingOfferRequest(shopManager.getChannelId(), existingOfferId);
				transactionManager.sendRequest(enableRequest);
				GetOfferByBarcodeResponse offerResponse = (GetOfferByBarcodeResponse) transactionManager.sendRequest(new GetOfferByBarcodeRequest(shopManager.getProfileId(), labelBarcode.getText().trim()));
				existingOfferId = refreshOffer(offerResponse.result);
				return true;
			}

			@Override
			public void success(Boolean value) {
				DtoShopItemDetails item = shopManager.getItemDetails(existingOfferId);
				if (context.getActionAfter() == AddOfferContext.ActionAfter.addToBasket) {
					ShopItemSkusManager.processDtoShopItem(item, true);
				} else if (context.getActionAfter() == AddOfferContext.ActionAfter.navigateTo){
					navigator.navigateTo(TsoScreen.shopItem, new ShopItemContext(item));
				} else {
					navigator.navigateBack();
				}
			}

			@Override
			public void exception(Exception e) {
				MainFrame.displayErrorMessage("Enable existing offer", e);
			}
		});
	}

	/**
	 * Reloads the channel's category list, then updates the local offer once for each category id
	 * it lists, parsing each id as an integer. For categories {"3","7"} it updates the offer under
	 * 3 and then under 7. It returns the offer id for the caller's item lookup.
	 */
	protected String refreshOffer(GetOfferByBarcodeResponse.ShopOffer offer) throws TransactionException {
		ShopCategoriesResponse cats = (ShopCategoriesResponse) transactionManager.sendRequest(new GetShopCategoriesRequest(shopManager.getChannelId()));
		// A null category list leaves the cached categories unchanged.
		if (cats.result != null) {
			shopManager.updateCategories(cats.result);
		}
		for (String cat : offer.categories) {
			shopManager.updateOfferFromServer(Integer.parseInt(cat), offer);
		}
		return offer.id;
	}

	protected BigDecimal getCurrentAmount() {
		// An empty price label counts as zero.
		if (labelPrice.getText().isEmpty()) {
			return BigDecimal.ZERO;
		}
		NumberFormat fmt = CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency());
		try {
			// Scales the parsed amount to whole minor units and back, e.g. "12.34" with 2 fraction
			// digits gives 1234 and then 12.34 at scale 2. Anything past the currency's digits is
			// rounded to the nearest minor unit, and a parse failure counts as zero.
			return new BigDecimal(BigInteger.valueOf(Math.round(fmt.parse(labelPrice.getText()).doubleValue() * Math.pow(10, CurrencyManager.getMainCurrency().getDefaultFractionDigits()))), 
					CurrencyManager.getMainCurrency().getDefaultFractionDigits());
		} catch (ParseException e) {
			Main.logger.warn("Unexpected error", e);
			return BigDecimal.ZERO;
		}
	}

	protected void importOfferByBarcode() {
		// The price is read on the calling thread before the task starts, so the import uses the
		// amount shown at click time.
		BigDecimal price = getCurrentAmount();
		BackgroundOperation.runBackground(new BackgroundOperation<String>() {

			@Override
			public String run() throws Exception {
				// Sends the catalog id, the price, the shop's device id and the chosen category,
				// which may be null. The returned offer then goes through refreshOffer.
				ImportOfferRequest req = new ImportOfferRequest(importedBarcodeId.intValue(), price, config.getShop().getDeviceId(), existingCategory);
				ImportOfferResponse importResponse = (ImportOfferResponse) transactionManager.sendRequest(req);
				return refreshOffer(importResponse.result);
			}

			@Override
			public void success(String offerId) {
				DtoShopItemDetails item = shopManager.getItemDetails(offerId);
				if (context.getActionAfter() == AddOfferContext.ActionAfter.addToBasket) {
					ShopItemSkusManager.processDtoShopItem(item, true);
				} else if (context.getActionAfter() == AddOfferContext.ActionAfter.navigateTo){
					navigator.navigateTo(TsoScreen.shopItem, new ShopItemContext(item));
				} else {
					navigator.navigateBack();
				}
			}

			@Override
			public void exception(Exception e) {
				MainFrame.displayErrorMessage("Import offer by barcode", e);
			}
		});
		System.out.println(price.toString());
	}

	@Override
	public AddOfferContext getCurrentContext() {
		return null;
	}

	@Override
	public void showScreen(AddOfferContext context) {
		// Every per-barcode field is cleared before the new lookup, so values left from an earlier
		// barcode cannot steer the buttons. Forward stays disabled until a lookup or a price entry
		// enables it.
		super.showScreen(context);
	    this.context = context;
	    existingCategory = null;
	    existingOfferId = null;
	    newCategoryName = null;
	    importedBarcodeId = null;
		labelBarcode.setText(context.getBarcode());
		labelName.setText("");
		labelCategory.setText("");
		labelPrice.setText("");
		htmlDescription.setHtml("");
		existingOfferId = null;
		btnGoForward.setEnabled(false);
		revalidateRecursive();
		checkOfferPresence();
	}

	/**
	 * Only the error code handled in run becomes a null response, and success then turns to the
	 * catalog lookup. Any other failure shows a message and leaves the screen.
	 */
	private void checkOfferPresence() {
		BackgroundOperation.runBackground(new BackgroundOperation<GetOfferByBarcodeResponse>() {

			@Override
			public GetOfferByBarcodeResponse run() throws Exception {
				try {
					GetOfferByBarcodeResponse resp = (GetOfferByBarcodeResponse) transactionManager.sendRequest(
							new GetOfferByBarcodeRequest(shopManager.getProfileId(), labelBarcode.getText()));
					return resp;
				} catch (TransactionException e) {
					// barcode not found
					if (e.getCode() == 109) {
						return null;
					}
					throw e;
				}
			}

			@Override
			public void success(GetOfferByBarcodeResponse response) {
				if (response == null) {
					findOfferInCatalog();
				} else {
					// The price is formatted in the offer's own currency, not the main one. Only
					// the first listed category is shown, and only when it is known locally.
					NumberFormat priceFormat = CurrencyManager.getCurrencyFormat(Currency.getInstance(response.result.currency_id));
					labelPrice.setText(priceFormat.format(new BigDecimal(response.result.price)));
					labelName.setText(response.result.name);
					htmlDescription.setHtml(response.result.description);
					if (response.result.categories != null && response.result.categories.length > 0) {
						DtoShopCategory cat = shopManager.getCategory(Integer.parseInt(response.result.categories[0]));
						if (cat != null)
							labelCategory.setText(cat.getName());
					}
					existingOfferId = response.result.id;
					// A known offer needs no price input, so forward is enabled at once.
					btnGoForward.setEnabled(true);
				}
			}

			@Override
			public void exception(Exception e) {
				MainFrame.displayErrorMessage("Add existing item by barcode", e);
				navigator.navigateBack();
			}
		});
	}

	/**
	 * Runs only after the profile lookup returned nothing. It fills name, description and category
	 * from the catalog entry, and keeps the catalog id for the import. Any failure shows a message
	 * and navigates back.
	 */
	protected void findOfferInCatalog() {
		BackgroundOperation.runBackground(new BackgroundOperation<FindOfferByBarcodeResponse>() {

			@Override
			public FindOfferByBarcodeResponse run() throws Exception {
				return (FindOfferByBarcodeResponse) transactionManager.sendRequest(
						new FindOfferByBarcodeRequest(labelBarcode.getText()));
			}

			@Override
			public void success(FindOfferByBarcodeResponse response) {
				importedBarcodeId = response.result.id;
				// Forward stays disabled until a price is set through the price label.
				labelPrice.setText(""); // no price now
				labelName.setText(response.result.title);
				htmlDescription.setHtml(response.result.description);
				// Maps the catalog category name to a local category id. When none matches, the
				// label shows the new-category caption and the name is kept for the chooser.
				existingCategory = shopManager.findCategory(response.result.category);
				if (existingCategory == null) {
					labelCategory.setText(TextResources.getString("captions.add_offer.new_category", response.result.category));
					newCategoryName = response.result.category;
				} else {
					labelCategory.setText(response.result.category);
				}
			}

			@Override
			public void exception(Exception e) {
				MainFrame.displayErrorMessage("Add offer", e);
				navigator.navigateBack();
			}
		});
	}

	/* (non-Javadoc)
	 * @see net.garvetra.tso.ui.screens.BaseScreen#isBasketActive()
	 */
	@Override
	protected boolean isBasketActive() {
		// This screen switches off each of the BaseScreen flags it overrides.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.garvetra.tso.ui.screens.BaseScreen#isSearchActive()
	 */
	@Override
	public boolean isSearchActive() {
		return false;
	}

	/* (non-Javadoc)
	 * @see net.garvetra.tso.ui.screens.BaseScreen#isWalletActive()
	 */
	@Override
	protected boolean isWalletActive() {
		return false;
	}

	/* (non-Javadoc)
	 * @see net.garvetra.tso.ui.screens.BaseScreen#isBellActive()
	 */
	@Override
	protected boolean isBellActive() {
		return false;
	}

	/* (non-Javadoc)
	 * @see net.garvetra.tso.ui.screens.BaseScreen#isBarcodeListener()
	 */
	@Override
	protected boolean isBarcodeListener() {
		return false;
	}

	/* (non-Javadoc)
	 * @see net.garvetra.tso.ui.screens.BaseScreen#isBackAndHomeExists()
	 */
	@Override
	protected boolean isBackAndHomeExists() {
		return false;
	}

}
