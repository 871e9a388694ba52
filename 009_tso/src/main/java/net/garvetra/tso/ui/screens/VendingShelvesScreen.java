/*
 * Shows the shelf or box layout of the vending devices to a merchandiser and sends the changes in
 * item counts to the server on leaving. DevicesModel holds the selected device id, and
 * ShelvesModel, BoxesModel and LiftControlModel each read it from the DevicesModel they are built
 * with and listen to it. The screen's own listener on that model shows either the spiral grid or
 * the box grid, and the scroll buttons work on whichever one is visible. showScreen must load the
 * selected device before it applies the scroll position, and it takes a baseline of counts per
 * offer only when none is held. onGoBack compares the counts with that baseline, sends the
 * differences in the background, and clears the baseline once it has navigated back.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.AcceptOfferItemsRequest;
import net.garvetra.tso.core.server.resp.BaseResponse;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.dto.VendingCellStatus;
import net.garvetra.tso.profiles.AuthorizedForRole;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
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
import net.garvetra.tso.ui.components.UiClonePanel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiScrollGridPanel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultFlipModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiVisibilityModel;
import net.garvetra.tso.ui.screens.context.VendingCellContext;
import net.garvetra.tso.ui.screens.context.VendingShelfContext;
import net.garvetra.tso.ui.screens.context.VendingShelvesContext;
import net.garvetra.tso.ui.screens.models.MainScreenGridModel;

/**
 * Registered as panel "vending.shelves" and limited to the merchandiser role; the back/home,
 * basket and search controls are switched off below, and scanned items are ignored.
 */
