/*
 * Main product screen: a scrollable grid of items plus optional panels for adding food, entering a
 * promo code and heating food. The constructor sets each panel's visibility, border and click
 * action from configuration, then sizes the grid. Each showScreen recalculates vending and coffee
 * items, refreshes the grid model when the item count differs from the stored total, and restores
 * the scroll position carried by the context. getCurrentContext captures that position, so coming
 * back to the screen lands on the same spot.
 */
package net.garvetra.tso.ui.screens;

import java.awt.Color;
import java.awt.Point;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiScrollGridPanel;
import net.garvetra.tso.ui.screens.context.HeatFoodContext;
import net.garvetra.tso.ui.screens.context.MainScreenContext;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.TrustContext;
import net.garvetra.tso.ui.screens.dialogs.PromoCodeDialog;
import net.garvetra.tso.ui.screens.models.MainScreenGridModel;
import net.garvetra.tso.ui.utils.CustomBordersFactory;
import net.garvetra.tso.ui.utils.UiUtils;

public class MainScreen extends BaseScreen<MainScreenContext> implements MainFrame.ServiceMenuListener {
	private static final String PROV_GRID_GRID = "prov_grid.grid";
	@UiAutowire
	private ContentManager contentManager;
	@UiAutowire
	private VendingManager vendingManager;
    @UiAutowire
    private LoyaltyManager loyaltyMan;
	@SuppressWarnings("rawtypes")
	@UiPanelComponent(id = PROV_GRID_GRID)
	private UiScrollGridPanel grid;
	@UiPanelComponent(id = "panel.add.food")
	private TsoPanel panelAddFood;
    @UiPanelComponent(id = "panel.have.promo")
    private TsoPanel panelAddCoupon;
    @UiPanelComponent(id = "panel.heat.food")
    private TsoPanel panelHeatFood;

    /**
     * Item count from the last grid refresh; 0 forces a refresh on the next showScreen.
     */
    private Integer totalItemsCount = 0;

	public MainScreen() {
		super(UiResources.getPanel("screen.main"), TsoScreen.main);
        initAddFoodPanel();
		initAddCouponPanel();
        initHeatFoodPanel();
		changePanelGrid();
	}

    private void initHeatFoodPanel() {
        // Shown only when the heater is enabled in configuration.
        panelHeatFood.setVisible(config.getHeater().isEnabled());
        panelHeatFood.setBorder(CustomBordersFactory.createRoundBorder(Color.decode("#D8D8D8"), 15, 1, 10));
        UiUtils.setActionForControls(panelHeatFood, e -> navigator.navigateTo(TsoScreen.heatFood, new HeatFoodContext()), "");
    }

	private void initAddCouponPanel() {
        // Shown only when loyalty is on and at least one coupon exists.
        panelAddCoupon.setVisible(loyaltyMan.isLoyaltyEnabled() && !loyaltyMan.getAllCoupons().isEmpty());
		panelAddCoupon.setBorder(CustomBordersFactory.createRoundBorder(Color.decode("#D8D8D8"), 15, 1, 10));
        UiUtils.setActionForControls(panelAddCoupon, e -> new PromoCodeDialog(null).showModal(), null);
	}

	private void initAddFoodPanel() {
        // Shown for a mini market or when isSnekBoardUsed is true.
        panelAddFood.setVisible(config.isMiniMarket() || vendingManager.isSnekBoardUsed());
		panelAddFood.setBorder(CustomBordersFactory.createRoundBorder(Color.decode("#D8D8D8"), 15, 1, 10));
        UiUtils.setActionForControls(panelAddFood, e -> {
            // While an MDB coffee is in the cart, a message asks the user to buy it first instead
            // of navigating. Otherwise the Snek board check and the two trust-market checks each
            // run on their own, not as alternatives.
            if (!basketModel.isMDBCoffeeInCart()) {
                if (vendingManager.isSnekBoardUsed()) {
                    navigator.navigateTo(TsoScreen.vendingAddFood, new NullContext());
                }
                if (config.getAccount().isTrustMarket()) {
                    navigator.navigateTo(TsoScreen.miniMarketTrust, new TrustContext());
                }
                if (config.getAccount().isTrustPlusMarket()) {
                    navigator.navigateTo(TsoScreen.miniMarketPlusTrust, new TrustContext());
                }
            } else {
                MessageBox.show("", TextResources.getString("msg.please.buy.your.coffee"), BoxButton.getBtnOk());
            }
        }, null);
	}

	protected void changePanelGrid() {
		// The grid takes its column count from x and its row count from y of the configured point.
		Point gridConfig = UiResources.getInstance().getGridConfig();
		grid.setGridColumns(gridConfig.x);
		grid.setGridRows(gridConfig.y);
	}

    @Override
    protected boolean canExitFromScreen() {
        return false;
    }

    @Override
    public void showScreen(MainScreenContext context) {
        super.showScreen(context);
		// The count stays 0 when neither vending nor the coffee maker is present, so the grid is
		// then refreshed on every show.
		Integer currentItemsCount = 0;
		if (vendingManager.isVendingEnabled() || coffeeMaker.isInstalled()) {
			if (vendingManager.isVendingEnabled()) {
				vendingManager.recalcVendingItems();
			}
			if (coffeeMaker.isInstalled()) {
				coffeeMaker.recalcCoffeeItems();
			}
			currentItemsCount = contentManager.refreshMainScreen();
		}
		// Example: the first show, with a stored total of 0, always refreshes; later, a count of
		// 12 against a stored 12 skips the refresh, while 13 triggers it and stores the new total.
		if (totalItemsCount != currentItemsCount || totalItemsCount == 0) {
			totalItemsCount = ((MainScreenGridModel)grid.model).updateAndSortItems();
		}
        // With no context, the grid keeps its current scroll position.
        if (context != null) {
			grid.setScrollPosition(context.getScrollPosition());
		}
		revalidateRecursive();
        changeFocus(null);
    }

    @Override
    public void setConfigForHeader() {
        super.setConfigForHeader();
        UiUtils.setupServiceMenuPoint((UiLabel)getByIdWithNull("header.btn_logo"), this);
    }

    @Override
    public void revalidateRecursive() {
		panelAddFood.repaint();
        panelAddCoupon.repaint();
        panelHeatFood.repaint();
        super.revalidateRecursive();
    }

	@Override
	public MainScreenContext getCurrentContext() {
		// Reads the scroll position from the grid panel so that a later showScreen can restore it.
		return new MainScreenContext(((UiScrollGridPanel)getPanel(PROV_GRID_GRID)).getScrollPosition());
	}

	@Override
	protected boolean isBarcodeListener() {
		return true;
	}

    @Override
    public void enterServiceMenu() {
        // Logo entry to the service menu works only when isYourselfService is true; otherwise the
        // call does nothing.
        if (!config.isYourselfService()) {
            return;
        }
        navigator.navigateTo(TsoScreen.serviceMenuAccess, new NullContext());
    }

	@Override
	protected boolean isBackAndHomeExists() {
		return false;
	}

	@Override
	protected boolean isBasketActive() {
		return true;
	}

	@Override
	public boolean isSearchActive() {
		return true;
	}
	
}
