/*
 * Lets a merchandiser fill one vending cell. The item can be picked from a category browser or by
 * scanning its barcode, and the screen also sets how many units the cell holds, gives the cell an
 * item number through a keypad popup, attaches a product marking code, writes units off, resets
 * the cell, test-dispenses and saves. CellModel loads the cell's state from VendingManager in
 * setCell, and the small models beside it listen to CellModel and re-fire, so labels, the logo,
 * counters and buttons redraw after each change. Next to the model's quantity the screen keeps
 * itemsForSaving, one entry per unit with its expiry date. saveChanges hands that list to
 * VendingManager along with the quantity, expiry and product code. showScreen must call setCell
 * before refreshCurrentItemsList, because the refresh tags each entry with the offer that setCell
 * has just loaded.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.VendingManager.DispenserType;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.AcceptOfferItemsRequest;
import net.garvetra.tso.core.server.req.GetCorrectionReasonRequest;
import net.garvetra.tso.core.server.req.LogDeviceRequest;
import net.garvetra.tso.core.server.resp.BaseResponse;
import net.garvetra.tso.core.server.resp.GetCorrectionReasonResponse;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.profiles.AuthorizedForRole;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BaseScrollablePanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.BoxButton.BoxButtonType;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiCardPanel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultFlipModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiPictureModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.model.UiVisibilityModel;
import net.garvetra.tso.ui.screens.context.VendingCellContext;
import net.garvetra.tso.ui.screens.dialogs.ChooseExpDateItemDialog;
import net.garvetra.tso.ui.utils.UiUtils;

/**
 * The screen registers itself on cellModel at the end of the constructor, so its modelDataChanged
 * runs on each CellModel event and keeps itemsForSaving tied to the cell's current offer.
 */
@UiHeadlessScreen
@UiTsoPanel("vending.cell")
@AuthorizedForRole(role = AuthorizedForRole.Roles.MERCHANDISER) 
public class VendingCellScreen extends BaseVendingScreen<VendingCellContext> implements DeniedBannerScreen, DeniedGoHomeByTimer, ModelDataListener {
    
    /**
     * The constructor calls methods on these models, so they must already be assigned when its
     * body runs; CellModel carries the same "vending.cell" name in its own annotation.
     */
    @UiModel("vending.cell") private CellModel cellModel;
    @UiModel("vending.cell.catalog") private ItemsCatalogModel browseModel;
    @UiModel("vending.cell.quantity") private CellQuantityModel cellQuantityModel;
    
    @UiPanelComponent(id = "btn.cell_q_plus") private UiButton btnIncreaseQuantity;
    @UiPanelComponent(id = "btn.cell_q_minus") private UiButton btnDecreaseQuantity;

    @UiPanelComponent(id = "label.cellnumber") private UiLabel labelCellTitle;
    @UiPanelComponent(id = "label.item.number") private UiTextField labelItemNumber;
    /**
     * Not bound by annotation: the constructor fetches it from the navigator by its popup id and
     * hands it to a KeypadHelper.
     */
    private TsoPanel popupItemNumberPad;



    /**
     * Puts back the "--" placeholder; saveChanges treats "--" like an empty number and leaves the
     * stored number untouched.
     */
    @UiPanelComponent(id = "btn.clean.cell.number") private UiButton btnCleanCellNumber;    
    
    
    @UiPanelComponent(id = "btn.decline.items") private UiButton btnDeclineItems;

    @UiPanelComponent(id = "btn.resetCell") private UiButton btnResetCell;
    @UiPanelComponent(id = "btn.testCell") private UiButton btnTestCell;
    
    @UiPanelComponent(id = "btn.saveChanges") private UiButton btnSaveChanges;
    
    @UiPanelComponent(id = "btn.scrollUp") private UiButton btnScrollUp;
    @UiPanelComponent(id = "btn.scrollDown") private UiButton btnScrollDown;
    
    @UiPanelComponent(id = "panel.browser") private BaseScrollablePanel itemsBrowser;
    
    @UiAutowire
    private TransactionManager transactionManager;

    @UiAutowire
    private PaysManager paysManager;

    /**
     * Reads the six trailing barcode characters in processScannedItem as a two-digit year, month
     * and day. A SimpleDateFormat instance is not thread-safe, and in this class it is used only
     * from that screen method.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");

    /**
     * One entry per unit placed in the cell, each with its expiry date and offer. increase
     * appends, decrease drops the last entry, modelDataChanged adds an entry for a new offer, and
     * refreshCurrentItemsList reloads the list from VendingManager; saveChanges passes it on. Its
     * size is kept apart from cellModel.quantity, and the two can differ, for example after
     * decrease runs on an empty list.
     */
    public List<CellItemWithExpiration> itemsForSaving = new LinkedList<>();

