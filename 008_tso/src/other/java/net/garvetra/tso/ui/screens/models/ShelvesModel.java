/*
 * Drives the vending shelf screens. ShelvesModel lists one row per shelf in reverse order, and
 * ShelfModel fills each row with cell panels cloned up to the largest cell count of any shelf.
 * Shelf and cell clicks carry their positions in action commands and navigate to the shelf or cell
 * screen, passing the employee that setEmployee last stored. ShelfModel forwards every change
 * event from ShelvesModel unchanged, so the change from resetAll reaches the cells too.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.dto.DtoShopItemDetails;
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

public class ShelvesModel extends DefaultScrollableModel implements ActionListener {
	@UiAutowire
	private VendingManager vendingManager;
	@UiAutowire
	private ScreenNavigator navigator;
	private ShopEmployeesResponse.Employee employee;
	
	@Override
	public int getTotalItems() {
		return vendingManager.getShelvesCount();
	}

	public void setEmployee(ShopEmployeesResponse.Employee employee) {
		this.employee = employee;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The action command is the zero-based shelf position set in prepareComponent.
		navigator.navigateTo(TsoScreen.vendingShelf, new VendingShelfContext(this.employee, Integer.parseInt(e.getActionCommand())));
	}

	public void resetAll() {
		vendingManager.resetAllShelves();
		fireModelChanged(2);
	}
	
	@Override
	public void prepareComponent(int nItem, UiComponent component) {
		TsoPanel panel = (TsoPanel)component;
		UiLabel labelNumber = (UiLabel)panel.getById("label.shelfNumber");
		// items are listed in reverse shelf order
		int nShelf = vendingManager.getShelfPos(vendingManager.getShelvesCount() - nItem - 1);
		// For example, with 5 shelves, row 0 maps to index 4, which getShelfPos turns into a shelf
		// position. The label shows that position one-based, while the command keeps it
		// zero-based.
		labelNumber.setText(Integer.toString(nShelf + 1));
		labelNumber.addActionListener(this);
		labelNumber.setActionCommand(Integer.toString(nShelf));
	}

	@Override
	public void updateComponentState(int nItem, UiComponent component) {
	}

	
	public static class ShelfModel extends DefaultUiModel implements ComponentsCloningModel,
			ModelDataListener, ActionListener {
		private ShelvesModel shelvesModel;
		@UiAutowire
		private VendingManager vendingManager;
		@UiAutowire
		private ScreenNavigator navigator;
		private CellListener cellListener;
		
		public ShelfModel(ShelvesModel shelves) {
			this.shelvesModel = shelves;
			this.shelvesModel.addModelDataListener(this);
			cellListener = new CellListener();
		}

		@Override
		public int getCloneCount() {
			// Every row clones the same number of cells, the maximum over all shelves, and
			// updateCell hides the surplus.
			return vendingManager.getMaxCellsInShelf();
		}

		@Override
		public void prepareComponent(int n, UiComponent component) {
			TsoPanel panel = (TsoPanel)component;
			// The row index comes from the position attribute of the enclosing shelf panel, and
			// without that parent the cell is left untouched.
			UiCompositePanel shelfPanel = panel.findParent("panel.shelf");
			if (shelfPanel == null) {
				return;
			}
			UiLabel labelCellNumber = (UiLabel)panel.getById("label.cellNumber");
			UiLabel labelCellContent = (UiLabel)panel.getById("label.cellContent");

			// Uses the same reverse mapping as ShelvesModel.prepareComponent, so a cell's shelf
			// matches the row label beside it.
			int shelfNumber = vendingManager.getShelfPos(vendingManager.getShelvesCount() - ((Integer)shelfPanel.getAttribute("net.garvetra.tso.ui.model.DynamicItemsModel.position")).intValue() - 1);
			labelCellNumber.addActionListener(this);
			// The cell number label sends the shelf rather than the cell, so a click on it opens
			// the whole shelf through actionPerformed.
			labelCellNumber.setActionCommand(Integer.toString(shelfNumber));
			updateCell(n, (TsoPanel) component);
		}

		private void updateCell(int n, TsoPanel panel) {
			UiLabel labelCellNumber = (UiLabel)panel.getById("label.cellNumber");
			UiLabel labelCellContent = (UiLabel)panel.getById("label.cellContent");
			UiLabel labelCellCount = (UiLabel)panel.getById("label.cellCount");
			UiCompositePanel shelfPanel = panel.findParent("panel.shelf");
			if (shelfPanel == null) {
				return;
			}
			int shelfNumber = vendingManager.getShelfPos(vendingManager.getShelvesCount() - ((Integer)shelfPanel.getAttribute("net.garvetra.tso.ui.model.DynamicItemsModel.position")).intValue() - 1);
			int cellsNumber = vendingManager.getCellsNumber(shelfNumber);
			// For example, with a maximum of 8 cells and 6 on this shelf, clones 6 and 7 are
			// hidden but are still filled below.
			labelCellContent.setVisible(n < cellsNumber);
			labelCellNumber.setVisible(n < cellsNumber);
			labelCellNumber.setText(Integer.toString(n + 1));
			panel.setVisible(n < cellsNumber);
			VendingCellStatus cellStatus = vendingManager.getCellStatus(shelfNumber, n);
			// A null status marks a cell that is not in use. A status with no offer is an empty
			// cell that shows a count of 0.
			if (cellStatus != null) {
				// The background image name is built from the status code, so each code needs a
				// matching image.
				panel.setBackgroundImage("bg_vend_status_" + cellStatus.getCode());
				DtoShopItemDetails shopItem = vendingManager.getCellOffer(shelfNumber, n);
				if (shopItem != null) {
					labelCellContent.setText(null);
					labelCellContent.setImageIcon(vendingManager.getOfferImage(shopItem.getOfferId()));
					labelCellCount.setText(Integer.toString(vendingManager.getCellQuantity(shelfNumber, n)));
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
			// Commands take the form shelf:cell, for example "2:3", which CellListener parses
			// back.
			labelCellContent.setActionCommand(String.format("%d:%d", shelfNumber, n));
			panel.setActionCommand(String.format("%d:%d", shelfNumber, n));
			labelCellContent.addActionListener(cellListener);
			panel.addClickListener(cellListener);
		}
		
		@Override
		public void updateComponentState(int n, UiComponent component) {
			updateCell(n, (TsoPanel)component);
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			// Passes the flags from ShelvesModel through unchanged, such as the 2 from resetAll,
			// so the cells redraw with the new state.
			fireModelChanged(e.getWhatChanged());
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			shelvesModel.actionPerformed(e);
		}
		
		private class CellListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Commands that do not match shelf:cell are ignored, and cells not in use, with a
				// null status, do not navigate.
				Matcher m = Pattern.compile("(\\d+):(\\d+)").matcher(e.getActionCommand());
				if (m.matches()) {
					int shelfNo = Integer.parseInt(m.group(1));
					int cellNo = Integer.parseInt(m.group(2));
					if (vendingManager.getCellStatus(shelfNo, cellNo) != null) {
						navigator.navigateTo(TsoScreen.vendingCell, new VendingCellContext(shelvesModel.employee, shelfNo, cellNo));
					}
				}
			}
		}

	}
}
