/*
 * Runs the checkout screen for a market terminal. It wires the pay and clear-cart buttons to the
 * shared basket model, then builds one open button per fridge lock, using the account's fridge
 * count. Pressing an open button marks its lock busy, opens the locker through the relay manager
 * and starts a one-second Swing timer. Each tick narrows the button border and updates the caption
 * until the countdown ends, when the timer closes the locker and restores the button. The locks
 * and lockOpenTimer arrays are indexed from zero and shared by all these handlers. A nested text
 * model turns the basket's item count into a positions caption.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Timer;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.RelayBlockManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.screens.context.BasketContext;
import net.garvetra.tso.ui.screens.models.BasketModel;

public class BasketForMarketScreen  extends BaseScreen<BasketContext> {

    private static final String BTN_CLEAN_CART= "btn.cleanCart";
    private static final String BTN_ORDER_PAY= "btn.orderPay";

    /**
     * Replaced in the constructor by the account's fridge count, which then sizes both lock arrays
     * and chooses between the one-fridge and many-fridge layouts.
     */
    protected int FRIDGE_LOCK_COUNT = 1;

    @UiModel("app.basket")
    private BasketModel basketModel;

    @UiPanelComponent(id = BTN_CLEAN_CART)
    private UiButton btnCleanCart;

    @UiPanelComponent(id = BTN_ORDER_PAY)
    private UiButton btnPay;

    @UiPanelComponent(id = "panel.one.fridge")
    private TsoPanel panelOneFridge;

    @UiPanelComponent(id = "panel.many.fridges")
    private TsoPanel panelManyFridges;

    UiTextField clientIdField;
    UiButton btnApplyClientId;

    /**
     * basketModel is read only when the button is clicked, so the listener can be built before the
     * model field is used.
     */
    private ActionListener payListener = (e) -> basketModel.processPayment();

    @UiAutowire
    private PaysManager paysManager;
    @UiAutowire
    private LoyaltyManager loyaltyMan;
    @UiAutowire
    private RelayBlockManager relayMan;

    /**
     * One slot per lock, holding the running timer so that the timer's own tick can stop it; a
     * slot stays null until its button is first pressed.
     */
    Timer lockOpenTimer[];
    /**
     * True while a lock's countdown runs, so extra presses in that time neither reopen the locker
     * nor start a second timer.
     */
    boolean locks[];

    public BasketForMarketScreen() {
        super(UiResources.getPanel("screen.basket.for.market"), TsoScreen.basketForMarket);

        // Everything below uses the annotated fields, so it depends on them being set by the time
        // the super constructor returns.
        btnPay.addActionListener(payListener);
        btnCleanCart.addActionListener((e) -> {
            basketModel.clear();
            navigator.navigateHome();
        });

        FRIDGE_LOCK_COUNT = config.getAccount().getFridgeCount();
        locks = new boolean[FRIDGE_LOCK_COUNT];
        for (int i=0 ; i < FRIDGE_LOCK_COUNT ; i++)
            locks[i] = false;
        lockOpenTimer = new Timer[FRIDGE_LOCK_COUNT];


        // Both panels stay hidden unless the account is trust-plus; the many-fridges panel covers
        // every count other than one, including zero.
        panelManyFridges.setVisible(config.getAccount().isTrustPlusMarket() && FRIDGE_LOCK_COUNT != 1);
        panelOneFridge.setVisible(config.getAccount().isTrustPlusMarket() && FRIDGE_LOCK_COUNT == 1);

        // The single-fridge layout uses component ids without a numeric suffix and always drives
        // lock index 0.
        if (FRIDGE_LOCK_COUNT == 1) {

            // Width passed to the border, starting at 100 and dropping by 20 on each tick.
            AtomicInteger currentWidth = new AtomicInteger(100);

            MiniMarketTrustScreen.BtnRedBlueBorder openBtnBorder = new MiniMarketTrustScreen.BtnRedBlueBorder();
            TsoPanel panelBtnBackground = (TsoPanel) getById("panel.btn.background");
            panelBtnBackground.setBorder(openBtnBorder);
            // && binds tighter than ||, so the button is enabled for a trust-plus account with an
            // authorized basket, or for any trust-market account.
            panelBtnBackground.setEnabled(config.getAccount().isTrustPlusMarket() && basketModel.isAuthorized || config.getAccount().isTrustMarket());

            UiButton btnOpenFridge = (UiButton) getById("btn.open.fridge");
            btnOpenFridge.addActionListener((e) -> {
                if (!locks[0]) {
                    locks[0] = true;
                    relayMan.openLocker(0);

                    // Each tick decrements before showing the value, so the caption reads 5, 4, 3,
                    // 2, 1, 0 over six ticks, and the seventh tick reaches -1 and ends the
                    // opening, about seven seconds in all.
                    AtomicInteger seconds = new AtomicInteger(6);
                    lockOpenTimer[0] = new Timer(1000, e1 -> {
                        System.err.println("Start timer");
                        // getAndSet returns the old value, so the first tick draws 100 and stores
                        // 80, the next draws 80, and so on.
                        openBtnBorder.setCurrentWidth(currentWidth.getAndSet(currentWidth.get() - 20));
                        panelBtnBackground.repaint();
                        btnOpenFridge.setText(TextResources.getString("captions.opened.fridge", seconds.decrementAndGet()));

                        // The reset frees the lock, stops this timer through its array slot,
                        // restores caption and border, and only then closes the locker.
                        if (seconds.get() == -1) {
                            locks[0] = false;
                            lockOpenTimer[0].stop();
                            btnOpenFridge.setText(TextResources.getString("captions.open.fridge"));

                            openBtnBorder.setCurrentWidth(100);
                            currentWidth.set(100);
                            panelBtnBackground.repaint();
                            relayMan.closeLocker(0);
                        }
                    });
                    lockOpenTimer[0].start();
                }
            });
            panelBtnBackground.repaint();
        }
        else {
            // The loop runs from 1 to match the component ids ending in .1, .2 and so on, while
            // currentIndex is the zero-based index for the arrays and the relay manager.
            for (int i = 1 ; i <= FRIDGE_LOCK_COUNT ; i++) {
                final int currentIndex = i-1;

                AtomicInteger currentWidth = new AtomicInteger(100);

                MiniMarketTrustScreen.BtnRedBlueBorder openBtnBorder = new MiniMarketTrustScreen.BtnRedBlueBorder();
                TsoPanel panelBtnBackground = (TsoPanel) getById("panel.btn.background." + i);
                panelBtnBackground.setBorder(openBtnBorder);
                // In this layout the background panel is made visible explicitly, whatever its
                // layout default.
                panelBtnBackground.setVisible(true);

                UiButton btnOpenFridge = (UiButton) getById("btn.open.fridge." + i);
                panelBtnBackground.setEnabled(config.getAccount().isTrustPlusMarket() && basketModel.isAuthorized || config.getAccount().isTrustMarket());

                btnOpenFridge.addActionListener((e) -> {
                    if (!locks[currentIndex]) {
                        locks[currentIndex] = true;
                        relayMan.openLocker(currentIndex);

                        AtomicInteger seconds = new AtomicInteger(6);
                        lockOpenTimer[currentIndex] = new Timer(1000, e1 -> {
                            System.err.println("Start timer");
                            openBtnBorder.setCurrentWidth(currentWidth.getAndSet(currentWidth.get() - 20));
                            panelBtnBackground.repaint();
                            seconds.decrementAndGet();
                            // While the locker is open, the caption carries no countdown number
                            // and switches to the smaller font. The larger font and the fridge
                            // number come back when the countdown ends.
                            btnOpenFridge.setText(TextResources.getString("captions.opened.fridge"));
                            btnOpenFridge.setFont(UiResources.getFont("opensans_ffffff_30_normal"));

                            if (seconds.get() == -1) {
                                locks[currentIndex] = false;
                                lockOpenTimer[currentIndex].stop();
                                // The idle label is the one-based fridge number, for example "2"
                                // for index 1.
                                btnOpenFridge.setText("" + (currentIndex + 1));
                                btnOpenFridge.setFont(UiResources.getFont("opensans_ffffff_71_normal"));

                                openBtnBorder.setCurrentWidth(100);
                                currentWidth.set(100);
                                panelBtnBackground.repaint();
                                relayMan.closeLocker(currentIndex);
                            }
                        });
                        lockOpenTimer[currentIndex].start();
                    }
                });
                panelBtnBackground.repaint();
            }
        }
    }

    @Override
    public void leaveScreen() {
        super.leaveScreen();
    }

    /**
     * Text model for the positions caption; it registers itself with the basket in its constructor
     * and re-fires only data changes to its own listeners.
     */
    public static class CountPositionsInOrder extends DefaultUiModel implements UiTextModel, ModelDataListener {
        private BasketModel model;

        public CountPositionsInOrder(BasketModel model) {
            this.model = model;
            model.addModelDataListener(this);
        }

        @Override
        public String getText() {
            // The caption key is chosen by item count: 1 uses the "one" key, 2 to 4 use the
            // "two.three.four" key, and 0 or 5 and above fall to the "zero" key; every key gets
            // the count as its argument.
            int size = model.getItems().size();
            switch (size) {
                case 1: return TextResources.getString("captions.positions.one", size);
                case 2:
                case 3:
                case 4: return TextResources.getString("captions.positions.two.three.four", size);
                default: return TextResources.getString("captions.positions.zero", size);
            }
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            if (e.getWhatChanged() == ModelChangedEvent.CHANGED_DATA)
                fireModelChanged(e.getWhatChanged());
        }
    }

    @Override
    public BasketContext getCurrentContext() {
        // Returns the context kept by the base class instead of building a new one.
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

    @Override
    protected boolean isBarcodeListener() {
        // Lets scanned barcodes reach the base screen's handling while this screen is shown.
        return true;
    }
}
