/*
 * Lets a cashier type an amount on a keypad and have a random basket composed whose total equals
 * it exactly, then passes that basket to the cashier input screen. Typed digits build amount in
 * the main currency's minor units, and the size label holds how many kinds of goods to use, kept
 * by the plus and minus buttons within the configured bounds. Pressing recalc loads every catalog
 * item's details, and randomPick splits the whole part of the amount over items priced at exactly
 * one unit and the fraction over one item priced at one minor unit. The picks live in
 * RandomizerModel, which feeds the cloned rows of the items list, and goForward copies them into
 * the basket model. Amount, picks and size travel in a RandomizerContext so showScreen can restore
 * them.
 */
package net.garvetra.tso.ui.screens;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.context.CashierContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.RandomizerContext;
import net.garvetra.tso.ui.screens.models.BasketModel;

@UiTsoPanel("screen.randomizer")
public class RandomizerScreen extends BaseScreen<RandomizerContext> implements KeyboardListener
{
    /**
     * Id of the panel whose rows are cloned from RandomizerModel; it is revalidated after each
     * pick so the rows match the model.
     */
    private static final String PANEL_ITEMS_LIST = "panel.itemsList";
    /**
     * Smallest quantity drawn for a whole-unit item in randomPick; once the remaining units are at
     * or below it, they all go to one item.
     */
    private static final long MIN_QUANTITY = 3;
    @UiPanelComponent(id = "btn.recalc")
    private UiButton btnRecalc;
    @UiPanelComponent(id = "btn.goForward")
    private UiButton btnGoForward;
    @UiPanelComponent(id = "btn.size.minus")
    private UiButton btnLessSize;
    @UiPanelComponent(id = "btn.size.plus")
    private UiButton btnMoreSize;
    @UiPanelComponent(id = "label.size")
    private UiLabel labelRndSize;
    @UiPanelComponent(id = "edit.amount")
    private UiTextField textAmount;
    @UiModel
    private RandomizerModel randomizerModel;
    @UiModel
    private BasketModel basketModel;
    @UiAutowire
    private ShopManager shopManager;
    @UiAutowire
    private CurrencyManager currencyManager;
    /**
     * Entered amount in minor units of the main currency, e.g. 12345 means 123.45 when the
     * currency has two fraction digits.
     */
    private long amount;
    /**
     * Shared by the size draw in showScreen and the quantity draws in randomPick.
     */
    private Random random = new Random(System.currentTimeMillis());

    public RandomizerScreen()
    {
        super(TsoScreen.randomizer);
        new KeypadHelper(this, getPanel("pays.keypad"));
        // The size label is the only store of the kind count, so each click parses it; the step is
        // taken only while below the configured maximum, so at the maximum a click does nothing.
        btnMoreSize.addActionListener(
                (e) -> {
                    int n = Integer.parseInt(labelRndSize.getText());
                    if (n < config.getRandomizer().getMax())
                    {
                        n++;
                        labelRndSize.setText(Integer.toString(n));
                        labelRndSize.repaint();
                    }
                }
                                     );
        // Mirror of the plus button: decrements only while above the configured minimum.
        btnLessSize.addActionListener(
                (e) -> {
                    int n = Integer.parseInt(labelRndSize.getText());
                    if (n > config.getRandomizer().getMin())
                    {
                        n--;
                        labelRndSize.setText(Integer.toString(n));
                        labelRndSize.repaint();
                    }
                }
        );
        btnRecalc.addActionListener(
                (e) -> recalculateItems()
        );
        btnGoForward.addActionListener(
                (e) -> goForward()
                );

    }

    /**
     * Replaces the basket contents with the picked items, pairing each item with the quantity at
     * the same index, and hands the basket to the cashier input screen inside a pay-basket
     * context.
     */
    protected void goForward()
    {
        basketModel.clear();
        for (int i = 0; i < randomizerModel.items.size(); i++)
        {
            basketModel.addItem(randomizerModel.items.get(i), BigDecimal.valueOf(randomizerModel.quantities.get(i)));
        }
        navigator.navigateTo(TsoScreen.cashierInput, new CashierContext(new PayBasketContext(basketModel)));
    }

    protected void recalculateItems()
    {
        // Requested kind count from the label, capped at the catalog size, e.g. asking 5 with 3
        // catalog items picks from 3.
        int kinds = Integer.parseInt(labelRndSize.getText());
        // the catalog lists short items; the basket takes their details
        List<DtoShopItemDetails> allItems = new ArrayList<>();
        // Reads the whole catalog as one page, from index 0 over the total count, and fetches each
        // item's details by its offer id.
        for (DtoShopItem item : shopManager.getAllItems(0, shopManager.getTotalItems()))
        {
            allItems.add(shopManager.getItemDetails(item.getOfferId()));
        }
        if (allItems.size() < kinds)
        {
            kinds = allItems.size();
        }
        Map<DtoShopItemDetails, Integer> items = randomPick(allItems, kinds);
        // A null pick means the amount cannot be built from the catalog; the old picks are dropped
        // and going forward is blocked so no stale basket is passed on.
        if (items == null)
        {
            MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.cashier.cannot_randomize"), BoxButton.getBtnOk());
            randomizerModel.clearItems();
            btnGoForward.setEnabled(false);
            getPanel(PANEL_ITEMS_LIST).revalidateRecursive();
            getPanel(PANEL_ITEMS_LIST).revalidate();
            return;
        }
        randomizerModel.setItems(items);
        btnGoForward.setEnabled(true);
        getPanel(PANEL_ITEMS_LIST).revalidateRecursive();
        getPanel(PANEL_ITEMS_LIST).revalidate();
    }

