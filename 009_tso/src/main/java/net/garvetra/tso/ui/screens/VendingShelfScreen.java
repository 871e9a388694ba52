/*
 * Shows one shelf of a vending device to a merchandiser as a grid of cell panels, and lets them
 * adjust each cell's stock. showScreen takes the device id and zero-based shelf number from the
 * context, puts them into ShelfModel and refreshes the layout. The model gives the cell count as
 * its clone count, then fills and wires each cloned panel by reading and changing cell data
 * through VendingManager. Plus and minus buttons keep a cell's quantity between 0 and its
 * capacity. The two reset buttons ask for confirmation and then reset the whole shelf.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionListener;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.dto.VendingCellStatus;
import net.garvetra.tso.profiles.AuthorizedForRole;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.context.VendingCellContext;
import net.garvetra.tso.ui.screens.context.VendingShelfContext;
import net.garvetra.tso.ui.utils.UiUtils;

/**
 * Answers false to the base class's back/home, basket and search queries and only logs scanned
 * items, so its own actions are the shelf grid and the two reset buttons.
 */
@UiHeadlessScreen
@UiTsoPanel("vending.shelf")
@AuthorizedForRole(role = AuthorizedForRole.Roles.MERCHANDISER)
public class VendingShelfScreen extends BaseVendingScreen<VendingShelfContext> implements DeniedBannerScreen, DeniedGoHomeByTimer {

    @UiPanelComponent(id = "label.shelfNumber")
    private UiLabel labelShelfNumber;

    @UiModel
    private ShelfModel shelfModel;

    @UiPanelComponent(id = "btn.resetCells")
    private UiButton btnResetCells;
    @UiPanelComponent(id = "btn.resetQuantities")
    private UiButton btnResetQuantities;

    /**
     * Each reset runs only when the message box returns the yes button type; any other result
     * leaves the shelf as it is.
     */
    public VendingShelfScreen() {
        super(TsoScreen.vendingShelf);
        btnResetCells.addActionListener(e -> {
            if (BoxButton.BoxButtonType.yes == MessageBox.show(null, TextResources.getString("msg.vending.reset_all_cells"), BoxButton.getBtnYes(), BoxButton.getBtnNo())) shelfModel.resetAllCells();
        });
        btnResetQuantities.addActionListener(e -> {
            if (BoxButton.BoxButtonType.yes == MessageBox.show(null, TextResources.getString("msg.vending.reset_all_quantities"), BoxButton.getBtnYes(), BoxButton.getBtnNo()))
                shelfModel.resetAllQuantities();
        });

    }

    @Override
    public void showScreen(VendingShelfContext context) {
        super.showScreen(context);
        // Shelf numbers in the context start at zero and are shown starting at one, so shelf 0
        // appears as 1.
        labelShelfNumber.setText(TextResources.getString("captions.vending.shelf_number", context.getShelfNumber() + 1));
        shelfModel.setShelf(context.getDeviceId(), context.getShelfNumber());
        // The employee is stored in the model because the cell click listeners read it when they
        // build the next screen's context.
        shelfModel.employee = employee;
        revalidateRecursive();
    }

    @Override
    public VendingShelfContext getCurrentContext() {
        // Built from the model's device and shelf, so it describes the shelf currently shown.
        return new VendingShelfContext(employee, shelfModel.device, shelfModel.shelfNo);
    }


    public static class ShelfModel extends DefaultUiModel implements ComponentsCloningModel {

        private static final String PANEL_QUANTITY = "panel.quantity";
        private static final String LABEL_LOGO = "label.logo";
        private static final String LABEL_ARTICLE = "label.article";
        private static final String LABEL_NAME = "label.name";
        private static final String LABEL_QUANTITY = "label.quantity";
        private static final String BTN_MINUS = "btn.minus";
        private static final String BTN_PLUS = "btn.plus";
        private static final String LABEL_CELLNUMBER = "label.cellnumber";

        private int device;
        /**
         * -1 means no shelf has been set yet; getCloneCount then reports zero cells.
         */
        private int shelfNo = -1;

        @UiAutowire
        private VendingManager vending;
        @UiAutowire
        private ShopManager shop;
        @UiAutowire
        private ScreenNavigator navigator;
        private ShopEmployeesResponse.Employee employee;


        /**
         * Resets the stored quantities of every cell on the current shelf, then fires a state
         * change so listeners can refresh.
         */
        public void resetAllQuantities() {
            vending.resetShelfQuantities(device, shelfNo);
            fireModelChanged(ModelChangedEvent.CHANGED_STATE);
        }

        /**
         * Resets every cell of the current shelf, not just the quantities, then fires a state
         * change.
         */
        public void resetAllCells() {
            vending.resetShelf(device, shelfNo);
            fireModelChanged(ModelChangedEvent.CHANGED_STATE);
        }

