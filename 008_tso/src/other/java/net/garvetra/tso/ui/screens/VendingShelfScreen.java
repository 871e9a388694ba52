/*
 * Shows one vending shelf as a list of cell panels. The list is produced by ShelfModel, which
 * clones one panel for each cell that VendingManager reports for the current shelf. showScreen
 * sets the caption and passes the shelf number and employee into the model. The model's events
 * then drive getCloneCount, prepareComponent (which wires each panel's buttons and clicks) and
 * updateComponentState (which fills the panel from vending data). Plus and minus buttons write a
 * cell's quantity straight to VendingManager, and the two reset buttons ask for confirmation
 * before resetting the whole shelf. getCurrentContext rebuilds a VendingShelfContext from the
 * employee and the model's shelf number, so the screen can be restored later.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.dto.VendingCellStatus;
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
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.context.VendingCellContext;
import net.garvetra.tso.ui.screens.context.VendingShelfContext;

@UiHeadlessScreen
@UiTsoPanel("vending.shelf")
public class VendingShelfScreen extends BaseVendingScreen<VendingShelfContext> {

	@UiPanelComponent(id = "label.shelfNumber")
	private UiLabel labelShelfNumber;

	@UiModel
	private ShelfModel shelfModel;

	@UiPanelComponent(id = "btn.resetCells")
	private UiButton btnResetCells;

	@UiPanelComponent(id = "btn.resetQuantities")
	private UiButton btnResetQuantities;

	public VendingShelfScreen() {
		super(TsoScreen.vendingShelf);

		btnResetCells.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// The reset runs only if the user answers yes in the message box; any other answer
				// leaves the shelf untouched.
				if (BoxButton.yes == MessageBox.show(null, TextResources.getString("msg.vending.reset_all_cells"), BoxButton.yes, BoxButton.no)) {
					shelfModel.resetAllCells();
				}
			}
		});
		
		btnResetQuantities.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (BoxButton.yes == MessageBox.show(null, TextResources.getString("msg.vending.reset_all_quantities"), BoxButton.yes, BoxButton.no)) {
					shelfModel.resetAllQuantities();
				}
				
			}
		});
	}

	@Override
	public void showScreen(VendingShelfContext context) {
		super.showScreen(context);
		// The caption shows one more than the stored shelf index, so shelf index 0 is displayed as
		// 1.
		labelShelfNumber.setText(TextResources.getString("captions.vending.shelf_number", context.getShelfNumber() + 1));
		// setShelf fires the model event that rebuilds the cell panels. The employee is copied
		// into the model next, because cell clicks build VendingCellContext from the model's own
		// employee field.
		shelfModel.setShelf(context.getShelfNumber());
		shelfModel.employee = employee;
		revalidateRecursive();
	}

	@Override
	public VendingShelfContext getCurrentContext() {
		// Reads the model's private shelfNo directly, which is allowed because ShelfModel is
		// nested in this class.
		return new VendingShelfContext(employee, shelfModel.shelfNo);
	}

	/**
	 * Cloning model for the shelf's cell panels. It holds the selected shelf and employee, and
	 * reads and writes cell data through the autowired VendingManager.
	 */
	public static class ShelfModel extends DefaultUiModel implements ComponentsCloningModel {
		/**
		 * -1 means no shelf has been set yet. In that state getCloneCount returns 0, so no cell
		 * panels exist before the first setShelf.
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
		 * Both reset methods act on the current shelfNo and then fire event code 2, the same code
		 * used by quantity edits. setShelf uses code 1 instead.
		 */
		public void resetAllQuantities() {
			vending.resetShelfQuantities(shelfNo);
			fireModelChanged(2);
		}

		public void resetAllCells() {
			vending.resetShelf(shelfNo);
			fireModelChanged(2);
		}

		public void setShelf(int shelfNo) {
			this.shelfNo = shelfNo;
			fireModelChanged(1);
		}

		@Override
		public int getCloneCount() {
			if (shelfNo == -1) return 0;
			return vending.getCellsNumber(shelfNo);
		}

		@Override
		public void prepareComponent(final int index, UiComponent component) {
			final TsoPanel panel = (TsoPanel) component;

			final UiButton btnPlus = (UiButton) panel.getById("btn.plus");
			final UiButton btnMinus = (UiButton) panel.getById("btn.minus");
			final UiLabel labelQuantity = (UiLabel) panel.getById("label.quantity");
			// The cell number comes from the position attribute stored on the cloned panel. All
			// vending calls in this method use that number.
			final int cellNo = (Integer) panel.getAttribute("net.garvetra.tso.ui.model.DynamicItemsModel.position");

			btnPlus.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// The new value is computed from the label's current text, not from
					// VendingManager. The label must therefore hold an integer, which
					// updateComponentState writes whenever the cell has an offer. There is no
					// upper bound, so 3 becomes 4.
					int newQuantity = Integer.parseInt(labelQuantity.getText()) + 1;
					vending.setCellQuantity(shelfNo, cellNo, newQuantity);
					labelQuantity.setText(Integer.toString(newQuantity));
					btnMinus.setEnabled(newQuantity > 0);
					fireModelChanged(2);
				}
			});

			btnMinus.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// At a displayed 0, newQuantity is -1. Nothing is written and the label stays
					// at 0, but the button is still disabled and the event is still fired below.
					int newQuantity = Integer.parseInt(labelQuantity.getText()) - 1;
					if (newQuantity >= 0) {
						vending.setCellQuantity(shelfNo, cellNo, newQuantity);
						labelQuantity.setText(Integer.toString(newQuantity));
					}
					btnMinus.setEnabled(newQuantity > 0);
					fireModelChanged(2);
				}
			});

			ActionListener cellClickListener = new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// The navigation context receives the clone index, while the quantity calls
					// above use the panel's position attribute.
					navigator.navigateTo(TsoScreen.vendingCell, new VendingCellContext(employee, shelfNo, index));
				}
			};

			// only cells in use open the cell editor
			if (vending.getCellStatus(shelfNo, cellNo) != null) {
				// Click listeners are attached only here, based on the status at preparation time.
				// updateComponentState neither adds nor removes them.
				panel.addClickListener(cellClickListener);
				((UiLabel) panel.getById("label.article")).addActionListener(cellClickListener);
				((UiLabel) panel.getById("label.name")).addActionListener(cellClickListener);
				((UiLabel) panel.getById("label.logo")).addActionListener(cellClickListener);
			}

			// Fills the new panel from vending data right away, so it does not appear blank until
			// the next event.
			updateComponentState(index, component);
		}

		@Override
		public void updateComponentState(int index, UiComponent component) {
			TsoPanel panel = (TsoPanel) component;
			final UiLabel labelCellNo = (UiLabel) panel.getById("label.cellnumber");
			final UiButton btnPlus = (UiButton) panel.getById("btn.plus");
			final UiButton btnMinus = (UiButton) panel.getById("btn.minus");
			final UiLabel labelQuantity = (UiLabel) panel.getById("label.quantity");
			final UiLabel labelName = (UiLabel) panel.getById("label.name");
			final UiLabel labelArticle = (UiLabel) panel.getById("label.article");
			final UiLabel labelLogo = (UiLabel) panel.getById("label.logo");
			final TsoPanel panelQuantity = (TsoPanel) panel.getById("panel.quantity");
			int cellNo = (Integer) panel.getAttribute("net.garvetra.tso.ui.model.DynamicItemsModel.position");
			// Cell numbers are shown one higher than their index, so position 0 reads as 1.
			labelCellNo.setText(Integer.toString(cellNo + 1));
			DtoShopItemDetails offer = vending.getCellOffer(shelfNo, cellNo);
			VendingCellStatus status = vending.getCellStatus(shelfNo, cellNo);
			// The background name ends with the status code, or with 0 when the cell has no
			// status; for example, a null status gives "bg_vend_status2_0".
			panel.setBackgroundImage("bg_vend_status2_"+(status==null?0:status.getCode()));
			// With an offer, the logo, name, article and quantity panel are shown. Without one,
			// they are hidden and the logo text reads "not used" when the status is null, or
			// "empty" otherwise.
			if (offer != null) {
				labelLogo.setImageIcon(vending.getOfferImage(offer.getOfferId()));
				labelLogo.setText(null);
				panelQuantity.setVisible(true);
				int cnt = vending.getCellQuantity(shelfNo, cellNo);
				labelQuantity.setText(Integer.toString(cnt));
				labelName.setVisible(true);
				labelName.setText(offer.getName());
				labelArticle.setVisible(true);
				labelArticle.setText(TextResources.getString("captions.vending.article", offer.getOfferId()));
				// The minus button is enabled only for quantities above zero. The else branch
				// leaves it as it was, but its panel is hidden there.
				btnMinus.setEnabled(cnt > 0);

			} else {
				labelLogo.setImageIcon(null);
				labelLogo.setText(status==null?TextResources.getString("captions.vending.not_used"):TextResources.getString("captions.vending.empty"));
				panelQuantity.setVisible(false);
				labelName.setVisible(false);
				labelArticle.setVisible(false);
			}
		}

	}
}
