/*
 * Lists all vending shelves in a scrollable panel driven by ShelvesModel. It offers confirmed
 * reset-all plus scroll up and down buttons. showScreen passes the employee to the model, fires
 * model events and restores the saved scroll position. getCurrentContext captures that position so
 * returning here can restore it. Leaving through onGoBack recalculates vending items and refreshes
 * the main screen before the base back handling runs.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiVScrollPanel;
import net.garvetra.tso.ui.screens.context.VendingShelvesContext;
import net.garvetra.tso.ui.screens.models.MainScreenGridModel;
import net.garvetra.tso.ui.screens.models.ShelvesModel;

@UiTsoPanel("vending.shelves")
@UiHeadlessScreen
public class VendingShelvesScreen extends BaseVendingScreen<VendingShelvesContext> {

	@UiModel
	private ShelvesModel shelvesModel;

	@UiPanelComponent(id= "panel.shelves")
	private UiVScrollPanel scrollPanel;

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

	/**
	 * True until the first showScreen. It makes that first call fire event code 1 before code 2,
	 * while later calls fire only code 2.
	 */
	private boolean firstShow = true;

	public VendingShelvesScreen() {
		super(TsoScreen.vendingShelves);
		resetAll.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (BoxButton.yes == MessageBox.show(null, TextResources.getString("msg.vending.reset_all_shelves"), BoxButton.yes, BoxButton.no)) {
					shelvesModel.resetAll();
				}
			}
		});

		btnScrollUp.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				scrollPanel.scrollLess();
			}
		});
		btnScrollDown.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				scrollPanel.scrollMore();
			}
		});
	}

	@Override
	public VendingShelvesContext getCurrentContext() {
		// The scroll position is read from the panel at the moment of capture, so the restored
		// view matches what was on screen.
		return new VendingShelvesContext(employee, scrollPanel.getScrollPosition());
	}

	@Override
	protected void onGoBack() {
		// Vending items are recalculated first, so the main-screen refresh that follows works from
		// updated vending data.
		vendingManager.recalcVendingItems();
		contentManager.refreshMainScreen();
		super.onGoBack();
	}

	@Override
	public void showScreen(VendingShelvesContext context) {
		super.showScreen(context);
		shelvesModel.setEmployee(employee);
		if (firstShow) {
			shelvesModel.fireModelChanged(1);
			shelvesModel.fireModelChanged(2);
			firstShow = false;
		} else {
			shelvesModel.fireModelChanged(2);
		}
		// The scroll position is restored only after the model events have fired for this showing.
		scrollPanel.setScrollPosition(context.getScroll());
		revalidateRecursive();
	}

	/**
	 * Replaces the injected model without firing any events or touching firstShow.
	 */
	public void setShelvesModel(ShelvesModel shelvesModel) {
		this.shelvesModel = shelvesModel;
	}

}
