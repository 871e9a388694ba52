/*
 * Builds the models behind the shop item screen: unit name, article, the picture and video pages
 * with their page indicators, recommended side items, description and FAQ HTML, nested product
 * rows with quantity controls, and a visibility flag for the product info block. Most nested
 * models subscribe in their constructor to the enclosing item model, or to a sibling model, and
 * re-fire or rebuild when a ModelChangedEvent carries the bits they watch. Changes travel in
 * chains: item model to PicturesModel to PagingModel, and Description, Characteristic and FAQ
 * models to ProductInfoVisibilityModel. CharacteristicModel's constructor does not subscribe it,
 * so it reloads only when its modelDataChanged is called.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.VideoPlayer;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.events.PageFlipEvent;
import net.garvetra.tso.ui.events.PageFlipListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultFlipModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.HtmlModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.model.UiVisibilityModel;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.dialogs.InputWeightDialog;
import net.garvetra.tso.ui.screens.dialogs.PictureZoomDialog;
import net.garvetra.tso.utils.BigDecimalUtils;

/**
 * The nested models read the current item through itemDetails or getItemDetails() and reach the
 * shop through getShop(); both come from BaseItemModel.
 */
public class ShopItemModel extends BaseItemModel {

	public static class QuantityModel extends BaseItemModel.QuantityModel{
		public QuantityModel(ShopItemModel itemModel) {
			super(itemModel);
		}
	}

	/**
	 * Starts with the server's "piece" unit text, and replaces it on every data event.
	 */
	public static class UnitModel extends DefaultUiModel implements UiTextModel, ModelDataListener{
		ShopItemModel itemModel;
		String unitName;
		
		public UnitModel(ShopItemModel itemModel) {
			this.itemModel = itemModel;
			itemModel.addModelDataListener(this);
			unitName = TextResources.getServerString("offer.unit.piece");

		}
		
		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			// Reacts to any event without checking the change bits. When there are no details or
			// no weight name the unit becomes an empty string, not the "piece" text set in the
			// constructor.
			if( itemModel.itemDetails != null  && itemModel.itemDetails.getWeightName() != null) unitName = TextResources.getString( itemModel.itemDetails.getWeightName() );
				else unitName = "";
		}

