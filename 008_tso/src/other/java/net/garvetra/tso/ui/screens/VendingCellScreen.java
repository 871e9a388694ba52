/*
 * Edits one vending machine cell: which catalog offer it holds, how many units, and its expiry,
 * with buttons to test dispensing and to save. CellModel holds the working copy loaded from
 * VendingManager by setCell, and the other cell models register as its listeners and re-fire their
 * own change, so text, logo and quantity views refresh together. Edits only touch CellModel and
 * set its changed flag; nothing reaches VendingManager until saveChanges. ItemsCatalogModel builds
 * a flat list of go-up, subcategory and item entries for the scrolling browser, and picking an
 * item replaces the cell's offer.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BaseScrollablePanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiCardPanel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultFlipModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiPictureModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.screens.context.VendingCellContext;

/**
 * Управление настройками конкретной ячейки
 */
@UiHeadlessScreen
@UiTsoPanel("vending.cell")
public class VendingCellScreen extends BaseVendingScreen<VendingCellContext> {

    @UiModel("vending.cell")
    private CellModel cellModel;

    @UiModel("vending.cell.catalog")
    private ItemsCatalogModel browseModel;

    @UiModel("vending.cell.quantity")
    private CellQuantityModel cellQuantityModel;

    @UiPanelComponent(id = "btn.cell_q_plus")
    private UiButton btnIncreaseQuantity;

    @UiPanelComponent(id = "btn.cell_q_minus")
    private UiButton btnDecreaseQuantity;

    @UiPanelComponent(id = "label.cellnumber")
    private UiLabel labelCellTitle;

    @UiPanelComponent(id = "btn.resetCell")
    private UiButton btnResetCell;

    @UiPanelComponent(id = "btn.testCell")
    private UiButton btnTestCell;

    @UiPanelComponent(id = "btn.saveChanges")
    private UiButton btnSaveChanges;

    @UiPanelComponent(id = "btn.scrollUp")
    private UiButton btnScrollUp;
    
    @UiPanelComponent(id = "btn.scrollDown")
    private UiButton btnScrollDown;

    @UiPanelComponent(id = "panel.browser")
    private BaseScrollablePanel itemsBrowser;
    