        /**
         * Fires a data change rather than a state change because a different shelf can have a
         * different number of cells.
         */
        public void setShelf(int device, int shelfNo) {
            this.shelfNo = shelfNo;
            this.device = device;
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        @Override
        public int getCloneCount() {
            if (shelfNo == -1)
                return 0;
            // Until a shelf is set, no panels are cloned; after that, one panel is cloned per cell
            // the manager reports for this device and shelf.
            return vending.getCellsNumber(device, shelfNo);
        }

        @Override
        public void prepareComponent(int index, UiComponent component) {
            System.out.println("ShelfModel prepareComponent");
            TsoPanel panel = (TsoPanel) component;
            UiButton btnPlus = (UiButton) panel.getById(BTN_PLUS);
            UiButton btnMinus = (UiButton) panel.getById(BTN_MINUS);
            UiLabel labelQuantity = (UiLabel) panel.getById(LABEL_QUANTITY);
            // position of the cloned cell panel, stored by the cloning model
            int cellNo = (Integer) panel.getAttribute("net.garvetra.tso.ui.model.DynamicItemsModel.position");

            // The new count comes from the label text, not from the manager. With label 4 and
            // capacity 5, innerN is 5, the cell is increased, the label shows 5 and plus is
            // disabled. With label 5, innerN is 6, nothing changes and plus stays disabled.
            btnPlus.addActionListener(e -> {
                int innerN = Integer.parseInt(labelQuantity.getText()) + 1;
                int capacity = vending.getCellCapacity(device, shelfNo, cellNo);
                if (innerN <= capacity) {
                    vending.increaseCellQuantity(device, shelfNo, cellNo);
                    labelQuantity.setText(Integer.toString(innerN));
                }
                btnPlus.setEnabled(innerN < capacity);
                fireModelChanged(ModelChangedEvent.CHANGED_STATE);
            });

            // With label 1, innerN is 0: the cell is decreased, plus is enabled again, the label
            // shows 0 and minus is disabled. With label 0, innerN is -1, nothing changes and minus
            // stays disabled.
            btnMinus.addActionListener(e -> {
                int innerN = Integer.parseInt(labelQuantity.getText()) - 1;
                if (innerN >= 0) {
                    vending.decreaseCellQuantity(device, shelfNo, cellNo);
                    btnPlus.setEnabled(true);
                    labelQuantity.setText(Integer.toString(innerN));
                }
                btnMinus.setEnabled(innerN > 0);
                fireModelChanged(ModelChangedEvent.CHANGED_STATE);
            });

            // Tapping a cell opens the cell screen for this device and shelf, passing the clone
            // index. The listener is attached only when the cell has a status, so unused cells
            // cannot be opened.
            ActionListener cellListener = e -> navigator.navigateTo(TsoScreen.vendingCell, new VendingCellContext(employee, device, shelfNo, index, null));
            if (vending.getCellStatus(device, shelfNo, cellNo) != null)
                UiUtils.setActionForControls(panel, cellListener, "");

            updateComponentState(index, component);
        }

        /**
         * Refreshes a panel's labels, background and visibility from the cell's current offer,
         * status and quantity.
         */
        @Override
        public void updateComponentState(int index, UiComponent component) {
            TsoPanel panel = (TsoPanel) component;
            UiLabel labelCellNo = (UiLabel) panel.getById(LABEL_CELLNUMBER);
            panel.getById(BTN_PLUS);
            UiButton btnMinus = (UiButton) panel.getById(BTN_MINUS);
            UiLabel labelQuantity = (UiLabel) panel.getById(LABEL_QUANTITY);
            UiLabel labelName = (UiLabel) panel.getById(LABEL_NAME);
            UiLabel labelArticle = (UiLabel) panel.getById(LABEL_ARTICLE);
            UiLabel labelLogo = (UiLabel) panel.getById(LABEL_LOGO);
            TsoPanel panelQuantity = (TsoPanel) panel.getById(PANEL_QUANTITY);

            int cellNo = (Integer) panel.getAttribute("net.garvetra.tso.ui.model.DynamicItemsModel.position");

            labelCellNo.setText(Integer.toString(cellNo + 1));
            DtoShopItem offer = vending.getCellOffer(device, shelfNo, cellNo);
            VendingCellStatus status = vending.getCellStatus(device, shelfNo, cellNo);
            // The background name ends in the status code, or in 0 when the cell has no status.
            panel.setBackgroundImage("bg_vend_status2_" + (status == null ? 0 : status.getCode()));
            // A cell with an offer shows its image, name, article and quantity. Minus is enabled
            // only when the stored quantity is above zero; the plus state is not changed here.
            if (offer != null) {
                labelLogo.setImageIcon(vending.getOfferImage(offer.getOfferId()));
                labelLogo.setText(null);
                panelQuantity.setVisible(true);
                int cnt = vending.getCellQuantity(device, shelfNo, cellNo);
                labelQuantity.setText(Integer.toString(cnt));
                labelName.setVisible(true);
                labelName.setText(offer.getName());
                labelArticle.setVisible(true);
                labelArticle.setText(TextResources.getString("captions.vending.article", offer.getOfferId()));
                btnMinus.setEnabled(cnt > 0);

            } else {
                labelLogo.setImageIcon(null);
                // A cell with no status is shown as not used, and a cell with a status but no
                // offer is shown as empty. Its quantity, name and article are hidden.
                labelLogo.setText(status == null ? TextResources.getString("captions.vending.not_used") : TextResources.getString("captions.vending.empty"));
                panelQuantity.setVisible(false);
                labelName.setVisible(false);
                labelArticle.setVisible(false);
            }
        }


    }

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
    protected void processScannedItem(DtoShopItemDetails item,String barcode) {
        Main.logger.debug("Process for shelf {}", item);
    }
}
