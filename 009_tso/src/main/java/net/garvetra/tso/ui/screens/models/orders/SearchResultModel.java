/*
 * Feeds the list of found orders into a popup whose rows are cloned from a template panel, one row
 * per order. setResults swaps in a new list and fires a data-changed event. The row count then
 * comes from getCloneCount, and prepareComponent fills each row's labels and binds a click action
 * to it. Clicking a row closes the order search popups, marks that order as viewed in the
 * new-orders counter model and opens the order check screen for it.
 */
package net.garvetra.tso.ui.screens.models.orders;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.CheckOrderContext;
import net.garvetra.tso.ui.utils.UiUtils;

@UiModel(value = "order.searchResult")
public class SearchResultModel
        extends DefaultUiModel
        implements ComponentsCloningModel, ActionListener
{

    /**
     * Ids of the labels looked up inside each cloned row; the row template needs a label with each
     * id, or the casts and setText calls in prepareComponent fail.
     */
    private static final String ITEM_DATE = "item.date";
    private static final String ITEM_CUSTOMER_EMAIL = "item.customer.email";
    private static final String ITEM_CUSTOMER_PHONE = "item.customer.phone";
    private static final String ITEM_CUSTOMER_NAME = "item.customer.name";
    private static final String ITEM_PRICE = "item.price";
    private static final String ITEM_NAME = "item.name";
    private static final String ITEM_PHOTO = "item.photo";

    /**
     * Holds the very list passed to setResults, and the row count follows its size.
     */
    public List<OrderInfoModel> searchResult = new ArrayList<>();

    @UiAutowire
    private ShopManager shopManager;

    @UiAutowire
    private ScreenNavigator navigator;

    NumberFormat fmt = NumberFormat.getCurrencyInstance();

    SimpleDateFormat sdf;

    /**
     * Both formatters are built once here and reused for every row; SimpleDateFormat is not
     * thread-safe, so rows must be prepared from one thread at a time.
     */
    public SearchResultModel() {
        fmt = CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency());
        sdf = new SimpleDateFormat("dd/MM/yyyy");
    }

    @Override
    public void actionPerformed(ActionEvent e) {

    }

    /**
     * Firing CHANGED_DATA after the swap makes the popup rebuild its rows from the new list.
     */
    public void setResults(List<OrderInfoModel> items) {
        searchResult = items;
        fireModelChanged(ModelChangedEvent.CHANGED_DATA);
    }

    @Override
    public int getCloneCount() {
        return searchResult.size();
    }

    @Override
    public void prepareComponent(int index, UiComponent component) {
        System.out.println("SearchResultModel prepareComponent");
        OrderInfoModel searchedItem = searchResult.get(index);

        TsoPanel foundItem = (TsoPanel)component;
        // Gives each row its own tab group name, e.g. index 3 gives "result_3".
        foundItem.getScheme().setTabGroup("result_"+index);

        UiLabel labelPicture = (UiLabel)foundItem.getById(ITEM_PHOTO);
        UiLabel labelName = (UiLabel)foundItem.getById(ITEM_NAME);
        UiLabel labelCustomerName = (UiLabel)foundItem.getById(ITEM_CUSTOMER_NAME);
        UiLabel labelCustomerPhone = (UiLabel)foundItem.getById(ITEM_CUSTOMER_PHONE);
        UiLabel labelCustomerEmail = (UiLabel)foundItem.getById(ITEM_CUSTOMER_EMAIL);
        UiLabel labelOrderDate = (UiLabel)foundItem.getById(ITEM_DATE);
        UiLabel labelPrice = (UiLabel)foundItem.getById(ITEM_PRICE);

        OrderInfoModel item = searchedItem;

        // Without a client the three customer labels keep their template text; with a client, a
        // null field shows as empty, and phone and email get a "* " prefix, e.g. phone 555 shows
        // "* 555".
        if(item.client != null) {
            labelCustomerName.setText(item.client.name != null ? item.client.name : "");
            labelCustomerPhone.setText(item.client.phone != null ? "* "+item.client.phone : "");
            labelCustomerEmail.setText(item.client.email != null ? "* "+item.client.email : "");
        }

        labelOrderDate.setText(sdf.format(item.creationDate));

        // Order rows always show the shop's placeholder picture.
        labelPicture.setImageIcon(shopManager.getNullPicture());

        labelName.setText(item.orderNumber);
        labelPrice.setText(fmt.format(item.amount));

        // Packs both numbers into one command, e.g. short number 17 and order number A-100 give
        // "17|A-100"; orderAction splits it on the bar.
        String actionCommand = item.shortNumber+"|"+item.orderNumber;

        UiUtils.setActionForControls(foundItem, orderAction, actionCommand);
    }

    /**
     * The lambda reads navigator when it runs, not when it is created, so the value injected after
     * construction is the one used.
     */
    ActionListener orderAction = e -> {
        navigator.hidePopup("popup.orders.keyboard");
        navigator.hidePopup("popup.orders.ordernumber.keyboard");
        navigator.hidePopup("popup.order.searchResult");

        String tokens[] = e.getActionCommand().split("\\|");

        // The order is marked as viewed in the shared counter model before navigation starts.
        NewOrdersCountModel model = (NewOrdersCountModel)net.garvetra.tso.core.MainFrame.findModel("newOrdersCountModel");
        model.changeStatusToViewed(tokens[1]);

        // tokens[0] is the short number and tokens[1] the order number, in the order
        // prepareComponent packed them.
        navigator.navigateTo(TsoScreen.checkOrder, new CheckOrderContext(tokens[0], tokens[1]));
    };

    @Override
    public void updateComponentState(int index, UiComponent component) {

    }

}