    // Splits the amount between items priced at one unit and one item priced at the minimal unit for the fraction
    private Map<DtoShopItemDetails, Integer> randomPick(List<DtoShopItemDetails> allItems, int itemsCount)
    {
        Map<DtoShopItemDetails, Integer> result = new HashMap<>();
        // Only items priced exactly one major unit (big) or exactly one minor unit (small) are
        // used; any other price is skipped, since quantities alone must reproduce the amount.
        List<DtoShopItemDetails> big = new ArrayList<>(), small = new ArrayList<>();
        Currency currency = CurrencyManager.getMainCurrency();
        // One minor unit is 1/10^digits, e.g. 0.01 for two fraction digits; compareTo is used
        // below so that 1.00 and 1 still count as equal.
        BigDecimal kopeyka = BigDecimal.ONE.divide(BigDecimal.TEN.pow(currency.getDefaultFractionDigits()));
        for (DtoShopItemDetails item : allItems)
        {
            if (item.getPrice().compareTo(BigDecimal.ONE) == 0)
            {
                big.add(item);
            }
            else
            {
                if (item.getPrice().compareTo(kopeyka) == 0)
                {
                    small.add(item);
                }
            }
        }
        // Shuffling makes the head of each list a random item; the loop then takes items from the
        // head.
        Collections.shuffle(big);
        Collections.shuffle(small);
        if (big.isEmpty())
        {
            return null;
        }
        // Splits the amount into whole and minor units, e.g. 12345 with two digits gives 123 and
        // 45.
        long integerAmount = amount / (long) Math.pow(10, currency.getDefaultFractionDigits());
        long fractionAmount = amount - integerAmount * (long) Math.pow(10, currency.getDefaultFractionDigits());
        if (small.isEmpty() && (fractionAmount != 0))
        {
            return null;
        }
        // A non-zero fraction takes one kind slot: 4 kinds, 10 big items and fraction 45 give 3
        // whole-unit kinds, while 1 kind with a fraction gives 0 and the pick fails.
        int intGoodsCount = Math.min(itemsCount, big.size()) - ((fractionAmount == 0)? 0 : 1);
        if (intGoodsCount < 1)
        {
            return null;
        }
        long restAmount = integerAmount;
        // The whole-unit quantities always sum to integerAmount. A zero remainder adds no item.
        for (int i = 0; i < intGoodsCount; i++)
        {
            // The last slot, or a remainder of at most MIN_QUANTITY, takes all remaining units;
            // get(0) is still unused because earlier iterations removed theirs. For 5 units over 3
            // kinds the first draw is 3, leaving 2 for the next item.
            if (
                    i == intGoodsCount - 1
                    || restAmount <= MIN_QUANTITY
               )
            {
                if (restAmount > 0)
                {
                    result.put(big.get(0), (int) restAmount);
                }
                break;
            }
            // The bound is kept at least 1, since nextInt rejects 0 when restAmount is below the
            // number of kinds still to fill. For 123 over 3 kinds, the first n is between 3 and 43.
            int n = (int)Math.min(restAmount, random.nextInt(Math.max(1, (int)restAmount / (intGoodsCount - i))) + MIN_QUANTITY);
            // n is capped at restAmount, so restAmount never goes negative.
            restAmount -= n;
            result.put(big.remove(0), n);
        }
        // The whole fraction goes to one minor-unit item, e.g. 45 pieces at 0.01.
        if (fractionAmount > 0L)
        {
            result.put(small.remove(0), (int)fractionAmount);
        }
        return result;
    }

    @Override
    public RandomizerContext getCurrentContext()
    {
        // Saves the amount as a decimal, the current picks and the size, which showScreen can
        // later restore.
        return new RandomizerContext(getCurrentAmount(), randomizerModel.getBasketItems(),
                Integer.parseInt(labelRndSize.getText()));
    }