    /**
     * Only wires handlers; the cell itself is loaded later by showScreen, so cell data is read
     * only inside listeners, never directly here.
     */
    public VendingCellScreen() {
        super(TsoScreen.vendingCell);

        // CellQuantityModel re-fires every CellModel event and also fires on its own after
        // increase or decrease, so this listener refreshes both buttons after a new cell, a new
        // offer or a count change.
        cellQuantityModel.addModelDataListener(e -> {
            // Decrease needs a positive quantity and an offer in the cell
            btnDecreaseQuantity.setEnabled(cellModel.quantity > 0 && cellModel.getOffer()!=null);

            // Increase needs an offer in the cell
            btnIncreaseQuantity.setEnabled(cellModel.getOffer()!=null);
        });
        
        
        btnIncreaseQuantity.addActionListener(e -> {
            // A null entry makes increase copy the expiry of the last unit in itemsForSaving, or
            // use no expiry when the list is empty; the call does nothing once the cell's capacity
            // is reached.
            cellQuantityModel.increase(itemsForSaving, null);
        });
        
        btnDecreaseQuantity.addActionListener(e -> {
            // Drops the last unit and its expiry from itemsForSaving; at a count of zero nothing
            // changes.
            cellQuantityModel.decrease(itemsForSaving);
        });

        btnDeclineItems.addActionListener(e -> {
            // The dialog returns the chosen units and a comment, or null when closed without a
            // choice; an empty choice is ignored the same way as null.
            ChooseExpDateItemDialog.ChoiceItemResult result = new ChooseExpDateItemDialog().showModal();

            System.out.println(result);

            if(result!=null && !result.items.isEmpty()) {
                // The units are removed locally before the server is told; the exception branch
                // below only reports the error, so the local removal stays in place if the request
                // fails.
                vendingManager.removeItemsWithIndex(result.items, cellModel.device, cellModel.shelf, cellModel.cell);

                BackgroundOperation.runBackground(new BackgroundOperation<BaseResponse>() {
                    @Override public BaseResponse run() throws Exception {

                        List items = new ArrayList<>();
                        // The write-off goes out as one negative acceptance for the cell's offer
                        // at zero price: choosing three units sends a count of -3. The untyped
                        // List holds this single AcceptItem.
                        items.add(new AcceptOfferItemsRequest.AcceptItem(cellModel.offer.getOfferId(), result.items.size()*-1, BigDecimal.ZERO));

                        // Channel, profile and employee come from PaysManager; the comment from
                        // the dialog and the current time travel with the request.
                        return transactionManager.sendRequest(
                                new AcceptOfferItemsRequest(paysManager.getChannelId(), paysManager.getProfileId(), paysManager.getCurrentEmployee().id, result.comment, new Date(), items));
                    }

                    @Override public void success(BaseResponse value) {
                        MessageBox.show(TextResources.getString("captions.decline.title"), TextResources.getString("msg.decline_ok"), BoxButton.getBtnOk());
                        // The written-off units leave the layout's starting counts, so its Go back
                        // does not send them again.
                        VendingShelvesScreen.startedItemsCount.merge(cellModel.offer.getOfferId(), -result.items.size(), Integer::sum);
                        // Reloading the cell picks up the removal. setCell fires CellModel, whose
                        // listener on this screen adds the offer's entry, and
                        // refreshCurrentItemsList then replaces itemsForSaving with the cell's
                        // actual units, so this order leaves the list matching the stored cell.
                        cellModel.setCell(context.getDeviceId(), context.getShelf(), context.getCell());
                        refreshCurrentItemsList();
                    }

                    @Override public void exception(Exception e) {
                        MainFrame.displayErrorMessage(TextResources.getString("captions.decline.title"), e);
                    }
                });


            }
        });

        btnResetCell.addActionListener(e -> {
            if(cellModel.getOffer()==null) return; // nothing to reset 
            if(MessageBox.show(null, TextResources.getString("msg.vending.reset_cell"), BoxButton.getBtnYes(), BoxButton.getBtnNo())==BoxButtonType.yes) {
                // resetCellItem only clears the model and marks it changed; nothing is written
                // until saveChanges. The list is emptied here because modelDataChanged leaves it
                // alone once the offer is null.
                cellModel.resetCellItem(); 
                itemsForSaving.clear();
            }

        });
        
        btnTestCell.addActionListener(e -> {
            // run either returns true or throws, so a failed dispense from testCellDispense
            // reaches exception, which appends the exception message to the error text.
            BackgroundOperation.runBackground(new BackgroundOperation<Boolean>() {

                @Override public Boolean run() throws Exception {
                    vendingManager.testCellDispense(cellModel.device, cellModel.shelf, cellModel.cell);
                    return true;
                }

                @Override public void success(Boolean value) {
                    // With true the key becomes msg.vending.test_success, and with false it
                    // becomes msg.vending.test_not_success.
                    MessageBox.show(TextResources.getString("captions.vending.test"), TextResources.getString("msg.vending.test"+(value?"_":"_not_")+"success"), BoxButton.getBtnOk());
                }

                @Override public void exception(Exception e) {
                    MessageBox.show(TextResources.getString("captions.vending.test"), TextResources.getString("msg.vending.test_int_error")+": "+e.getMessage(), BoxButton.getBtnOk());
                }
            });
        });

        btnSaveChanges.addActionListener(e -> {
            // Saving happens only after a yes; any other answer leaves the edits and the changed
            // flag as they are.
            if(MessageBox.show(null, TextResources.getString("msg.vending.save_changes"), BoxButton.getBtnYes(), BoxButton.getBtnNo())==BoxButtonType.yes) {
                saveChanges();
            }
        });
        
        btnScrollUp.addActionListener(e -> {
            itemsBrowser.scrollLess();
        });

        btnScrollDown.addActionListener(e -> {
            itemsBrowser.scrollMore();
        });

        // The popup is looked up once here; the helper gets both the screen and the popup, and its
        // instance is not kept in a field.
        popupItemNumberPad = (TsoPanel) navigator.getPopup("popup.vending.item.number_keypad");
        new KeypadHelper(this, popupItemNumberPad);

        labelItemNumber.addActionListener(e -> {
            // Selecting the field makes onCharacterTyped, onBackspace and onEnterPressed edit it
            // instead of passing keys to the base screen, until Enter deselects it.
            labelItemNumber.setSelected(true);
            navigator.showPopup("popup.vending.item.number_keypad");
        });

        btnCleanCellNumber.addActionListener(e -> {
            labelItemNumber.setText("--");
        });

        // From here on, every CellModel event also reaches this screen's modelDataChanged.
        cellModel.addModelDataListener(this);
    }

    @Override
    public void onCharacterTyped(char ch) {
        // With the field selected, the key is appended to it. For example, "--" followed by 1 and
        // then 2 becomes "1" and then "12", because the placeholder is dropped before the first
        // character.
        if(labelItemNumber.isSelected()) {
            if(labelItemNumber.getText()!=null && labelItemNumber.getText().equals("--")) {
                labelItemNumber.setText("");
            }
            
            labelItemNumber.setText((labelItemNumber.getText()!=null ? labelItemNumber.getText() : "") + ch);
        } else {
            super.onCharacterTyped(ch);
        }

    }

    @Override
    public void onBackspace() {
        if(labelItemNumber.isSelected()) {
            // Backspace on an empty field does nothing; on the placeholder it leaves "-", because
            // "--" gets no special handling here.
            if(!labelItemNumber.getText().isEmpty()) {
                labelItemNumber.setText(labelItemNumber.getText().substring(0, labelItemNumber.getText().length()-1));
            }
        } else {
            super.onBackspace();
        }
    }

    @Override
    public void onEnterPressed() {
        if(labelItemNumber.isSelected()) {
            // Enter ends number entry: the field is deselected, the popup closes, and the typed
            // text is copied into cellModel without marking it changed or firing an event;
            // saveChanges later reads the label, not this model value.
            labelItemNumber.setSelected(false);
            navigator.hidePopup("popup.vending.item.number_keypad");
            cellModel.setItemNumber(labelItemNumber.getText());
        } else if(UiUtils.isDataMatrixMarker(barcode.toString())) { // String which can be parsed to data matrix code
            processProductMarking(barcode.toString());
            barcode.delete(0, barcode.length());
        } else {
            super.onEnterPressed(); 
        }
    }

