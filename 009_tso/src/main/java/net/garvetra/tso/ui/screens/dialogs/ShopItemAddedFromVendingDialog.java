/*
 * Shows which vending box holds a picked item, with the item's name, picture and price, and adds
 * one unit to the basket when the user confirms. The constructor writes the box number into the
 * item's cell number. It also wires the OK button to close with true. endModal then loads the
 * item's details by offer id and adds them with quantity one. Closing with false or null adds
 * nothing.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;
import java.math.BigDecimal;
import java.text.NumberFormat;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.components.MouseInterceptor;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.utils.UiUtils;

public class ShopItemAddedFromVendingDialog extends UiPopupBox<Boolean>
        implements MouseInterceptor {

    private final static String LABEL_HEADER = "label.header";
    private final static String BTN_OK = "btn.ok";
    private final static String LABEL_PRICE = "label.price";
    private final static String LABEL_PICTURE = "label.picture";
    private final static String LABEL_NAME = "label.name";
    /**
     * Built once per class from the main currency and used by all instances.
     */
    private static NumberFormat formatter = CurrencyManager
            .getCurrencyFormat(CurrencyManager.getMainCurrency());
    private ShopManager shopManager = Main.findService(ShopManager.class);
    private BasketModel basketModel = (BasketModel) Models
            .findModel("app.basket");
    private DtoShopItem shopItem;

    protected ShopItemAddedFromVendingDialog(XmlPanel scheme,
                                             int autocloseSeconds) {
        super(scheme, autocloseSeconds);
    }

    public ShopItemAddedFromVendingDialog(DtoShopItem shopItem, String boxNumber) {
        this(shopItem, boxNumber, null);
    }

    /**
     * The given item object itself receives the box number, so the caller's object is changed by
     * setCellNumber.
     */
    public ShopItemAddedFromVendingDialog(DtoShopItem shopItem, String boxNumber, String btnOkText) {
        // The layout comes from "popup.shop.item.in.cart", with 15 as the autoclose seconds.
        this(UiResources.getPanel("popup.shop.item.in.cart"), 15);
        this.shopItem = shopItem;
        this.shopItem.setCellNumber(boxNumber);
        panel.setBackground(new Color(0, 0, 0, 80));
        ((UiLabel) panel.getById(LABEL_HEADER))
                .setText(TextResources.getString("captions.item.in.box", boxNumber));
        ((UiLabel) panel.getById(LABEL_NAME))
                .setText(shopItem.getName());

        ((UiLabel) panel.getById(LABEL_PICTURE)).setImageIcon(shopManager
                .getItemPicture(shopItem));
        ((UiLabel) panel.getById(LABEL_PRICE))
                .setText(formatter.format(shopItem.getPrice()));

        UiButton btnOk = (UiButton) panel.getById(BTN_OK);

        // The controls wired here close with false, which leaves the basket untouched; the OK
        // button gets its own listener that closes with true.
        UiUtils.setActionForControls(panel, e -> endModal(false),
                "", btnOk);

        btnOk.addActionListener(e -> endModal(true));
        // A null text keeps the caption defined by the panel layout.
        if (btnOkText != null)
            btnOk.setText(btnOkText);
    }

    @Override
    public void endModal(Boolean result) {
        // The popup is closed before the basket changes, and the details are fetched by offer id
        // rather than taken from the shown item.
        super.endModal(result);
        // Checking for null first avoids unboxing a null Boolean.
        if(result != null && result) {
            DtoShopItemDetails dsi = shopManager.getItemDetails(shopItem.getOfferId());
            basketModel.addItem(dsi, BigDecimal.ONE);
        }
    }

}
