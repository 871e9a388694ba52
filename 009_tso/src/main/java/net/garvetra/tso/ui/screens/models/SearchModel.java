/*
 * Holds the current search query and its filters, runs the search through the search manager, and
 * groups the categories of the resulting hits by hit type for display. Every setter stores its
 * parameters, calls refreshSearch to replace the result list and the category map, and then fires
 * a change event. The three nested models each register as listeners on one SearchModel and read
 * its results, categories and filter fields directly. CatListModel flattens the category map into
 * a clickable left-hand list whose clicks call back into setCategoryFilter. ItemsModel renders
 * each hit as a shop offer or a payment provider with click actions, and LabelModel exposes the
 * search text.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import net.garvetra.tso.config.jaxb.main.BarcodeReaderMode;
import net.garvetra.tso.config.jaxb.pays.XmlProvider;
import net.garvetra.tso.config.jaxb.pays.XmlProvidersGroup;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.SearchManager;
import net.garvetra.tso.core.SearchManager.HitType;
import net.garvetra.tso.core.SearchManager.SearchHit;
import net.garvetra.tso.core.ShopItemSkusManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.ShopManager.Sorting;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.shop.FilterRangedValue;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.dto.SearchCategory;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultFlipModel;
import net.garvetra.tso.ui.model.DefaultScrollableModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.ProviderEditContext;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.dialogs.ShowModificatorsDialog;

/**
 * Data model for search results
 */
public class SearchModel extends DefaultUiModel {

    /**
     * Starts as an empty string rather than null, so getSearchText and LabelModel have text to
     * return before the first setSearchText call.
     */
    private String searchText = "";
    /**
     * Reset to null by setSearchText(String). A type-header click in CatListModel sets it together
     * with a null category.
     */
    private HitType filterType;
    private String filterCategory;
    /**
     * Replaced, not mutated, on each refreshSearch. ItemsModel indexes straight into it by item
     * position, so its size and the rows shown come from the same refresh.
     */
    private List<SearchHit> results = new ArrayList<>();
    /**
     * Maps each hit type to the distinct categories its hits belong to. TreeMap iterates in
     * HitType declaration order, which fixes the order of the type headers in CatListModel. Each
     * set keeps the order in which its categories first appear in the results.
     */
    private SortedMap<HitType, Set<SearchCategory>> categories = new TreeMap<>();
    @UiAutowire private ShopManager shopManager;
    @UiAutowire private ContentManager contentManager;
    @UiAutowire private SearchManager searchManager;
    private ShopManager.Sorting sorting;
    private FilterRangedValue priceFilter;
    
    /**
     * Set search text and all filters, then refresh results
     * @param text
     */
    public void setSearchText(String text, HitType type, String filterCategory, ShopManager.Sorting sorting, FilterRangedValue priceFilter) {
        this.searchText = text;
        this.filterType = type;
        this.filterCategory = filterCategory;
        this.sorting = sorting;
        this.priceFilter = priceFilter;
        // The search runs before the event fires, so listeners that read results and categories
        // while handling the event see the new data.
        refreshSearch();
        fireModelChanged(5);
    }
    
    public String getSearchText() {
        return searchText;
    }

    /**
     * Set value of search text, reset type, category and sorting filters, keep price filter
     * @param text
     */
    public void setSearchText(String text) {
        // Passing null for type, category and sorting clears them, so a new text search starts
        // unfiltered apart from the retained price range.
        setSearchText(text, null, null, null, this.priceFilter);
    }

    /**
     * Change filter, preserve search text
     * @param type
     * @param filterCategory
     */
    public void setCategoryFilter(HitType type, String filterCategory) {
        this.filterType = type;
        this.filterCategory = filterCategory;
        refreshSearch();
        // CHANGED_DEPENDENT_CONTENT makes ItemsModel redraw its page and CatListModel refresh its
        // toggle states. CatListModel rebuilds its rows only on CHANGED_DATA, so the left list
        // keeps its current entries.
        fireModelChanged(ModelChangedEvent.CHANGED_DEPENDENT_CONTENT);
    }
    
