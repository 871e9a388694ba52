/*
 * Binds a product's SKU variants to a screen's option combo boxes, and keeps the screen's basket
 * buttons in step with whether the current selection names a real SKU. The constructor picks a
 * starting SKU, writes it into the item details and indexes every variant by its set of (type id,
 * option id) pairs. initSkuModels must run before changeVariant, because it stores the combo
 * models that changeVariant reads to build its lookup key. changeVariant then clones the item
 * details, applies the matched SKU, refreshes the article label and fires a model change, or
 * disables the buttons when nothing matches.
 */
package net.garvetra.tso.core.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.garvetra.tso.Main;
import net.garvetra.tso.Utils.Pair;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.ShopItemSkusManager;
import net.garvetra.tso.core.ShopItemSkusManager.ShopItemVariantType;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.dto.DtoShopItemSku;
import net.garvetra.tso.dto.OfferType;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.TsoPopupPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComboBox;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.screens.models.ProductVariantItem;
import net.garvetra.tso.ui.screens.models.ShopItemModel;
import net.garvetra.tso.ui.screens.models.ShopItemSkusListModel;
import net.garvetra.tso.ui.screens.models.basket.items.ShopBasketItem;

public class ProductSkuDataHelper
{
    private UiCompositePanel screenContext;
    @UiModel
    private ProductVariantItem itemModel;
    private static final ShopItemSkusManager skuManager = Main.findService(ShopItemSkusManager.class);
    /**
     * Every variant, keyed by the unordered set of its (type id, option id) pairs. A selection of
     * type 2 = 7 and type 1 = 5 therefore finds the SKU whose options are {1→5, 2→7}, whatever the
     * combo order. The map stays empty when the item details are null.
     */
    private Map<Set<Pair<Integer>>, DtoShopItemSku> availableSkus = new HashMap<Set<Pair<Integer>>, DtoShopItemSku>();
    /**
     * Reused lookup key: getProductKey clears and refills this same set on every call, so a
     * returned key is valid only until the next call.
     */
    private Set<Pair<Integer>> currentKey = new HashSet<Pair<Integer>>();
    private List<ShopItemSkusListModel> comboModels;
    /**
     * SKU chosen at construction. Its option values become each combo's default selection in
     * initSkuModels, and null starts every combo on the placeholder caption.
     */
    private DtoShopItemSku choseSkuItem;

    public ProductSkuDataHelper(TsoPanel screen, ProductVariantItem itemModel)
    {
        Main.logger.debug("ProductSkuDataHelper started");
        this.screenContext = screen;
        this.itemModel = itemModel;

        DtoShopItemDetails itemDetails = itemModel.getItemDetails();

        // Without details there is nothing to index: the SKU map stays empty, the starting SKU
        // stays null and the basket buttons are left as they were.
        if (itemDetails == null)
        {
            Main.logger.debug("ItemDetails is null. Return");
            return;
        }
        else
        {
            itemDetails.getOfferId();
        }

        // A ShopItemModel starts from the manager's default SKU; any other model keeps the variant
        // already stored in its details.
        if (itemModel instanceof ShopItemModel)
        {
            choseSkuItem = ShopItemSkusManager.getDefaultSku(itemDetails);
        }
        else
        {
            choseSkuItem = itemDetails.getVariant();
        }

        itemDetails.setVariant(choseSkuItem);
        availableSkus = createSkuList(ShopItemSkusManager.getAllVariants(itemDetails));

        enableBasketControls(true);
    }

    public void initSkuModels(List<UiComboBox> combos, List<ShopItemSkusListModel> comboModels)
    {
        initSkuModels(combos, comboModels, null);
    }

    public boolean isSkusExists()
    {
        return availableSkus.size() > 0;
    }

    /**
     * Hides and empties every combo and label and resets every model. It then shows one label,
     * combo and model per variant type, in the iteration order of the type map. Index i advances
     * once per type, so combos and comboModels, and labels when given, need at least that many
     * entries, and the entries used here must be non-null.
     */
    public void initSkuModels(List<UiComboBox> combos, List<ShopItemSkusListModel> comboModels, List<UiLabel> labels)
    {
        this.comboModels = comboModels;

        for (UiComboBox combo: combos)
        {
            if (combo != null)
            {
                combo.removeAll();
                combo.setVisible(false);
            }
        }

        if (labels != null)
        {
            for (UiLabel label: labels)
            {
                label.setVisible(false);
            }
        }

        for (ShopItemSkusListModel model: comboModels)
        {
            if (model != null)
            {
                model.reset();
            }
        }

        Map<Integer, ShopItemVariantType> skuTypes = skuManager.getProductVariantTypes(itemModel.getItemDetails());

        int i = 0;

        for (ShopItemVariantType type: skuTypes.values())
        {
            if (labels != null)
            {
                labels.get(i).setText(type.name);
                labels.get(i).setVisible(true);
            }

            // With a starting SKU, each combo preselects that SKU's option for the type's id and
            // shows its name. Otherwise it shows the generic choice caption with nothing selected.
            if (choseSkuItem != null)
            {
                comboModels.get(i).setTypeAndDefaultValue(type, choseSkuItem.getVariantOptions().get(type.id));
                combos.get(i).setText(comboModels.get(i).getSelectedSku().name);
            }
            else
            {
                comboModels.get(i).setTypeAndDefaultValue(type, null);
                combos.get(i).setText(TextResources.getString("captions.shop.sku.choice"));
            }

            combos.get(i++).setVisible(true);
        }
    }

