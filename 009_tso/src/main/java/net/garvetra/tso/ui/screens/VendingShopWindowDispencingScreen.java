/*
 * Starts dispensing one product when the screen is shown and mirrors the vending manager's
 * progress callbacks onto separate boxes and spirals panels. showScreen wraps context.dsi in an
 * ItemsSet and passes this screen as the listener to dispenseItems. The callbacks then arrive in
 * order: beforeDispense picks the visible panels, itemDispensing and dispensingProgress update
 * messages and percentages, and itemDispensed reports each result. dispensingComplete moves to the
 * actions screen with a new context whose dispensed flag is true only when no item failed.
 */
package net.garvetra.tso.ui.screens;

import java.text.NumberFormat;
import java.util.Set;

import javax.swing.SwingUtilities;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.ItemDispenseListener;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.VendingManager.DispenserType;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.ItemsSet;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiProgressBar;
import net.garvetra.tso.ui.screens.VendingExtraShopWindowScreen.VendinShopViewContext;
import net.garvetra.tso.ui.screens.dialogs.InstructionTextBox;

@UiHeadlessScreen
public class VendingShopWindowDispencingScreen extends BaseScreen<VendinShopViewContext> implements ItemDispenseListener, PaymentHeaderScreen {

	@UiPanelComponent(id = "label.productName")
	UiLabel labelName;
	@UiPanelComponent(id = "label.picture")
	UiLabel labelPicture;
	@UiPanelComponent(id = "label.price")
	UiLabel labelPrice;
	
	@UiPanelComponent(id = "panel.cashPaid.vending", mandatory = false)
	private TsoPanel panelVendingProcess;
	
	@UiPanelComponent(id = "panel.coffee", mandatory = false)
	private TsoPanel panelCoffeeProcess;

	//vending
	@UiPanelComponent(id = "panel.spirals", mandatory = false)
	private TsoPanel panelSpiralsProcess;
	@UiPanelComponent(id = "label.spirals.prctg", mandatory = false)
	private UiLabel labelSpiralsPrtg;
	@UiPanelComponent(id = "label.spirals.msg", mandatory = false)
	private UiLabel labelSpiralsMessage;
	@UiPanelComponent(id = "progress.spirals", mandatory = false)
	private UiProgressBar progressSpirals;
	
	@UiPanelComponent(id = "panel.boxes", mandatory = false)
	private TsoPanel panelBoxesProcess;
	@UiPanelComponent(id = "label.boxes.prctg", mandatory = false)
	private UiLabel labelBoxesPrtg;
	@UiPanelComponent(id = "label.boxes.msg", mandatory = false)
	private UiLabel labelBoxesMessage;
	@UiPanelComponent(id = "progress.boxes", mandatory = false)
	private UiProgressBar progressBoxes;
	
	@UiAutowire
	VendingManager vendingMan;
	
	@UiAutowire
	ShopManager shopMan;
	