    /**
     * Change sorting order, preserve other search parameters 
     * @param sorting
     */
    public void setSorting(Sorting sorting) {
        this.sorting = sorting;
        refreshSearch();
        fireModelChanged(ModelChangedEvent.CHANGED_DEPENDENT_CONTENT);
    }
    
    /**
     * Change filter by price, preserve search text
     * @param priceFilter
     */
    public void setPriceFilter(FilterRangedValue priceFilter) {
        this.priceFilter = priceFilter;
        refreshSearch();
        fireModelChanged(ModelChangedEvent.CHANGED_DEPENDENT_CONTENT);
    }
    
    /**
     * Get search type filter
     */
    public HitType getFilterType() {
        return filterType;
    }
    
    /**
     * Get category filter value
     */
    public String getFilterCategory() {
        return filterCategory;
    }

    public Sorting getSorting() {
        return sorting;
    }
    
    private void refreshSearch() {
        // All five fields go to the search manager together, so each setter assigns its field
        // before calling this.
        this.results = searchManager.search(searchText, filterType, filterCategory, sorting, priceFilter);
        
        // refresh categories list 
        categories.clear();
        // Hit categories arrive in normalized form and are converted back before lookup. Shop hits
        // go through unNormalizeCategory and the shop manager; payment hits go through
        // unNormalizeGroupId and the providers catalog.
        for (SearchHit hit : results) {
            SearchCategory cat = null;
            if (hit.getType()==HitType.shop) {
                cat = shopManager.getCategory(SearchManager.unNormalizeCategory(hit.getCategory()));
            } else  if (hit.getType()==HitType.pay) {
                cat = contentManager.getProvidersCatalog().getGroup(SearchManager.unNormalizeGroupId(hit.getCategory()));
            }
            // Hits of any other type, or whose category or group cannot be resolved, add no entry
            // to the left panel but remain in results.
            if (cat==null) {
                continue;
            }
            
            // The per-type set is created on first use. LinkedHashSet drops duplicates, so ten
            // hits in one category yield a single entry for it.
            Set<SearchCategory> l = categories.get(hit.getType());
            if (l==null) {
                l = new LinkedHashSet<SearchCategory>();
                categories.put(hit.getType(), l);
            }
            l.add(cat);
        }
    }

    public FilterRangedValue getPriceFilter() {
        return priceFilter;
    }
    
    
    /**
     *  Data model for left panel with categories
     *  Displays hit categories. Supports clicking on categories to apply category filters
     */
    public static class CatListModel extends DefaultScrollableModel implements ModelDataListener, ActionListener {

        /**
         * Component ids looked up in each row panel: the label shows a type header and the toggle
         * button shows a category.
         */
        private static final String LABEL_TYPE_NAME = "label.typeName";
        private static final String BTN_CAT_NAME = "btn.catName";
        private SearchModel searchModel;
        /**
         * Flattened rows, where each HitType header is followed by its categories, e.g. [shop,
         * catA, catB, pay, group1]. A row index nItem maps directly into this list.
         */
        private List<Object> list = new ArrayList<>();

        public CatListModel(SearchModel searchModel) {
            this.searchModel = searchModel;
            // The list stays empty until the search model fires its first event with the
            // CHANGED_DATA bit set.
            this.searchModel.addModelDataListener(this);

            // The shop and pay listeners receive the normalized id that prepareComponent set as
            // the button's action command and pass it on as the category filter. typeClick
            // receives a HitType name, turns it back into the enum with valueOf, and clears the
            // category so only the type filters.
            shopCatClick = e -> searchModel.setCategoryFilter(HitType.shop, e.getActionCommand());
            payCatClick = e -> searchModel.setCategoryFilter(HitType.pay, e.getActionCommand());
            typeClick = e -> searchModel.setCategoryFilter(HitType.valueOf(e.getActionCommand()), null);
        }
        