    public Integer changeVariant()
    {
        Main.logger.info("Changing variant");

        try
        {
            // The setVariant call below acts on this clone rather than on the details object the
            // model held before. If cloning is unsupported, the exception is ignored and the
            // current details stay in place.
            itemModel.setItemDetails((DtoShopItemDetails) itemModel.getItemDetails().clone(), BigDecimal.ONE);
        }
        catch (CloneNotSupportedException e)
        {
        }

        // The key holds one pair per combo that has a selection. An incomplete selection therefore
        // gives a smaller set that matches no SKU whose key has more pairs, and the null branch
        // runs.
        DtoShopItemSku variant = availableSkus.get(getProductKey());

        if (variant != null)
        {
            Main.logger.info("Set new variant {}", variant);

            itemModel.getItemDetails().setVariant(variant);

            if (itemModel instanceof ShopBasketItem)
            {
                ((ShopBasketItem) itemModel).setVariantId(variant.getId());
            }

            String article = (itemModel.getItemDetails().getVariant() != null) ? itemModel.getItemDetails().getVariant().getArticle() : itemModel.getItemDetails().getShopOfferId();
            ((UiLabel)screenContext.getById("label.article")).setText(article);

            // Listeners are notified only after the variant and the article label are set, so
            // dependent content reads the new SKU.
            itemModel.fireModelChanged(ModelChangedEvent.CHANGED_DEPENDENT_CONTENT);
            enableBasketControls(true);

            return itemModel.getItemDetails().getVariant().getId();
        }
        else
        {
            // Only the item screen shows an error dialog for an unavailable combination; other
            // screens go straight on to the button handling below.
            if ("screen.shopItem".equals(screenContext.getId()))
            {
                MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("captions.sku.not.available"), BoxButton.getBtnOk());
            }
        }

        // Tech maps keep the basket controls enabled
        if (itemModel.getItemDetails().getOfferType() !=  OfferType.tech_maps)
        {
            enableBasketControls(false);
        }

        // 0 signals that no SKU matched; a match already returned the variant's id above.
        return 0;
    }

    
    /**
     * Deletes cached popups and UI models made for one basket variant, matched by id prefix. For
     * variantId 42 it removes popups whose id starts with "42_popup.basket.shopItem.skus" and
     * models whose key starts with "42_basket.shopItem.skus". The underscore after the number
     * keeps variant 420 from matching. Iterator.remove lets entries be dropped while iterating.
     */
    public static void clearUnusedPopupsAndModels(Integer variantId)
    {
        Iterator<TsoPopupPanel> itPopup = MainFrame.getInstance().getPopups().values().iterator();

        while (itPopup.hasNext())
        {
            if (itPopup.next().getId().startsWith(variantId + "_popup.basket.shopItem.skus"))
            {
                itPopup.remove();
            }
        }

        Iterator<Entry<String, net.garvetra.tso.ui.model.UiModel>> itModel = Models.getModels().entrySet().iterator();

        while (itModel.hasNext())
        {
            if (itModel.next().getKey().startsWith(variantId + "_basket.shopItem.skus"))
            {
                itModel.remove();
            }
        }
    }

    private Map<Set<Pair<Integer>>, DtoShopItemSku> createSkuList(List<DtoShopItemSku> allVariants)
    {
        // One entry per SKU. Two SKUs with identical option maps give equal keys, so the later one
        // in the list replaces the earlier, and an SKU with no options is keyed by the empty set.
        Map<Set<Pair<Integer>>, DtoShopItemSku> skuList = new HashMap<Set<Pair<Integer>>, DtoShopItemSku>();

        for (DtoShopItemSku sku: allVariants)
        {
            Set<Pair<Integer>> keys = new HashSet<Pair<Integer>>();

            for (Entry<Integer, Integer> v: sku.getVariantOptions().entrySet())
            {
                keys.add(new Pair<Integer>(v.getKey(), v.getValue()));
            }

            skuList.put(keys, sku);
        }

        return skuList;
    }

    private Set<Pair<Integer>> getProductKey()
    {
        currentKey.clear();

        for (ShopItemSkusListModel model: comboModels)
        {
            if (model != null && model.getSelectedSku() != null)
            {
                currentKey.add(new Pair<Integer>(model.getType().id, model.getSelectedSku().id));
            }
        }
        return currentKey;
    }

    private void enableBasketControls(boolean isEnable)
    {
        ((UiButton) screenContext.getById("btn.quantity.minus")).setEnabled(isEnable);
        ((UiButton) screenContext.getById("btn.quantity.plus")).setEnabled(isEnable);

        // An exception from looking up or casting these two buttons is caught and only printed, so
        // it does not propagate. A failure on the quantity buttons above is not caught.
        try
        {
          ((UiButton) screenContext.getById("btn.toBasket")).setEnabled(isEnable);
          ((UiButton) screenContext.getById("btn.buyOneClick")).setEnabled(isEnable);
        }
        catch (Exception e)
        {
          System.out.println("нет кнопок");
        }
    }

    /**
     * Returns the live map, not a copy, so a caller's changes affect later lookups in
     * changeVariant.
     */
    public Map<Set<Pair<Integer>>, DtoShopItemSku> getAvailableSkus()
    {
        return availableSkus;
    }
}
