/*
 * Runs a search through SearchManager and shares its results with three nested view models: a
 * category sidebar, a flip view of hit cards and a label that repeats the query. Each setter
 * stores the query or filters, reruns refreshSearch, then fires a change whose bits tell listeners
 * what to redo. Bit 1 means the query text changed and the category list must be rebuilt, and bit
 * 4 means the result set changed. A new query fires 5, which is both bits, while filter, sorting
 * and price changes fire 4. The nested models read the outer model's private fields directly
 * instead of through getters.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.pays.XmlProvider;
import net.garvetra.tso.config.jaxb.pays.XmlProvidersGroup;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.ContentManager.ContentType;
import net.garvetra.tso.core.SearchManager;
import net.garvetra.tso.core.SearchManager.HitType;
import net.garvetra.tso.core.SearchManager.SearchHit;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.ShopManager.PictureResolution;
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

public class SearchModel extends DefaultUiModel {
	private SearchManager searchManager;
	private String searchText = "";
	private SearchManager.HitType filterType;
	private String filterCategory;
	private List<SearchManager.SearchHit> results = new ArrayList<SearchHit>();
	/**
	 * Holds the categories found in the current results, grouped by hit type. The TreeMap keeps
	 * the types in enum declaration order, which fixes the order of the groups in the sidebar.
	 */
	private SortedMap<SearchManager.HitType, Set<SearchCategory>> categories = new TreeMap<SearchManager.HitType, Set<SearchCategory>>();
	private ShopManager shopManager; 
	private ContentManager contentManager;
	private Sorting sorting;
	private FilterRangedValue priceFilter;
	
	/**
	 * The services are looked up once here and reused by every search and by the nested models.
	 */
	public SearchModel() {
		searchManager = Main.findService(SearchManager.class);
		shopManager = Main.findService(ShopManager.class);
		contentManager = Main.findService(ContentManager.class);
	}
	
	public String getSearchText() {
		return searchText;
	}
	
	public void setSearchText(String searchText) {
		// A fresh query clears type, category and sorting to null but carries the current price
		// filter over.
		setSearchText(searchText, null, null, null, priceFilter);
	}

	public void setSearchText(String searchText, HitType type, String cat, Sorting sorting, FilterRangedValue price) {
		this.searchText = searchText;
		this.filterType = type;
		this.filterCategory = cat;
		this.sorting = sorting;
		this.priceFilter = price;
		refreshSearch();
		fireModelChanged(5);
	}

	public void setCategoryFilter(SearchManager.HitType type, String cat) {
		this.filterType = type;
		this.filterCategory = cat;
		refreshSearch();
		// Only bit 4 is set, so the category list keeps its entries and only refreshes selection,
		// while the results view reloads.
		fireModelChanged(4);
	}
	
	public void setSorting(ShopManager.Sorting s) {
		this.sorting = s;
		refreshSearch();
		fireModelChanged(4);
	}
	
	public void setPriceFilter(FilterRangedValue f) {
		this.priceFilter = f;
		refreshSearch();
		fireModelChanged(4);
	}

	public SearchManager.HitType getFilterType() {
		return filterType;
	}

	public String getFilterCategory() {
		return filterCategory;
	}

	public ShopManager.Sorting getSorting() {
		return sorting;
	}

	public FilterRangedValue getPriceFilter() {
		return priceFilter;
	}

	private void refreshSearch() {
		// results is replaced rather than mutated, so the nested models see the new list on their
		// next read.
		results = searchManager.search(searchText, filterType, filterCategory, sorting, priceFilter);
		categories.clear();
		for (SearchHit hit : results) {
			// Each hit's normalized category is converted back to a shop category id or provider
			// group id before lookup. Hits whose category cannot be resolved stay in results but
			// add nothing to the sidebar.
			SearchCategory cat = null;
			if (hit.getType() == HitType.shop) {
				cat = shopManager.getCategory(SearchManager.unNormalizeCategory(hit.getCategory()));
			} else if (hit.getType() == HitType.pay) {
				cat = contentManager.getProvidersCatalog().getGroup(SearchManager.unNormalizeGroupId(hit.getCategory()));
			}
			if (cat == null) {
				continue;
			}
			Set<SearchCategory> l = categories.get(hit.getType());
			if (l == null) {
				// LinkedHashSet drops repeated categories and keeps the order they were first
				// seen, so hits in categories A, B, A give A, B.
				l = new LinkedHashSet<SearchCategory>();
				categories.put(hit.getType(), l);
			}
			l.add(cat);
		}
	}
	
	
	/**
	 * Sidebar model that flattens the search categories into one list of type headers, each
	 * followed by its categories, and turns clicks into category filters on the SearchModel.
	 */
	public static class CatListModel extends DefaultScrollableModel implements ModelDataListener, ActionListener {
		private SearchModel searchModel;
		/**
		 * Mixes HitType headers with DtoShopCategory and XmlProvidersGroup entries, and
		 * prepareComponent and updateComponentState branch on the runtime class of each entry.
		 */
		private List<Object> list = new ArrayList<Object>();
		private ShopCategoryChoosesAction shopCatClick;
		private PayGroupChoosedAction payCatClick;
		private TypeChoosedAction typeClick;
		
		public CatListModel(SearchModel searchModel) {
			this.searchModel = searchModel;
			this.searchModel.addModelDataListener(this);
			shopCatClick = new ShopCategoryChoosesAction();
			payCatClick = new PayGroupChoosedAction();
			typeClick = new TypeChoosedAction();
		}
		
		@Override
		public int getTotalItems() {
			return list.size();
		}

		@Override
		public void prepareComponent(int nItem, UiComponent component) {
			Object item = list.get(nItem);
			TsoPanel panel = (TsoPanel)component;
			// Header rows hide the toggle and show a label whose action command is the enum name,
			// which TypeChoosedAction turns back into a HitType.
			if (item instanceof HitType) {
				panel.getById("btn.catName").setVisible(false);
				UiLabel l = (UiLabel)panel.getById("label.typeName");
				l.setText(TextResources.getString("captions.search." + ((HitType)item).name()));
				l.setActionCommand(((HitType)item).name());
				l.addActionListener(typeClick);
			} else if (item instanceof DtoShopCategory) {
				panel.getById("label.typeName").setVisible(false);
				UiToggleButton btn = (UiToggleButton)panel.getById("btn.catName");
				btn.setText(((DtoShopCategory)item).getName());
				// The command holds the normalized id, the same form SearchHit categories use, so
				// it goes straight into the search filter and can be compared with filterCategory.
				btn.setActionCommand(SearchManager.normalizeCategory(((DtoShopCategory)item).getId()));
				btn.addActionListener(shopCatClick);
			} else if (item instanceof XmlProvidersGroup) {
				UiToggleButton btn = (UiToggleButton)panel.getById("btn.catName");
				panel.getById("label.typeName").setVisible(false);
				btn.setText(TextResources.getPaysString("group." + ((XmlProvidersGroup)item).getId()));
				btn.setActionCommand(SearchManager.normalizeGroupId(((XmlProvidersGroup)item).getId()));
				btn.addActionListener(payCatClick);
			}
		}

		@Override
		public void updateComponentState(int nItem, UiComponent component) {
			TsoPanel panel = (TsoPanel)component;
			Object o = list.get(nItem);
			if (o instanceof HitType) {
				return;
			}
			if (searchModel.filterCategory == null) {
				((UiButton)panel.getById("btn.catName")).setSelected(false);
			}
			HitType itemType = null;
			// itemType is checked together with the action command, so a shop category and a
			// provider group with equal normalized ids are never both shown as selected.
			if (o instanceof XmlProvidersGroup) {
				itemType = HitType.pay;
			} else if (o instanceof DtoShopCategory) {
				itemType = HitType.shop;
			} 
			UiToggleButton btn = (UiToggleButton)panel.getById("btn.catName");
			// After a header click the category is null, so equals fails and no button is
			// selected. After a category click, only the button with that command and type is
			// selected.
			btn.setSelected(btn.getActionCommand().equals(searchModel.filterCategory) && (itemType == searchModel.filterType));
		}

		@Override
		public void modelDataChanged(ModelChangedEvent event) {
			// Bit 1, a new query, rebuilds the whole list and fires 1. Otherwise bit 4, a filter
			// change, keeps the rows and fires 2 instead.
			if ((event.getWhatChanged() & 1) != 0) {
				this.list.clear();
				// For example, with shop ordered before pay, categories {shop: [A, B], pay: [G]}
				// become [shop, A, B, pay, G].
				for (Map.Entry<HitType, Set<SearchCategory>> e : searchModel.categories.entrySet()) {
					this.list.add(e.getKey());
					for (SearchCategory c : e.getValue()) {
						this.list.add(c);
					}
				}
				fireModelChanged(1);
			} else if ((event.getWhatChanged() & 4) != 0) {
				fireModelChanged(2);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			
		}
		
		
		public class ShopCategoryChoosesAction implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				searchModel.setCategoryFilter(HitType.shop, e.getActionCommand());
			}
		}

		public class PayGroupChoosedAction implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				searchModel.setCategoryFilter(HitType.pay, e.getActionCommand());
			}
		}
		
		public class TypeChoosedAction implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A header click filters by type alone, and the null clears any chosen category.
				searchModel.setCategoryFilter(HitType.valueOf(e.getActionCommand()), null);
			}
		}
	}
	
	
	/**
	 * Flip-view model that shows one card per search hit, filled from shop item details or from
	 * the provider catalog. Clicks lead to the item or provider screen, or add the item to the
	 * basket.
	 */
	public static class ItemsModel extends DefaultFlipModel implements ModelDataListener {
		private SearchModel searchModel;
		private CatListModel catModel;
		@UiAutowire
		private ScreenNavigator navigator;
		private BasketModel basket;
		private ProviderClickAction goToProviderAction;
		private OfferClickAction goToOfferAction;
		private AddToCardAction addToCartAction;
		
		public ItemsModel(SearchModel searchModel, CatListModel catModel, BasketModel basket) {
			this.searchModel = searchModel;
			this.catModel = catModel;
			this.basket = basket;
			this.searchModel.addModelDataListener(this);
			goToProviderAction = new ProviderClickAction();
			goToOfferAction = new OfferClickAction();
			addToCartAction = new AddToCardAction();
		}
		
		@Override
		public void preFetchPage(int nItemFrom, int nItemTo) {
		}
		
		@Override
		public int getTotalItems() {
			// Reads the outer model's current results, so the count follows the latest
			// refreshSearch.
			return searchModel.results.size();
		}
		
		@Override
		public void prepareComponent(int nItem, UiComponent component) {
			TsoPanel panel = (TsoPanel)component;
			SearchHit hit = searchModel.results.get(nItem);
			if (hit.getType() == HitType.shop) {
				// Details are fetched from ShopManager for each card, using the hit id.
				DtoShopItemDetails item = searchModel.shopManager.getItemDetails(hit.getId());
				UiLabel labelBuyers = (UiLabel)panel.getById("label.buyers");
				labelBuyers.setText(TextResources.getString("captions.shop.buyers_cnt", item.getBuyers()));
				NumberFormat fmt = NumberFormat.getIntegerInstance();
				UiLabel labelPros = (UiLabel)panel.getById("label.votes.pros");
				labelPros.setText(fmt.format(item.getVotesPros()));
				UiLabel labelCons = (UiLabel)panel.getById("label.votes.cons");
				labelCons.setText(fmt.format(item.getVotesCons()));
				UiLabel labelName = (UiLabel)panel.getById("label.name");
				labelName.setText(item.getName());
				NumberFormat priceFormat = NumberFormat.getCurrencyInstance();
				// The item's currency code sets the symbol, and Currency.getInstance throws
				// IllegalArgumentException for a code it does not know.
				priceFormat.setCurrency(Currency.getInstance(item.getCurrency()));
				UiLabel labelPrice = (UiLabel)panel.getById("label.price");
				labelPrice.setText(priceFormat.format(item.getPrice()));
				UiLabel labelPicture = (UiLabel)panel.getById("label.picture");
				labelPicture.setImageIcon(searchModel.shopManager.getItemPicture(item, PictureResolution.low));
				// The picture and the buy button both carry the offer id, which the click actions
				// use to look the details up again.
				labelPicture.setActionCommand(item.getOfferId());
				labelPicture.addActionListener(goToOfferAction);
				UiButton btnBuy = (UiButton)panel.getById("btn.buy");
				btnBuy.setActionCommand(item.getOfferId());
				btnBuy.addActionListener(addToCartAction);
			} else if (hit.getType() == HitType.pay) {
				// Provider hits carry a numeric id, and parseInt throws NumberFormatException for
				// any other value.
				XmlProvider provider = searchModel.contentManager.getProvidersCatalog().getProvider(Integer.parseInt(hit.getId()));
				// The buyers label is reused to show the provider's short name, and the shop-only
				// widgets are hidden.
				UiLabel labelShortName = (UiLabel)panel.getById("label.buyers");
				labelShortName.setText(TextResources.getPaysString("provider." + hit.getId() + ".short"));
				panel.getById("label.votes.pros").setVisible(false);
				panel.getById("label.votes.cons").setVisible(false);
				panel.getById("thumb.up").setVisible(false);
				panel.getById("thumb.down").setVisible(false);
				UiLabel labelName = (UiLabel)panel.getById("label.name");
				labelName.setText(TextResources.getPaysString("provider." + hit.getId() + ".full"));
				panel.getById("label.price").setVisible(false);
				UiLabel labelPicture = (UiLabel)panel.getById("label.picture");
				labelPicture.setImageIcon(searchModel.contentManager.getContentImage(ContentType.providers, hit.getId()));
				labelPicture.setActionCommand(Integer.toString(provider.getId()));
				labelPicture.addActionListener(goToProviderAction);
				panel.getById("btn.buy").setVisible(false);
			}
		}

		@Override
		public void updateComponentState(int nItem, UiComponent component) {
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			// Only result changes (bit 4) reload the cards, and they are passed on to this model's
			// own listeners as 1.
			if ((e.getWhatChanged() & 4) != 0) {
				fireModelChanged(1);
			}
		}
		
		
		private class ProviderClickAction implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Looks the provider up again in the catalog, by the id stored in the picture's
				// action command.
				navigator.navigateTo(TsoScreen.providerEdit, new ProviderEditContext(searchModel.contentManager.getProvidersCatalog().getProvider(Integer.parseInt(e.getActionCommand()))));
			}
		}
		
		private class OfferClickAction implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateTo(TsoScreen.shopItem, new ShopItemContext(searchModel.shopManager.getItemDetails(e.getActionCommand())));
			}
		}
		
		private class AddToCardAction implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Adds a quantity of one for each click.
				basket.addItem(searchModel.shopManager.getItemDetails(e.getActionCommand()), 1);
			}
		}
		
	}

	
	/**
	 * Text model that repeats the current query. It refreshes only on bit 1, and only
	 * setSearchText sets that bit.
	 */
	public static class LabelModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
		private SearchModel searchModel;
		
		public LabelModel(SearchModel searchModel) {
			this.searchModel = searchModel;
			searchModel.addModelDataListener(this);
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			if ((e.getWhatChanged() & 1) != 0) {
				fireModelChanged(1);
			}
		}

		@Override
		public String getText() {
			return searchModel.getSearchText();
		}
	}
	
}