        @Override
        public int getTotalItems() {
            return list.size();
        }

        @Override
        public void prepareComponent(int nItem, UiComponent component) {
            Object item = list.get(nItem);
            TsoPanel panel = (TsoPanel) component;
            // Each row panel carries both the header label and the category button; each branch
            // fills one of them and hides the one it does not use.
            if (item instanceof HitType) {
                panel.getById(BTN_CAT_NAME).setVisible(false);
                UiLabel label = ((UiLabel) panel.getById(LABEL_TYPE_NAME));
                label.setText(TextResources.getString("captions.search."+((HitType) item).name()));
                label.setActionCommand(((HitType) item).name());
                label.addActionListener(typeClick);
            } else if (item instanceof DtoShopCategory) {
                panel.getById(LABEL_TYPE_NAME).setVisible(false);
                UiToggleButton btn = (UiToggleButton) panel.getById(BTN_CAT_NAME);
                btn.setText(((DtoShopCategory) item).getName());
                // The action command holds the normalized id, matching what refreshSearch
                // un-normalizes and what updateComponentState compares against filterCategory.
                btn.setActionCommand(SearchManager.normalizeCategory(((DtoShopCategory) item).getId()));
                btn.addActionListener(shopCatClick);
            } else if (item instanceof XmlProvidersGroup) {
                UiToggleButton btn = (UiToggleButton) panel.getById(BTN_CAT_NAME);
                panel.getById(LABEL_TYPE_NAME).setVisible(false);
                // Group captions come from the pays text resources under the key group.<id>,
                // whereas shop category names come from the DTO.
                btn.setText(TextResources.getPaysString("group." + ((XmlProvidersGroup) item).getId()));
                btn.setActionCommand(SearchManager.normalizeGroupId(((XmlProvidersGroup) item).getId()));
                btn.addActionListener(payCatClick);
            }
        }

        @Override
        public void updateComponentState(int nItem, UiComponent component) {
            TsoPanel panel = (TsoPanel) component;
            Object o = list.get(nItem);
            // Type headers have no toggle state to update.
            if (o instanceof HitType) {
                return;
            }
            
            // update check-state of categories
            
            if (this.searchModel.filterCategory == null) {
                ((UiButton) panel.getById(BTN_CAT_NAME)).setSelected(false);
            }
            
            HitType itemType = null;
            if (o instanceof XmlProvidersGroup) {
                itemType = HitType.pay;
            } else if (o instanceof DtoShopCategory) {
                itemType = HitType.shop;
            }
            
            UiToggleButton btn = (UiToggleButton) panel.getById(BTN_CAT_NAME);
            // A button is selected only when its normalized id equals the active category filter
            // and its own hit type equals the type filter. This way a shop category and a payment
            // group that normalize to the same id are never selected together. With a null filter,
            // the equals test is false and every button clears.
            btn.setSelected(btn.getActionCommand().equals(this.searchModel.filterCategory) && itemType == this.searchModel.filterType);
        }

        @Override
        public void modelDataChanged(ModelChangedEvent event) {
            // CHANGED_DATA rebuilds all rows from the category map in TreeMap order. A
            // CHANGED_DEPENDENT_CONTENT event only asks the view to refresh row states through
            // CHANGED_STATE.
            if ((event.getWhatChanged() & ModelChangedEvent.CHANGED_DATA) != 0) {
                // rebuild entire list
                list.clear();
                for (Map.Entry<HitType, Set<SearchCategory>> e : searchModel.categories.entrySet()) {
                    list.add(e.getKey());
                    for (SearchCategory c : e.getValue()) {
                        list.add(c);
                    }
                }
                fireModelChanged(ModelChangedEvent.CHANGED_DATA);
            } else if ((event.getWhatChanged() & ModelChangedEvent.CHANGED_DEPENDENT_CONTENT) != 0) {
                // refresh state of items
                fireModelChanged(ModelChangedEvent.CHANGED_STATE);
            }
        }

