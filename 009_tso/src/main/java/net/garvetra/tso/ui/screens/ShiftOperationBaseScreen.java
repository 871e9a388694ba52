/*
 * Base for service-menu screens that run a shift operation in five steps (printer, employees, pay
 * types, catalog, server), each shown by a status icon and a result label. Managers and components
 * arrive through annotated fields. The constructor wires Back and loads four status icons once per
 * instance. showScreen resets every step to the waiting icon and disables Back. Leaving the screen
 * is allowed only when finished is true, and nothing in this class sets it to true.
 */
package net.garvetra.tso.ui.screens;

import java.awt.image.BufferedImage;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.PasswordsManager;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.ShiftManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.context.ServiceMenuContext;

public class ShiftOperationBaseScreen extends BaseScreen<ServiceMenuContext> {
	private static final long serialVersionUID = 1L;

	// managers
	@UiAutowire
	protected PrintManager printManager;
	@UiAutowire
	protected PasswordsManager passwordsManager;
	@UiAutowire
	protected ShiftManager shiftManager;
	@UiAutowire
	protected PaysManager paysManager;
	@UiAutowire
	protected ShopManager shopManager;
	@UiAutowire
	protected ContentManager contentManager;

	/**
	 * Gates canExitFromScreen; showScreen resets it to false on every show.
	 */
	protected boolean finished;

	@UiPanelComponent(id = "btn.goBack")
	protected UiButton btnGoBack;

	@UiPanelComponent(id = "label.iconPrinter")
	protected UiLabel labelIconPrinter;

	@UiPanelComponent(id = "label.iconEmployees")
	protected UiLabel labelIconEmployees;

	@UiPanelComponent(id = "label.iconPayTypes")
	protected UiLabel labelIconPayTypes;

	@UiPanelComponent(id = "label.iconCatalogUpdate")
	protected UiLabel labelIconCatalog;

	@UiPanelComponent(id = "label.iconServer")
	protected UiLabel labelIconServer;

	@UiPanelComponent(id = "label.msgPrinter")
	protected UiLabel labelResultPrinter;

	@UiPanelComponent(id = "label.msgEmployees")
	protected UiLabel labelResultEmployees;

	@UiPanelComponent(id = "label.msgPayTypes")
	protected UiLabel labelResultPayTypes;

	@UiPanelComponent(id = "label.msgCatalogUpdate")
	protected UiLabel labelResultCatalog;

	@UiPanelComponent(id = "label.msgServer")
	protected UiLabel labelResultServer;

	protected BufferedImage iconWait;
	protected BufferedImage iconOk;
	protected BufferedImage iconError;
	protected BufferedImage iconProcess;

	protected Thread operationThread;

	protected ShiftOperationBaseScreen(TsoScreen screen) {
		super(screen);
		inactivityGoHomePeriod = 0;

		// events
		btnGoBack.addActionListener((e) -> navigator.navigateBack());

		// images
		iconWait = UiResources.getInstance().loadImage("icon_hourglass");
		iconProcess = UiResources.getInstance().loadImage("icon_disp_process");
		iconOk = UiResources.getInstance().loadImage("icon_green_check");
		iconError = UiResources.getInstance().loadImage("icon_warn");
	}

	@Override
	public void showScreen(ServiceMenuContext context) {
		// The parent's show runs first, and then the step state is reset over it.
		super.showScreen(context);

		finished = false;
		// Back stays disabled, and canExitFromScreen returns false, until the operation marks
		// itself finished.
		btnGoBack.setEnabled(false);
		// Each result label starts deselected, so no earlier outcome remains highlighted.
		labelResultPrinter.setSelected(false);
		labelResultEmployees.setSelected(false);
		labelResultPayTypes.setSelected(false);
		labelResultCatalog.setSelected(false);
		labelResultServer.setSelected(false);
		labelIconPrinter.setVisible(true);
		labelIconEmployees.setVisible(true);
		labelIconPayTypes.setVisible(true);
		labelIconCatalog.setVisible(true);
		labelIconServer.setVisible(true);
		// Each step starts with the hourglass icon; the processing, success and warning icons are
		// held for later updates.
		labelIconPrinter.setImageIcon(iconWait);
		labelIconEmployees.setImageIcon(iconWait);
		labelIconPayTypes.setImageIcon(iconWait);
		labelIconCatalog.setImageIcon(iconWait);
		labelIconServer.setImageIcon(iconWait);
	}

	@Override
	protected boolean canExitFromScreen() {
		return finished;
	}

	/**
	 * No context is handed back when navigating from this screen.
	 */
	@Override
	public ServiceMenuContext getCurrentContext() {
		return null;
	}

	/**
	 * These screens hide the back/home controls, the basket and search.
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
	protected boolean isSearchActive() {
		return false;
	}
}