    /**
     * Every annotated model and component field must already be filled when this body runs, since
     * listeners are attached to them right after super.
     */
    public VendingCellScreen() {
        super(TsoScreen.vendingCell);

        cellModel.addModelDataListener(new ModelDataListener() {
            @Override
            public void modelDataChanged(ModelChangedEvent e) {

            }
        });

        // The quantity model also re-fires on every CellModel change, so these buttons update both
        // on plus/minus and when a cell is loaded or its offer replaced. Minus needs a positive
        // count and an offer; plus only needs an offer, its capacity limit being checked in
        // increase.
        cellQuantityModel.addModelDataListener(new ModelDataListener() {
            @Override
            public void modelDataChanged(ModelChangedEvent e) {
                btnDecreaseQuantity.setEnabled(cellModel.quantity > 0 && cellModel.offer != null);
                btnIncreaseQuantity.setEnabled(cellModel.offer != null);
            }
        });

        btnIncreaseQuantity.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cellQuantityModel.increase();
            }
        });

        btnDecreaseQuantity.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cellQuantityModel.decrease();
            }
        });

        btnResetCell.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Nothing to clear if the cell holds no offer; otherwise the reset happens only
                // after the user confirms, and only in the working copy.
                if (cellModel.offer==null)
                    return;
                if (MessageBox.show(null, TextResources.getString("msg.vending.reset_cell"), BoxButton.yes, BoxButton.no) == BoxButton.yes)
                    cellModel.resetCellItem();
            }
        });

        btnTestCell.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dispense test runs through BackgroundOperation; success and exception each
                // report the outcome in a message box.
                BackgroundOperation.runBackground(new BackgroundOperation<Boolean>() {

                    @Override
                    public Boolean run() throws Exception {
                        // Tests the shelf and cell currently loaded, whatever unsaved offer change
                        // the working copy holds.
                        return vendingManager.testCellDispense(cellModel.shelf, cellModel.cell);
                    }

                    @Override
                    public void success(Boolean value) {
                        // The message key is built from the result: true gives
                        // msg.vending.test_success, false gives msg.vending.test_not_success.
                        MessageBox.show(TextResources.getString("captions.vending.test"), 
                                TextResources.getString("msg.vending.test"+(value?"_":"_not_")+"success"),
                                BoxButton.ok);
                    }

                    @Override
                    public void exception(Exception e) {
                        Main.logger.warn("Unexpected error in vending test",e);
                        MessageBox.show(TextResources.getString("captions.vending.test"), 
                                TextResources.getString("msg.vending.test_int_error"),
                                BoxButton.ok);
                    }
                    
                });
            }
        });

        btnSaveChanges.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (MessageBox.show(null, TextResources.getString("msg.vending.save_changes"), BoxButton.yes, BoxButton.no) == BoxButton.yes)
                    saveChanges();
            }
        });
        
        btnScrollUp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Scroll buttons only move the browser panel; the catalog list itself is
                // unchanged.
                itemsBrowser.scrollLess();
            }
        });
        
        btnScrollDown.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                itemsBrowser.scrollMore();
            }
        });
    }

    protected void saveChanges() {
        // Writes offer, quantity and expiry together, then clears changed so leaving the screen no
        // longer asks for confirmation.
        vendingManager.setCellOffer(cellModel.shelf, cellModel.cell,
                cellModel.offer, cellModel.quantity, cellModel.expireTime);
        cellModel.changed = false;
    }

    @Override
    protected void onGoBack() {
        // Asks before leaving only when the working copy differs from what setCell or saveChanges
        // left; answering no keeps the user on this screen.
        if (!cellModel.changed || MessageBox.show(null, 
                TextResources.getString("msg.vending.go_back"), BoxButton.yes, BoxButton.no) == BoxButton.yes)
            navigator.navigateBack();
    }

    @Override
    public void showScreen(VendingCellContext context) {
        super.showScreen(context);
        // Loads the cell first; its change event refreshes every model listening to CellModel, and
        // through the quantity model the plus and minus buttons.
        cellModel.setCell(context.getShelf(), context.getCell());
        // Shelf and cell indexes are zero-based and shown one-based: shelf 0, cell 2 appears as 1
        // and 3.
        labelCellTitle.setText(TextResources.getString("captions.vending.cell_title", context.getShelf()+1, context.getCell()+1));
        // A null category id lists the top-level categories.
        browseModel.browseCategory(context.getBrowseCatId());
        revalidateRecursive();
    }

    @Override
    public VendingCellContext getCurrentContext() {
        return null;
    }

    /**
     * Working copy of one cell's contents. Its fields are read and written directly by the
     * enclosing screen and the sibling models; changed becomes true once the copy departs from
     * what was loaded or saved. Each mutator fires a change with code 1, which the listening
     * models forward.
     */
    @UiModel("vending.cell")
    public static class CellModel extends DefaultUiModel {
        private int shelf;
        private int cell;

        @UiAutowire
        private VendingManager vending;
        private int quantity;
        private DtoShopItem offer;
        private Date expireTime;
        private boolean changed;

        /**
         * Empties the cell in the working copy only; saveChanges then stores a null offer with
         * quantity 0 and no expiry.
         */
        public void resetCellItem() {
            changed = true;
            quantity = 0;
            offer = null;
            expireTime = null;
            fireModelChanged(1);
        }

        public void setCell(int shelf, int cell) {
            changed = false;
            this.shelf = shelf; 
            this.cell = cell;
            // Reads the stored quantity, offer and expiry and clears changed, discarding any
            // unsaved edits to a previously shown cell.
            quantity = vending.getCellQuantity(shelf, cell);
            offer = vending.getCellOffer(shelf, cell);
            expireTime = vending.getCellExpireTime(shelf, cell);
            fireModelChanged(1);
        }

        /**
         * A newly chosen offer starts with quantity 0 and no expiry, so the count has to be
         * entered again after choosing.
         */
        public void setCellOffer(DtoShopItem item) {
            changed = true;
            quantity = 0;
            expireTime = null;
            offer = item;
            fireModelChanged(1);
        }
    }

    @UiModel("vending.cell.quantity")
    public static class CellQuantityModel extends DefaultUiModel implements UiTextModel, ModelDataListener {

        private CellModel cellModel;
        private VendingManager vendingManager;

        public CellQuantityModel(CellModel cellModel) {
            this.cellModel = cellModel;
            this.vendingManager = Main.findService(VendingManager.class);
            cellModel.addModelDataListener(this);
        }

        public void increase() {
            // Capacity is asked from VendingManager on each press: with capacity 5 a quantity of 5
            // stays 5, while 4 becomes 5.
            if (vendingManager.getCellCapacity(cellModel.shelf, cellModel.cell)<=cellModel.quantity)
                return;
            cellModel.quantity++;
            cellModel.changed = true;
            // Only this model fires; CellModel's listeners are not told of the new count.
            fireModelChanged(1);
        }

        public void decrease() {
            // The count never goes below zero.
            if (cellModel.quantity<=0)
                return;
            cellModel.quantity--;
            cellModel.changed = true;
            fireModelChanged(1);
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            fireModelChanged(1);
        }

        @Override
        public String getText() {
            return Integer.toString(cellModel.quantity);
        }
    }

    /**
     * Логотип товара в ячейке.
     */
    @UiModel("vending.cell.logo")
    public static class CellLogoModel extends DefaultUiModel implements UiPictureModel, ModelDataListener {

        private CellModel cellModel;
        private BufferedImage logo;

        @UiAutowire
        private VendingManager vending;

        public CellLogoModel(CellModel cellModel) {
            this.cellModel = cellModel;
            cellModel.addModelDataListener(this);
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            // The picture is looked up by offer id each time CellModel changes and kept in logo;
            // no offer means no picture.
            logo = (cellModel.offer == null ? null : vending.getOfferImage(cellModel.offer.getOfferId()));
            fireModelChanged(1);
        }

        @Override
        public BufferedImage getPicture() {
            return logo;
        }
    }

    @UiModel("vending.cell.name")
    public static class CellItemNameModel extends DefaultUiModel implements
    UiTextModel, ModelDataListener {

        private CellModel cellModel;

        public CellItemNameModel(CellModel cellModel) {
            this.cellModel = cellModel;
            cellModel.addModelDataListener(this);
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            fireModelChanged(1);
        }

        @Override
        public String getText() {
            // Empty text when the cell has no offer.
            return cellModel.offer == null ? "" : cellModel.offer.getName();
        }
    }

    @UiModel("vending.cell.article")
    public static class CellItemArticleModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
        private CellModel cellModel;

        public CellItemArticleModel(CellModel cellModel){
            this.cellModel = cellModel;
            cellModel.addModelDataListener(this);
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            fireModelChanged(1);
        }

        @Override
        public String getText() {
            // Article caption filled with the offer id; empty when the cell has no offer.
            return cellModel.offer == null ? "" : TextResources.getString("captions.vending.article", cellModel.offer.getOfferId());
        }
    }

    @UiModel("vending.cell.expireText")
    public static class CellItemExpireText extends DefaultUiModel implements
    UiTextModel, ModelDataListener {

        private CellModel cellModel;

        public CellItemExpireText(CellModel cellModel) {
            this.cellModel = cellModel;
            cellModel.addModelDataListener(this);
        }

        @Override
        public String getText() {
            // Shows the warning caption whenever any expiry is set, whatever its value; empty
            // otherwise.
            return cellModel.expireTime == null ? "" : 
                TextResources.getString("captions.vending.cell_will_be_blocked");
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            fireModelChanged(1);
        }
    }

    @UiModel("vending.cell.expireDate")
    public static class CellItemExpireDate extends DefaultUiModel implements
    UiTextModel, ModelDataListener {
        private CellModel cellModel;

        public CellItemExpireDate(CellModel cellModel) {
            this.cellModel = cellModel;
            cellModel.addModelDataListener(this);
        }

        @Override
        public String getText() {
            if (cellModel.expireTime == null)
                return "";
            // Short date and short time in the default locale's style, inserted into the
            // good_before caption.
            DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            return TextResources.getString("captions.vending.good_before", fmt.format(cellModel.expireTime));
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            fireModelChanged(1);
        }
    }

    @UiModel("vending.cell.catalog")
    public static class ItemsCatalogModel extends DefaultFlipModel {

        private List<BaseBrowseItem> items = new ArrayList<>();

        @UiAutowire
        private ShopManager shop;
        
        private CellModel cellModel;
        
        public ItemsCatalogModel(CellModel cellModel) {
            this.cellModel = cellModel;
        }
        
        @Override
        public int getTotalItems() {
            return items.size();
        }

        @Override
        public void preFetchPage(int nItemFrom, int nItemTo) {
            // The upper bound is clipped to the list size, so a page running past the end stops at
            // the last entry. Pictures are loaded at low resolution, and an entry that already
            // holds one is skipped.
            for (int i=nItemFrom;i<Math.min(items.size(), nItemTo);i++) {
                if (items.get(i) instanceof BrowseShopItem) {
                    BrowseShopItem item = (BrowseShopItem) items.get(i);
                    if (item.logo==null)
                        item.logo = shop.getItemPicture(item.item, 
                            ShopManager.PictureResolution.low);
                }
            }
        }
        
        public void browseCategory(String categoryId) {
            // The list is rebuilt from scratch. For a known category it holds a go-up entry to the
            // parent, then the subcategories, then the items; for an unknown id only a go-up entry
            // with a null parent, which leads back to the top level; for a null id only the
            // top-level categories, with no go-up entry.
            items.clear();
            if (categoryId!=null) {
                DtoShopCategory category = shop.getCategory(categoryId);
                if (category!=null) {
                    items.add(new BrowseGoUp(category.getParentId()));
                    for (DtoShopCategory c : shop.getAllSubcategories(category))
                        items.add(new BrowseSubCategory(c.getId(), c.getName()));
                    for (DtoShopItem i : shop.getAllCategoryItems(category))
                        items.add(new BrowseShopItem(i));
                }
                else
                    items.add(new BrowseGoUp(null));
            }
            else {
                for (DtoShopCategory c : shop.getAllTopLevelCategories())
                    items.add(new BrowseSubCategory(c.getId(), c.getName()));
            }
            // One event tells the browser that both the count and the entries changed.
            fireModelChanged(1);
        }
        
        @Override
        public void prepareComponent(int n, UiComponent component) {
            // Card 1 shows a subcategory name, card 2 the go-up panel, card 3 an item with name,
            // article and logo.
            UiCardPanel panel = (UiCardPanel) component;
            final BaseBrowseItem item = items.get(n);
            if (item instanceof BrowseGoUp) {
                TsoPanel p = (TsoPanel) panel.getCard(2);
                ActionListener goUpListener = new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Going up to a null parent id lists the top-level categories.
                        browseCategory(((BrowseGoUp) item).parentId);
                    }
                };
                p.addClickListener(goUpListener);
                ((UiLabel)p.getById("label.up.icon")).addActionListener(goUpListener);
                panel.showCard(2);
            }
            else if (item instanceof BrowseSubCategory) {
                UiLabel labelCat = (UiLabel) panel.getCard(1);
                labelCat.setText(((BrowseSubCategory)item).name);
                labelCat.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        browseCategory(((BrowseSubCategory)item).categoryId);
                    };
                });
                panel.showCard(1);
            }
            else if (item instanceof BrowseShopItem) {
                UiLabel labelName = (UiLabel) ((TsoPanel)panel.getCard(3)).getById("label.name");
                UiLabel labelArticle = (UiLabel) ((TsoPanel)panel.getCard(3)).getById("label.article");
                UiLabel labelLogo = (UiLabel) ((TsoPanel)panel.getCard(3)).getById("label.logo");
                labelName.setText(((BrowseShopItem) item).item.getName());
                labelArticle.setText(TextResources.getString("captions.vending.article", ((BrowseShopItem) item).item.getOfferId()));
                // Shows the picture preFetchPage loaded for this entry, or none if it has not been
                // loaded.
                labelLogo.setImageIcon(((BrowseShopItem) item).logo);
                ActionListener itemListener = new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Replacing an existing offer needs confirmation; an empty cell takes the
                        // item at once.
                        if (cellModel.offer!=null) {
                            if (BoxButton.yes!=MessageBox.show(
                                null, TextResources.getString("msg.vending.set_new_item"),
                                BoxButton.yes, BoxButton.no))
                                    return;
                        }
                        // Sets the offer in the working copy with quantity 0; nothing is stored
                        // until the changes are saved.
                        cellModel.setCellOffer(((BrowseShopItem) item).item);
                    };
                };
                labelName.addActionListener(itemListener);
                labelArticle.addActionListener(itemListener);
                labelLogo.addActionListener(itemListener);
                panel.addClickListener(itemListener);
                panel.showCard(3);
            }
        }

        @Override
        public void updateComponentState(int n, UiComponent component) {
        }
    }
    
    /**
     * Common base for the three kinds of entry the catalog list can hold.
     */
    private static abstract class BaseBrowseItem {
    }
    
    private static class BrowseGoUp extends BaseBrowseItem {
        private String parentId;
        public BrowseGoUp(String parentId) {
            this.parentId = parentId;
        }
    }
    
    private static class BrowseSubCategory extends BaseBrowseItem {
        private String categoryId;
        private String name;
        public BrowseSubCategory(String categoryId,String name){
            this.categoryId = categoryId;
            this.name = name;
        }
    }
    
    private static class BrowseShopItem extends BaseBrowseItem {
        private DtoShopItem item;
        /**
         * Filled lazily by preFetchPage and null until then.
         */
        private BufferedImage logo;
        public BrowseShopItem(DtoShopItem item) {
            this.item = item;
        }
    }
}