        /**
         * These are assigned in the constructor because they capture its searchModel argument.
         */
        private ActionListener shopCatClick;
        private ActionListener payCatClick;
        private ActionListener typeClick;

        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }

    /**
     * For right panel with search results items
     */
    public static class ItemsModel extends DefaultFlipModel implements ModelDataListener {

        /**
         * Component ids inside each result panel. One layout serves both shop offers and payment
         * providers; providers hide the thumbs, price and cart parts.
         */
        private static final String THUMB_DOWN = "thumb.down";
        private static final String THUMB_UP = "thumb.up";
        private static final String LABEL_BUYERS = "label.buyers";
        private static final String LABEL_CART = "label.cart";
        private static final String LABEL_PICTURE = "label.picture";
        private static final String LABEL_PRICE = "label.price";
        private static final String LABEL_NAME = "label.name";
        private static final String LABEL_CATEGORY = "label.category";
        private SearchModel searchModel;
        
        @UiAutowire private ScreenNavigator navigator;
        @UiAutowire private PosConfiguration posConfig;
        
        public ItemsModel(SearchModel searchModel, CatListModel catModel, BasketModel basket) {
            this.searchModel = searchModel;
            searchModel.addModelDataListener(this);

            // create functions for different click types
            goToProviderAction = e -> navigator.navigateTo(TsoScreen.providerEdit, new ProviderEditContext(searchModel.contentManager.getProvidersCatalog().getProvider(Integer.parseInt(e.getActionCommand()))));
            
            // goToProviderAction above parses the action command as a numeric provider id. This
            // action instead uses the command as an offer id, as set on the picture and cart
            // labels in prepareComponent.
            goToOfferAction = e -> navigator.navigateTo(TsoScreen.shopItem, new ShopItemContext(searchModel.shopManager.getItemDetails(e.getActionCommand())));
            
            // An offer with no default SKU is added to the basket as one unit. Otherwise the
            // modificators dialog is shown for the item instead of adding it directly.
            addToCartAction = e -> {
                DtoShopItemDetails item = searchModel.shopManager.getItemDetails(e.getActionCommand());
                if (ShopItemSkusManager.getDefaultSku(item) == null) {
                    basket.addItem(item, BigDecimal.ONE);
                } else {
                    ShowModificatorsDialog.getInstance().showPopup(item);
                }
            };
        }

        @Override
        public void preFetchPage(int nItemFrom, int nItemTo) {
        }

        @Override
        public int getTotalItems() {
            // Reads the shared result list directly, so the count follows the latest
            // refreshSearch.
            return searchModel.results.size();
        }