    @Override
    public void showScreen(RandomizerContext context)
    {
        super.showScreen(context);
        btnGoForward.setEnabled(false);
        // Converts the context amount into the minor-unit form that the keypad callbacks edit.
        amount = currencyManager.toMPE(CurrencyManager.getMainCurrency(), context.getAmount());
        updateAmount();
        // A size of -1 means none was kept, so one is drawn between the configured min and max
        // inclusive, e.g. min 2 and max 5 give nextInt(4)+2, so 2 to 5.
        if (context.getSize() != -1)
        {
            labelRndSize.setText(Integer.toString(context.getSize()));
        }
        else
        {
            labelRndSize.setText(Integer.toString(
                    random.nextInt(
                            config.getRandomizer().getMax() - config.getRandomizer().getMin() + 1)
                            + config.getRandomizer().getMin()
            ));
        }
        // A saved basket is shown again and may go forward without recalculating; otherwise the
        // list starts empty and forward stays disabled.
        if (! context.getBasket().isEmpty())
        {
            randomizerModel.setItems(context.getBasket());
            btnGoForward.setEnabled(true);
        }
        else
        {
            randomizerModel.clearItems();
        }
        revalidateRecursive();
    }

    private BigDecimal getCurrentAmount()
    {
        Currency c = CurrencyManager.getMainCurrency();
        // Uses the fraction digits as scale, e.g. 12345 with scale 2 is 123.45.
        return new BigDecimal(BigInteger.valueOf(amount), c.getDefaultFractionDigits());
    }

    private void updateAmount()
    {
        Currency c = CurrencyManager.getMainCurrency();
        NumberFormat fmt = CurrencyManager.getCurrencyFormat(c);
        // Forcing the fraction digits keeps trailing zeros, so 12300 shows as 123.00 rather than
        // 123.
        fmt.setMinimumFractionDigits(c.getDefaultFractionDigits());
        String txt = fmt.format(amount / Math.pow(10, c.getDefaultFractionDigits()));
        textAmount.setText(txt);
        textAmount.repaint();
    }

    @Override
    protected boolean isBasketActive()
    {
        return false;
    }

    @Override
    protected boolean isSearchActive()
    {
        return true;
    }

    @Override
    protected boolean isBarcodeListener()
    {
        return false;
    }

    @Override
    public void onCharacterTyped(char ch)
    {
        // Only digits extend the amount; each shifts the value one decimal place left, e.g. 123
        // (1.23) plus 4 gives 1234 (12.34).
        if (!Character.isDigit(ch))
        {
            return;
        }
        amount = amount * 10 + (ch - '0');
        updateAmount();
    }

    @Override
    public void onBackspace()
    {
        // Drops the last digit typed, e.g. 1234 becomes 123; zero stays zero.
        amount /= 10;
        updateAmount();
    }

    @Override
    public void onEnterPressed()
    {
    }

    /**
     * Holds the picks in two parallel lists where quantities at index i belongs to items at index
     * i; both setters replace the lists together and fire a data-changed event so the cloned rows
     * are rebuilt.
     */
    public static class RandomizerModel extends DefaultUiModel implements ComponentsCloningModel
    {
        private static final String LABEL_AMOUNT = "label.amount";
        private static final String LABEL_ITEM_NAME = "label.itemName";
        private static final String ITEM_LOGO = "item.logo";
        private List<DtoShopItemDetails> items = new ArrayList<>();
        private List<Integer> quantities = new ArrayList<>();
        /**
         * Looked up from the service registry when the model is built and used only for row
         * pictures.
         */
        private ShopManager shopManager = Main.findService(ShopManager.class);
        /**
         * Rebuilds the item-to-quantity map from the parallel lists for the screen context.
         */
        public Map<DtoShopItemDetails, Integer> getBasketItems()
        {
            Map<DtoShopItemDetails, Integer> res = new HashMap<>();
            for (int i = 0; i < items.size(); i++)
            {
                res.put(items.get(i), quantities.get(i));
            }
            return res;
        }
        public void clearItems()
        {
            items.clear();
            quantities.clear();
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }
        /**
         * Rows follow the given map's iteration order.
         */
        public void setItems(Map<DtoShopItemDetails, Integer> items)
        {
            this.items.clear();
            quantities.clear();
            for (Map.Entry<DtoShopItemDetails, Integer> e : items.entrySet())
            {
                this.items.add(e.getKey());
                quantities.add(e.getValue());
            }
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }


        @Override
        public int getCloneCount()
        {
            // One row is cloned per picked item.
            return items.size();
        }

        @Override
        public void prepareComponent(int nItem, UiComponent component)
        {
            // The row is expected to be a TsoPanel holding the logo, name and quantity ids above;
            // it gets the item's picture, name and quantity.
            TsoPanel panel = (TsoPanel) component;
            int q = quantities.get(nItem);
            DtoShopItemDetails item = items.get(nItem);
            ((UiLabel) panel.getById(ITEM_LOGO)).setImageIcon(
                    shopManager.getItemPicture(item));
            ((UiLabel) panel.getById(LABEL_ITEM_NAME)).setText(item.getName());
            ((UiLabel) panel.getById(LABEL_AMOUNT)).setText(Integer.toString(q));
            panel.revalidateRecursive();
        }

        @Override
        public void updateComponentState(int nItem, UiComponent component)
        {

        }
    }

    @Override
    protected boolean isBackAndHomeExists()
    {
        return true;
    }

}