@UiTsoPanel("vending.shelves")
@UiHeadlessScreen
@AuthorizedForRole(role = AuthorizedForRole.Roles.MERCHANDISER)
public class VendingShelvesScreen extends BaseVendingScreen<VendingShelvesContext>
		implements DeniedBannerScreen, DeniedGoHomeByTimer {

	/**
	 * Holds currentDeviceId for the whole screen; the constructor's listener on it switches which
	 * grid is visible.
	 */
	@UiModel
	private DevicesModel devicesModel;

	@UiModel
	private ShelvesModel shelvesModel;
	
	/**
	 * Grid for spiral dispensers; the device listener makes at most one of panelSpiral and
	 * panelBoxes visible, and getScrollPanel chooses between them by that visibility.
	 */
	@UiPanelComponent(id = "panel.shelves")
	private UiScrollGridPanel panelSpiral;
	
	@UiPanelComponent(id = "panel.boxes")
	private UiScrollGridPanel panelBoxes;
	
	@UiPanelComponent(id = "btn.reset_all")
	private UiButton resetAll;
	
	@UiPanelComponent(id = "btn.scrollUp")
	private UiButton btnScrollUp;

	@UiPanelComponent(id = "btn.scrollDown")
	private UiButton btnScrollDown;
	
	@UiModel
	private MainScreenGridModel mainScreenModel;

	@UiAutowire
	private ContentManager contentManager;

	@UiAutowire
	private TransactionManager transactionManager;

	@UiAutowire
	private PaysManager paysManager;

	/**
	 * Baseline of item count per offer id for the current session, or null when none has been
	 * taken; being static, it is shared by every instance of the screen and can be reached from
	 * the same package.
	 */
	static Map<String, Integer> startedItemsCount = null;

	public VendingShelvesScreen() {
		super(TsoScreen.vendingShelves);
		
		// The reset happens only after the user confirms it; the refresh with the unchanged device
		// id takes the CHANGED_STATE branch of refresh, so the device buttons redraw without a
		// device switch.
		resetAll.addActionListener(e-> {
	    	if (BoxButton.BoxButtonType.yes == MessageBox.show(null,
		    			TextResources.getString("msg.vending.reset_all_shelves"),
		    			BoxButton.getBtnYes(),
		    			BoxButton.getBtnNo())) {
		    		shelvesModel.resetAll();
		    		devicesModel.refresh(devicesModel.currentDeviceId);
	    	}
	    });
		
		// Scrolling goes to whichever grid is visible, so these buttons follow the dispenser type
		// of the selected device.
		btnScrollUp.addActionListener(e -> getScrollPanel().scrollLess());
		
		btnScrollDown.addActionListener(e -> getScrollPanel().scrollMore());

		// Visibility is recomputed only when CHANGED_DEPENDENT_CONTENT is set; a dispenser type
		// that is neither SPIRALS nor BOXES hides both grids.
		devicesModel.addModelDataListener(e -> {
			if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_DEPENDENT_CONTENT) != 0) {
				panelSpiral.setVisible(vendingManager.getDispenserType(devicesModel.currentDeviceId) == VendingManager.DispenserType.SPIRALS);
				panelBoxes.setVisible(vendingManager.getDispenserType(devicesModel.currentDeviceId) == VendingManager.DispenserType.BOXES);
			}
		});
	}
	
	/**
	 * Checks panelSpiral first, then panelBoxes, and returns null when neither is visible.
	 */
	private BaseScrollablePanel getScrollPanel() {
		if (panelSpiral.isVisible())
			return panelSpiral;
		else
		if (panelBoxes.isVisible()) 
			return panelBoxes;
		
		return null;
	}

	@Override
	public VendingShelvesContext getCurrentContext() {
		// Records the device and scroll position so that a later showScreen with this context can
		// restore the same view.
		return new VendingShelvesContext(employee, devicesModel.currentDeviceId, getScrollPanel().getScrollPosition());
	}

	@Override
	protected void onGoBack() {
		vendingManager.recalcVendingItems();
		coffeeMaker.recalcCoffeeItems();
		contentManager.refreshMainScreen();

		Map<String, Integer> actualCounts = vendingManager.getActualCountOfItems();
		Map<String, Integer> sendingInfo = new HashMap<>();

		Main.logger.debug("actualCounts info " + actualCounts);
		Main.logger.debug("startedItemsCount info " + startedItemsCount);

		// With no baseline, each current count is sent in full: actual {A=3} gives {A=3}.
		if (startedItemsCount == null)
			startedItemsCount = Collections.emptyMap();

		// Report the change per offer since the baseline taken in showScreen. Example: baseline
		// {A=5, C=1} and actual {A=8, B=2} sends {A=3, B=2, C=-1}. C has no units left on the
		// layout, so its whole starting count is sent as written off. Unchanged offers are
		// skipped, and a drop in count is sent as a negative quantity.
		for (String offerId : actualCounts.keySet()) {
			Integer currentCount = actualCounts.get(offerId);
			Integer previousCount = startedItemsCount.getOrDefault(offerId, 0);
			// Taking each matched offer out of the baseline leaves only the offers missing from
			// actualCounts for the second loop; this changes the static map itself.
			startedItemsCount.remove(offerId);
			if (currentCount - previousCount != 0) {
				sendingInfo.put(offerId, currentCount - previousCount);
			}
		}
		for (String offerId : startedItemsCount.keySet()) {
			if (startedItemsCount.get(offerId) != 0) {
				sendingInfo.put(offerId, -startedItemsCount.get(offerId));
			}
		}

		Main.logger.debug("Sending info about vending incoming items {}", sendingInfo);

		// When nothing changed, no request is made: the baseline is cleared and the screen goes
		// back at once.
		if (sendingInfo.isEmpty()) {
			startedItemsCount = null;
			super.onGoBack();
		} else {
			// The request runs through BackgroundOperation, and the screen goes back only from
			// success or exception, after the server has answered.
			BackgroundOperation.runBackground(new BackgroundOperation<BaseResponse>() {
				@Override
				public BaseResponse run() throws Exception {
					List<AcceptOfferItemsRequest.AcceptItem> items = new ArrayList<>();
					for (Map.Entry<String, Integer> entry : sendingInfo.entrySet()) {
						// Each change becomes one accept item made of the offer id, the signed
						// quantity and a price of zero.
						items.add(
								new AcceptOfferItemsRequest.AcceptItem(
										entry.getKey(),
										entry.getValue(),
										BigDecimal.ZERO));
					}

					return transactionManager.sendRequest(
							new AcceptOfferItemsRequest(paysManager.getChannelId(), paysManager.getProfileId(), paysManager.getCurrentEmployee().id,
									"Incoming items from vending layout",
									new Date(), items));
				}

				@Override
				public void success(BaseResponse value) {
					MessageBox.show(
							TextResources.getString("captions.income.title"),
							TextResources.getString("msg.income_ok"),
							BoxButton.getBtnOk());
					// The baseline is cleared in both outcomes, so the next showScreen loads a new
					// one whether or not the server accepted the items.
					VendingShelvesScreen.super.onGoBack();
					startedItemsCount = null;
				}

				@Override
				public void exception(Exception e) {
					// A failure is shown to the user, and the screen still goes back.
					MainFrame.displayErrorMessage(TextResources.getString("captions.income.title"), e);

					VendingShelvesScreen.super.onGoBack();
					startedItemsCount = null;
				}
			});
		}
		System.err.println("GoBack");
	}

	@Override
	public void showScreen(VendingShelvesContext context) {
		super.showScreen(context);
		// The employee is stored in the device model because the shelf and cell navigation
		// contexts are built from it.
		devicesModel.setEmployee(employee);
		// This must come before getScrollPanel: a new device id fires the event that sets which
		// grid is visible, and that choice decides which panel receives the scroll position.
		devicesModel.refresh(context.getDevice());
		getScrollPanel().setScrollPosition(context.getScroll());
		revalidateRecursive();
		// The baseline is loaded only while it is null. Coming back from the shelf or cell screens
		// keeps the counts taken on the first entry, less the units written off on the cell screen
		// (VendingCellScreen takes them out), so the delta sent in onGoBack covers the whole session.
		if (startedItemsCount == null) {
			System.out.println("---Load from manager");
			startedItemsCount = vendingManager.getActualCountOfItems();
		}
		Main.logger.debug("Current started items " + startedItemsCount);
	}

	/**
	 * Back/home, basket and search are all reported as absent on this screen.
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

	/**
	 * Makes one button clone per device reported by the manager; currentDeviceId stays -1 until
	 * the first refresh, and the other models treat -1 as no device selected.
	 */
	@UiModel("vending.devices")
	public static class DevicesModel extends DefaultUiModel
			implements ComponentsCloningModel, ActionListener {

		@UiAutowire
		private VendingManager vendingManager;
		private ShopEmployeesResponse.Employee employee;

		private int currentDeviceId = -1;

		/**
		 * A different id is stored and announced with flags value 5, while the same id only fires
		 * CHANGED_STATE; for example, clicking the device that is already selected just redraws
		 * the buttons.
		 */
		public void refresh(int deviceId) {
			if (currentDeviceId != deviceId) {
				currentDeviceId = deviceId;
				fireModelChanged(5);
			} else {
				fireModelChanged(ModelChangedEvent.CHANGED_STATE);
			}
		}

		public int getCloneCount() {
			return vendingManager.getDevicesCount();
		}

		public void prepareComponent(int n, UiComponent component) {
			UiButton button = (UiButton) component;
			// The caption is 1-based, but the action command keeps the 0-based index, which is
			// used as the device id: clone 0 reads as device 1 and sends "0".
			button.setText(TextResources.getString("captions.vending.deviceNo", n + 1));
			button.setSelected(n == currentDeviceId);
			button.setActionCommand(Integer.toString(n));
			button.addActionListener(this);
		}

		public void updateComponentState(int n, UiComponent component) {
			UiButton button = (UiButton) component;
			button.setSelected(n == currentDeviceId);
		}

		/**
		 * Parses the 0-based device index set in prepareComponent back out of the command.
		 */
		public void actionPerformed(ActionEvent e) {
			refresh(Integer.parseInt(e.getActionCommand()));
		}

		public void setEmployee(ShopEmployeesResponse.Employee employee) {
			this.employee = employee;
		}

	}

	/**
	 * One grid row per shelf of a spiral device; getTotalItems gives 0 when no device is selected
	 * or the dispenser type is not SPIRALS, which leaves the grid empty.
	 */
	@UiModel("vending.shelves")
	public static class ShelvesModel extends DefaultFlipModel
			implements ActionListener, ModelDataListener {

		/**
		 * Number of cell clones handled in each shelf row; cells beyond the shelf's real cell
		 * count are hidden.
		 */
		public final static int MAX_SHELF_CELLS = 12;

		@UiAutowire
		private VendingManager vendingManager;

		@UiAutowire
		private ScreenNavigator navigator;

		private DevicesModel devicesModel;
		
		private CellListener cellListener = new CellListener();

		public ShelvesModel(DevicesModel devicesModel) {
			this.devicesModel = devicesModel;
			devicesModel.addModelDataListener(this);
		}

		public int getDeviceId() {
			return devicesModel.currentDeviceId;
		}

		/**
		 * A device switch, marked by CHANGED_DEPENDENT_CONTENT, reloads the grid data; any other
		 * change only refreshes the visible state.
		 */
		public void modelDataChanged(ModelChangedEvent e) {
			if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_DEPENDENT_CONTENT) != 0)
				fireModelChanged(ModelChangedEvent.CHANGED_DATA);
			else
				fireModelChanged(ModelChangedEvent.CHANGED_STATE);
		}

		public int getTotalItems() {
			if (getDeviceId() == -1)
				return 0;
			if (vendingManager.getDispenserType(getDeviceId()) == VendingManager.DispenserType.SPIRALS)
				return vendingManager.getShelvesCount(getDeviceId());
			else
				return 0;
		}

		/**
		 * The command holds the 0-based shelf index set in prepareComponent; it is passed to the
		 * shelf screen together with the current device and the employee.
		 */
		public void actionPerformed(ActionEvent e) {
			navigator.navigateTo(TsoScreen.vendingShelf,
					new VendingShelfContext(devicesModel.employee, getDeviceId(),
							Integer.parseInt(e.getActionCommand())));
		}

		public void resetAll() {
			vendingManager.resetAllShelves(getDeviceId());
			fireModelChanged(6);
		}

		public void preFetchPage(int nItemFrom, int nItemTo) {
		}

		public void prepareComponent(int nItem, UiComponent component) {
			TsoPanel panel = (TsoPanel) component;
			UiLabel labelNumber = (UiLabel) panel.getById("label.shelfNumber");
			// displayed reversed
			int nShelf = vendingManager.getShelfPos(getDeviceId(),
					vendingManager.getShelvesCount(getDeviceId()) - nItem - 1);
			// With 5 shelves, row 0 asks getShelfPos for position 4 and row 4 asks for position 0;
			// the label shows that shelf plus one, while the command keeps the 0-based value.
			labelNumber.setText(Integer.toString(nShelf + 1));
			labelNumber.addActionListener(this);
			labelNumber.setActionCommand(Integer.toString(nShelf));

			// also shelfNumberPanel
			TsoPanel shelfNumberPanel = (TsoPanel) panel.getById("panel.shelfNumber");
			shelfNumberPanel.setActionCommand(Integer.toString(nShelf));
			shelfNumberPanel.addClickListener(this);
			
			int nCells = vendingManager.getCellsInShelfCount(getDeviceId(), nShelf);

			UiClonePanel panelCells = (UiClonePanel) panel.getById("shelf.content");

			// Every clone up to MAX_SHELF_CELLS is visited: cells below nCells get their content
			// and a "shelf:cell" command such as "2:0", and the rest are hidden, so a shelf
			// reporting more than 12 cells shows only its first 12.
			for (int i = 0; i < MAX_SHELF_CELLS; i++) {
				TsoPanel panelCell = (TsoPanel) panelCells.getClonedComponent(i);
				UiLabel labelCellContent = (UiLabel) panelCell.getById("label.cellContent");
				if (i < nCells) {
					updateCell(panelCell, nShelf, i);
					labelCellContent.setActionCommand(String.format("%d:%d", nShelf, i));
					panelCell.setActionCommand(String.format("%d:%d", nShelf, i));
					labelCellContent.addActionListener(cellListener);
					panelCell.addClickListener(cellListener);
				} else {
					panelCell.setVisible(false);
				}
			}
		}
		
		/**
		 * The cell background comes from the status code; a null status marks the cell as not
		 * used, an offer shows its image and quantity, and a status with no offer shows the empty
		 * caption with a count of "0".
		 */
		private void updateCell(TsoPanel panelCell, int shelf, int cell) {
			UiLabel labelCellContent = (UiLabel) panelCell.getById("label.cellContent");
			UiLabel labelCellNumber = (UiLabel) panelCell.getById("label.cellNumber");
			UiLabel labelCellCount = (UiLabel) panelCell.getById("label.cellCount");
			UiLabel labelItemNumber = (UiLabel) panelCell.getById("label.item.number");
			// The item number is shown after the numero sign, U+2116.
			labelItemNumber.setText("\u2116 " + vendingManager.getItemNumber(getDeviceId(), shelf, cell));
			labelCellNumber.setText(Integer.toString(cell + 1));
			VendingCellStatus  cellStatus = vendingManager.getCellStatus(getDeviceId(), shelf, cell);
			if (cellStatus != null) {
				panelCell.setBackgroundImage("bg_vend_status_" + cellStatus.getCode());
				DtoShopItem shopItem = vendingManager.getCellOffer(getDeviceId(), shelf, cell);
				if (shopItem != null) {
					labelCellContent.setText(null);
					labelCellContent.setImageIcon(vendingManager.getOfferImage(shopItem.getOfferId()));
					labelCellCount.setText(Integer.toString(vendingManager.getCellQuantity(getDeviceId(), shelf, cell)));
				} else {
					labelCellContent.setImageIcon(null);
					labelCellContent.setText(TextResources.getString("captions.vending.empty"));
					labelCellCount.setText("0");
				}
			} else {
				panelCell.setBackgroundImage("bg_vend_status_none");
				labelCellContent.setImageIcon(null);
				labelCellContent.setText(TextResources.getString("captions.vending.not_used"));
			}
		}
		
		/**
		 * This redraw path works out the same reversed shelf mapping, but it refreshes only the
		 * cells below nCells and leaves the hidden clones and the listeners added in
		 * prepareComponent as they are.
		 */
		public void updateComponentState(int nItem, UiComponent component) {
			TsoPanel panel = (TsoPanel) component;
			// displayed reversed
			int nShelf = vendingManager.getShelfPos(getDeviceId(),
					vendingManager.getShelvesCount(getDeviceId()) - nItem - 1);
			int nCells = vendingManager.getCellsInShelfCount(getDeviceId(), nShelf);
			UiClonePanel panelCells = (UiClonePanel) panel.getById("shelf.content");
			for (int i = 0; i < MAX_SHELF_CELLS; i++) {
				TsoPanel panelCell = (TsoPanel) panelCells.getClonedComponent(i);
				if (i < nCells) {
					updateCell(panelCell, nShelf, i);
				}
			}
		}
		
		/**
		 * Any command that is not two digit groups joined by a colon is ignored, and a cell with a
		 * null status does not open the cell screen.
		 */
		private class CellListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				Matcher m = Pattern.compile("(\\d+):(\\d+)").matcher(e.getActionCommand());
				if (m.matches()) {
					int shelfNo = Integer.parseInt(m.group(1));
					int cellNo = Integer.parseInt(m.group(2));
					if (vendingManager.getCellStatus(getDeviceId(), shelfNo, cellNo) != null)
						navigator.navigateTo(TsoScreen.vendingCell,
							new VendingCellContext(devicesModel.employee, getDeviceId(), shelfNo, cellNo, null));
				}
			}
		}

		/**
		 * Reports 12 clones, the same as MAX_SHELF_CELLS; its handlers do nothing, and the cells
		 * are filled by ShelvesModel.
		 */
		@UiModel("vending.shelves.shelf")
		public static class ShelfModel extends DefaultUiModel 
				implements ComponentsCloningModel, ModelDataListener, ActionListener {

			public void modelDataChanged(ModelChangedEvent e) {
			}

			public void actionPerformed(ActionEvent e) {
			}

			@Override
			public int getCloneCount() {
				return 12;
			}

			@Override
			public void prepareComponent(int n, UiComponent component) {
			}

			@Override
			public void updateComponentState(int n, UiComponent component) {
			}
		}
	}

	/**
	 * One grid item per box of a BOXES device; each box is named by the string from getBoxNumber,
	 * which serves as both label text and action command, and getBoxItemPosition maps that string
	 * to a device, shelf and cell.
	 */
	@UiModel("vending.boxes")
	public static class BoxesModel extends DefaultFlipModel implements ActionListener, ModelDataListener {

		@UiAutowire
		private VendingManager vendingManager;

		@UiAutowire
		private ScreenNavigator navigator;

		private DevicesModel devicesModel;

		public BoxesModel(DevicesModel devicesModel) {
			this.devicesModel = devicesModel;
			devicesModel.addModelDataListener(this);
		}

		public void resetAll() {
			vendingManager.resetAllShelves(getDeviceId());
			// Unlike ShelvesModel.resetAll, this only fires CHANGED_STATE.
			fireModelChanged(ModelChangedEvent.CHANGED_STATE);
		}

		public void modelDataChanged(ModelChangedEvent e) {
			if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_DEPENDENT_CONTENT) != 0)
				fireModelChanged(ModelChangedEvent.CHANGED_DATA);
			else
				fireModelChanged(ModelChangedEvent.CHANGED_STATE);
		}

		public void preFetchPage(int nItemFrom, int nItemTo) {
		}

		public int getTotalItems() {
			if (getDeviceId() == -1)
				return 0;
			if (vendingManager.getDispenserType(getDeviceId()) == VendingManager.DispenserType.BOXES)
				return vendingManager.getBoxesCount(getDeviceId());
			else
				return 0;
		}

		public int getDeviceId() {
			return devicesModel.currentDeviceId;
		}

		/**
		 * Both the number label and the content label send the box number as their command, so a
		 * click on either one leads to the same cell.
		 */
		public void prepareComponent(int nItem, UiComponent component) {
			UiLabel labelNumber = (UiLabel) ((TsoPanel) component).getById("label.boxNumber");
			String num = vendingManager.getBoxNumber(getDeviceId(), nItem);
			labelNumber.setText(num);

			updateComponentState(nItem, component);
			labelNumber.addActionListener(this);
			labelNumber.setActionCommand(num);

			UiLabel labelContent = (UiLabel) ((TsoPanel) component).getById("label.cellContent");
			labelContent.addActionListener(this);
			labelContent.setActionCommand(num);
		}

		public void updateComponentState(int nItem, UiComponent component) {
			UiLabel labelContent = (UiLabel) ((TsoPanel) component).getById("label.cellContent");
			String boxNumber = vendingManager.getBoxNumber(getDeviceId(), nItem);
			// A box with no position, or whose cell has a null status, is drawn as not used on the
			// "bg_vend_status3_0" background.
			VendingManager.ItemPosition itemPos = vendingManager.getBoxItemPosition(boxNumber);
			if (itemPos != null) {
				VendingCellStatus  cellStatus = vendingManager.getCellStatus(itemPos.getDevice(), itemPos.getShelf(), itemPos.getCell());
				if (cellStatus != null) {
					labelContent.setBackgroundImage("bg_vend_status3_" + cellStatus.getCode());
					DtoShopItem shopItem = vendingManager.getCellOffer(itemPos.getDevice(), itemPos.getShelf(), itemPos.getCell());
					if (shopItem != null) {
						labelContent.setText(null);
						labelContent.setImageIcon(vendingManager.getOfferImage(shopItem.getOfferId()));
					} else {
						labelContent.setImageIcon(null);
						labelContent.setText(TextResources.getString("captions.vending.empty"));
					}
				} else {
					labelContent.setBackgroundImage("bg_vend_status3_0");
					labelContent.setImageIcon(null);
					labelContent.setText(TextResources.getString("captions.vending.not_used"));
				}
			} else {
				labelContent.setBackgroundImage("bg_vend_status3_0");
				labelContent.setImageIcon(null);
				labelContent.setText(TextResources.getString("captions.vending.not_used"));
			}
		}

		public void actionPerformed(ActionEvent e) {
			VendingManager.ItemPosition itemPos = vendingManager.getBoxItemPosition(e.getActionCommand());
			// unused boxes have no position
			if (itemPos == null)
				return;
			// The box number goes into the context as its last argument, where the spiral cell
			// listener passes null.
			navigator.navigateTo(TsoScreen.vendingCell, new VendingCellContext(devicesModel.employee, itemPos.getDevice(), itemPos.getShelf(), itemPos.getCell(), e.getActionCommand()));
		}
	}

	/**
	 * Scanned codes have no effect on this screen.
	 */
	@Override
	protected void processScannedItem(DtoShopItemDetails item, String code) {
		System.out.println("Nothing do");
	}
	
	/**
	 * Shown only when a device is selected and its dispenser has a lift; it offers nine buttons
	 * labelled 0 to 8, and each one sends its own index as the target lift position.
	 */
	@UiModel("vending.liftControl")
	public static class LiftControlModel extends DefaultUiModel 
			implements UiVisibilityModel, ComponentsCloningModel, ModelDataListener, ActionListener {

		private DevicesModel devicesModel;
		
		@UiAutowire
		private VendingManager vending;
		
		/**
		 * Volatile because the worker thread clears the flag, while the UI thread reads it in
		 * actionPerformed and updateComponentState.
		 */
		private volatile boolean moving;
		
		public LiftControlModel(DevicesModel devicesModel) {
			this.devicesModel = devicesModel;
			devicesModel.addModelDataListener(this);
		}
		
		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			// Only device switches trigger a redraw here, which re-checks isVisible for the newly
			// selected device.
			if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_DEPENDENT_CONTENT) != 0)
				fireModelChanged(ModelChangedEvent.CHANGED_STATE);
		}

		@Override
		public boolean isVisible() {
			if (devicesModel.currentDeviceId == -1)
				return false;
			return vending.dispenserHasLift(devicesModel.currentDeviceId);
		}

		@Override
		public int getCloneCount() {
			return 9;
		}

		@Override
		public void prepareComponent(int n, UiComponent component) {
			UiButton btn = (UiButton) component;
			btn.setText(Integer.toString(n));
			btn.setActionCommand(Integer.toString(n));
			btn.addActionListener(this);
		}

		@Override
		public void updateComponentState(int n, UiComponent component) {
			UiButton btn = (UiButton) component;
			btn.setEnabled(! moving);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Clicks made while the lift is moving are dropped; the CHANGED_STATE fired next
			// disables the buttons through updateComponentState.
			if (moving)
				return;
			moving = true;
			fireModelChanged(ModelChangedEvent.CHANGED_STATE);
			// The move runs on a new thread so the UI is not blocked; an IOException is only
			// logged, and finally clears moving and fires CHANGED_STATE on the Swing event thread,
			// which enables the buttons again.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						vending.repositionLift(devicesModel.currentDeviceId, 
								Integer.parseInt(e.getActionCommand()));
					} catch (IOException e1) {
						Main.logger.warn("Error repositioning lift of device #" + devicesModel.currentDeviceId, e1);
					} finally {
						moving = false;
						SwingUtilities.invokeLater(() -> fireModelChanged(ModelChangedEvent.CHANGED_STATE));
					}
				}
				
			}).start();
		}
	}
}