		@Override
		public String getText() {
			return unitName;
		}
		
	}
	
	public static class PriceModel extends BaseItemModel.PriceModel{
		public PriceModel(ShopItemModel itemModel) {
			super(itemModel);
		}
	}
	
	public static class ShopItemQRCodeModel extends BaseItemModel.ShopItemQRCodeModel {

		public ShopItemQRCodeModel(BaseItemModel itemModel) {
			super(itemModel);
		}
	}

	public static class ArticleModel extends DefaultUiModel implements UiTextModel, ModelDataListener
	{
		private ShopItemModel itemModel;
		private String article;
		
		public ArticleModel(ShopItemModel itemModel) {
			this.itemModel = itemModel; 
			this.article = "";
			itemModel.addModelDataListener(this);
			
		}
		
		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			// Only dependent-content changes refresh the article. When details or their variant
			// are null, the previous article stays and no event is fired.
			if( (e.getWhatChanged() & ModelChangedEvent.CHANGED_DEPENDENT_CONTENT) != 0){
				if( itemModel.getItemDetails() != null && itemModel.getItemDetails().getVariant() != null )
				{
					article = itemModel.getItemDetails().getVariant().getArticle();
					fireModelChanged(ModelChangedEvent.CHANGED_DATA);
				}
			}
		}

		@Override
		public String getText() {
			return article;
		}

	}
	
	/**
	 * Page indexes 0 to pictures-1 are pictures, and index pictures is the video review when a URL
	 * exists; for example 3 pictures plus a video give 4 pages, the last being index 3.
	 */
	public static class PicturesModel extends DefaultFlipModel implements ModelDataListener, ActionListener
	{
		private ShopItemModel itemModel;
		private VideoPlayer videoPlayer;

		public PicturesModel(ShopItemModel itemModel) {
			this.itemModel = itemModel;
			itemModel.addModelDataListener(this);
			videoPlayer = Main.findService(VideoPlayer.class);
		}

		/**
		 * Nothing is cached ahead of time, because prepareComponent loads each picture through the
		 * shop when its page is prepared.
		 */
		public void preFetchPage(int nItemFrom, int nItemTo) {}

		public boolean isVideoPoint(int nItem){
			Main.logger.debug("isVideoPoint {}, {}", nItem, itemModel.getItemDetails().getPictures());
			// Needs item details to be non-null, since it does not check them as getTotalItems
			// does.
			return nItem == itemModel.getItemDetails().getPictures(); 
			
		}

		public int getTotalItems() {
			if( itemModel.getItemDetails() == null )
				return 0;
			if( itemModel.getItemDetails().getUrlVideoReview() == null )
				return itemModel.getItemDetails().getPictures();
			else 
				return itemModel.getItemDetails().getPictures() + 1;
		}

		@Override
		public void prepareComponent(int nItem, UiComponent component) {
			// Preparing any page first stops and hides the single shared player, so only the video
			// page that is being prepared can restart it.
			videoPlayer.stopPlaying();
			videoPlayer.getPlayerComponent().setVisible(false);
		
			
			if( component instanceof UiLabel)
			{
				UiLabel c = (UiLabel) component;
				c.setImageIcon(itemModel.getShop().getItemPicture(itemModel.getItemDetails(), nItem));
				// The page index goes into the action command so that actionPerformed can open the
				// zoom dialog at that same picture.
				c.setActionCommand(Integer.toString(nItem));
				c.addActionListener(this);
			}
			// The video page must be a TsoPanel. The player component is resized to the panel,
			// placed in its centre and then started with the review URL.
			if( component instanceof JPanel )
			{
				TsoPanel c = (TsoPanel) component;
				c.setLayout(new BorderLayout() );
				Component pl = videoPlayer.getPlayerComponent();
				pl.setSize(((JPanel)component).getSize());
				c.add(pl, BorderLayout.CENTER);
				pl.setVisible(true);
				videoPlayer.startPlaying(itemModel.getItemDetails().getUrlVideoReview());
			}
		}
		

		@Override
		public void actionPerformed(ActionEvent e) {
			// The list has the same order as the flip pages, pictures first and then the video, so
			// the index parsed from the action command selects the clicked page in the dialog.
			List<Object> pictures = new ArrayList<Object>();  
			for( int i = 0; i < itemModel.getItemDetails().getPictures(); i++)
				pictures.add(itemModel.getShop().getItemPicture(itemModel.getItemDetails(), i));
			
			if( itemModel.getItemDetails().getUrlVideoReview() != null ) 
				pictures.add(new PictureZoomDialog.VideoUrl(itemModel.getItemDetails().getUrlVideoReview()));
			
			Main.logger.debug("Loading pictureZoomDialog with {}", pictures);
			new PictureZoomDialog(pictures, Integer.parseInt(e.getActionCommand())).showModal(); 
		}

		
		@Override
		public void updateComponentState(int nItem, UiComponent component) {
		}
		
		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			// Only data changes are passed on, and they are re-fired as CHANGED_DATA for the
			// paging indicators and the view.
			if( (e.getWhatChanged() & ModelChangedEvent.CHANGED_DATA) != 0)
				fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}
		
		
		/**
		 * Drives one cloned indicator per picture page and enables only the indicator of the
		 * current page. It follows flips and data changes of its PicturesModel.
		 */
		public static class PagingModel extends DefaultUiModel implements ComponentsCloningModel, PageFlipListener, ModelDataListener
		{	
			private PicturesModel picturesModel;
			private int nCurrentPicture;
			
			public PagingModel(PicturesModel picturesModel) {
				nCurrentPicture = 0;
				this.picturesModel = picturesModel;
				picturesModel.addPageFlipListener(this);
				picturesModel.addModelDataListener(this);
			}

			@Override
			public void modelDataChanged(ModelChangedEvent e) {
				if( (e.getWhatChanged() & ModelChangedEvent.CHANGED_DATA) != 0)
					fireModelChanged(ModelChangedEvent.CHANGED_DATA);
			}
			
			@Override
			public int getCloneCount()
			{
				
				int count = 0;
				// Counts pages the same way PicturesModel.getTotalItems does, and returns 0 while
				// no item is loaded.
				if( picturesModel.itemModel.getItemDetails() != null )
				{
					count = picturesModel.itemModel.getItemDetails().getPictures();
					if( picturesModel.itemModel.getItemDetails().getUrlVideoReview() != null )
						count ++;
						
				}
				
				Main.logger.debug("Page count returns {}", count);
				return count;
			}
			
			@Override
			public void prepareComponent( int n, UiComponent component )
			{
				updateComponentState( n, component );
			}

			@Override
			public void updateComponentState(int n, UiComponent component) {
				((JComponent)component).setEnabled( n == nCurrentPicture );
				((JComponent)component).repaint();
			}

			@Override
			public void pageFlip(PageFlipEvent e) {
				nCurrentPicture = e.getNewPage();
				// Fires a state change and not a data change, so existing indicators get new
				// states and are not cloned again.
				fireModelChanged(ModelChangedEvent.CHANGED_STATE);
			}
			
		}

	
	}

	/**
	 * Pages through the side items of the current item and caches only the window fetched last,
	 * starting at itemOffset.
	 */
	public static class RecommendationsModel extends DefaultFlipModel implements ModelDataListener{
		
		private static final String LABEL_INFO = "label.info";
		private static final String LABEL_PRICE = "label.price";
		private static final String LABEL_CATEGORY = "label.category";
		private static final String LABEL_NAME = "label.name";
		private static final String LABEL_PICTURE = "label.picture";
		private static final String BANNER_ITEM_SHOP_ITEM = "bannerItem.shopItem";
		private ShopItemModel itemModel;
		private List<DtoShopItem> sideItems = new ArrayList<DtoShopItem>();
		private int itemOffset;
		private ShopManager shop;

		public RecommendationsModel(ShopItemModel itemModel) {
			this.itemModel = itemModel;
			shop = Main.findService(ShopManager.class);
			itemModel.addModelDataListener(this);
		}

		public void preFetchPage(int nItemFrom, int nItemTo) {
			sideItems.clear();
			if( itemModel.getItemDetails() == null )
				return;
			// The range is inclusive: pages 4 to 7 fetch 4 items and set itemOffset to 4, so
			// prepareComponent later maps nItem 6 to sideItems index 2. When there are no details
			// the cache is emptied and itemOffset keeps its old value.
			sideItems.addAll(itemModel.getShop().getSideItems(itemModel.getItemDetails(), nItemFrom, nItemTo - nItemFrom + 1));
			itemOffset = nItemFrom;
		}

		public int getTotalItems() {
			if( itemModel.getItemDetails() == null )
				return 0;
			return itemModel.getShop().getSideItemsCount(itemModel.getItemDetails());
		}

		@Override
		public void prepareComponent(int nItem, UiComponent component) {
			
			UiCompositePanel panel = (UiCompositePanel) component;

			// A new banner panel is built from the layout resource and added to the slot on each
			// call.
			TsoPanel shopItemPanel = new TsoPanel(UiResources.getPanel(BANNER_ITEM_SHOP_ITEM));
			
			panel.add(shopItemPanel, "grow, hidemode 3");

			// Indexes outside the cached window hide the slot rather than fetching data.
			if( nItem >= itemOffset && nItem - itemOffset < sideItems.size() )
			{
				panel.setVisible(true);
				final DtoShopItem item = sideItems.get(nItem - itemOffset);
				
				// Prices are formatted in each item's own currency code, unlike the nested
				// products, which use the main currency.
				NumberFormat priceFormat = CurrencyManager.getCurrencyFormat(Currency.getInstance(item.getCurrency()));   
				
				final UiLabel picture = (UiLabel) panel.getById(LABEL_PICTURE);
				picture.setImageIcon(itemModel.getShop().getItemPicture(item));
				
				final UiLabel name = (UiLabel) panel.getById(LABEL_NAME);
				name.setText(item.getName());
				
				final UiLabel labelCategory = (UiLabel) panel.getById(LABEL_CATEGORY);
				
				DtoShopCategory cat = shop.getCategory(item.getCategory());
				// When the category is unknown the category label keeps whatever text it already
				// had.
				if(cat!=null){
					String categoryName = cat.getName();
					labelCategory.setText(categoryName);
				}
				
				UiLabel price = (UiLabel) panel.getById(LABEL_PRICE);
				price.setText(priceFormat.format(item.getPrice()));
				
				
				for(MouseListener l : picture.getMouseListeners()) {picture.removeMouseListener(l);}
				for(MouseListener l : name.getMouseListeners()) {name.removeMouseListener(l);}
				
				ActionListener clickListener = (ActionEvent e) -> 
				{
					// Full details are fetched by offer id only at click time, then the screen
					// navigates to the shop item view with a new context.
					DtoShopItemDetails itemDetails = itemModel.getShop().getItemDetails(item.getOfferId());
					Main.findService(ScreenNavigator.class).navigateTo(TsoScreen.shopItem, new ShopItemContext(itemDetails));
				};		
				
				picture.addActionListener(clickListener);
				name.addActionListener(clickListener);
				
				panel.getById(LABEL_INFO).setVisible(false);
				
				panel.revalidate();
			}
			else
			{
				panel.setVisible(false);
			}
		}

		@Override
		public void updateComponentState(int nItem, UiComponent component) {}
		
		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			// Dependent-content changes are re-fired as CHANGED_DATA so that the page count and
			// cache are read again.
			if( (e.getWhatChanged() & ModelChangedEvent.CHANGED_DEPENDENT_CONTENT) != 0)
				fireModelChanged(ModelChangedEvent.CHANGED_DATA);

		}
	}

	/**
	 * Wraps the item description in a justified paragraph, and counts as visible only when that
	 * HTML is non-empty.
	 */
	public static class DescriptionModel extends DefaultUiModel implements HtmlModel, ModelDataListener, UiVisibilityModel
	{
		protected ShopItemModel model;

		
		public DescriptionModel(ShopItemModel model)
		{
			this.model = model;
			model.addModelDataListener(this);
		}

		
		@Override
		public String getHtml() {
			if( model.getItemDetails() != null && model.getItemDetails().getDescription() != null && !model.getItemDetails().getDescription().equals("") )
				return "<p align=\"justify\">" + model.getItemDetails().getDescription().replaceAll("\\w+:\\{.*?\\}", "") + "</p>";
			else
				return "";
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			if( (e.getWhatChanged() & ModelChangedEvent.CHANGED_DATA) != 0)
				fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}
	
		@Override
		public boolean isVisible()
		{
			// Visibility is derived from getHtml(), so subclasses that override getHtml, such as
			// FaqInfoModel, get matching visibility.
			return !getHtml().equals("");
		}
	}



	/**
	 * Fills one cloned row for each nested product with its name, quantity, unit and line price,
	 * plus minus and plus controls. Edits change the NestedShopItem objects in place and then make
	 * PriceModel recompute.
	 */
	public static class CharacteristicModel extends DefaultUiModel implements ComponentsCloningModel, ModelDataListener
	{
		protected static final String LABEL_ITEM_PRICE = "label.item.price";
		protected static final String BTN_QUANTITY_PLUS = "btn.quantity.plus";
		protected static final String LABEL_QUANTITY = "label.quantity";
		protected static final String BTN_QUANTITY_MINUS = "btn.quantity.minus";
		protected static final String LABEL_ITEM_NAME = "label.item.name";

		protected ShopManager shopMan;
		protected ShopItemModel model;
		protected List<DtoShopItemDetails.NestedShopItem> nestedProducts = new ArrayList<DtoShopItemDetails.NestedShopItem>();

		protected NumberFormat formatter;

		public CharacteristicModel(ShopItemModel model)
		{
			this.model = model;
			// One formatter in the main currency serves every row.
			formatter = CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency());
			shopMan = Main.findService(ShopManager.class);
		}

		protected void changeData( final DtoShopItemDetails.NestedShopItem nsi, BigDecimal qnty, final UiLabel labelQuantity, final UiLabel labelPrice){
			// Negative input is clamped to zero. The item counts as selected only while its
			// quantity is above zero.
			if(qnty.compareTo(BigDecimal.ZERO) < 0) qnty=BigDecimal.ZERO;
			
			nsi.quantity=qnty;
			nsi.isSelected = BigDecimalUtils.isGreatThanZero(qnty);
			labelQuantity.setText(""+nsi.quantity);
			labelQuantity.repaint();
			setPrice(nsi, labelPrice);
		}

		protected void setPrice(DtoShopItemDetails.NestedShopItem nsi, UiLabel labelPrice){
			// The line total is unit price times quantity; for example 2.50 times 3 gives 7.50
			// before formatting.
			labelPrice.setText(formatter.format(nsi.price.multiply(nsi.quantity)));
			labelPrice.repaint();
		}

		@Override
		public void modelDataChanged( ModelChangedEvent e )
		{
			// With no details the previous list is kept, but a data event is still fired so the
			// rows are rebuilt.
			if( model.getItemDetails() != null )
				setNestedProducts(model.getItemDetails().getNestedProducts());

			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}
		@Override
		public int getCloneCount()
		{
			return nestedProducts.size();
		}
		@Override
		public void prepareComponent( int n, UiComponent component )
		{
			final TsoPanel panel = (TsoPanel) component;
			final DtoShopItemDetails.NestedShopItem nsi = nestedProducts.get(n);

			final UiLabel labelName = (UiLabel) panel.getById(LABEL_ITEM_NAME);

			final UiButton btnQtyMinus = (UiButton) panel.getById(BTN_QUANTITY_MINUS);
			final UiLabel labelQuantity = (UiLabel) panel.getById(LABEL_QUANTITY);
			final UiButton btnQtyPlus = (UiButton) panel.getById(BTN_QUANTITY_PLUS);
			final UiLabel labelPrice = (UiLabel) panel.getById(LABEL_ITEM_PRICE);
			final UiLabel labelUnitName = (UiLabel) panel.getById("label.unit.name");

			labelName.setText(nsi.name);
			labelQuantity.setText(""+nsi.quantity);
			setPrice(nsi, labelPrice);

			// Rows whose quantity cannot change get disabled controls, and no handlers are
			// attached to them below.
			btnQtyMinus.setEnabled(nsi.isQuantityChange);
			labelQuantity.setEnabled(nsi.isQuantityChange);
			btnQtyPlus.setEnabled(nsi.isQuantityChange);

			DtoShopItemDetails dsid = shopMan.getItemDetails(nsi.offerId);
			// The nested offer's own details supply the unit name and the weight flag. When they
			// are missing the row shows the no-unit text and uses whole-unit steps.
			if( dsid != null && dsid.getWeightName() != null ) labelUnitName.setText( TextResources.getString(dsid.getWeightName()) );
				else labelUnitName.setText( TextResources.getString("offer.unit.noUnit") );


			if( nsi.isQuantityChange )
			{
				// For weighted goods both buttons open the weight dialog preset with the current
				// text, and a non-empty result is parsed as a BigDecimal.
				if( dsid != null && dsid.isWeight() )
				{
					btnQtyMinus.addActionListener(( ActionEvent e ) ->
					{
						labelQuantity.setText(""+new InputWeightDialog(labelQuantity.getText(), true).showModal());
						if( !labelQuantity.getText().isEmpty() ) changeData(nsi, new BigDecimal( labelQuantity.getText() ), labelQuantity, labelPrice);

						// говним модель, принуждая к пересчету
						Models.findModel(ShopItemModel.PriceModel.class).modelDataChanged(new ModelChangedEvent(btnQtyMinus, ModelChangedEvent.CHANGED_ALL) );
					});

					btnQtyPlus.addActionListener(( ActionEvent e ) ->
					{
						labelQuantity.setText(""+new InputWeightDialog(labelQuantity.getText(), true).showModal());
						if( !labelQuantity.getText().isEmpty() ) changeData(nsi, new BigDecimal( labelQuantity.getText() ), labelQuantity, labelPrice);

						// говним модель, принуждая к пересчету
						Models.findModel(ShopItemModel.PriceModel.class).modelDataChanged(new ModelChangedEvent(btnQtyPlus, ModelChangedEvent.CHANGED_ALL) );
					});
				}
				else
				{
					btnQtyMinus.addActionListener(( ActionEvent e ) ->
					{
						// Whole-unit step that never goes below 0. intValue drops fractions, so
						// 2.5 minus one gives 1.5 and then 1.
						changeData(nsi, new BigDecimal( Math.max(0, nsi.quantity.subtract(BigDecimal.ONE).intValue()) ), labelQuantity, labelPrice);

						// говним модель, принуждая к пересчету
						Models.findModel(ShopItemModel.PriceModel.class).modelDataChanged(new ModelChangedEvent(btnQtyMinus, ModelChangedEvent.CHANGED_ALL) );
					});

					btnQtyPlus.addActionListener(( ActionEvent e ) ->
					{
						// Whole-unit step capped at 100, so 2.5 plus one gives 3, and 100 stays at
						// 100.
						changeData(nsi, new BigDecimal( Math.min(100, nsi.quantity.add(BigDecimal.ONE).intValue()) ), labelQuantity, labelPrice);

						// говним модель, принуждая к пересчету
						Models.findModel(ShopItemModel.PriceModel.class).modelDataChanged(new ModelChangedEvent(btnQtyPlus, ModelChangedEvent.CHANGED_ALL) );
					});
				}
			}
		}

		@Override
		public void updateComponentState(int n, UiComponent component)
		{
			 
		}

		/**
		 * Keeps the given list itself rather than a copy, so quantity edits apply to the objects
		 * held in that list.
		 */
		public void setNestedProducts(List<DtoShopItemDetails.NestedShopItem> nestedProducts) {
			this.nestedProducts = nestedProducts;
		}
	}

	/**
	 * Same layout and visibility rule as the description, but it uses the FAQ text and does not
	 * strip word:{...} tokens.
	 */
	public static class FaqInfoModel extends DescriptionModel {
		public FaqInfoModel(ShopItemModel model) {
			super(model);
		}

		@Override
		public String getHtml() {			
			if( model.getItemDetails() != null && model.getItemDetails().getFaqInfo() != null && !model.getItemDetails().getFaqInfo().equals("") )
				return "<p align=\"justify\">" + model.getItemDetails().getFaqInfo() + "</p>";
			else
				return "";
		}
	}

	public static class ProductInfoVisibilityModel extends DefaultUiModel implements UiVisibilityModel, ModelDataListener
	{
		DescriptionModel descriptionModel;
		CharacteristicModel characteristicModel;
		FaqInfoModel faqInfoModel;
		
		public ProductInfoVisibilityModel(DescriptionModel descriptionModel, CharacteristicModel characteristicModel, FaqInfoModel faqInfoModel) {
			this.descriptionModel = descriptionModel;
			this.characteristicModel = characteristicModel;
			this.faqInfoModel = faqInfoModel;
			descriptionModel.addModelDataListener(this);
			characteristicModel.addModelDataListener(this);
			faqInfoModel.addModelDataListener(this);
		}

		@Override
		public boolean isVisible() {
			// For example, an empty description and FAQ with two nested products still make the
			// block visible. The product list is read directly from the field.
			return descriptionModel.isVisible() || !characteristicModel.nestedProducts.isEmpty() || faqInfoModel.isVisible();
		}
		
		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			// Any data change in the three source models is re-fired so the block's visibility is
			// checked again.
			if( (e.getWhatChanged() & ModelChangedEvent.CHANGED_DATA) != 0)
				fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}
	}

}