    /**
     * Attaches a scanned marking only when the cell has a positive quantity and holds an offer,
     * checked in that order; each failed check shows an error box and stops.
     */
    protected void processProductMarking(String bc) {
        if(cellQuantityModel.cellModel.quantity <= 0) {
            MessageBox.show(TextResources.getString("captions.error"), "Необходимо установить верное количество", BoxButton.getBtnOk()); 
            
            return;
        }
        
        if(cellModel.offer == null) {
            MessageBox.show(TextResources.getString("captions.error"), "Необходимо установить товар", BoxButton.getBtnOk()); 
            
            return;
        }

        
        try {
            // parseProductMark extracts the code or throws IllegalArgumentException, whose message
            // is shown below; the model is untouched on failure.
            String productCode = VendingManager.parseProductMark(bc); 

            Main.logger.info("Applying product code for {}-{}-{}: {}", context.getDeviceId(), context.getShelf(), context.getCell(), productCode);

            // setProductCode marks the cell changed and notifies only ProductCodeModel, so the
            // screen's modelDataChanged does not run for a marking.
            cellModel.setProductCode(productCode);

        } catch(IllegalArgumentException e) {
            MessageBox.show(TextResources.getString("captions.error"), "Ошибочная маркировка: " + e.getMessage(), BoxButton.getBtnOk()); 
        }
    }

    /**
     * Writes the edited cell through VendingManager in three steps, item number, then units with
     * quantity and expiry, then product code, and then clears the changed flag. Only a failure in
     * the item number step stops the save; answering no to the duplicate-number prompt skips the
     * number but still saves the rest.
     */
    protected void saveChanges() {

        // A blank field and the "--" placeholder both mean that no item number was entered, so the
        // number step is skipped.
        String itemNumber = !labelItemNumber.getText().isEmpty() ? labelItemNumber.getText() : "";
        
        if(!itemNumber.isEmpty() && !itemNumber.equals("--")) {
            try {

                // The duplicate check is skipped when the number equals the one shown when the
                // screen opened, so re-saving a cell with its own number does not prompt.
                if(!itemNumber.equals(startedItemNumber) && vendingManager.isItemNumberExists(itemNumber)) {
                    BoxButtonType choice = 
                            MessageBox.show(
                                    TextResources.getString("captions.warn"), 
                                    TextResources.getString("messages.do.want.to.continue"), 
                                    BoxButton.getBtnYes(), BoxButton.getBtnNo());
                    if(choice == BoxButtonType.yes) {
                        vendingManager.setCellNumber(cellModel.device, cellModel.shelf, cellModel.cell, itemNumber);

                    }
                } else {
                    vendingManager.setCellNumber(cellModel.device, cellModel.shelf, cellModel.cell, itemNumber);
                }
            } catch(Exception e) {
                // Any exception from the check or the write ends the save here, before the offer
                // and product code are written, and the cell stays marked changed.
                MainFrame.displayErrorMessage(TextResources.getString("captions.error"), e);
                return;
            }
        }
        
        
        // actual save new quantity and expiration date
        vendingManager.setCellOffer(cellModel.device, cellModel.shelf, cellModel.cell, itemsForSaving, cellModel.quantity, cellModel.expireTime);


        // save product code for the cell
        vendingManager.setCellProductCode(cellModel.device, cellModel.shelf, cellModel.cell, cellModel.productCode);

        // Clearing the flag lets onGoBack leave without the discard prompt.
        cellModel.changed = false;
    }


    @Override
    protected void onGoBack() {
        // Leaving needs confirmation only while edits are unsaved; answering no stays on the
        // screen with everything intact.
        if(!cellModel.changed ||
                MessageBox.show(null, TextResources.getString("msg.vending.go_back"), BoxButton.getBtnYes(), BoxButton.getBtnNo())==BoxButtonType.yes) {

            navigator.navigateBack();


            // itemsForSaving is emptied after navigating, so the next showScreen starts from an
            // empty list until refreshCurrentItemsList fills it.
            itemsForSaving.clear();
        }
    }

    /**
     * Rebuilds itemsForSaving from the units VendingManager reports for the cell, one entry per
     * KeyDateItem with its date and the model's current offer; the rowId is not kept. It runs
     * after setCell, so the offer is the stored one.
     */
    private void refreshCurrentItemsList() {
        List<KeyDateItem> dates = vendingManager.getActualListItems(context.getDeviceId(), context.getShelf(), context.getCell());
        itemsForSaving.clear();
        dates.forEach(d -> {
            itemsForSaving.add(new CellItemWithExpiration(d.date, cellModel.offer));
        });

    }

    /**
     * Loads the cell for the given context and resets the screen's derived state; the order
     * matters because each step reads what the step before it set.
     */
    @Override public void showScreen(VendingCellContext context) {
        super.showScreen(context);
        cellModel.setCell(context.getDeviceId(), context.getShelf(), context.getCell());

        if(context.getNum()!=null) {
            labelCellTitle.setText(TextResources.getString("captions.vending.cell_num", context.getNum()));			
        } else {
            // Positions are zero-based in the context and one-based on screen: device 0, shelf 2,
            // cell 4 is titled with 1, 3 and 5.
            labelCellTitle.setText(TextResources.getString("captions.vending.cell_title", context.getDeviceId()+1, context.getShelf()+1, context.getCell()+1));
        }

        // setCell above fired CellModel, whose listener on this screen added an entry for the
        // loaded offer; this call replaces that entry with the cell's actual units.
        refreshCurrentItemsList();



        // A null category id opens the top level of the catalog.
        browseModel.browseCategory(context.getBrowseCatId()); 

        revalidateRecursive(); // Force ui models recalculate it sizes 

        // Remembering the number as loaded lets saveChanges skip the duplicate check when the
        // number was not edited.
        startedItemNumber = cellModel.getItemNumber();
        labelItemNumber.setText(cellModel.getItemNumber());
    }

    /**
     * Item number as it stood when showScreen last ran; saveChanges compares the label text
     * against it.
     */
    String startedItemNumber = "";

    @Override
    public VendingCellContext getCurrentContext() {
        return null;
    }

    //---------------------------------------------------//
    //------------KeyDateItem---------------------------//
    //-------------------------------------------------//
    /**
     * <p>KeyDateItem class.</p>
     *
     */
    public static class KeyDateItem {

        /**
         * rowId identifies a stored unit and is what VendingCellExpDateItem collects for removal;
         * date is that unit's expiry and may be null.
         */
        public Integer rowId;
        public Date date;

        public KeyDateItem(Integer rowId, Date date) {
            super();
            this.rowId = rowId;
            this.date = date;
        }

        /** {@inheritDoc} */
        @Override
        public int hashCode() {
            // Both fields take part, and a null field counts as 0, which matches equals, so items
            // with the same rowId and date get the same hash.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((date == null) ? 0 : date.hashCode());
            result = prime * result + ((rowId == null) ? 0 : rowId.hashCode());
            return result;
        }

