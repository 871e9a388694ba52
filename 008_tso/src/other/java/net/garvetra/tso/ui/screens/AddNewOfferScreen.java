/*
 * Lets the operator add a shop offer for a scanned barcode, either by re-enabling an offer the
 * shop already has or by importing a catalog entry with a price the operator sets. showScreen
 * resets the cached fields and starts checkOfferPresence, which looks the barcode up in the shop
 * and falls through to findOfferInCatalog on a miss. The fields existingOfferId, existingCategory,
 * newCategoryName and importedBarcodeId carry the results of those lookups to the click handlers
 * and to the forward button, which picks enableExistingOffer or importOfferByBarcode. Both paths
 * end in refreshOffer, which updates the local shop cache before the success handler navigates
 * according to the context's ActionAfter.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import net.garvetra.tso.core.ShopManager;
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
import net.garvetra.tso.ui.screens.context.BasketContext;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.dialogs.AskAmountDialog;
import net.garvetra.tso.ui.screens.dialogs.SingleSelectValueDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;

@UiTsoPanel("screen.addOffer")
public class AddNewOfferScreen extends BaseScreen<AddOfferContext> {

    @UiAutowire
    private TransactionManager transactionManager;

    @UiAutowire
    private ShopManager shopManager;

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
     * Context from the latest showScreen; its ActionAfter decides where both success handlers
     * navigate.
     */
    private AddOfferContext context;

    /**
     * Id of the shop offer found for the barcode, or null. Non-null makes the price and category
     * labels read-only and routes the forward button to enableExistingOffer, which replaces it
     * with the id of the refreshed offer.
     */
    private String existingOfferId;

    /**
     * Shop category id sent with the import request. findOfferInCatalog sets it when the catalog
     * category matches a shop category, and the category dialog can change it; null means the
     * new-category entry applies.
     */
    private String existingCategory;

    /**
     * Catalog category name that matched no shop category; while set, the category dialog lists it
     * first.
     */
    private String newCategoryName;

    /**
     * Catalog id taken from FindOfferByBarcodeResponse and sent with ImportOfferRequest; it stays
     * null when the shop already has the offer.
     */
    private Integer importedBarcodeId;

    @UiPanelComponent(id = "html.description")
    private UiHtmlPanel htmlDescription;

    public AddNewOfferScreen() {
        super(TsoScreen.addNewOffer);

        this.btnGoBack.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.navigateBack();
            }
        });

        // enabling offer or creating by barcode.
        this.btnGoForward.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // existingOfferId is set only by a successful shop lookup, so its presence chooses
                // re-enabling over importing.
                if (existingOfferId != null) {
                    enableExistingOffer();
                } else {
                    importOfferByBarcode();
                }
            }
        });

        this.labelPrice.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // read only if exists
                if (existingOfferId != null) {
                    return;
                }

                // The dialog starts from the amount parsed back out of the label, so reopening it
                // shows the price chosen before; an empty label starts it at zero.
                AskAmountDialog dlg = new AskAmountDialog(currencyManager.getMainCurrency(), TextResources.getString("captions.add_offer.set_price"), getCurrentAmount());
                AmountValue v = dlg.showModal();

                // On a null result the label keeps its text; the forward button is rechecked
                // either way, so it turns on once the label holds any text.
                if (v != null) {
                    NumberFormat fmt = NumberFormat.getCurrencyInstance();
                    fmt.setCurrency(currencyManager.getMainCurrency());
                    labelPrice.setText(fmt.format(v.getValue()));

                }
                enableForwardButton();
            }
        });

        this.labelCategory.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // read only if exists
                if (existingOfferId != null) {
                    return;
                }

                // asking categories variants
                List<Object> variants = new ArrayList<Object>();

                // Wraps each shop category so the dialog lists it by name while the chosen item
                // still carries the category and its shop id.
                class CatNameWrapper {
                    private DtoShopCategory category;
                    public CatNameWrapper(DtoShopCategory c) {
                        category = c;
                    }
                    @Override
                    public String toString() {
                        return category.getName();
                    }
                };

                for (DtoShopCategory c : shopManager.getAllCategories()) {
                    variants.add(new CatNameWrapper(c));
                }

                // The unmatched catalog category is inserted at index 0, ahead of all shop
                // categories, and is shown through the new_category caption.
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
                    variants.add(0, new NewCatWrapper(newCategoryName));
                }


                SingleSelectValueDialog<Object> dlg = new SingleSelectValueDialog<Object>(
                        TextResources.getString("captions.add_offer.choose_category"),
                        variants);

                Object newCat = dlg.showModal();

                if (newCat != null) {
                    labelCategory.setText(newCat.toString());

                    // Picking a shop category stores its id for the import; picking the
                    // new-category entry clears existingCategory.
                    if (newCat instanceof CatNameWrapper) {
                        existingCategory = ((CatNameWrapper) newCat).category.getShopCatId();
                    } else {
                        existingCategory = null;
                    }
                }
            }
        });
    }

    /**
     * Forward is allowed only when the price label has text; the catalog path clears it, so an
     * import needs a price first.
     */
    protected void enableForwardButton() {
        btnGoForward.setEnabled(!labelPrice.getText().isEmpty());
    }

    /**
     * run() sends two requests in order: it enables the offer on the shop's channel, then fetches
     * it again by the trimmed barcode so refreshOffer can store its current state.
     */
    protected void enableExistingOffer() {
        BackgroundOperation.runBackground(new BackgroundOperation<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                // enabling offer
                transactionManager.sendRequest(new EnableExistingOfferRequest(shopManager.getChannelId(), existingOfferId));

                // refreshing and get offer id
                GetOfferByBarcodeResponse offerResponse = transactionManager.sendRequest(new GetOfferByBarcodeRequest(shopManager.getProfileId(), labelBarcode.getText().trim()));
                // The id comes from the refreshed offer, so success() looks up item details under
                // the id now held by ShopManager.
                existingOfferId = refreshOffer(offerResponse.result);

                return true;
            }

            @Override
            public void success(Boolean value) {
                DtoShopItemDetails item = shopManager.getItemDetails(existingOfferId);

                // addToBasket puts one unit of the item in the basket and opens the basket;
                // navigateTo opens the item's screen; any other action goes back.
                if (context.getActionAfter() == AddOfferContext.ActionAfter.addToBasket) {
                    basketModel.addItem(item, 1);
                    navigator.navigateTo(TsoScreen.basket, new BasketContext());
                } else if (context.getActionAfter() == AddOfferContext.ActionAfter.navigateTo) {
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
     * Reloads the channel's categories into ShopManager, skipping the update when the response has
     * no result, then files the offer under each of its category ids (each parsed from a string)
     * and returns the offer id.
     */
    protected String refreshOffer(GetOfferByBarcodeResponse.ShopOffer offer) throws TransactionException {
        ShopCategoriesResponse cats = transactionManager.sendRequest(new GetShopCategoriesRequest(shopManager.getChannelId()));
        if (cats.result != null) {
            shopManager.updateCategories(cats.result);
        }

        for (String cat : offer.categories) {
            shopManager.updateOfferFromServer(Integer.parseInt(cat), offer);
        }

        return offer.id;
    }

    /**
     * Turns the price label back into a BigDecimal at the main currency's scale: the parsed double
     * is multiplied by 10 to the power of the default fraction digits, rounded to a long and used
     * as the unscaled value. For example, a label parsing to 12.34 with 2 fraction digits gives
     * round(1234.0) = 1234, i.e. 12.34 at scale 2, without the binary error of the raw double. An
     * empty label or a parse failure gives zero, the latter logged as a warning.
     */
    protected BigDecimal getCurrentAmount() {

        if (labelPrice.getText().isEmpty()) {
            return BigDecimal.ZERO;
        }

        NumberFormat fmt = NumberFormat.getCurrencyInstance();
        fmt.setCurrency(currencyManager.getMainCurrency());

        try {
            BigDecimal result = new BigDecimal(
                    BigInteger.valueOf(Math.round(fmt.parse(labelPrice.getText()).doubleValue() * Math.pow(10, currencyManager.getMainCurrency().getDefaultFractionDigits()))),
                    currencyManager.getMainCurrency().getDefaultFractionDigits()
                    );

            return result;
        } catch (ParseException e) {
            Main.logger.warn("Unexpected error", e);
            return BigDecimal.ZERO;
        }
    }

    /**
     * The price is read once, before the request is built, and is final so run() can use it. The
     * import sends the catalog id, price, the shop's device id and existingCategory, and
     * refreshOffer caches the returned offer.
     */
    protected void importOfferByBarcode() {
        final BigDecimal price = getCurrentAmount();

        BackgroundOperation.runBackground(new BackgroundOperation<String>() {
            @Override
            public String run() throws Exception {
                ImportOfferResponse importResponse = transactionManager.sendRequest(new ImportOfferRequest(importedBarcodeId, price, config.getShop().getDeviceId(), existingCategory));
                String offerId = refreshOffer(importResponse.result);

                return offerId;
            }

            @Override
            public void success(String offerId) {
                DtoShopItemDetails item = shopManager.getItemDetails(offerId);

                // Same navigation choice as after enabling an existing offer.
                if (context.getActionAfter() == AddOfferContext.ActionAfter.addToBasket) {
                    basketModel.addItem(item, 1);
                    navigator.navigateTo(TsoScreen.basket, new BasketContext());
                } else if (context.getActionAfter() == AddOfferContext.ActionAfter.navigateTo) {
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

    /**
     * Every lookup result from a previous barcode is cleared first, since the click handlers and
     * the forward button act on them; forward stays disabled until a lookup or a price entry
     * enables it.
     */
    @Override
    public void showScreen(AddOfferContext context) {
        super.showScreen(context);

        // resetting cached values
        this.existingCategory = null;
        this.existingOfferId = null;
        this.newCategoryName = null;
        this.importedBarcodeId = null;

        this.context = context;
        labelBarcode.setText(context.getBarcode());
        labelName.setText("");
        labelCategory.setText("");
        labelPrice.setText("");
        htmlDescription.setHtml("");

        existingOfferId = null;
        btnGoForward.setEnabled(false);

        revalidateRecursive();

        // we need to check for offer presence first
        checkOfferPresence();
    }

    /**
     * Asks the shop for an offer with this barcode. A TransactionException with code 109 becomes a
     * null result, which success() treats as a miss and hands to the catalog search; any other
     * failure is rethrown, shown as an error, and the screen goes back.
     */
    private void checkOfferPresence() {
        BackgroundOperation.runBackground(new BackgroundOperation<GetOfferByBarcodeResponse>() {
            @Override
            public GetOfferByBarcodeResponse run() throws Exception {
                try {
                    GetOfferByBarcodeResponse resp = transactionManager.sendRequest(new GetOfferByBarcodeRequest(shopManager.getProfileId(), labelBarcode.getText()));
                    return resp;
                } catch (TransactionException e) {
                    if (e.getCode() == 109) {
                        // no such barcode found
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
                    // The price is formatted in the currency named by the offer's currency_id.
                    NumberFormat priceFormat = NumberFormat.getCurrencyInstance();
                    priceFormat.setCurrency(Currency.getInstance(response.result.currency_id));

                    labelPrice.setText(priceFormat.format(new BigDecimal(response.result.price)));
                    labelName.setText(response.result.name);

                    htmlDescription.setHtml(response.result.description);

                    // Only the first category is shown; the label stays empty when the offer has
                    // none or when the id is not in the shop cache.
                    if (response.result.categories != null && response.result.categories.length > 0) {
                        DtoShopCategory cat = shopManager.getCategory(Integer.parseInt(response.result.categories[0]));

                        if (cat != null) {
                            labelCategory.setText(cat.getName());
                        }
                    }

                    existingOfferId = response.result.id;

                    // An existing offer already has a price, so forward is enabled at once.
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
     * Looks the barcode up in the catalog. Title and description fill the labels, and the price is
     * cleared so the operator must set one. The catalog category name is matched against the shop
     * categories: on a match its id goes to existingCategory, otherwise the name is kept in
     * newCategoryName and shown through the new_category caption. A failure shows an error and
     * leaves the screen.
     */
    protected void findOfferInCatalog() {
        BackgroundOperation.runBackground(new BackgroundOperation<FindOfferByBarcodeResponse>() {
            @Override
            public FindOfferByBarcodeResponse run() throws Exception {
                return transactionManager.sendRequest(new FindOfferByBarcodeRequest(labelBarcode.getText()));
            }

            @Override
            public void success(FindOfferByBarcodeResponse response) {
                importedBarcodeId = response.result.id;

                labelPrice.setText("");
                labelName.setText(response.result.title);
                htmlDescription.setHtml(response.result.description);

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

    @Override
    protected boolean isBasketActive() {
        return false;
    }

    @Override
    protected boolean isSearchActive() {
        return false;
    }

    @Override
    protected boolean isWalletActive() {
        return false;
    }

    @Override
    protected boolean isBellActive() {
        return false;
    }

    @Override
    protected boolean isBarcodeListener() {
        return false;
    }
}
