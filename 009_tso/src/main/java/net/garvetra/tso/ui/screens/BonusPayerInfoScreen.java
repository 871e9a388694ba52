/*
 * Declares a bonus payer info screen that takes a PaymentMethodContext and switches off the
 * basket, search, wallet and back/home controls. It exposes its context through
 * PaymentHeaderScreen. Nested types hold bonus order rows (date, title, amount, currency) and a
 * scrollable model whose item count is the size of its row list. That model's component hooks are
 * empty.
 */
package net.garvetra.tso.ui.screens;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;

import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.model.DefaultScrollableModel;
import net.garvetra.tso.ui.screens.context.PaymentMethodContext;

@UiTsoPanel("screen.bonusPayerInfo")
public class BonusPayerInfoScreen extends BaseScreen<PaymentMethodContext> implements PaymentHeaderScreen {

    public BonusPayerInfoScreen() {
        super(TsoScreen.bonusPayerInfo);
    }

    @Override
    public PaymentMethodContext getCurrentContext() {
        // Returns the context field inherited from BaseScreen.
        return this.context;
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


    /**
     * An immutable bonus order row whose four values are set only in the constructor.
     */
    public static class BonusOrderItem {

        private Date date;
        private String title;
        private BigDecimal amount;
        private Currency currency;

        public BonusOrderItem(Date date, String title, BigDecimal amount, Currency currency) {
            this.date = date;
            this.title = title;
            this.amount = amount;
            this.currency = currency;
        }

    }

    public static class LastOrdersModel extends DefaultScrollableModel
    {

        /**
         * getTotalItems reports the size of this list, which starts empty.
         */
        private List<BonusOrderItem> items = new ArrayList<>();

        @Override
        public int getTotalItems() {
            return items.size();
        }

        @Override
        public void prepareComponent(int nItem, UiComponent component) {
        }

        @Override
        public void updateComponentState(int nItem, UiComponent component) {
        }
    }

    @Override
    protected boolean isBackAndHomeExists() {
        return false;
    }

}