	NumberFormat format = CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency());
	
	public VendingShopWindowDispencingScreen() {
		super(UiResources.getPanel("screen.vending.shopwindow.dispencing"), TsoScreen.vendingShopViewDispence);
		// The coffee panel is always hidden here; only the boxes and spirals panels are used.
		panelCoffeeProcess.setVisible(false);
		
		// These components are declared optional, so each one is checked for null before it is
		// reset.
		if (labelBoxesMessage != null) {
			labelBoxesMessage.setText(""); 
		}
		if (labelBoxesPrtg != null) {
			labelBoxesPrtg.setText("0%");
		}
		if (progressBoxes != null) {
			progressBoxes.setProgress(0);
		}
	}
	
	@Override
	public void showScreen(VendinShopViewContext context) {
		super.showScreen(context);
		ItemsSet items = new ItemsSet();
		DtoShopItem dsi = context.dsi;
		items.addItem(dsi);
		// The product is wrapped in an ItemsSet of its own, so one dispense run handles exactly
		// this item.
		vendingMan.dispenseItems(this, items, "");
		labelName.setText(dsi.getName());
		labelPicture.setImageIcon(shopMan.getItemPicture(dsi));
		labelPicture.repaint();
		labelPrice.setText(format.format(dsi.getPrice()));
		
	}
	@Override
	public VendinShopViewContext getCurrentContext() {
		return context;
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
	protected boolean isBackAndHomeExists() {
		return false;
	}

	//============= item dispense listener
	@Override
	public void beforeDispense(Set<DispenserType> deviceTypes) {
		// Each panel is visible only if its dispenser type takes part; for example, the set
		// {SPIRALS} shows spirals and hides boxes.
		panelBoxesProcess.setVisible(deviceTypes.contains(DispenserType.BOXES));
		panelSpiralsProcess.setVisible(deviceTypes.contains(DispenserType.SPIRALS));
		labelSpiralsMessage.setText("");
		labelBoxesMessage.setText("");
		revalidateRecursive();
	}
	@Override
	public void itemDispensing(DtoShopItem item, int number, int total, DispenserType deviceType) {
		// For any dispenser type other than BOXES or SPIRALS, label stays null and nothing is
		// updated.
		UiLabel label = null;
		if (deviceType == DispenserType.BOXES) {
			label = labelBoxesMessage;
		} else if (deviceType == DispenserType.SPIRALS) {
			label = labelSpiralsMessage;
		}
		if (label != null) {
			// The localized text gets the item name, its position and the total count, for example
			// number 1 and total 2 for the first of two items.
			label.setText(TextResources.getString("captions.vending.dispensing", item.getName(), number, total));
			label.repaint();
		}
	}
	@Override
	public void dispensingProgress(DispenserType deviceType, int prctg) {
		UiLabel label = null;
		// Picks the percentage label and progress bar for the dispenser type. For any other type,
		// both stay null and the update is ignored.
		UiProgressBar progress = null;
		if (deviceType == DispenserType.BOXES) {
			label = labelBoxesPrtg;
			progress = progressBoxes;
		} else if (deviceType == DispenserType.SPIRALS) {
			label = labelSpiralsPrtg;
			progress = progressSpirals;
		}
		if (label != null) {
			// A prctg of 45 is shown as "45%".
			label.setText(String.format("%d%%", prctg));
			label.repaint();
		}
		if (progress != null) {
			 progress.setProgress(prctg);
		}
	}
	
	@Override
	public void itemDispensed(DtoShopItem item, DispenserType deviceType, String cellName, boolean success) {
		// On success, box dispensing names the cell the customer should open, while spirals
		// dispensing points to the tray. On failure, either panel shows the generic error caption.
		if (deviceType == DispenserType.BOXES) {
			if (success) {
				labelBoxesMessage.setText(TextResources.getString("captions.vending.take_from_box", cellName));
			} else {
				labelBoxesMessage.setText(TextResources.getString("captions.error"));
			}
			labelBoxesMessage.repaint();
		} else if (deviceType == DispenserType.SPIRALS) {
			if (success) {
				labelSpiralsMessage.setText(TextResources.getString("captions.vending.take_from_tray"));
			} else {
				labelSpiralsMessage.setText(TextResources.getString("captions.error"));
			}
			labelSpiralsMessage.repaint();
		}
	}
	@Override
	public void dispensingComplete(ItemsSet failedItems) {
		Main.logger.debug("dispensing complete, failedItems: {}", failedItems);
		// invokeLater runs the dialog and the navigation on the Swing event thread, whatever
		// thread reports completion.
		SwingUtilities.invokeLater(() -> {
			// The take-from-tray instruction is shown only when no item failed.
			if (failedItems.isEmpty()) {
				new InstructionTextBox(TextResources.getString("captions.vending.take_from_tray"), context.cellNumber, true).showModal();
			}
			// The isDispenced flag is failedItems.isEmpty(). One failed item makes it false, which
			// leads the actions screen to show its message box and go home.
			navigator.navigateTo(TsoScreen.vendingShopViewActions, new VendinShopViewContext(failedItems.isEmpty(), context.dsi, context.cellNumber, context.productCode));
		});
	}
}
