/*
 * Lists the shelves of one vending device in reverse order, so the highest shelf index is shown
 * first, and lets a clicked shelf number open the shelf screen for the current employee. The
 * nested ShelfModel fills cloned cell panels inside each shelf row. It finds the enclosing shelf
 * panel, reads that panel's position attribute, applies the same reversal to get the shelf, and
 * shows each cell's status, offer and quantity. ShelfModel forwards every event from the outer
 * model, so the CHANGED_STATE fired by resetAll reaches the cell panels too. A click on a cell
 * number goes back to the outer shelf navigation, while a click on a cell opens that cell's
 * screen.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse.Employee;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.VendingCellStatus;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultScrollableModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.VendingCellContext;
import net.garvetra.tso.ui.screens.context.VendingShelfContext;

/**
 * Provides skeleton for main "shelves" screen that shows list of available shelves.
 */
public class ShelvesModel extends DefaultScrollableModel implements ActionListener {
    private static final String LABEL_SHELF_NUMBER = "label.shelfNumber";
    @UiAutowire private VendingManager vendingManager;
    @UiAutowire private ScreenNavigator navigator;
    /**
     * Set through setEmployee and passed into both the shelf and the cell contexts; it stays null
     * until set.
     */
    private Employee employee;
    /**
     * The vending device whose shelves are listed; 0 is the first one.
     */
    private int device;

    @Override
    public int getTotalItems() {
        return vendingManager.getShelvesCount(device);
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The action command is the zero-based shelf position set in prepareComponent.
        navigator.navigateTo(TsoScreen.vendingShelf, new VendingShelfContext(employee, device, Integer.parseInt(e.getActionCommand())));
    }
    
    public void resetAll() {
        vendingManager.resetAllShelves(device);
        fireModelChanged(ModelChangedEvent.CHANGED_STATE);
    }

    @Override
    public void prepareComponent(int nItem, UiComponent component) {
        TsoPanel panel = (TsoPanel) component;
        UiLabel labelNumber = (UiLabel) panel.getById(LABEL_SHELF_NUMBER);
        
        // Rows are reversed: with 4 shelves, row 0 reads index 3 and row 3 reads index 0.
        // getShelfPos then maps that index to the shelf position used everywhere else.
        int nShelf = vendingManager.getShelfPos(device, vendingManager.getShelvesCount(device) - nItem - 1);
        // The caption is one-based while the action command stays zero-based; for example,
        // position 2 is shown as 3.
        labelNumber.setText(Integer.toString(nShelf + 1));
        labelNumber.addActionListener(this);
        labelNumber.setActionCommand(Integer.toString(nShelf));
    }

    @Override
    public void updateComponentState(int nItem, UiComponent component) {
    }
    
    /**
     * Model for the cells of a single shelf, used by cloning model
     */
    public static class ShelfModel extends DefaultUiModel implements ComponentsCloningModel, ModelDataListener, ActionListener {
        private static final String LABEL_CELL_COUNT = "label.cellCount";
        private static final String LABEL_CELL_CONTENT = "label.cellContent";
        private static final String LABEL_CELL_NUMBER = "label.cellNumber";
        private static final String PANEL_SHELF = "panel.shelf";
        private ShelvesModel shelvesModel;
        @UiAutowire private VendingManager vendingManager;
        @UiAutowire private ScreenNavigator navigator;
        /**
         * A single listener instance serves every cell panel and reads the shelf and cell from
         * each event's action command.
         */
        private CellListener cellListener;

        public ShelfModel(ShelvesModel shelves) {
            this.shelvesModel = shelves;
            shelvesModel.addModelDataListener(this);
            cellListener = new CellListener();
        }

        @Override
        public int getCloneCount() {
            // Every shelf gets the same number of cell clones; clones beyond a shelf's own cell
            // count are hidden in updateCell.
            return vendingManager.getMaxCellsInShelf();
        }

        @Override
        public void prepareComponent(int n, UiComponent component) {
            TsoPanel panel = (TsoPanel) component;
            UiCompositePanel shelfPanel = panel.findParent(PANEL_SHELF);
            // A clone that is not inside a shelf panel is left unprepared.
            if (shelfPanel==null) {
                return;
            }
            UiLabel labelCellNumber = (UiLabel) panel.getById(LABEL_CELL_NUMBER);
            // The row's position attribute is reversed exactly as in
            // ShelvesModel.prepareComponent, so each cell maps to the shelf whose number its row
            // shows.
            int shelfNumber = vendingManager.getShelfPos(shelvesModel.device, vendingManager.getShelvesCount(shelvesModel.device) - (Integer) shelfPanel.getAttribute("net.garvetra.tso.ui.model.DynamicItemsModel.position") - 1);

            labelCellNumber.addActionListener(this);
            // Clicking the cell number passes the shelf position to ShelvesModel.actionPerformed,
            // which opens the whole shelf rather than this cell.
            labelCellNumber.setActionCommand(Integer.toString(shelfNumber));
            updateCell(n, (TsoPanel) component);
        }

