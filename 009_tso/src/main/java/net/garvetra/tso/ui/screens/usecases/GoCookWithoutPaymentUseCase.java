/*
 * Adds one unit of an offer to the shared basket and turns it into a free order without taking
 * money. The pay method for that order copies currency, commission and slug from the configured
 * cash method but carries the promo pay-type id and its own title. The order built by the pays
 * manager is handed straight to the paid-by-cash screen. The basket model is looked up once and
 * kept in a static field that every call shares.
 */
package net.garvetra.tso.ui.screens.usecases;

import java.math.BigDecimal;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.screens.BasePayTypeChooseScreen;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.models.BasketModel;

public class GoCookWithoutPaymentUseCase
{
    /**
     * Service handles are resolved once, when the class is initialised, and reused by every call.
     */
    static ShopManager shopManager = Main.findService(ShopManager.class);
    static PaysManager paysMan = Main.findService(PaysManager.class);
    static ScreenNavigator navigator = Main.findService(ScreenNavigator.class);
    /**
     * Filled on the first getBasket call and then kept for the life of the class.
     */
    static BasketModel basket;
    
    public static void execute(String offerId)
    {
        DtoShopItemDetails item = shopManager.getItemDetails(offerId);
        // The quantity is always one, so repeated calls add further units of the same offer.
        getBasket().addItem(item, BigDecimal.ONE);
        
        try
        {
            XmlPayMethod currentCashMethod = paysMan.getCashPayMethod();
            // A fresh method object is built so the shared cash method is not altered when its id
            // and title are replaced.
            XmlPayMethod payMethod = new XmlPayMethod();
            
            payMethod.setCurrency(currentCashMethod.getCurrency());
            payMethod.setCommission(currentCashMethod.getCommission());
            payMethod.setSlug(currentCashMethod.getSlug());
            payMethod.setId(BasePayTypeChooseScreen.TypesListModel.PAY_BY_PROMO);
            payMethod.setTitle("Без оплаты");
            
            // The context lists the basket items in the main currency with both amounts zero,
            // since nothing is paid.
            PayBasketContext context = new PayBasketContext(getBasket().getItems(), 
                CurrencyManager.getMainCurrency(), BigDecimal.ZERO, BigDecimal.ZERO);
            context.model = getBasket();
            
            navigator.navigateTo(TsoScreen.paidByCash, paysMan.createFreeItemsOrder(context, payMethod));
            // Runs only after the order is created; on TransactionException the basket is cleared
            // in the catch block.
            getBasket().clear();
        }
        catch (TransactionException ex)
        {
            getBasket().clear();
            // The basket is emptied before the error is shown, so a failed free order leaves no
            // item behind.
            MainFrame.displayErrorMessage("Pay free items", ex);
        }
    }
    
    static BasketModel getBasket()
    {
        // Only the first call does the model lookup; later calls return the cached reference.
        if (basket == null)
            basket = (BasketModel)Models.findModel("app.basket");
        
        return basket;
    }
}
