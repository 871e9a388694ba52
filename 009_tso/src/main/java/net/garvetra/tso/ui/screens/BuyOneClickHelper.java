package net.garvetra.tso.ui.screens;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.AlcoholManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.AlcoholInfo;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.screens.context.QuickBuyContext;
import net.garvetra.tso.ui.screens.dialogs.ScanEGAISDialog;
import net.garvetra.tso.ui.screens.models.BaseItemModel;
import net.garvetra.tso.ui.utils.CheckPaymentAndGo;

/**
 * Starts a one-click purchase from an item model. It first checks that alcohol sales are allowed,
 * then collects EGAIS codes for alcohol items through a dialog, then checks vending stock when
 * vending is enabled, and finally passes a QuickBuyContext to CheckPaymentAndGo. Any failed check
 * or a cancelled dialog stops the purchase before payment. The services are looked up once, when
 * the class is initialized, so Main must already provide them the first time this class is used.
 */
public abstract class BuyOneClickHelper {
    
    private static ShopManager shopManager = Main.findService(ShopManager.class);
    private static VendingManager vendingManager = Main.findService(VendingManager.class);
    private static AlcoholManager alcoManager = Main.findService( AlcoholManager.class );
    private static ScreenNavigator navigator = Main.findService(ScreenNavigator.class);

    public static void buyInOneClick( BaseItemModel itemModel ) {
        // check alcohol
        if( itemModel.getItemDetails().getOfferType().isAlcohol() && ! alcoManager.isAlcoholAllowed() ) {
            MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.alcohol_disabled"), BoxButton.getBtnOk());
            return;
        }
        // ask for EGAIS codes if needed
        Set<AlcoholInfo> alco = new HashSet<>(); 
        if( itemModel.getItemDetails().getOfferType().isAlcohol() ) {
            // The dialog receives the requested quantity. A null result means the user cancelled,
            // so nothing is bought.
            @SuppressWarnings("unchecked") Set<String> alcoCodes = (Set<String>)(new ScanEGAISDialog(itemModel.getQuantity().doubleValue(), null).showModal());
            if(alcoCodes == null) return;
            
            List<String> ean = shopManager.getItemBarcodes(itemModel.getItemDetails());
            for(String code : alcoCodes ) {
                // One AlcoholInfo is created per scanned code, carrying the item's first barcode
                // (or an empty string when it has none) and the item price.
                alco.add(new AlcoholInfo( code, ean.isEmpty()? "" : ean.get(0), 
                                              itemModel.getItemDetails().getPrice(), null));
            }
        }
        if (vendingManager.isVendingEnabled()) {
            int available = vendingManager.countAvailableItems(itemModel.getItemDetails());
            // Example: if 2 items are available and 3 are requested, the shortage message names
            // the item and the 2 available, and the purchase stops.
            if( available < itemModel.getQuantity().doubleValue() ) {
                MessageBox.show(TextResources.getString("captions.sorry"), 
                        TextResources.getString("msg.vending.not_enough", itemModel.getItemDetails().getName(), available), BoxButton.getBtnOk());
                return;
            }
        }

        CheckPaymentAndGo.goPayment( new QuickBuyContext( itemModel.getItemDetails(), itemModel.getQuantity(), alco ) );
    }
}
