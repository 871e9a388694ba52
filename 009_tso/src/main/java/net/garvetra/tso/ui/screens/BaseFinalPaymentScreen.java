/*
 * Runs the last step of a purchase once payment is done. On showing, it sorts the paid items into
 * coffee, soft-drink and tea lists, decides which progress panels to show, and starts each kind of
 * preparation on a background thread; subclasses start vending of the remaining goods through
 * dispenseItems. The vending, coffee-maker and pump callbacks then update per-device labels and
 * progress bars. Four flags (itemsDispensed, coffeeMade, softDrinksFilled, teaMade) are shared by
 * showScreen, the background tasks and the callbacks, and updateExitButtons enables the close
 * button only when all four are true. showScreen has to run before dispenseItems, because it fills
 * itemsForDispense and the drink lists that dispenseItems filters against.
 */
package net.garvetra.tso.ui.screens;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlTimers;
import net.garvetra.tso.core.AcquiringManager;
import net.garvetra.tso.core.CoffeeMaker;
import net.garvetra.tso.core.IlluminationManager;
import net.garvetra.tso.core.ItemDispenseListener;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.SoftDrinksManager;
import net.garvetra.tso.core.TeaStationManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.TaxesResponse;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.dto.ItemsSet;
import net.garvetra.tso.hw.cashin.CashInManager;
import net.garvetra.tso.hw.cups.CupDispenseException;
import net.garvetra.tso.hw.cups.CupsDispenser;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.hw.pump.PumpFiller;
import net.garvetra.tso.hw.tea.TeaStation;
import net.garvetra.tso.ui.LoadingWindow;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiProgressBar;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentContextWrapper;
import net.garvetra.tso.ui.screens.context.QuickBuyContext;
import net.garvetra.tso.ui.screens.dialogs.CoffeeInstructionDialog;
import net.garvetra.tso.ui.screens.dialogs.CoffeeRefundDialog;
import net.garvetra.tso.ui.screens.dialogs.InstructionTextBox;
import net.garvetra.tso.ui.screens.dialogs.SetupCupDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.basket.items.AbstractShopBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.ShopBasketItem;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

/**
 * Generic over the payment-context wrapper; it implements the vending, coffee and pump listener
 * interfaces so that those managers report progress straight back to this instance.
 */