        private void updateCell(int n, TsoPanel panel) {
            UiLabel labelCellNumber = (UiLabel) panel.getById(LABEL_CELL_NUMBER);
            UiLabel labelCellContent = (UiLabel) panel.getById(LABEL_CELL_CONTENT);
            UiLabel labelCellCount = (UiLabel) panel.getById(LABEL_CELL_COUNT);

            UiCompositePanel shelfPanel = panel.findParent(PANEL_SHELF);
            if (shelfPanel==null) {
                return;
            }

            int shelfNumber = vendingManager.getShelfPos(shelvesModel.device, vendingManager.getShelvesCount(shelvesModel.device) - (Integer) shelfPanel.getAttribute("net.garvetra.tso.ui.model.DynamicItemsModel.position") - 1);

            int cellsNumber = vendingManager.getCellsNumber(shelvesModel.device, shelfNumber);
            labelCellContent.setVisible(n < cellsNumber);
            labelCellNumber.setVisible(n < cellsNumber);
            
            labelCellNumber.setText(Integer.toString(n + 1));
            // With at most 8 cells per shelf and 5 on this shelf, clones 5 to 7 are hidden.
            panel.setVisible(n < cellsNumber);
            
            VendingCellStatus cellStatus = vendingManager.getCellStatus(shelvesModel.device, shelfNumber, n);
            // A null status marks a cell as not in use. Otherwise the background image name is
            // built from the status code, and the content shows either the offer picture with its
            // quantity or the empty caption with a count of 0.
            if (cellStatus!=null) {
                panel.setBackgroundImage("bg_vend_status_"+cellStatus.getCode());
                DtoShopItem shopItem = vendingManager.getCellOffer(shelvesModel.device, shelfNumber, n);
                if (shopItem!=null) {
                    labelCellContent.setText(null);
                    labelCellContent.setImageIcon(vendingManager.getOfferImage(shopItem.getOfferId()));
                    labelCellCount.setText(Integer.toString(vendingManager.getCellQuantity(shelvesModel.device, shelfNumber, n)));
                } else {
                    labelCellContent.setImageIcon(null);
                    labelCellContent.setText(TextResources.getString("captions.vending.empty"));
                    labelCellCount.setText("0");
                }
            } else {
                panel.setBackgroundImage("bg_vend_status_none");
                labelCellContent.setImageIcon(null);
                labelCellContent.setText(TextResources.getString("captions.vending.not_used"));
                labelCellCount.setText(null);
            }
            // Encoded as shelf:cell, e.g. 2:0 for the first cell of shelf position 2, which
            // CellListener parses back.
            labelCellContent.setActionCommand(String.format("%d:%d", shelfNumber, n));
            panel.setActionCommand(String.format("%d:%d", shelfNumber, n));
            
            labelCellContent.addActionListener(cellListener);
            panel.addClickListener(cellListener);

        }

        @Override
        public void updateComponentState(int n, UiComponent component) {
            updateCell(n, (TsoPanel) component);
        }

        /**
         * Forwards every change kind unchanged, so a change announced by the shelves model also
         * reaches the cell clones.
         */
        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            // forward all events from the shelves model
            fireModelChanged(e.getWhatChanged());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            shelvesModel.actionPerformed(e);
        }

        private class CellListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Commands that do not match the digits:digits form are ignored. Navigation
                // happens only for cells with a status, so clicks on unused cells do nothing.
                Matcher m = Pattern.compile("(\\d+):(\\d+)").matcher(e.getActionCommand());
                if (m.matches()) {
                    int shelfNo = Integer.parseInt(m.group(1));
                    int cellNo = Integer.parseInt(m.group(2));
                    if (vendingManager.getCellStatus(shelvesModel.device, shelfNo, cellNo)!=null) {
                        navigator.navigateTo(TsoScreen.vendingCell, new VendingCellContext(shelvesModel.employee, shelvesModel.device, shelfNo, cellNo, null));
                    }
                }
            }
        }
    }
}