        /** {@inheritDoc} */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            KeyDateItem other = (KeyDateItem) obj;
            // Fields compare null-safely: two nulls are equal, but a null and a value are not.
            if (date == null) {
                if (other.date != null)
                    return false;
            } else if (!date.equals(other.date))
                return false;
            if (rowId == null) {
                if (other.rowId != null)
                    return false;
            } else if (!rowId.equals(other.rowId))
                return false;
            return true;
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            return "KeyDateItem [rowId=" + rowId + ", date=" + date + "]";
        }

    }

    //---------------------------------------------------//
    //---------------CellModel---------------------------//
    //-------------------------------------------------//
    /**
     * <p>CellModel class.</p>
     *
     */
    @UiModel("vending.cell")
    public static class CellModel extends DefaultUiModel {

        /**
         * Zero-based position of the cell; setCell sets all three together and the other methods
         * only read them.
         */
        private int device;
        private int shelf;
        private int cell;
        /**
         * Loaded by setCell and overwritten by setItemNumber; getItemNumber feeds the item-number
         * text model and the label in showScreen.
         */
        private String itemNumber;

        @UiAutowire
        private VendingManager vending;

        /**
         * Unit count shown by CellQuantityModel; that model changes it directly in increase and
         * decrease, bypassing CellModel's own events.
         */
        private int quantity;
        private DtoShopItem offer;
        private Date expireTime;
        /**
         * True once the cell has unsaved edits. The edit methods and CellQuantityModel set it,
         * setCell and saveChanges clear it, and onGoBack reads it.
         */
        private boolean changed;
        
        /**
         * Per-unit expiry entries as VendingManager reports them. resetCellItem empties this list
         * in place while setCell replaces it, which is why VendingCellExpDateItem re-reads it on
         * every event.
         */
        private List<KeyDateItem> dates = new LinkedList<>();
        
        /**
         * Scanned marking; null means none, which hides the product code view through
         * ProductCodeModel.
         */
        private String productCode;

        /**
         * <p>resetCellItem.</p>
         */
        public void resetCellItem() {
            // Empties the cell in the model only. Position and item number stay, everything about
            // the item goes, and the cell is marked changed so leaving asks for confirmation.
            changed = true;
            quantity = 0;
            offer = null;
            expireTime = null;
            dates.clear();
            productCode = null;
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        /**
         * <p>Setter for the field <code>cell</code>.</p>
         *
         * @param device a int.
         * @param shelf a int.
         * @param cell a int.
         */
        public void setCell(int device, int shelf, int cell) {
            // Loading a cell discards unsaved state, so changed is cleared first; every value
            // comes from VendingManager, and one event at the end redraws each listener.
            changed = false;
            this.device = device;
            this.shelf = shelf;
            this.cell = cell;
            this.quantity = vending.getCellQuantity(device, shelf, cell);
            this.offer = vending.getCellOffer(device, shelf, cell);
            this.expireTime = vending.getCellExpireTime(device, shelf, cell);
            
            dates = vending.getAllDatesFromCell(device, shelf, cell);
            itemNumber = vending.getItemNumber(device, shelf, cell);
            
            productCode = vending.getCellProductCode(device, shelf, cell);
            
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        /**
         * <p>setCellOffer.</p>
         *
         * @param item a {@link net.garvetra.tso.dto.DtoShopItem} object.
         * @param expireTime a {@link java.util.Date} object.
         */
        public void setCellOffer(DtoShopItem item, Date expireTime) {
            changed = true;
            // Choosing an item replaces whatever was there with a single unit instead of adding to
            // it; the product marking is dropped because it belonged to the previous setup.
            this.quantity = 1;
            this.expireTime = expireTime;
            this.offer = item;
            this.productCode = null; // Reset current product code
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        /**
         * <p>setCellOffer.</p>
         *
         * @param item a {@link net.garvetra.tso.dto.DtoShopItem} object.
         * @param qnty a int.
         * @param expireTime a {@link java.util.Date} object.
         */
        public void setCellOffer(DtoShopItem item, int qnty, Date expireTime) {
            // Works like the two-argument form but takes the unit count; processScannedItem passes
            // 1.
            changed = true;
            this.quantity = qnty;
            this.expireTime = expireTime;
            this.offer = item;
            this.productCode = null; // Reset current product code
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        /**
         * <p>Getter for the field <code>offer</code>.</p>
         *
         * @return a {@link net.garvetra.tso.dto.DtoShopItem} object.
         */
        public DtoShopItem getOffer() {
            return offer;
        }

        /**
         * <p>Getter for the field <code>dates</code>.</p>
         *
         * @return a {@link java.util.List} object.
         */
        public List<KeyDateItem> getDates() {
            // Returns the live list, not a copy, so readers see in-place changes such as the clear
            // in resetCellItem.
            return dates;
        }
        
        
        /**
         * <p>Getter for the field <code>itemNumber</code>.</p>
         *
         * @return a {@link java.lang.String} object.
         */
        public String getItemNumber() {
            return itemNumber;
        }
        
        
        /**
         * <p>Setter for the field <code>itemNumber</code>.</p>
         *
         * @param itemNumber a {@link java.lang.String} object.
         */
        public void setItemNumber(String itemNumber) {
            // Fires no event and leaves changed alone, so editing only the number does not trigger
            // the go-back prompt.
            this.itemNumber = itemNumber;
        }
        
        /**
         * <p>Getter for the field <code>productCode</code>.</p>
         *
         * @return a {@link java.lang.String} object
         */
        public String getProductCode() {
            return productCode;
        }
        
        /**
         * <p>Setter for the field <code>productCode</code>.</p>
         *
         * @param code a {@link java.lang.String} object
         */
        public void setProductCode(String code) {
            // The marking counts as an edit for the go-back prompt.
            productCode = code;
            changed = true;
            
            // Notifies ProductCodeModel alone instead of firing on this model, so the other cell
            // listeners, including the screen's itemsForSaving sync, do not run for a marking; the
            // model is looked up through Models on each call.
            ProductCodeModel productCodeModel = Models.findModel(ProductCodeModel.class);
            productCodeModel.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }
    }

    
    /**
     * <p>ProductCodeModel class.</p>
     *
     */
    @UiModel("vending.cell.productCode")
    public static class ProductCodeModel extends DefaultUiModel implements UiVisibilityModel, ModelDataListener {

        private CellModel cellModel;
        
        /**
         * <p>Constructor for ProductCodeModel.</p>
         *
         * @param cellModel a {@link net.garvetra.tso.ui.screens.VendingCellScreen.CellModel} object.
         */
        public ProductCodeModel(CellModel cellModel) {
            this.cellModel = cellModel;
            // Every CellModel event is re-sent as a state change, so the product code view
            // re-checks isVisible after a reset, a new offer or a new cell.
            cellModel.addModelDataListener(this);
        }
        
        /** {@inheritDoc} */
        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            fireModelChanged(ModelChangedEvent.CHANGED_STATE);
        }

        /** {@inheritDoc} */
        @Override
        public boolean isVisible() {
            // Visible only while a marking is set; resetCellItem and both setCellOffer forms clear
            // it.
            return cellModel.productCode != null;
        }
        
        
    }
    
    //---------------------------------------------------//
    //------------CellQuantityModel----------------------//
    //-------------------------------------------------//
    /**
     * <p>CellQuantityModel class.</p>
     *
     */
    @UiModel("vending.cell.quantity")
    public static class CellQuantityModel extends DefaultUiModel implements UiTextModel, ModelDataListener {

        private CellModel cellModel;
        private VendingManager vendingManager;

        /**
         * <p>Constructor for CellQuantityModel.</p>
         *
         * @param cellModel a {@link net.garvetra.tso.ui.screens.VendingCellScreen.CellModel} object.
         */
        public CellQuantityModel(CellModel cellModel) {
            this.cellModel = cellModel;
            // The manager is looked up through Main.findService in the constructor, while the
            // other models here get theirs through field injection.
            vendingManager = Main.findService(VendingManager.class); 
            cellModel.addModelDataListener(this);
        }
        
        /**
         * <p>increase.</p>
         *
         * @param itemsForSaving a {@link java.util.List} object.
         * @param cellItemWithExpiration a {@link net.garvetra.tso.ui.screens.VendingCellScreen.CellItemWithExpiration} object.
         */
        public void increase(List<CellItemWithExpiration> itemsForSaving, CellItemWithExpiration cellItemWithExpiration) {
            
            // Capacity caps the count: with a capacity of 10 and 10 units, the call returns before
            // touching the list or the count, so a scanned unit is not recorded either.
            if(vendingManager.getCellCapacity(cellModel.device, cellModel.shelf, cellModel.cell) <= cellModel.quantity) return; 

            Main.logger.debug("Increase count {}, {}", cellItemWithExpiration, itemsForSaving);

            // The new unit's expiry comes from, in order, the entry passed in by a scan, a copy of
            // the last unit's expiry and offer, or no expiry with the model's offer when the list
            // is empty.
            if(cellItemWithExpiration != null) {
                itemsForSaving.add(cellItemWithExpiration);
            } else if(!itemsForSaving.isEmpty()){
                CellItemWithExpiration lastItem = itemsForSaving.get(itemsForSaving.size() - 1);
                itemsForSaving.add(new CellItemWithExpiration(lastItem.expirationDate, lastItem.shopItem));         
            } else {
                itemsForSaving.add(new CellItemWithExpiration(null, cellModel.offer));
            }

            // Count and flag are set on CellModel directly, so only this model's event fires and
            // the screen's modelDataChanged does not run.
            cellModel.quantity++;
            cellModel.changed = true;
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        /**
         * <p>decrease.</p>
         *
         * @param itemsForSaving a {@link java.util.List} object.
         */
        public void decrease(List<CellItemWithExpiration> itemsForSaving) {
            
            // A zero count ends the call, which keeps the count from going negative.
            if(cellModel.quantity <= 0) return; 

            Main.logger.debug("decrease count {}", itemsForSaving);

            // An empty list is tolerated: the count still drops even though there is no entry to
            // remove.
            if(!itemsForSaving.isEmpty()) {
                itemsForSaving.remove(itemsForSaving.size() - 1);
            }

            cellModel.quantity--;
            cellModel.changed = true;

            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        /** {@inheritDoc} */
        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            // Relays CellModel changes so the count text and the screen's button states follow a
            // new cell or offer.
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }


        @Override
        public String getText() {
            return Integer.toString(cellModel.quantity);
        }
    }

    //---------------------------------------------------//
    //------------CellLogoModel--------------------------//
    //-------------------------------------------------//
    /**
     * <p>CellLogoModel class.</p>
     *
     */
    @UiModel("vending.cell.logo")
    public static class CellLogoModel extends DefaultUiModel implements UiPictureModel, ModelDataListener {

        private CellModel cellModel;
        private BufferedImage logo;
        @UiAutowire private VendingManager vending;

        /**
         * <p>Constructor for CellLogoModel.</p>
         *
         * @param cellModel a {@link net.garvetra.tso.ui.screens.VendingCellScreen.CellModel} object.
         */
        public CellLogoModel(CellModel cellModel) {
            this.cellModel = cellModel;
            cellModel.addModelDataListener(this);
        }
        
        

        /** {@inheritDoc} */
        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            // The image is fetched on every CellModel event, even when the offer is unchanged, and
            // cleared when the cell has no offer.
            logo = cellModel.getOffer()==null ? null : vending.getOfferImage(cellModel.getOffer().getOfferId());
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        /** {@inheritDoc} */
        @Override
        public BufferedImage getPicture() {
            return logo;
        }
    }

    //---------------------------------------------------//
    //------------CellItemNameModel----------------------//
    //-------------------------------------------------//
    /**
     * <p>CellItemNameModel class.</p>
     *
     */
    @UiModel("vending.cell.name")
    public static class CellItemNameModel extends DefaultUiModel implements UiTextModel, ModelDataListener {

        private CellModel cellModel;

        /**
         * <p>Constructor for CellItemNameModel.</p>
         *
         * @param cellModel a {@link net.garvetra.tso.ui.screens.VendingCellScreen.CellModel} object.
         */
        public CellItemNameModel(CellModel cellModel) {
            this.cellModel = cellModel;
            cellModel.addModelDataListener(this);
        }


        /** {@inheritDoc} */
        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        /** {@inheritDoc} */
        @Override
        public String getText() {
            // An empty cell shows an empty name instead of null.
            return cellModel.getOffer()==null ? "" : cellModel.getOffer().getName();
        }
    }
    //---------------------------------------------------//
    //------------CellItemNumberModel----------------------//
    //-------------------------------------------------//
    /**
     * <p>CellItemNumberModel class.</p>
     *
     */
    @UiModel("vending.cell.item.number")
    public static class CellItemNumberModel extends DefaultUiModel implements UiTextModel, ModelDataListener {

        private CellModel cellModel;

        /**
         * <p>Constructor for CellItemNumberModel.</p>
         *
         * @param cellModel a {@link net.garvetra.tso.ui.screens.VendingCellScreen.CellModel} object.
         */
        public CellItemNumberModel(CellModel cellModel) {
            this.cellModel = cellModel;
            cellModel.addModelDataListener(this);
        }


        /** {@inheritDoc} */
        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        /** {@inheritDoc} */
        @Override
        public String getText() {
            return cellModel.getItemNumber();
        }
    }

    //---------------------------------------------------//
    //------------CellItemArticleModel-------------------//
    //-------------------------------------------------//
    /**
     * <p>CellItemArticleModel class.</p>
     *
     */
    @UiModel("vending.cell.article")
    public static class CellItemArticleModel extends DefaultUiModel implements UiTextModel, ModelDataListener {

        private CellModel cellModel;

        /**
         * <p>Constructor for CellItemArticleModel.</p>
         *
         * @param cellModel a {@link net.garvetra.tso.ui.screens.VendingCellScreen.CellModel} object.
         */
        public CellItemArticleModel(CellModel cellModel) {
            this.cellModel = cellModel;
            cellModel.addModelDataListener(this);
        }


        /** {@inheritDoc} */
        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        /** {@inheritDoc} */
        @Override
        public String getText() {
            // The article shown is the offer id as text; an empty cell shows nothing.
            return cellModel.getOffer()==null ? "" : String.valueOf(cellModel.getOffer().getOfferId());
        }

    }

    //---------------------------------------------------//
    //------------CellItemExpireText---------------------//
    //-------------------------------------------------//
    /**
     * <p>CellItemExpireText class.</p>
     *
     */
    @UiModel("vending.cell.expireText")
    public static class CellItemExpireText extends DefaultUiModel implements UiTextModel, ModelDataListener {

        private CellModel cellModel;

        /**
         * <p>Constructor for CellItemExpireText.</p>
         *
         * @param cellModel a {@link net.garvetra.tso.ui.screens.VendingCellScreen.CellModel} object.
         */
        public CellItemExpireText(CellModel cellModel) {
            this.cellModel = cellModel;
            cellModel.addModelDataListener(this);
        }


        /** {@inheritDoc} */
        @Override
        public String getText() {
            // Only whether an expiry exists matters here: any set date shows the blocking caption,
            // and CellItemExpireDate shows the date itself.
            return  cellModel.expireTime == null ? "" : TextResources.getString("captions.vending.cell_will_be_blocked");
        }

        /** {@inheritDoc} */
        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

    }

    //---------------------------------------------------//
    //------------CellItemExpireDate---------------------//
    //-------------------------------------------------//
    /**
     * <p>CellItemExpireDate class.</p>
     *
     */
    @UiModel("vending.cell.expireDate")
    public static class CellItemExpireDate extends DefaultUiModel implements UiTextModel, ModelDataListener {

        private CellModel cellModel;
        /**
         * Short date and short time in the default locale, for the single cell-level expiry.
         */
        DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        /**
         * <p>Constructor for CellItemExpireDate.</p>
         *
         * @param cellModel a {@link net.garvetra.tso.ui.screens.VendingCellScreen.CellModel} object.
         */
        public CellItemExpireDate(CellModel cellModel) {
            this.cellModel = cellModel;
            cellModel.addModelDataListener(this);
        }


        /** {@inheritDoc} */
        @Override
        public String getText() {
            if(cellModel.expireTime == null) return "";

            return  TextResources.getString("captions.vending.good_before", fmt.format(cellModel.expireTime));
        }

        /** {@inheritDoc} */
        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

    }
    
  //---------------------------------------------------//
  //------------CellItemExpireDate-list----------------//
  //-------------------------------------------------//
  /**
   * <p>CellItemExpireDatelist class.</p>
   *
   */
    @UiModel("vending.cell.expireDate.list")
    public static class CellItemExpireDatelist extends DefaultUiModel implements UiTextModel, ModelDataListener {

      private CellModel cellModel;
      /**
       * Each date is printed with a trailing "; ", so consecutive dates come out separated with no
       * join logic; three dates give three segments, each ending in "; ".
       */
      private DateFormat fmt = new SimpleDateFormat("dd-MM-yyyy; ");
      
      /**
       * <p>Constructor for CellItemExpireDatelist.</p>
       *
       * @param cellModel a {@link net.garvetra.tso.ui.screens.VendingCellScreen.CellModel} object.
       */
      public CellItemExpireDatelist(CellModel cellModel) {
          this.cellModel = cellModel;
          cellModel.addModelDataListener(this);
      }


      /** {@inheritDoc} */
      @Override
      public String getText() {
          // Entries with no date are skipped, so a list holding only null dates also yields an
          // empty string.
          if(cellModel.dates.isEmpty()) return "";
          StringBuilder dates = new StringBuilder();
          cellModel.getDates().forEach(d -> {
        	  if(d!=null && d.date!=null) {
        		  dates.append(fmt.format(d.date));
        	  }
          });
          
          return  dates.toString();
      }

      /** {@inheritDoc} */
      @Override
      public void modelDataChanged(ModelChangedEvent e) {
          fireModelChanged(ModelChangedEvent.CHANGED_DATA);
      }

  }
    
    
    

    //---------------------------------------------------//
    //------------ItemsCatalogModel------------------//
    //-------------------------------------------------//
    /**
     * <p>ItemsCatalogModel class.</p>
     *
     */
    @UiModel("vending.cell.catalog")
    public static class ItemsCatalogModel extends DefaultFlipModel {
        private static final String LABEL_LOGO = "label.logo";
        private static final String LABEL_ARTICLE = "label.article";
        private static final String LABEL_NAME = "label.name";
        private static final String LABEL_UP_ICON = "label.up.icon";
        /**
         * Flat list of cells for the browser: a go-up entry when a category is open, then
         * subcategories, then items. browseCategory rebuilds it.
         */
        private List<BaseBrowseItem> items = new ArrayList<>();

        @UiAutowire private ShopManager shop;

        private CellModel cellModel;


        /**
         * <p>Constructor for ItemsCatalogModel.</p>
         *
         * @param cellModel a {@link net.garvetra.tso.ui.screens.VendingCellScreen.CellModel} object.
         */
        public ItemsCatalogModel(CellModel cellModel) {
            this.cellModel = cellModel;
        }

        /** {@inheritDoc} */
        @Override
        public int getTotalItems() {
            return items.size();
        }

        /** {@inheritDoc} */
        @Override
        public void preFetchPage(int nItemFrom, int nItemTo) {
            // Loads logos only for the requested range, clamped to the list size, and caches each
            // one on its BrowseShopItem so later pages do not fetch it again; go-up and category
            // entries are skipped.
            for(int i = nItemFrom; i < Math.min(items.size(), nItemTo); i++) {
                if(items.get(i) instanceof BrowseShopItem) {
                    BrowseShopItem item = (BrowseShopItem) items.get(i);
                    if(item.logo == null) item.logo = shop.getItemPicture(item.item);
                }
            }
        }

        /**
         * <p>browseCategory.</p>
         *
         * @param categoryId a {@link java.lang.String} object.
         */
        public void browseCategory(String categoryId) {
            // There are three cases. A null id lists the top-level categories with no go-up entry.
            // A known id lists a go-up to its parent, its subcategories and its items. An unknown
            // id lists only a go-up with a null parent, which leads back to the top level when
            // clicked.
            items.clear();

            if(categoryId != null) {

                DtoShopCategory category = shop.getCategory(categoryId);

                if(category != null) { // Allows to skip wrong ids

                    items.add(new BrowseGoUp(category.getParentId()));

                    for(DtoShopCategory c : shop.getAllSubcategories(category)) {
                        items.add(new BrowseSubCategory(c.getId(), c.getName()));
                    }

                    // Add all current items
                    for(DtoShopItem i: shop.getAllCategoryItems(category)) {
                        items.add(new BrowseShopItem(i));
                    }

                } else {
                    items.add(new BrowseGoUp(null));
                }
            } else {
                for(DtoShopCategory c : shop.getAllTopLevelCategories()) {
                    items.add(new BrowseSubCategory(c.getId(), c.getName()));
                }
            }

            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        /** {@inheritDoc} */
        @Override
        public void prepareComponent(int n, UiComponent component) {
            // Each entry picks one card of the cloned card panel: card 2 for go-up, card 1 for a
            // subcategory, card 3 for a shop item; the listeners added here capture the entry at
            // index n.
            UiCardPanel panel = (UiCardPanel)component;
            BaseBrowseItem item = items.get(n);

            if(item instanceof BrowseGoUp) {
                TsoPanel p = (TsoPanel)panel.getCard(2);
                // Clicking the go-up card or its icon label browses to the parent.
                ActionListener listener = e -> browseCategory(((BrowseGoUp) item).parentId);

                p.addClickListener(listener);

                ((UiLabel)p.getById(LABEL_UP_ICON)).addActionListener(listener);

                panel.showCard(2);
            } else if(item instanceof BrowseSubCategory) {
                UiLabel labelCat = (UiLabel) panel.getCard(1);
                labelCat.setText(((BrowseSubCategory) item).name);
                labelCat.addActionListener(e -> browseCategory(((BrowseSubCategory)item).categoryId));
                panel.showCard(1);
            } else if(item instanceof BrowseShopItem) {

                UiLabel labelName = (UiLabel) ((TsoPanel)panel.getCard(3)).getById(LABEL_NAME);
                UiLabel labelArticle = (UiLabel)((TsoPanel)panel.getCard(3)).getById(LABEL_ARTICLE);
                UiLabel labelLogo = (UiLabel) ((TsoPanel)panel.getCard(3)).getById(LABEL_LOGO);

                labelName.setText(((BrowseShopItem) item).item.getName());
                labelArticle.setText(TextResources.getString("captions.vending.article", ((BrowseShopItem) item).item.getOfferId()));
                // The logo may still be null if preFetchPage has not yet covered this index.
                labelLogo.setImageIcon(((BrowseShopItem) item).logo);

                // Choosing an item over an existing offer asks first, while an empty cell takes
                // the item at once. The item is set with no expiry and a count of one, which also
                // drops any marking.
                ActionListener listener = e -> {
                    if(cellModel.getOffer()!=null && BoxButtonType.yes!=MessageBox.show(null, TextResources.getString("msg.vending.set_new_item"), BoxButton.getBtnYes(), BoxButton.getBtnNo())) {
                        return;
                    }
                    cellModel.setCellOffer(((BrowseShopItem) item).item, null); // Set the cell item without expire date
                };

                labelName.addActionListener(listener);
                labelArticle.addActionListener(listener);
                labelLogo.addActionListener(listener);
                panel.addClickListener(listener);

                panel.showCard(3);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void updateComponentState(int n, UiComponent component) {
        }
    }

    //---------------------------------------------------//
    //------------CorrectionReasonsModel-----------------//
    //-------------------------------------------------//
    /**
     * <p>CorrectionReasonsModel class.</p>
     *
     */
    @UiModel("vending.correction.reasons")
    public static class CorrectionReasonsModel extends DefaultUiModel 
    implements ComponentsCloningModel, ModelDataListener {
        TransactionManager transactionManager;
        List<GetCorrectionReasonResponse.CorrectionReason> reasons = new ArrayList<>();

        /**
         * Reason of the toggle last switched on, or null after a toggle is switched off; other
         * classes read it.
         */
        public GetCorrectionReasonResponse.CorrectionReason currentReason = null;


        public CorrectionReasonsModel() {
            transactionManager = Main.findService(TransactionManager.class);
            // Reasons are requested synchronously while the model is built; a TransactionException
            // is logged and leaves the list empty, so no toggles are cloned.
            getCorrectionReasons();
        }

        private void getCorrectionReasons() {
            try {
                GetCorrectionReasonResponse statusResponse =
                        (GetCorrectionReasonResponse)transactionManager.sendRequest(new GetCorrectionReasonRequest());

                // A null response or a null result adds nothing.
                if(statusResponse !=null && statusResponse.result!=null) {
                    reasons.addAll(statusResponse.result);
                }

                fireModelChanged(ModelChangedEvent.CHANGED_DATA);
            } catch (TransactionException e) {
                Main.logger.error("Error fetching correction reasons", e);
            }
        }

        @Override public int getCloneCount() {
            return reasons.size();
        }

        @Override public void prepareComponent(int n, UiComponent component) {
            UiToggleButton tgBtn = (UiToggleButton)component;
            GetCorrectionReasonResponse.CorrectionReason reason = reasons.get(n);

            tgBtn.setText(reason.title);

            tgBtn.addActionListener(e -> {
                // Switching any toggle off clears currentReason, even if a different reason was
                // picked after it.
                if(tgBtn.isSelected()) currentReason = reason;
                else currentReason = null;
            });
        }

        @Override public void updateComponentState(int n, UiComponent component) {
        }


        @Override public void modelDataChanged(ModelChangedEvent e) {
        }

    }

    //---------------------------------------------------//
    //------------VendingCellExpDateItem-----------------//
    //-------------------------------------------------//
    @UiModel("vending.exp.date.items")
    public static class VendingCellExpDateItem extends DefaultUiModel 
    implements ComponentsCloningModel, ModelDataListener {

        /**
         * Row ids of the units picked for removal; a TreeSet keeps them sorted and unique, so
         * selecting the same unit twice still leaves one id.
         */
        Set<Integer> idsForRemove = new TreeSet<>();

        CellModel cellModel;

        private DateFormat fmt = new SimpleDateFormat("dd-MM-yyyy; ");

        List<KeyDateItem> dates = new LinkedList<>();

        public VendingCellExpDateItem(CellModel cellModel) {
            this.cellModel = cellModel;
            // Aliases CellModel's list; modelDataChanged re-reads it because setCell replaces the
            // list object.
            dates = cellModel.getDates();

            cellModel.addModelDataListener(this);
        }

        @Override public int getCloneCount() {
            return dates.size();
        }

        @Override public void prepareComponent(int n, UiComponent component) {
            UiToggleButton tgBtn = (UiToggleButton)component;

            // Units with an expiry are labelled by position and date, units without one by
            // position and the offer's name; the third unit's label starts with "3 - ". A dateless
            // unit therefore needs the cell to hold an offer.
            Date date = dates.get(n).date;
            if(date!=null) {
                tgBtn.setText(""+(n+1)+" - "+fmt.format(date));
            } else {
                tgBtn.setText(""+(n+1)+" - "+cellModel.offer.getName());
            }
            // The listener reads dates.get(n) when clicked, not when built, so it uses the list
            // that is current at click time.
            tgBtn.addActionListener(e -> {
                if(tgBtn.isSelected()) idsForRemove.add(dates.get(n).rowId);
                else idsForRemove.remove(dates.get(n).rowId);
            });

        }

        @Override public void updateComponentState(int n, UiComponent component) {
        }

        /**
         * Returns the live set, so the caller also sees later toggles.
         */
        public Set<Integer> getCurrentChosenItems() { return idsForRemove; }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            dates = cellModel.getDates();
        }
    }

    //---------------------------------------------------//
    //---------------BaseBrowseItem------------------------//
    //-------------------------------------------------//
    private static abstract class BaseBrowseItem {
    }

    //---------------------------------------------------//
    //---------------BrowseGoUp----------------------------//
    //-------------------------------------------------//
    private static class BrowseGoUp extends BaseBrowseItem {
        /**
         * Parent to browse to on click; null opens the top level.
         */
        private String parentId;

        /**
         * <p>Constructor for BrowseGoUp.</p>
         *
         * @param parentId a {@link java.lang.String} object.
         */
        public BrowseGoUp(String parentId) {
            super();
            this.parentId = parentId;
        }
    }

    //---------------------------------------------------//
    //---------------BrowseSubCategory--------------------//
    //-------------------------------------------------//
    private static class BrowseSubCategory extends BaseBrowseItem {
        private String categoryId;
        private String name;

        /**
         * <p>Constructor for BrowseSubCategory.</p>
         *
         * @param categoryId a {@link java.lang.String} object.
         * @param name a {@link java.lang.String} object.
         */
        public BrowseSubCategory(String categoryId, String name) {
            super();
            this.categoryId = categoryId;
            this.name = name;
        }
    }

    //---------------------------------------------------//
    //---------------BrowseShopItem------------------------//
    //-------------------------------------------------//
    private static class BrowseShopItem extends BaseBrowseItem {
        private DtoShopItem item;
        /**
         * Cached picture, filled by preFetchPage the first time its index is fetched.
         */
        private BufferedImage logo;

        /**
         * <p>Constructor for BrowseShopItem.</p>
         *
         * @param item a {@link net.garvetra.tso.dto.DtoShopItem} object.
         */
        public BrowseShopItem(DtoShopItem item) {
            super();
            this.item = item;
        }
    }


    /**
     * One unit in itemsForSaving: its expiry, or null when unknown, and its offer.
     */
    public static class CellItemWithExpiration {
        public Date expirationDate;
        public DtoShopItem shopItem;

        public CellItemWithExpiration(Date expirationDate, DtoShopItem shopItem) {
            this.expirationDate = expirationDate; 
            this.shopItem = shopItem;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Equality covers both fields null-safely, which modelDataChanged relies on when it
            // avoids a duplicate entry for BOXES dispensers.
            result = prime * result + ((expirationDate == null) ? 0 : expirationDate.hashCode());
            result = prime * result + ((shopItem == null) ? 0 : shopItem.hashCode());
            return result;
        }


        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CellItemWithExpiration other = (CellItemWithExpiration) obj;
            if (expirationDate == null) {
                if (other.expirationDate != null)
                    return false;
            } else if (!expirationDate.equals(other.expirationDate))
                return false;
            if (shopItem == null) {
                if (other.shopItem != null)
                    return false;
            } else if (!shopItem.equals(other.shopItem))
                return false;
            return true;
        }


        @Override
        public String toString() {
            return "CellItemWithExpiration [expirationDate=" + expirationDate + ", shopItem=" + shopItem.getOfferId() + "]";
        }
    }

    /**
     * This screen tells the base screen it has no back/home buttons, no basket and no search.
     */
    @Override
    protected boolean isBackAndHomeExists() {
        return false;
    }

    @Override
    protected boolean isBasketActive() {
        return false;
    }

    @Override
    public boolean isSearchActive() {
        return false;
    }

    @Override
    protected void processScannedItem(DtoShopItemDetails item, String barcode) {

        Main.logger.debug("Process for cell {} barcode {}", item, barcode);

        // Without a readable date the scan still goes ahead with no expiry.
        Date expireTime = null;

        // Try to read the expiration date from the last 6 barcode characters
        if(barcode!=null && barcode.length()>6) {
            // A barcode longer than six characters is read as ending in a yyMMdd date; for a
            // 13-character code that is the characters from index 7 on. A parse failure is logged
            // and the date stays null.
            String date = barcode.substring(barcode.length()-6);
            try {
                expireTime = sdf.parse(date);
            } catch (Exception e) {
                Main.logger.error("Date parsing error");
            }
        }

        // A date already in the past stops the scan: an error box is shown, a warning notification
        // is queued, and the cell is left unchanged.
        if(expireTime!=null && expireTime.before(new Date())) {
            Main.logger.debug("Expired item scanned. Send an alert to the server");
            MessageBox.show(TextResources.getString("captions.error"), 
                              TextResources.getString("captions.error.expiration.date.incorrect"), 
                              BoxButton.getBtnOk());
            notificator.addNotification(LogDeviceRequest.Source.vending, LogDeviceRequest.Event.warning_mode,
                    LogDeviceRequest.Condition.expired_item_scanned);
            return;
        }

        if(item!=null) {

            // An empty cell or a different offer resets the cell to this item with one unit; the
            // same offer adds one unit carrying the scanned expiry, subject to the capacity check
            // in increase.
            if(cellModel.getOffer()==null) { // set new offer
                cellModel.setCellOffer(item, 1, expireTime);
            } else if(!item.getOfferId().equals(cellModel.getOffer().getOfferId())) { // Scan different item. Just replace it on this
                cellModel.setCellOffer(item, 1, expireTime);
            } else { // increase count with the scanned date
                cellQuantityModel.increase(itemsForSaving, new CellItemWithExpiration(expireTime, item));
            }

        } else { // Item not found in the shop
            MessageBox.show(TextResources.getString("captions.error"), 
                    TextResources.getString("msg.item_w_bc_not_found", barcode), 
                    BoxButton.getBtnOk());
        }
    }

    /** {@inheritDoc} */
    @Override
    public void modelDataChanged(ModelChangedEvent e) {
        // Registered on cellModel, so it runs after setCell, both setCellOffer forms and
        // resetCellItem, but not after quantity changes or markings. With an offer present it
        // builds an entry from the cell-level expiry and adds it after the filtering below; with
        // no offer the list is left alone.
        CellItemWithExpiration item = new CellItemWithExpiration(cellModel.expireTime, cellModel.offer); 

        if(cellModel.offer!=null) {
            // Entries that belong to another offer are dropped first.
            itemsForSaving.removeIf(i -> i.shopItem == null || !cellModel.offer.getOfferId().equals(i.shopItem.getOfferId()));
            // For BOXES dispensers the entry is added only when no equal entry exists; other
            // dispenser types get it appended on every event.
            if(vendingManager.getDispenserType(context.getDeviceId())==DispenserType.BOXES) {
                if(!itemsForSaving.contains(item)) {
                    itemsForSaving.add(item);
                }
            } else {
                itemsForSaving.add(item);
            }
        }

    }

}