public abstract class BaseFinalPaymentScreen<T extends PaymentContextWrapper> extends BaseScreen<T>
    implements PaymentHeaderScreen, ItemDispenseListener, CoffeeMaker.CoffeeMakingListener, PumpFiller.PumpFillerProcessListener 
{

    @UiAutowire
    private AcquiringManager acquiringManager;
    @UiAutowire
    protected PaysManager paysManager;
    @UiAutowire
    protected VendingManager vendingManager;
    @UiAutowire
    protected SoftDrinksManager softDrinksManager;
    @UiAutowire
    protected TeaStationManager teaStation;
    @UiAutowire
    protected IlluminationManager illumination;
    @UiAutowire
    private CashInManager cashinMan;
    @UiAutowire
    protected PrintManager printManager;

    @UiPanelComponent(id = "btn.close")
    protected UiLabel btnClose;

    /**
     * Holds every item counted from the payment context, drinks included; dispenseItems drops
     * coffee, soft drinks and tea from it before anything is sent to vending.
     */
    protected ItemsSet itemsForDispense;
    /**
     * Completion flags read by canExitFromScreen; the close button is enabled only when all four
     * are true.
     */
    protected boolean itemsDispensed, coffeeMade, softDrinksFilled, teaMade;
    /**
     * Gets one entry per unit of quantity, so a basket line of 2 coffees adds the same item twice;
     * a composite drink is added once here and once to teaItems.
     */
    protected List<DtoShopItem> coffeeItems = new ArrayList<>();
    /**
     * Gets one entry per matching item regardless of its quantity, and fillDrink pours only the
     * first entry.
     */
    protected List<DtoShopItem> softDrinkItems = new ArrayList<>();
    /**
     * Gets one entry per matching item regardless of quantity; doTeaItems fills them one after
     * another.
     */
    protected List<DtoShopItemDetails> teaItems = new ArrayList<>();
    protected Map<String, String> fields = new HashMap<String, String>();

    @UiPanelComponent(id = "panel.cashPaid.vending", mandatory = false)
    private TsoPanel panelVendingProcess;

    @UiPanelComponent(id = "panel.coffee", mandatory = false)
    private TsoPanel panelCoffeeProcess;
    @UiPanelComponent(id = "label.coffee.prctg", mandatory = false)
    private UiLabel labelCoffeePrtg;
    @UiPanelComponent(id = "label.coffee.msg", mandatory = false)
    protected UiLabel labelCoffeeMessage;
    @UiPanelComponent(id = "progress.coffee", mandatory = false)
    private UiProgressBar progressCoffee;

    @UiPanelComponent(id = "panel.softdrink", mandatory = false)
    private TsoPanel panelSoftDrinkProcess;
    @UiPanelComponent(id = "label.softdrink.prctg", mandatory = false)
    private UiLabel labelSoftDrinkPrtg;
    @UiPanelComponent(id = "label.softdrink.msg", mandatory = false)
    protected UiLabel labelSoftDrinkMessage;
    @UiPanelComponent(id = "progress.softdrink", mandatory = false)
    private UiProgressBar progressSoftDrink;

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

    /**
     * Basket model; its isOwnCup result decides whether a coffee cup has to be dispensed and
     * whether coffee may be made without a confirmed cup.
     */
    @UiModel
    private BasketModel basket;

    /**
     * Last percentage reported by fillProcess, kept only so that fillStopped can log how far
     * filling got.
     */
    private int softDrinksPercents;
    /**
     * Order number taken from a CashPaidContext, or empty for other contexts; it is passed to the
     * coffee and soft-drink steps.
     */
    private String orderNumber;

    /**
     * The four process panels are declared non-mandatory but are dereferenced here, so any layout
     * used with this screen must define them or construction fails with a NullPointerException.
     */
    protected BaseFinalPaymentScreen(TsoScreen screen) {
        super(screen);
        // Inactivity timeout of 30 * 1000 = 30000 ms before going home.
        inactivityGoHomePeriod = 30 * 1000;
        panelCoffeeProcess.setBorder(CustomBordersFactory.createRoundBorder(Color.decode("#D8D8D8"), 45, 1, 15));
        panelSoftDrinkProcess.setBorder(CustomBordersFactory.createRoundBorder(Color.decode("#D8D8D8"), 45, 1, 15));
        panelSpiralsProcess.setBorder(CustomBordersFactory.createRoundBorder(Color.decode("#D8D8D8"), 45, 1, 15));
        panelBoxesProcess.setBorder(CustomBordersFactory.createRoundBorder(Color.decode("#D8D8D8"), 45, 1, 15));
    }

    @Override
    public void showScreen(T context) {
        super.showScreen(context);
        // Recomputed on every showing, so counts from an earlier order never carry over.
        itemsForDispense = vendingManager.countContextItems(context.getPaymentContext());
        // The drink lists are fields that outlive a single showing, so they are emptied before
        // being refilled for this context.
        coffeeItems.clear();
        softDrinkItems.clear();
        teaItems.clear();
        // Defaults to true so that drink kinds absent from the order never block exit; each flag
        // is cleared only when its preparation is actually started.
        coffeeMade = true;
        softDrinksFilled = true;
        teaMade = true;
        // Registers for pump callbacks (fillStarted, fillProcess, fillStopped); leaveScreen
        // removes the registration.
        softDrinksManager.setListener(this);
        if (context instanceof CashPaidContext) {
            CashPaidContext ctx = (CashPaidContext) context;
            orderNumber = ctx.getOrderNumber();
        } else
            orderNumber = "";
        // Only basket and quick-buy contexts are sorted; any other payment context leaves all
        // three drink lists empty.
        if (context.getPaymentContext() instanceof PayBasketContext) {
            collectBasketShopItems(context);
        } else if (context.getPaymentContext() instanceof QuickBuyContext) {
            collectQuickBuyItems(context);
        }
		// In self-service mode vending counts as done when vending is disabled or every counted
		// item is a drink. For example, 3 counted items with 2 coffee entries and 1 tea entry give
		// 3 == 3, so there is nothing left to vend.
		if (config.isYourselfService()) {
			panelVendingProcess.setVisible(true);
			itemsDispensed = !vendingManager.isVendingEnabled() || itemsForDispense.size() == coffeeItems.size() + softDrinkItems.size() + teaItems.size();
		} else {
			// Otherwise exit waits for dispensingComplete to set itemsDispensed.
			itemsDispensed = false;
			panelVendingProcess.setVisible(false);
		}
        // Clears leftover text and progress from a previous order before any new process reports
        // in.
        restartCoffeeProgressBar();
        restartBoxesProgressBar();
        restartSpiralsProgressBar();
        restartSoftDrinksProgressBar();
        // The panel is shown if any present drink or goods kind has its device enabled; the
        // ternaries make an empty list count as false without querying that device.
        if (!vendingManager.isExtraShopWindowMode()) {
            panelVendingProcess.setVisible((itemsForDispense.isEmpty() ? false : vendingManager.isVendingEnabled())
                                            || (coffeeItems.isEmpty() ? false : coffeeMaker.isInstalled())
                                            || (softDrinkItems.isEmpty() ? false : softDrinksManager.isSoftDrinksEnabled())
                                            || (teaItems.isEmpty() ? false : teaStation.isTeaStationEnabled()));

        } else {
            // In extra shop-window mode nothing is vended, and clearing itemsForDispense makes
            // dispenseItems build an empty set and skip the vending call.
            panelVendingProcess.setVisible(false);
            itemsDispensed = true;
            itemsForDispense.clear();
        }
        // doCoffeeItems clears coffeeMade itself and shows the coffee panel later from its
        // background task.
        if (coffeeItems.isEmpty() ? false : coffeeMaker.isInstalled()) {
            doCoffeeItems(orderNumber);
        } else {
            panelCoffeeProcess.setVisible(false);
        }
        // Cleared here and again inside doSoftDrinksItems, so exit is blocked from this point on.
        if (softDrinkItems.isEmpty() ? false : softDrinksManager.isSoftDrinksEnabled()) {
            softDrinksFilled = false;
            doSoftDrinksItems(orderNumber);
        } else {
            panelSoftDrinkProcess.setVisible(false);
        }
        // When coffee will be made, tea is started from doCoffeeItems once the cup step is done
        // instead of here.
        if (coffeeItems.isEmpty() || !coffeeMaker.isInstalled()) // если это не составной напиток
            checkAndCookTea(); // проверить и приготовить чай if needed

    }    

    /**
     * Starts tea only if there are tea items and the station is enabled. It is called from
     * showScreen when no coffee will be made, or from the coffee background task just before
     * coffee starts, so a composite drink gets tea and coffee together.
     */
    private void checkAndCookTea() {
        if (teaItems.isEmpty() ? false : teaStation.isTeaStationEnabled()) {
            teaMade = false;
            doTeaItems();
        }
    }

    /**
     * Detects a composite drink by a substring of its shop offer id; a null item or null offer id
     * yields false.
     */
    public boolean isCompositeDrink(DtoShopItem item) {
        return item != null && item.getShopOfferId() != null && 
            item.getShopOfferId().contains("multi-equip-drink");
    }

    /**
     * For a composite drink the item goes once into both the coffee and tea lists, and the other
     * checks are skipped. Otherwise coffee is repeated per unit (quantity 3 gives 3 entries),
     * while soft drink and tea are added once. An item matching several checks lands in several
     * lists.
     */
    private void collectQuickBuyItems(T context) {
        QuickBuyContext ctx = (QuickBuyContext) context.getPaymentContext();

        if (isCompositeDrink(ctx.getItem())) {
            coffeeItems.add(ctx.getItem());
            teaItems.add(ctx.getItem());
            return;
        }

        if (coffeeMaker.isCoffee(ctx.getItem()))
            for (int i = 0; i < ctx.getQuantity().intValue(); i++) {
                coffeeItems.add(ctx.getItem());
            }
        if (softDrinksManager.isSoftDrink(ctx.getItem()))
            softDrinkItems.add(ctx.getItem());
        if (teaStation.isTea(ctx.getItem()))
            teaItems.add(ctx.getItem());
    }

    /**
     * Sorts basket lines by the same rules as collectQuickBuyItems; lines that are not
     * ShopBasketItem instances are ignored.
     */
    private void collectBasketShopItems(T context) {
        PayBasketContext ctx = (PayBasketContext) context.getPaymentContext();

        for (AbstractShopBasketItem item : ctx.getItems()) {
            if (item instanceof ShopBasketItem) {
                DtoShopItemDetails shopItem = ((ShopBasketItem) item).getShopItem();

                if (isCompositeDrink(shopItem)) {
                    coffeeItems.add(shopItem);
                    teaItems.add(shopItem);
                    continue;
                }

                System.err.println(coffeeMaker.isCoffee(shopItem));
                if (coffeeMaker.isCoffee(shopItem))
                    for (int i = 0; i < ((ShopBasketItem) item).getQuantity().intValue(); i++) {
                        coffeeItems.add(shopItem);
                    }
                if (softDrinksManager.isSoftDrink(shopItem))
                    softDrinkItems.add(shopItem);
                if (teaStation.isTea(shopItem))
                    teaItems.add(shopItem);
            }
        }
    }

    /**
     * Each component is optional, so each is null-checked before being reset to a hidden panel,
     * empty message and 0%.
     */
    private void restartSoftDrinksProgressBar() {
        if (panelSoftDrinkProcess != null)
            panelSoftDrinkProcess.setVisible(false);
        if (labelSoftDrinkMessage != null)
            labelSoftDrinkMessage.setText("");
        if (labelSoftDrinkPrtg != null)
            labelSoftDrinkPrtg.setText("0%");
        if (progressSoftDrink != null)
            progressSoftDrink.setProgress(0);
    }

    private void restartSpiralsProgressBar() {
        if (panelSpiralsProcess != null)
            panelSpiralsProcess.setVisible(false);
        if (labelSpiralsMessage != null)
            labelSpiralsMessage.setText("");
        if (labelSpiralsPrtg != null)
            labelSpiralsPrtg.setText("0%");
        if (progressSpirals != null)
            progressSpirals.setProgress(0);
    }

    private void restartBoxesProgressBar() {
        if (panelBoxesProcess != null)
            panelBoxesProcess.setVisible(false);
        if (labelBoxesMessage != null)
            labelBoxesMessage.setText("");
        if (labelBoxesPrtg != null)
            labelBoxesPrtg.setText("0%");
        if (progressBoxes != null)
            progressBoxes.setProgress(0);
    }

    /**
     * Unlike the other reset methods this one does not hide the panel, because showScreen decides
     * coffee panel visibility right afterwards.
     */
    private void restartCoffeeProgressBar() {
        if (labelCoffeeMessage != null)
            labelCoffeeMessage.setText("");
        if (labelCoffeePrtg != null)
            labelCoffeePrtg.setText("0%");
        if (progressCoffee != null)
            progressCoffee.setProgress(0);
    }

    /**
     * Unregistering the pump listener stops later fill callbacks from updating this screen after
     * it is left.
     */
    @Override
    public void leaveScreen() {
        super.leaveScreen();
        softDrinksManager.setListener(null);
    }

    /**
     * TextResources keys passed to the refund dialog when a coffee or soft drink cannot be
     * prepared.
     */
    private static final String MSG_ERR_COFFEE = "captions.coffee.cant.be.cooked";
    private static final String MSG_ERR_SOFTDRINKS = "captions.softdrinks.cant.be.cooked";

    /**
     * Each call creates a one-thread executor; shutdown right after submitting lets the task run
     * to completion and then lets the thread end. No result or exception comes back to the caller.
     */
    private static void runInBackground(Runnable task) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(task);
        executor.shutdown();
    }

    /**
     * Shows the refund dialog modally with the given message key, blocking the calling background
     * thread until it is closed.
     */
    private void refund(String message) {
        Main.logger.debug("Did not have cups, refund");
        int timeout = 30 * 1000;
        if (config.getTimers().getActivities().get("cleanCartActivity") != null)
            timeout = 1000 * ((XmlTimers.XmlTimerActivity) config.getTimers().getActivities().get("cleanCartActivity")).getActivityTimeout();
        CoffeeRefundDialog.getCoffeeRefundDialog(message).showModal();
    }

    /**
     * With a cup dispenser that still has cups, the cup step runs in the background: dispense,
     * then ask via SetupCupDialog, with one retry. A closed dialog or a second refusal triggers a
     * refund and a not-ready fill. Without a usable dispenser the drink is filled at once on the
     * caller's thread.
     */
    protected void doSoftDrinksItems(String orderNumber) {
        softDrinksFilled = false;
        if (softDrinksManager.hasCupsDispenser() && softDrinksManager.getCupsDispenserState() != CupsDispenser.State.NO_CUPS) {
            runInBackground(() -> {
                AtomicBoolean isCupReady = new AtomicBoolean(false);

                boolean cupsNeedToDispence = true;
                Main.logger.debug("First cup dispencing attempt");
                showCupDispensingWindow(isCupReady, softDrinksManager.getDispenser());
                // диспенсинг стаканов
                Boolean readyForCooking = false;
                if (cupsNeedToDispence) {
                    // The dialog result has three outcomes: true means the cup is in place, false
                    // means try again, and null means the dialog was closed.
                    readyForCooking = SetupCupDialog.getSetupCupDialog(false, false).showModal();
                    if (readyForCooking == null) {
                        // закрыли дилоговое окно
                        readyForCooking = false;
                        refund(MSG_ERR_SOFTDRINKS);
                    } else if (!readyForCooking) {
                        Main.logger.debug("Second attempt for dispencing cup");
                        // The second dispense result is passed to the dialog, so it is told
                        // whether the retry produced a cup.
                        readyForCooking = showCupDispensingWindow(isCupReady, softDrinksManager.getDispenser());
                        readyForCooking = SetupCupDialog.getSetupCupDialog(false, cupsNeedToDispence && readyForCooking).showModal();
                        if (readyForCooking == null) {
                            // закрыли дилоговое окно
                            readyForCooking = false;
                            refund(MSG_ERR_SOFTDRINKS);
                        } else if (!readyForCooking) {
                            refund(MSG_ERR_SOFTDRINKS);
                        }
                    }
                }
                Main.logger.debug("Refund soft drink -> " + (!readyForCooking && !basket.isOwnCup()));
                // Copied into a final local so the Swing lambda can capture it.
                final boolean ready = readyForCooking;
                // Panel and label changes, and the start of filling, are posted to the Swing event
                // thread.
                SwingUtilities.invokeLater(() -> {
                    panelSoftDrinkProcess.setVisible(true);
                    fillDrink(ready);
                });
            });
        } else {
            panelSoftDrinkProcess.setVisible(true);
            fillDrink(true);
        }
    }

    /**
     * Pours only softDrinkItems.get(0), which must exist; this holds because doSoftDrinksItems is
     * only started for a non-empty list. Not ready ends through fillStopped(true), which marks
     * filling done and shows the refund caption.
     */
    private void fillDrink(boolean readyForCooking) {
        if (readyForCooking) {
            labelSoftDrinkMessage.setText(TextResources.getString("captions.softdrinks.making"));
            softDrinksManager.fillSoftDrink(softDrinkItems.get(0));
        } else {
            fillStopped(true);
        }
    }

    /**
     * Teas are made one after another on one background thread; a failure is logged and the
     * remaining teas still run. teaMade is set on the event thread after the loop even if every
     * tea failed.
     */
    public void doTeaItems() {
        runInBackground(() -> {
            for (DtoShopItemDetails item : teaItems) {
                Main.logger.debug("Making tea {}", item.getName());
                try {
                    teaStation.fillTea(item);
                } catch (TeaStation.TeaException e) {
                    Main.logger.warn("Error making tea " + item.getName(), e);
                }
            }
            SwingUtilities.invokeLater(() -> {
                teaMade = true;
                updateExitButtons();
            });
        });
    }

    /**
     * coffeeMade is cleared before the background task starts, so the close button stays disabled
     * from the moment coffee is scheduled.
     */
    public void doCoffeeItems(String orderNumber) {
        coffeeMade = false;
        runInBackground(() -> {
            AtomicBoolean isCupReady = new AtomicBoolean(false);

            // A cup is dispensed only if the customer has no own cup, the machine reports isNecta
            // or isMDB, and a dispenser exists that is not out of cups.
            boolean cupsNeedToDispence = !basket.isOwnCup() && (coffeeMaker.isNecta() || coffeeMaker.isMDB())
                    && coffeeMaker.hasCupsDispenser() && coffeeMaker.getCupsDispenserState() != CupsDispenser.State.NO_CUPS;
            // есть коффемейкеры, которые не используют специальную посуду
            // (таких меньше - нЕкта всегда нужна посуда)
            Main.logger.debug("Checking cup : cupsNeedToDispence = {}", cupsNeedToDispence);
            if (cupsNeedToDispence) {
                Main.logger.debug("First cup dispencing attempt");
                showCupDispensingWindow(isCupReady, coffeeMaker.getDispenser());
                // диспенсинг стаканов
            }
            // Necta or MDB machines go through the cup confirmation and then cook directly; other
            // machines show an instruction dialog and cook from its callback.
            if (coffeeMaker.isNecta() || config.getCoffeeMaker().isMDB()) {
                Boolean readyForCooking = false;
                if (cupsNeedToDispence) {
                    readyForCooking = SetupCupDialog.getSetupCupDialog(basket.isOwnCup(), false).showModal();
                    if (readyForCooking == null) {
                        // закрыли дилоговое окно
                        readyForCooking = false;
                        refund(MSG_ERR_COFFEE);
                    } else if (!readyForCooking) {
                        Main.logger.debug("Second attempt for dispencing cup");
                        readyForCooking = showCupDispensingWindow(isCupReady, coffeeMaker.getDispenser());
                        readyForCooking = SetupCupDialog.getSetupCupDialog(basket.isOwnCup(), cupsNeedToDispence && readyForCooking).showModal();
                        if (readyForCooking == null) {
                            // закрыли дилоговое окно
                            readyForCooking = false;
                            refund(MSG_ERR_COFFEE);
                        } else if (!readyForCooking) {
                            refund(MSG_ERR_COFFEE);
                        }
                    }
                } else {
                    // No cup dispensing was needed, so cooking proceeds as ready.
                    readyForCooking = true;
                }
                Main.logger.debug("Refund coffee -> " + (!readyForCooking && !basket.isOwnCup()));
                panelCoffeeProcess.setVisible(true);
                // Tea is started before coffee, so a composite drink's tea runs alongside the
                // coffee.
                checkAndCookTea();
                // The cup-ready flag is passed only when dispensing was attempted, otherwise null.
                // The last argument lets cooking go ahead if the cup was confirmed or the customer
                // brought one.
                coffeeMaker.makeCoffee(this, coffeeItems, orderNumber, cupsNeedToDispence ? isCupReady.get() : null,
                                                    context.getPaymentContext().getLoyaltyPhone(), 
                                                    readyForCooking || basket.isOwnCup());
            } else {
                // диалоговое окно с напутствием
                Main.logger.debug("CoffeeInstructionDialog we have coffee in list and will start to do it");
                // The modal instruction dialog runs on its own thread. Its callback starts tea and
                // then coffee with readiness forced to true, and a true result from showModal
                // hands over to the doOperation hook.
                new Thread( () -> {
                    CoffeeInstructionDialog cid = CoffeeInstructionDialog.getCoffeeInstructionDialog();
                    if (cid != null && cid.showModal(e -> {
                        String _orderNumber = null;
                        _orderNumber=orderNumber;
                        checkAndCookTea();
                        coffeeMaker.makeCoffee(this, coffeeItems,
                            _orderNumber,
                            cupsNeedToDispence ? isCupReady.get() : null,
                            context.getPaymentContext().getLoyaltyPhone(), true);
                    })) {
                        doOperation(context);
                    } else {
                        Main.logger.debug("CoffeeInstructionDialog does not use");
                    }
                }).start();
            }
        });
    }

    /**
     * Runs the dispense inside a loading window while blinking green illumination. isCupReady
     * receives the dispenser's result, but the method returns true whenever dispenseCup finishes
     * without throwing; it returns false on CupDispenseException, interruption or execution
     * failure.
     */
    private boolean showCupDispensingWindow(AtomicBoolean isCupReady, CupsDispenser dispenser) {
        try {
            return (Boolean) LoadingWindow.showProgress(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    try {
                        illumination.blink(Color.GREEN, 1000, 10);
                        isCupReady.set(dispenser.dispenseCup());
                    } catch (CupDispenseException e1) {
                        Main.logger.debug("Cup is not ready {}", e1);
                        isCupReady.set(false);                                                
                        return false;
                    }
                    return true;
                }
            }, "Выдаю стакан", "1-я попытка выдачи");
        } catch (InterruptedException | ExecutionException e) {
            Main.logger.error("Error during cup dispensing {}", e.getMessage());
            return false;
        }
    }

    /**
     * Hook for subclasses, called after the coffee instruction dialog's showModal returns true; it
     * does nothing by default.
     */
    protected void doOperation(T context) {}

    protected void doShowScreen(final T context) {}

    /**
     * Wallet, basket and search are all disabled while this screen is shown.
     */
    @Override
    protected boolean isWalletActive() {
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
     * Exit is allowed only when vending, coffee, soft drinks and tea are all finished or were
     * never needed.
     */
    @Override
    protected boolean canExitFromScreen() {
        return itemsDispensed && coffeeMade && softDrinksFilled && teaMade;
    }

    /**
     * Sends only non-drink items to vending, with this screen as listener. For example, from
     * coffee, chips and tea only chips are vended. With nothing left, no vending call is made, and
     * the returned set shows the caller what was sent.
     */
    protected ItemsSet dispenseItems(String orderNumber) {
        ItemsSet vendingItems = new ItemsSet();
        for (ItemsSet.DispensingItem i : itemsForDispense.getAll()) {
            if (!coffeeMaker.isCoffee(i.getItem()) && !softDrinksManager.isSoftDrink(i.getItem())
                    && !teaStation.isTea(i.getItem()))
                vendingItems.addItem(i.getItem());
        }
        if (!vendingItems.isEmpty())
            vendingManager.dispenseItems(this, vendingItems, orderNumber);
        return vendingItems;
    }

    /**
     * Shows only the panels for device types taking part in this dispense, clears their messages,
     * and revalidates so the layout reflects the visibility change.
     */
    @Override
    public void beforeDispense(Set<VendingManager.DispenserType> deviceTypes) {
        panelBoxesProcess.setVisible(deviceTypes.contains(VendingManager.DispenserType.BOXES));
        panelSpiralsProcess.setVisible(deviceTypes.contains(VendingManager.DispenserType.SPIRALS));
        labelSpiralsMessage.setText("");
        labelBoxesMessage.setText("");
        revalidateRecursive();
    }

    /**
     * Shows "item n of total" on the message label of the reporting device; other device types are
     * ignored.
     */
    @Override
    public void itemDispensing(DtoShopItem item, int number, int total, VendingManager.DispenserType deviceType) {
        UiLabel label = null;
        if (deviceType == VendingManager.DispenserType.BOXES)
            label = labelBoxesMessage;
        else if (deviceType == VendingManager.DispenserType.SPIRALS)
            label = labelSpiralsMessage;
        if (label != null) {
            label.setText(TextResources.getString("captions.vending.dispensing", item.getName(), number, total));
            label.repaint();
        }
    }

    /**
     * The same percentage drives both the text label and the bar of the reporting device, for
     * example 40 gives "40%" and a bar at 40.
     */
    @Override
    public void dispensingProgress(VendingManager.DispenserType deviceType, int prctg) {
        UiLabel label = null;
        UiProgressBar progress = null;
        if (deviceType == VendingManager.DispenserType.BOXES) {
            label = labelBoxesPrtg;
            progress = progressBoxes;
        } else if (deviceType == VendingManager.DispenserType.SPIRALS) {
            label = labelSpiralsPrtg;
            progress = progressSpirals;
        }
        if (label != null) {
            label.setText(String.format("%d%%", prctg));
            label.repaint();
        }
        if (progress != null)
            progress.setProgress(prctg);
    }

    /**
     * A box dispense tells the customer which cell to take from, a spiral dispense points to the
     * tray, and a failure shows a generic error. In shop-window mode (not extra mode) a successful
     * dispense also opens a blocking instruction box.
     */
    @Override
    public void itemDispensed(DtoShopItem item, VendingManager.DispenserType deviceType, String cell, boolean success) {
        if (deviceType == VendingManager.DispenserType.BOXES) {
            if (success)
                labelBoxesMessage.setText(TextResources.getString("captions.vending.take_from_box", cell));
            else
                labelBoxesMessage.setText(TextResources.getString("captions.error"));
            labelBoxesMessage.repaint();
        } else if (deviceType == VendingManager.DispenserType.SPIRALS) {
            if (success)
                labelSpiralsMessage.setText(TextResources.getString("captions.vending.take_from_tray"));
            else
                labelSpiralsMessage.setText(TextResources.getString("captions.error"));
            labelSpiralsMessage.repaint();
        }
        if (vendingManager.isShopWindowMode() && !vendingManager.isExtraShopWindowMode() && success)
            new InstructionTextBox(TextResources.getString("captions.vending.take_from_tray"), cell, true).showModal();
    }

    /**
     * Runs on the event thread. Vending is marked done even when items failed, so the customer can
     * still leave. Failed items are numbered from 1 into a local field map and printed as a
     * "vending.fail" document.
     */
    @Override
    public void dispensingComplete(ItemsSet failedItems) {
        SwingUtilities.invokeLater(() -> {
            itemsDispensed = true;
            updateExitButtons();
            if (!failedItems.isEmpty()) {
                Map<String, String> fields = new HashMap<String, String>();
                paysManager.fillCommonFields(fields);
                Locale locale = config.getMainLocale();
                int n = 1;
                Map<TaxesResponse.Tax, BigDecimal> taxes = new HashMap<TaxesResponse.Tax, BigDecimal>();
                for (Map.Entry<DtoShopItem, BigDecimal> e : failedItems.getItemsSet()) {
                    paysManager.fillShopItemFields(fields, taxes, n, e.getKey(), e.getValue(), null, locale, null, null);
                    n ++;
                }
                printManager.printDocument("vending.fail", fields);
            }
        });
    }

    /**
     * Recomputes the close button state from the four completion flags; called after each process
     * finishes.
     */
    protected void updateExitButtons() {
        btnClose.setEnabled(canExitFromScreen());
    }

    /**
     * Marks coffee done whether or not any item failed; the counts are only logged.
     */
    @Override
    public void coffeeMakingComplete(List<CoffeeMaker.ItemCooked> success, List<CoffeeMaker.ItemCooked> failed) {
        coffeeMade = true;
        Main.logger.info("Coffee making complete, {} success, {} failed", success.size(), failed.size());
        updateExitButtons();
    }

    @Override
    public T getCurrentContext() {
        return null;
    }

    @Override
    public void fillStarted() {
        Main.logger.info("Softdrinks pump started");
    }

    /**
     * Marks filling done in every case. A timeout, which fillDrink also reports when the cup was
     * not ready, shows the refund caption instead of the ready caption.
     */
    @Override
    public void fillStopped(boolean timeout) {
        softDrinksFilled = true;
        Main.logger.info("Soft drink filling stopped. Percents: {}, timeout: {}", softDrinksPercents, timeout);
        if (timeout)
            labelSoftDrinkMessage.setText(TextResources.getString("captions.order.refund"));
        else
            labelSoftDrinkMessage.setText(TextResources.getString("captions.softdrinks.ready"));
        updateExitButtons();
    }

    /**
     * Stores the percentage for the final log and mirrors it on the label and, when present, on
     * the bar.
     */
    @Override
    public void fillProcess(int percents) {
        softDrinksPercents = percents;
        labelSoftDrinkPrtg.setText(String.format("%d%%", percents));
        labelSoftDrinkPrtg.repaint();
        if (progressSoftDrink != null)
            progressSoftDrink.setProgress(percents);
    }
    
    /**
     * Resets the per-item percentage and shows the coffee maker's own message if it sent one,
     * otherwise a default caption built from the item name.
     */
    @Override
    public void onItemStart(DtoShopItem item, String userMessage) {
        Main.logger.info("Coffee item is starting... User message: {}", userMessage);
        if (labelCoffeePrtg != null) {
            labelCoffeePrtg.setText("0%");
            labelCoffeePrtg.repaint();
        }
        if (labelCoffeeMessage != null) {
            if (userMessage != null)
                labelCoffeeMessage.setText(userMessage);
            else
                labelCoffeeMessage.setText(TextResources.getString("captions.coffee.making", item.getName()));
            labelCoffeeMessage.repaint();
        }
    }
    
    /**
     * The label shows the current item's percentage while the bar shows the total across all
     * coffee items; the start message is cleared once progress arrives.
     */
    @Override
    public void onItemProgress(int prctg, int totalPrctg) {
        Main.logger.info("Coffee item progress: {}% / {}%", prctg, totalPrctg);
        if (labelCoffeePrtg != null) {
            labelCoffeePrtg.setText(String.format("%d%%", prctg));
            labelCoffeePrtg.repaint();
        }
        if (progressCoffee != null)
            progressCoffee.setProgress(totalPrctg);
        if (labelCoffeeMessage != null) {
            labelCoffeeMessage.setText("");
            labelCoffeeMessage.repaint();
        }
    }
    /**
     * Shows a ready caption on success or a refund caption on failure for the item that just
     * finished; the completion flag is left to coffeeMakingComplete.
     */
    @Override
    public void onItemComplete(boolean success) {
        Main.logger.info("Coffee item was completed");
        if (labelCoffeeMessage != null) {
            if (success)
                labelCoffeeMessage.setText(TextResources.getString("captions.coffee.ready"));
            else
                labelCoffeeMessage.setText(TextResources.getString("captions.order.refund"));
            labelCoffeeMessage.repaint();
        }
    }


}