        @Override
        public void prepareComponent(int nItem, UiComponent component) {
            TsoPanel panel = (TsoPanel) component;
            SearchHit hit = searchModel.results.get(nItem);
            
            // A shop hit's id is looked up as an offer for details; a payment hit's id is parsed
            // as an integer provider id. Hits of any other type leave the panel untouched.
            if (hit.getType() == HitType.shop) {
                DtoShopItemDetails item = searchModel.shopManager.getItemDetails(hit.getId());
                DtoShopCategory cat = searchModel.shopManager.getCategory(item.getCategory());
                
                // category caption
                UiLabel labelCategory = (UiLabel) panel.getById(LABEL_CATEGORY);
                // When the item's category cannot be found, the category label keeps whatever text
                // it already had.
                if (cat != null) {
                    String categoryName = cat.getName();
                    labelCategory.setText(categoryName);
                }
                // name caption
                UiLabel labelName = (UiLabel) panel.getById(LABEL_NAME);
                labelName.setText(item.getName());

                // offer price
                NumberFormat priceFormat = CurrencyManager.getPriceFormater(Currency.getInstance(item.getCurrency()));
                
                // price caption
                UiLabel labelPrice = (UiLabel) panel.getById(LABEL_PRICE);
                // The formatter is chosen from the item's currency code; Currency.getInstance
                // throws IllegalArgumentException for a code it does not recognise.
                labelPrice.setText(priceFormat.format(item.getPrice()));
                
                // picture caption, apply lower resolution
                UiLabel labelPicture = (UiLabel) panel.getById(LABEL_PICTURE);
                labelPicture.setImageIcon(searchModel.shopManager.getItemPicture(item));
                labelPicture.setActionCommand(item.getOfferId());
                
                // setup buy button
                UiLabel btnBuy = (UiLabel) panel.getById(LABEL_CART);
                btnBuy.setActionCommand(item.getOfferId());
                

                // The picture always opens the offer screen. The other labels and the cart label
                // either add the item to the basket or open the offer, depending on the configured
                // shop item click mode.
                labelPicture.addActionListener(goToOfferAction);
                if (posConfig.getShopItemClickMode() == BarcodeReaderMode.addToBasket) {
                    labelCategory.addActionListener(addToCartAction);
                    labelName.addActionListener(addToCartAction);
                    labelPrice.addActionListener(addToCartAction);
                    btnBuy.addActionListener(addToCartAction);
                } else {
                    labelCategory.addActionListener(goToOfferAction);
                    labelName.addActionListener(goToOfferAction);
                    labelPrice.addActionListener(goToOfferAction);
                    btnBuy.addActionListener(goToOfferAction);
                }
            } else if (hit.getType() == HitType.pay) {
                // hit.getId() must be a numeric provider id here, or parseInt throws
                // NumberFormatException.
                XmlProvider provider = searchModel.contentManager.getProvidersCatalog().getProvider(Integer.parseInt(hit.getId()));
                // category caption, short name of provider. Hide arrows
                UiLabel labelShortName = (UiLabel) panel.getById(LABEL_BUYERS);
                // Short and full provider names come from the pays text resources, keyed
                // provider.<id>.short and provider.<id>.full. The buyers label is reused to show
                // the short name.
                labelShortName.setText(TextResources.getPaysString("provider." + hit.getId() + ".short"));
                panel.getById(THUMB_UP).setVisible(false);
                panel.getById(THUMB_DOWN).setVisible(false);

                // name caption
                UiLabel labelName = (UiLabel) panel.getById(LABEL_NAME);
                labelName.setText(TextResources.getPaysString("provider." + hit.getId() + ".full"));

                // hide price caption
                panel.getById(LABEL_PRICE).setVisible(false);
                
                // picture caption
                UiLabel labelPicture = (UiLabel) panel.getById(LABEL_PICTURE);
                labelPicture.setImageIcon(searchModel.contentManager.getContentImage(ContentManager.ContentType.providers, hit.getId()));
                // The action command is rebuilt from the provider's own id, which
                // goToProviderAction parses to look the provider up again.
                labelPicture.setActionCommand(Integer.toString(provider.getId()));
                labelPicture.addActionListener(goToProviderAction);
                
                panel.getById(LABEL_CART).setVisible(false);
            }
        }

        @Override
        public void updateComponentState(int nItem, UiComponent component) {
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            // refresh entire page when results changed
            if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_DEPENDENT_CONTENT) != 0) {
                // The result list has been replaced, so a dependent-content change is escalated to
                // CHANGED_DATA and the whole page is redrawn.
                fireModelChanged(ModelChangedEvent.CHANGED_DATA);
            }
        }
        
        // action listener - items click/other
        private ActionListener goToProviderAction;
        private ActionListener goToOfferAction;
        private ActionListener addToCartAction;
    }

    /**
     * Text model for the search caption: it returns the SearchModel's search text and re-announces
     * CHANGED_DATA so the label reads the text again.
     */
    public static class LabelModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
        private SearchModel searchModel;
        
        public LabelModel(SearchModel searchModel) {
            this.searchModel = searchModel;
            searchModel.addModelDataListener(this);
            
        }
        
        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_DATA) != 0) {
                fireModelChanged(ModelChangedEvent.CHANGED_DATA);
            }
            
        }

        @Override
        public String getText() {
            return this.searchModel.getSearchText();
        }
    }
}
