/*
 * Runs the final payment step: it works out which items the payment context covers, has the
 * vending hardware dispense them, and shows progress in a label. Leaving the screen stays blocked
 * until dispensing reports completion. Then the exit buttons are enabled, and any items that
 * failed to dispense are printed as a "vending.fail" document. Subclasses start dispensing by
 * calling dispenseItems after showScreen has filled itemsForDispense.
 */
package net.garvetra.tso.ui.screens;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.SwingUtilities;

import net.garvetra.tso.core.ItemDispenseListener;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.TaxesResponse;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.ItemsSet;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.context.PaymentContextWrapper;

public abstract class BaseFinalPaymentScreen<T extends PaymentContextWrapper> extends BaseScreen<T> implements ItemDispenseListener {
	@UiPanelComponent(id="captions.dispensing")
	protected UiLabel labelDispensing;
	
	@UiPanelComponent(id="btn.goHome")
	protected UiButton btnGoHome;
	
	@UiAutowire
	protected PrintManager printManager;
	
	@UiAutowire
	protected PaysManager paysManager;
	
	@UiAutowire
	protected VendingManager vendingManager;
	
	@UiPanelComponent(id="btn.goBack", mandatory=false)
	protected UiButton btnGoBack;
	
	/**
	 * Recomputed on every showScreen from the payment context, and passed as-is to the vending
	 * manager by dispenseItems.
	 */
	protected ItemsSet itemsForDispense;
	/**
	 * Gates canExitFromScreen. It is reset to false on each show and set true only in the
	 * dispensingComplete callback.
	 */
	private boolean itemsDispensed;

	protected BaseFinalPaymentScreen(TsoScreen screen) {
		super(screen);
	}

	@Override
	public void showScreen(T context) {
		super.showScreen(context);
		itemsForDispense = vendingManager.countContextItems(context.getPaymentContext());
		labelDispensing.setText("");
		itemsDispensed = false;
	}
	
	@Override
	protected boolean canExitFromScreen() {
		return itemsDispensed;
	}
	
	/**
	 * Passes this screen as the listener, so progress comes back through itemDispensing and
	 * dispensingComplete.
	 */
	protected void dispenseItems() {
		vendingManager.dispenseItems(this, itemsForDispense);
	}

	@Override
	public void itemDispensing(final DtoShopItem item, final int number,	final int total) {
		// Label updates are handed to the Swing event thread, so the vending callback may run on
		// any thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				labelDispensing.setText(TextResources.getString("captions.vending.dispensing", item.getName(), number, total));
				labelDispensing.revalidate();
				labelDispensing.repaint();
			}
		});
	}

	@Override
	public void dispensingComplete(final ItemsSet failedItems) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				labelDispensing.setText("");
				labelDispensing.repaint();
				// The flag must be set before updateExitButtons, because that method only enables
				// buttons when canExitFromScreen, which returns this flag, is true.
				itemsDispensed = true;
				updateExitButtons();
				if (!failedItems.isEmpty()) {
					Map<String, String> fields = new HashMap<String, String>();
					paysManager.fillCommonFields(fields);
					Locale locale = config.getMainLocale();
					// Failed lines are numbered from 1. The taxes map is shared across all
					// fillShopItemFields calls for the one printed document.
					int n = 1;
					Map<TaxesResponse.Tax, BigDecimal> taxes = new HashMap<TaxesResponse.Tax, BigDecimal>();
					for (Map.Entry<DtoShopItem, Integer> e: failedItems.entrySet()) {
						paysManager.fillShopItemFields(fields, taxes, n++, e.getKey(), e.getValue(), null, locale);
					}
					printManager.printDocument("vending.fail", fields);
				}
			}
		});
	}

	/**
	 * Only ever enables buttons and never disables them. The back button is optional in the
	 * layout, so it may be null.
	 */
	protected void updateExitButtons() {
		if (canExitFromScreen()) {
			btnGoHome.setEnabled(true);
			if (btnGoBack != null) { 
				btnGoBack.setEnabled(true);
			}
		}
	}

	@Override
	public T getCurrentContext() {
		return null;
	}

	@Override
	protected boolean isWalletActive() {
		return false;
	}

	@Override
	protected boolean isBasketActive() {
		return false;
	}

	@Override
	protected boolean isSearchActive() {
		return false;
	}
}
