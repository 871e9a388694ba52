/*
 * Lets a customer type a cell number on a keypad and buy that vending item, while a carousel
 * rotates offer slides grouped by slider type. initControls wires the keypad and buttons, loads
 * the slides and selects the first visible type header. showScreen reloads the slides and restarts
 * rotation, and an inactivity timer calls showNextSlide every five seconds. The nested
 * SliderItemsCarouselModel holds the slide map, the ordered list of types in rotation and the
 * current item index, and showNextSlide reads and writes these private fields directly. Choosing
 * an item either opens the item screen or shows a dialog that can lead to payment, depending on
 * configuration.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.mainscreen.XmlMainScreenItem;
import net.garvetra.tso.config.jaxb.mainscreen.XmlMainScreenShopItemRef;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.req.GetSliderOffersRequest;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiScrollGridPanel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultFlipModel;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.dialogs.ShopItemAddedFromVendingDialog;
import net.garvetra.tso.ui.screens.dialogs.SliderScreen;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.utils.CheckPaymentAndGo;

/** A vending mode screen that allows to buy product after entering its cell number.
 */
public class VendingShopWindowScreen extends BaseScreen<VendingExtraShopWindowScreen.VendinShopViewContext>
        implements KeyboardListener, MainFrame.ServiceMenuListener, DeniedGoHomeByTimer {

	@UiPanelComponent(id = "panel.item")
	private TsoPanel gridPanel;

	@UiAutowire
	protected PosConfiguration config;
	@UiAutowire
	protected VendingManager vendingMan;
	@UiAutowire
	protected ContentManager contentMan;
	@UiAutowire
	protected ShopManager shopMan;

	/**
	 * Passed to the payment context when the customer confirms in the added-item dialog.
	 */
	@UiModel
	BasketModel basket;
	@UiModel
	SliderItemsCarouselModel slidesCarousel;

	@UiPanelComponent (id = "panel.item")
	UiScrollGridPanel panelItem;

	@UiPanelComponent (id ="panel.header.buttons")
	private TsoPanel panelHeaderButtons;
	@UiPanelComponent (id ="btn.main.slide.hits")
	private UiToggleButton headerHits;
	@UiPanelComponent (id ="btn.main.slide.newOffers")
	private UiToggleButton headerNewOffers;
	@UiPanelComponent (id ="btn.main.slide.popular")
	private UiToggleButton headerPopular;

	@UiPanelComponent (id = "label.item.number")
	protected UiTextField textNumberInput;

	@UiPanelComponent (id = "btn.clean")
	protected UiButton btnClean;
	@UiPanelComponent (id = "btn.choose")
	protected UiButton btnChoose;

    /**
     * Read from the vending configuration in initControls. True opens the shop item screen for a
     * chosen cell; false shows the added-item dialog and then clears the input.
     */
    protected boolean showModalWithItem = false;


	/**
	 * This constructor only delegates to the base screen and does not call initControls, unlike
	 * the no-argument constructor.
	 */
	public VendingShopWindowScreen(XmlPanel panel, TsoScreen tsoScreen) {
		super(panel, tsoScreen);
	}

    /**
     * Loads the "screen.vending.shopwindow" panel and wires all controls at once.
     */
    public VendingShopWindowScreen() {
        super(UiResources.getPanel("screen.vending.shopwindow"), TsoScreen.vendingShopWindow);
        initControls();
    }


	public void initControls() {
        // clear input field
        textNumberInput.setText("");

        // initialize key pad
        new KeypadHelper(this, (UiCompositePanel)getById("panel.keypad"));

        // showModalWithItem screen from configuration
        showModalWithItem = config.getConfig().getCommonVending().isShowItemScreen();

        // clean text with number when 'clean' button is pressed
        btnClean.addActionListener(e -> textNumberInput.setText(""));
        // choose a vending item by number after pressing
		btnChoose.addActionListener(getChooseButtonAction());

        //Slides initialization
        Map<GetSliderOffersRequest.SliderType, List<SliderScreen.SliderItem>> slides = initSlides();
        // The slides are stored before the header listeners are added, because those listeners
        // call setCurrentType, which reads this map.
        slidesCarousel.setSlides(slides);

        //Header buttons initialization
        panelHeaderButtons.setVisible(!contentMan.getSliders().isEmpty());
        // Each header button becomes visible only when its type has an entry in the slide map, and
        // clicking it switches the carousel to that type.
        if (!slides.isEmpty()){
            if (slides.containsKey(GetSliderOffersRequest.Type.newOffers)){
                headerNewOffers.setVisible(true);
                headerNewOffers.addActionListener(e -> slidesCarousel.setCurrentType(GetSliderOffersRequest.Type.newOffers));
            }
            if (slides.containsKey(GetSliderOffersRequest.Type.popular)){
                headerPopular.setVisible(true);
                headerPopular.addActionListener(e -> slidesCarousel.setCurrentType(GetSliderOffersRequest.Type.popular));
            }
            if (slides.containsKey(GetSliderOffersRequest.Type.hits)) {
                headerHits.setVisible(true);
                headerHits.addActionListener(e -> slidesCarousel.setCurrentType(GetSliderOffersRequest.Type.hits));
            }
        }
        //Set default active button
        if (headerNewOffers.isVisible()) {
            slidesCarousel.setCurrentType(GetSliderOffersRequest.Type.newOffers);
            slidesCarousel.addUsedType(GetSliderOffersRequest.Type.newOffers);
            headerNewOffers.setSelected(true);
        }
        if (headerPopular.isVisible()){
            if (!headerNewOffers.isVisible())
                slidesCarousel.setCurrentType(GetSliderOffersRequest.Type.popular);
            slidesCarousel.addUsedType(GetSliderOffersRequest.Type.popular);
            headerPopular.setSelected(!headerNewOffers.isVisible());
        }
        if (headerHits.isVisible()) {
            if (!headerNewOffers.isVisible() && !headerPopular.isVisible())
                slidesCarousel.setCurrentType(GetSliderOffersRequest.Type.hits);
            slidesCarousel.addUsedType(GetSliderOffersRequest.Type.hits);
            headerHits.setSelected(!headerNewOffers.isVisible() && !headerPopular.isVisible());
        }

        // Every 5000 ms the carousel advances one item through showNextSlide.
        inactivityTimer.addTimer(5_000L, true, e -> showNextSlide());
	}

    /**
     * An empty input does nothing. Otherwise the cell number is looked up, and the found item's
     * product codes are replaced by a one-element list holding that cell's product code. When no
     * item is found, a not-found message box is shown.
     */
    protected ActionListener getChooseButtonAction() {
        return e -> {
            String cellNumber = textNumberInput.getText();
            if(cellNumber == null || cellNumber.isEmpty()) {
                return;
            }

            VendingManager.DtoItemWithProductCode item = vendingMan.getItemByItemNumber(cellNumber);
            if(item.dsi != null) {
                List<String> productCodes = new ArrayList<>();
                productCodes.add(item.productCode);
                item.dsi.setProductCodes(productCodes);

                if (showModalWithItem) {
                    navigator.navigateTo(TsoScreen.shopItem, new ShopItemContext(item.dsi));
                } else {
                    // A true result from the dialog sends the current basket to payment. The input
                    // is cleared whichever way the dialog closes.
                    if (new ShopItemAddedFromVendingDialog(item.dsi, cellNumber).showModal()) {
                        CheckPaymentAndGo.goPayment(new PayBasketContext(basket));
                    }

                    textNumberInput.setText("");
                    textNumberInput.repaint();
                }
            } else {
                MessageBox.show("", TextResources.getString("msg.shop_item_not_found"), BoxButton.getBtnOk());
            }
        };
    }

    /**
     * Each time the screen is shown, the slides are rebuilt. continueWork moves the type index one
     * step forward, so repeated visits start on successive types, and the first item is shown at
     * once.
     */
    @Override
    public void showScreen(VendingExtraShopWindowScreen.VendinShopViewContext context) {
        super.showScreen(context);
        slidesCarousel.setSlides(initSlides());
        slidesCarousel.continueWork();
        showNextSlide();
    }

    /**
     * Copies the content manager's sliders when there are any. When there are none, it
     * recalculates vending and coffee items if those are active, refreshes the main screen, and
     * builds a single "local" list holding one slide per shop item reference on the main screen.
     * Other main screen item kinds are skipped.
     */
    private Map<GetSliderOffersRequest.SliderType, List<SliderScreen.SliderItem>> initSlides() {
        Map<GetSliderOffersRequest.SliderType, List<SliderScreen.SliderItem>> slides = new HashMap<>();
        if (!contentMan.getSliders().isEmpty() && slides.isEmpty()) {
            //Slides initialization
            try {
                slides.putAll(loadSliderInfo());
            } catch (TransactionException e1) {
                // A failed load leaves the map empty and the screen keeps working.
                e1.printStackTrace();
            }
        }
        //No sliders: fall back to the shop items of the main screen
        if (contentMan.getSliders().isEmpty()) {
            slides.clear();
            if (vendingMan.isVendingEnabled() || coffeeMaker.isInstalled()) {
                if (vendingMan.isVendingEnabled())
                    vendingMan.recalcVendingItems();
                if (coffeeMaker.isInstalled())
                    coffeeMaker.recalcCoffeeItems();

                contentMan.refreshMainScreenForView();
            }
            List<XmlMainScreenItem> items = contentMan.getMainScreen().getItems();
            if (items != null) {
                List<SliderScreen.SliderItem> list = new ArrayList<>();
                slides.put(GetSliderOffersRequest.Type.local, list);
                items.forEach(it -> {
                    if (it instanceof XmlMainScreenShopItemRef) {
                        list.add(new SliderScreen.SliderItem(((XmlMainScreenShopItemRef) it).getOfferId()));
                    }
                });
            }
            // The fallback map is pushed to the carousel here, and the caller stores it again.
            slidesCarousel.setSlides(slides);
            // Registering the local type gives the rotation at least one type when no sliders
            // exist. It is registered only once.
            if (!slidesCarousel.usedTypes.contains(GetSliderOffersRequest.Type.local))
                slidesCarousel.addUsedType(GetSliderOffersRequest.Type.local);
        }
        return slides;
    }

    /**
     * Advances one item and moves to the next type after the last one. Example: usedTypes
     * [newOffers, popular], type index 0, 3 items, current 2. Since 2 equals 3-1, the index
     * becomes 1 and the type becomes popular. Clicking the popular header loads its items, and
     * current goes from -1 to 0. When the current type has no items, both current and total-1 are
     * -1, so every tick moves on to the next type.
     */
    public void showNextSlide() {
        int current = slidesCarousel.current;
        if (current == slidesCarousel.getTotalItems() - 1) {
            slidesCarousel.currentySliderType = (slidesCarousel.currentySliderType + 1) % slidesCarousel.usedTypes.size();
            slidesCarousel.currentPageType = slidesCarousel.usedTypes.get(slidesCarousel.currentySliderType);
            current = -1;
            if (slidesCarousel.currentPageType == GetSliderOffersRequest.Type.hits) {
                // doClick fires the header's listener, which swaps the carousel's items to the new
                // type and also updates the toggle selection.
                headerHits.doClick();
            } else if (slidesCarousel.currentPageType == GetSliderOffersRequest.Type.newOffers) {
                headerNewOffers.doClick();
            } else if (slidesCarousel.currentPageType == GetSliderOffersRequest.Type.popular) {
                headerPopular.doClick();
            } else {
                current = -1;
            }
            // The grid is reset so the new type's list starts from the top.
            panelItem.reset();
        }
        // The modulo is skipped for an empty list, which avoids division by zero, and current is
        // left unchanged.
        if (slidesCarousel.getTotalItems() != 0) {
            current = (current + 1) % slidesCarousel.getTotalItems();
        }
        slidesCarousel.current = current;
        // Copies current into the flip model's currentPage before the grid scrolls to it.
        slidesCarousel.next();
        panelItem.scrollMore();
    }


    @Override
    public VendingExtraShopWindowScreen.VendinShopViewContext getCurrentContext() {
        return context;
    }

    /**
     * Reports to the base screen that the basket is not active on this screen.
     */
    @Override
    protected boolean isBasketActive() {
		return false;
	}

	/**
	 * Reports that search is not active on this screen.
	 */
	@Override
	public boolean isSearchActive() {
		return false;
	}

    /**
     * Reports that this screen has no back and home controls.
     */
    @Override
    protected boolean isBackAndHomeExists() {
        return false;
    }

    /**
     * Removes the last typed character. An empty input is left unchanged.
     */
    @Override
    public void onBackspace() {
        if (!textNumberInput.getText().isEmpty()) {
            textNumberInput.setText(textNumberInput.getText().substring(0, textNumberInput.getText().length()-1));
            textNumberInput.repaint();
        }
    }

    /**
     * Only digits are appended, and any other key is ignored, so the input holds only a digit
     * string.
     */
    @Override
    public void onCharacterTyped(char ch) {
        if (Character.isDigit(ch)) {
		    textNumberInput.setText(textNumberInput.getText() + ch);
	        textNumberInput.repaint();
		}
	}

    /**
     * Returns a new map with the same entries, so later clear or put calls on the screen's map do
     * not change the content manager's map.
     */
    private HashMap<GetSliderOffersRequest.SliderType, List<SliderScreen.SliderItem>> loadSliderInfo() throws TransactionException {
        return new HashMap<>(contentMan.getSliders());
    }

    /**
     * Flip model for the slide grid. Its items are always the list for currentPageType, or an
     * empty list when continueWork finds no entry for that type.
     */
    public static class SliderItemsCarouselModel extends DefaultFlipModel implements ModelDataListener {

        ShopManager shopMan;
        VendingManager vendingMan;

        private List<SliderScreen.SliderItem> items = new ArrayList<SliderScreen.SliderItem>();
        private Map<GetSliderOffersRequest.SliderType, List<SliderScreen.SliderItem>> slides = new HashMap<>();
        NumberFormat format = CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency());
        /**
         * Index into usedTypes. It starts at -1 so that the first continueWork yields 0.
         */
        private int currentySliderType = -1;
        /**
         * Index of the item being shown, or -1 before the first item.
         */
        private int current = -1;
        /**
         * Rotation order of slide types. addUsedType does not remove duplicates.
         */
        private List<GetSliderOffersRequest.SliderType> usedTypes = new ArrayList<>();
        private GetSliderOffersRequest.SliderType currentPageType;


        /**
         * Services are looked up directly, because this model is not a screen and gets no
         * autowiring here.
         */
        public SliderItemsCarouselModel() {
            shopMan = Main.findService(ShopManager.class);
            vendingMan = Main.findService(VendingManager.class);
            fireModelChanged(ModelChangedEvent.CHANGED_ALL);
        }

        public void addUsedType(GetSliderOffersRequest.Type type) {
            usedTypes.add(type);
        }

        /**
         * Requires a non-empty usedTypes list, since the modulo by its size would otherwise throw
         * ArithmeticException. Example: with the index at -1 and two types, the index becomes 0
         * and the first type's items are loaded.
         */
        public void continueWork() {
            current = -1;
            currentySliderType = (currentySliderType + 1) % usedTypes.size();
            currentPageType = usedTypes.get(currentySliderType);
            if (slides.get(currentPageType) != null) {
                items = slides.get(currentPageType);
            } else {
                items = Collections.emptyList();
            }
            fireModelChanged(ModelChangedEvent.CHANGED_ALL);
        }

        /**
         * Changes only the page type and its items, not currentySliderType, so timer rotation
         * still continues from the stored index.
         */
        public void setCurrentType(GetSliderOffersRequest.Type type) {
            currentPageType = type;
            items = slides.get(type);
            fireModelChanged(ModelChangedEvent.CHANGED_ALL);
        }

        @Override
        public void preFetchPage(int nItemFrom, int nItemTo) {

        }

        @Override
        public int getTotalItems() {
            return items.size();
        }

        /**
         * Fills the name, picture and price labels of one grid cell. A slide with no shop item
         * leaves the cell unchanged.
         */
        @Override
        public void prepareComponent(int nItem, UiComponent component) {
            DtoShopItem item = items.get(nItem).shopItem;

            TsoPanel panel = (TsoPanel) component;
            if (item != null) {
                UiLabel labelProductName = (UiLabel)panel.getById("label.productName");
                labelProductName.setText(item.getName());

                UiLabel labelPicture = (UiLabel)panel.getById("label.picture");
                labelPicture.setImageIcon(shopMan.getItemPicture(item));

                UiLabel labelPrice = (UiLabel)panel.getById("label.price");
                // The price is formatted in the main currency, using the format built once when
                // the model is created.
                labelPrice.setText(format.format(item.getPrice()));
            }
        }

        @Override
        public void updateComponentState(int nItem, UiComponent component) {

        }

        /**
         * Passes on only events that carry the data-changed flag, and re-fires them as data
         * changes.
         */
        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_DATA) != 0)
                fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        public void next() {
            currentPage = current;
        }

        //Getters/setters
        public List<SliderScreen.SliderItem> getItems() {
            return items;
        }

        public void setItems(List<SliderScreen.SliderItem> items) {
            this.items = items;
        }

        /**
         * Package-private direct setter for the flip model's page, separate from next.
         */
        void setCurrentPage(int current) {
            currentPage = current;
        }

        public Map<GetSliderOffersRequest.SliderType, List<SliderScreen.SliderItem>> getSlides() {
            return slides;
        }

        public void setSlides(Map<GetSliderOffersRequest.SliderType, List<SliderScreen.SliderItem>> typeItems) {
            this.slides = typeItems;
        }
    }

    /**
     * Acts only in self-service configuration and otherwise ignores the request.
     */
    @Override
    public void enterServiceMenu() {
        if (!config.isYourselfService())
            return;

        // go to the service menu access screen
        navigator.navigateTo(TsoScreen.serviceMenuAccess, new NullContext());
    }

}
