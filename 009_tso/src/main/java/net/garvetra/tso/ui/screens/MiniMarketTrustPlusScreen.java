/*
 * Drives the card-prepayment variant of the minimarket trust screen. The customer applies a card,
 * a pre-authorisation of the configured minimum amount is requested through the acquiring manager,
 * and the result comes back through the AcquringListener callbacks. A result either unlocks the
 * fridge-opening buttons or resets the card step. Acceptance marks the basket authorised and
 * schedules a cancellation of the last transaction five seconds later. Each fridge button opens
 * one relay locker, counts down on a Swing timer and closes the locker again, while a per-locker
 * flag blocks a second open in the meantime. Acquiring calls run on SessionThread workers, which
 * share the sessionThread field so that at most one of them runs its task at a time.
 */
package net.garvetra.tso.ui.screens;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.AcquiringManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.RelayBlockManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.hw.acquiring.AcquiringException;
import net.garvetra.tso.hw.acquiring.AcquringListener;
import net.garvetra.tso.hw.acquiring.CardMessageType;
import net.garvetra.tso.hw.acquiring.SlipField;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.TrustContext;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

@UiTsoPanel(value = "screen.minimarket.trust.plus")
public class MiniMarketTrustPlusScreen extends MiniMarketTrustScreen implements AcquringListener {

    @UiPanelComponent(id = "label.card.info.status")
    private UiLabel labelCardInfoStatus;

    @UiPanelComponent(id = "label.card.info.prepayemnt")
    private UiLabel labelCardInfoPrepayment;

    @UiPanelComponent(id = "btn.open.fridge")
    protected UiButton btnOpenFridge;

    @UiPanelComponent(id = "btn.use.card")
    private UiButton btnUseCard;
    
    @UiPanelComponent(id = "panel.step.0")
    protected TsoPanel panelStep0;

    @UiPanelComponent(id = "panel.steps")
    private TsoPanel panelSteps;

    @UiPanelComponent(id = "panel.btn.background")
    private TsoPanel panelBtnBackground;

    @UiPanelComponent(id = "icon.zero.step")
    private UiLabel labelIconZeroStep;

    /**
     * Worker currently inside an acquiring call, or null; it is claimed and cleared only by
     * SessionThread.run while holding this screen's monitor.
     */
    private SessionThread sessionThread;

    @UiAutowire
    private AcquiringManager acquiring;

    @UiAutowire
    private PosConfiguration config;

    @UiAutowire
    private RelayBlockManager relayMan;

    /**
     * Prepayment amount in main-currency units; the constructor replaces this initial value with
     * the account minimum from PosConfiguration before any caption or request uses it.
     */
    private double preAuthAmountMin = 50000;
    /**
     * Scaled copy of the minimum, set by preAuth just before it starts the worker that reads it.
     */
    private BigDecimal preAuthAmount;

    /**
     * One Swing timer and one busy flag per locker, indexed from 0 while component ids are
     * numbered from 1; a flag stays true from the click that opens its locker until that locker's
     * countdown ends.
     */
    Timer[] lockOpenTimer;
    boolean[] locks;
    protected UiResources resources = UiResources.getInstance();

    /**
     * Price formatter for the main currency, used for every prepayment caption.
     */
    NumberFormat crnc;

    public MiniMarketTrustPlusScreen() {
        
        super(TsoScreen.miniMarketPlusTrust);
        
        initPanelView();
        
        // preAuth only starts a worker thread and returns, so the button is disabled at once; the
        // decline, card-error and processing-error callbacks enable it again.
        btnUseCard.addActionListener((e) -> {preAuth(); btnUseCard.setEnabled(false); });
        
        preAuthAmountMin = config.getAccount().getMinAmount();

        crnc = CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency());

        labelCardInfoPrepayment.setText(TextResources.getString("captions.prepayment.amount", crnc.format(preAuthAmountMin)));
        labelCardInfoPrepayment.setEnabled(false);
        labelCardInfoPrepayment.repaint();
        
        locks = new boolean[FRIDGE_LOCK_COUNT];
        for (int i = 0; i < FRIDGE_LOCK_COUNT; i++) {
            locks[i] = false;
        }
        lockOpenTimer = new Timer[FRIDGE_LOCK_COUNT];
        // With a single locker the screen uses the field-bound button and background; otherwise it
        // wires the numbered components and shows the multi-compartment step panel.
        if (FRIDGE_LOCK_COUNT == 1) {
            AtomicInteger currentWidth = new AtomicInteger(100);
            final BtnRedBlueBorder openBtnBorder = new BtnRedBlueBorder();
            panelBtnBackground.setBorder(openBtnBorder);
            btnOpenFridge.addActionListener((e) -> {
                // Clicks while the flag is set are ignored, so a running countdown is never
                // restarted or doubled.
                if (!locks[0]) {
                    locks[0] = true;
                    relayMan.openLocker(0);
                    // countdown while the locker stays open, then close it again
                    AtomicInteger seconds = new AtomicInteger(6);
                    lockOpenTimer[0] = new Timer(1000, (e1) -> {
                        // getAndSet hands the border the old width and then stores that width
                        // minus 20, so successive ticks draw 100, 80, 60, 40, 20, 0 and -20.
                        openBtnBorder.setCurrentWidth(currentWidth.getAndSet(currentWidth.get() - 20));
                        panelBtnBackground.repaint();
                        // The caption gets the counter after it is decremented: 5 on the first
                        // tick, down to 0 on the sixth.
                        btnOpenFridge.setText(TextResources.getString(
                                "captions.opened.fridge", seconds.decrementAndGet()));
                        // Reached on the seventh tick, about seven seconds after the click;
                        // clearing the flag lets the next click open the locker again, and the
                        // button and border are restored before the relay closes.
                        if (seconds.get() == -1) {
                            locks[0] = false;
                            lockOpenTimer[0].stop();
                            btnOpenFridge.setText(TextResources.getString("captions.open.fridge"));
                            openBtnBorder.setCurrentWidth(100);
                            currentWidth.set(100); 
                            panelBtnBackground.repaint();
                            // Notifies the inherited action handler that the fridge was used; the
                            // multi-locker branch sends the same command.
                            actionPerformed(new ActionEvent(0, 0, "openedFridge"));
                            relayMan.closeLocker(0);
                        }
                    });
                    lockOpenTimer[0].start();
                }
            });
            panelBtnBackground.repaint();

            panelStep1Many.setVisible(false);
            panelStep1One.setVisible(true);
        } else {
            // Component ids run from 1 to FRIDGE_LOCK_COUNT, while currentIndex is the 0-based
            // relay and array slot; for example, button btn.open.fridge.2 drives locker 1 and
            // timer slot 1.
            for (int i=1; i<=FRIDGE_LOCK_COUNT; i++) {
                final int currentIndex = i - 1;
                AtomicInteger currentWidth = new AtomicInteger(100);
                final BtnRedBlueBorder openBtnBorder = new BtnRedBlueBorder();
                // These locals shadow the fields of the same names, so each listener and timer
                // keeps its own numbered button and background.
                final TsoPanel panelBtnBackground = (TsoPanel)getById("panel.btn.background." + i);
                panelBtnBackground.setBorder(openBtnBorder);
                panelBtnBackground.setVisible(true);
                final UiButton btnOpenFridge = (UiButton)getById("btn.open.fridge." + i);
                btnOpenFridge.addActionListener((e) -> {
                    if (!locks[currentIndex]) {
                        locks[currentIndex] = true;
                        relayMan.openLocker(currentIndex);
                        AtomicInteger seconds = new AtomicInteger(6);
                        lockOpenTimer[currentIndex] = new Timer(1000, (e1) -> {
                            openBtnBorder.setCurrentWidth(currentWidth.getAndSet(currentWidth.get() - 20));
                            panelBtnBackground.repaint();
                            seconds.decrementAndGet();
                            btnOpenFridge.setText(TextResources.getString(
                                    "captions.opened.fridge"));
                            // Unlike the single-locker case, the caption shows no counter; the
                            // smaller font is used while the locker is open, and the 71-size font
                            // comes back with the number label at the end.
                            btnOpenFridge.setFont(UiResources.getFont("opensans_ffffff_30_normal"));
                            if (seconds.get() == -1) {
                                locks[currentIndex] = false;
                                lockOpenTimer[currentIndex].stop();
                                btnOpenFridge.setText("" + (currentIndex + 1));
                                btnOpenFridge.setFont(UiResources.getFont("opensans_ffffff_71_normal"));
                                openBtnBorder.setCurrentWidth(100);
                                currentWidth.set(100);
                                panelBtnBackground.repaint();
                                actionPerformed(new ActionEvent(0, 0, "openedFridge"));
                                relayMan.closeLocker(currentIndex);
                            }
                        });
                        lockOpenTimer[currentIndex].start();
                    }
                });
                
                panelBtnBackground.repaint();
                
            }
            
            panelStep1One.setVisible(false);
            panelStep1Many.setVisible(true);
        }
    }
    

    /**
     * Gives the four step panels their numbered backgrounds and gives the catalog return button a
     * rounded border. panelStep1One always, and panelStep2 only with one locker, use the border
     * constructor that takes an extra 80.
     */
    public void initPanelView() {

        // шаг 0
        panelStep0.setBorder(new BackgroundStepNumberBorder(resources.loadImage("symbol_1"),
                resources.loadImage("symbol_1_l")));

        // шаг 1 один отсек
        panelStep1One.setBorder(new BackgroundStepNumberBorder(80,
                resources.loadImage("symbol_2"), resources.loadImage("symbol_2_l")));

        // шаг 1 много отсеков
        panelStep1Many.setBorder(new BackgroundStepNumberBorder(resources.loadImage("symbol_2"),
                resources.loadImage("symbol_2_l")));

        // шаг 2
        if (FRIDGE_LOCK_COUNT == 1) {
            panelStep2.setBorder(new BackgroundStepNumberBorder(80,
                    resources.loadImage("symbol_3"), resources.loadImage("symbol_3_l")));
        } else {
            panelStep2.setBorder(new BackgroundStepNumberBorder(resources.loadImage("symbol_3"),
                    resources.loadImage("symbol_3_l")));
        }

        // шаг 3
        panelStep3.setBorder(new BackgroundStepNumberBorder(resources.loadImage("symbol_4"),
                resources.loadImage("symbol_4_l")));

        // кнопка возврата в каталог
        btnReturnCatalog.setOpaque(true); 
        btnReturnCatalog.setBorderPainted(true);
        btnReturnCatalog.setBorder(CustomBordersFactory.createRoundBorder(
                Color.decode("#F2F2F2"),15,1));
    }
    
    /**
     * Rebuilds the card step from basket.isAuthorized after the parent has shown the screen. An
     * authorised basket keeps the fridge buttons usable on return; otherwise the captions are
     * reset and the card button is offered again.
     */
    @Override
    public void showScreen(TrustContext ctx) {

        super.showScreen(ctx);
        isFirstStepEnabled = false;
        if (basket.isAuthorized) {
            changeEnabled(true);
            isFirstStepEnabled = true;
            labelCardInfoPrepayment.setEnabled(true);
        } else {
            labelCardInfoPrepayment.setText(TextResources.getString(
                    "captions.prepayment.amount", crnc.format(preAuthAmountMin)));
            labelCardInfoStatus.setText(TextResources.getString("captions.prepayment"));
            labelCardInfoPrepayment.setEnabled(false);
            btnUseCard.setEnabled(true);
            changeEnabled(false);
        }
        panelStep1One.setEnabled(isFirstStepEnabled);
        panelStep1Many.setEnabled(isFirstStepEnabled);
        // Step 2 depends on basket content alone, not on authorisation.
        panelStep2.setEnabled(!basket.isEmpty());
        panelStep3.setEnabled(isThirdStepEnabled);
        
    }

    /**
     * Toggles all fridge-opening controls together and shows the card button only while they are
     * disabled, so the customer sees either the card step or the open buttons.
     */
    protected void changeEnabled(boolean isEnabled) {

        btnOpenFridge.setEnabled(isEnabled);

        for (int i=1; i<=FRIDGE_LOCK_COUNT; i++) {
            getById("btn.open.fridge." + i).setEnabled(isEnabled);
            getById("panel.btn.background." + i).setEnabled(isEnabled);
            getById("panel.btn.background." + i).repaint();
        }
        btnUseCard.setVisible(!isEnabled);
        labelIconZeroStep.setSelected(isEnabled);
        labelIconZeroStep.revalidate();
        labelIconZeroStep.repaint();
    }
    
    /**
     * Returns the context held by the parent screen unchanged.
     */
    @Override
    public TrustContext getCurrentContext() {
        return context;
    }

    /**
     * Only informs the user; authorisation state and the card button are left as they are.
     */
    @Override
    public void initializationError(String errorMessage) {
        MessageBox.show(TextResources.getString("captions.error"),
                TextResources.getString("msg.acquiring.init_error", errorMessage), BoxButton.getBtnOk());

    }

    @Override
    public void transactionAccepted(Map<SlipField, String> fields, String invoiceId, String slipReceipt) {
        
        Main.logger.debug("transactionAccepted {}, {}, {}", fields, invoiceId, slipReceipt);

        // The flag is set first, so it is already true when the authorized action is dispatched
        // and the buttons are enabled below.
        basket.isAuthorized = true;

        // the pre-authorisation is cancelled again after 5 seconds
        ScheduledExecutorService rollbackExecutor = Executors.newSingleThreadScheduledExecutor();
        // rollback claims sessionThread like any other session, so if another session still holds
        // it at that moment, the cancellation is skipped.
        rollbackExecutor.schedule(() -> {
            rollback();
        }, 5, TimeUnit.SECONDS);
        // Delayed tasks still run after shutdown by default, so the scheduled rollback runs and
        // the executor thread can then end instead of lingering.
        rollbackExecutor.shutdown();
        
        labelCardInfoStatus.setText(TextResources.getString("captions.acquiring.card.is.applied"));
        labelCardInfoStatus.repaint();

        labelCardInfoPrepayment.setText(
                TextResources.getString("captions.amount.is.authorised", crnc.format(preAuthAmountMin))
        );
        labelCardInfoPrepayment.setEnabled(true);
        labelCardInfoPrepayment.repaint();
        actionPerformed(new ActionEvent(0, 0, "authorized"));
        changeEnabled(true);
        // With one locker the fridge opens at once, starting its countdown exactly as a click
        // would.
        if (FRIDGE_LOCK_COUNT == 1) { btnOpenFridge.doClick(); }
  
    }

    @Override
    public void transactionDeclined(Map<SlipField, String> fields) {

        Main.logger.debug("transactionDeclined {}", fields);

        basket.isAuthorized = false;

        // The slip amount is the minimum rounded half-even to the currency's fraction digits; for
        // example, 1234.567 with two digits gives 1234.57.
        BigDecimal amount = new BigDecimal(preAuthAmountMin).setScale(CurrencyManager.getMainCurrency().getDefaultFractionDigits(), RoundingMode.HALF_EVEN);

        acquiring.printSlip(fields, amount, false);

        btnUseCard.setEnabled(true);
        changeEnabled(false);

        // Leaves this screen for the card error screen with an empty context.
        navigator.navigateTo(TsoScreen.authCardError, new NullContext());
    }

    /**
     * Unlike a decline, this stays on the screen and only re-offers the card button; the fridge
     * controls are not touched.
     */
    @Override
    public void cardError(String errorMessage) {

        Main.logger.info("Card error: {}", errorMessage);

        basket.isAuthorized = false;

        MessageBox.show(TextResources.getString("captions.error"),
                TextResources.getString("msg.acquiring.card_error", errorMessage), BoxButton.getBtnOk());

        btnUseCard.setEnabled(true);
    }

    @Override
    public void displayMessage(CardMessageType msgType) {

        // Builds the caption key from the enum constant's name under captions.acquiring.
        labelCardInfoStatus.setText(
                TextResources.getString("captions.acquiring." + msgType.name()));
        labelCardInfoStatus.repaint();

    }

    /**
     * Also reached from preAuth through invokeLater when startSession throws, so on that path the
     * box is shown on the event thread.
     */
    @Override
    public void processingError() {
        MessageBox.show(TextResources.getString("captions.error"),
                TextResources.getString("msg.acquiring.error"), BoxButton.getBtnOk());

        basket.isAuthorized = false;

        btnUseCard.setEnabled(true);

    }

    @Override
    public void displayMessageString(String message) {

        // Shows the supplied text as is, without a resource lookup.
        labelCardInfoStatus.setText(message);
        labelCardInfoStatus.repaint();

    }
    
    /**
     * Fixes the amount at two decimals (for example, 1234.5 becomes 1234.50), then starts the
     * session on a SessionThread with this screen as listener, so results return through the
     * callbacks above.
     */
    private void preAuth() {

        // new BigDecimal(double) throws NumberFormatException, a subclass of
        // IllegalArgumentException, for NaN or infinite values; in that case no session is
        // started.
        try {
            preAuthAmount = new BigDecimal(preAuthAmountMin).setScale(2, RoundingMode.HALF_EVEN);
        } catch (IllegalArgumentException e) {
            Main.logger.error("Неверная сумма");
            return;
        }

        new SessionThread(() -> {
            try {
                // If another session is already running, SessionThread drops this request without
                // calling startSession.
                acquiring.startSession(this, preAuthAmount, CurrencyManager.getMainCurrency(), null);
            } catch (AcquiringException e) {
                Main.logger.error("Ошибка: {}", e.getMessage());
                SwingUtilities.invokeLater(() -> processingError());
            }
        }).start();
    }

    /**
     * Cancels the last transaction with a listener whose callbacks all do nothing, so the
     * cancellation's outcome changes no captions, buttons or basket state; only an
     * AcquiringException is logged.
     */
    private void rollback() {
        new SessionThread(() -> {
            try {
                acquiring.cancelLastTransaction(new AcquringListener() {

                    @Override
                    public void transactionDeclined(Map<SlipField, String> fields) {
                    }

                    @Override
                    public void transactionAccepted(Map<SlipField, String> fields, String invoiceId, String slipReceipt) {
                    }

                    @Override
                    public void processingError() {
                    }

                    @Override
                    public void initializationError(String errorMessage) {
                    }

                    @Override
                    public void displayMessageString(String message) {
                    }

                    @Override
                    public void displayMessage(CardMessageType msgType) {
                    }

                    @Override
                    public void cardError(String errorMessage) {
                    }

                });
            } catch (AcquiringException e) {
                Main.logger.error("Ошибка: {}", e.getMessage());
            }
        }).start();

    }


    // runs the task only if no other acquiring session is in progress
    private class SessionThread extends Thread {

        /**
         * Task to run once this worker has claimed the session slot.
         */
        private Runnable r;

        public SessionThread(Runnable r) {
            this.r = r;
        }

        @Override
        public void run() {
            // The check and the claim happen together under the outer screen's monitor, so two
            // workers cannot both see null and run together; a worker that finds the slot taken
            // returns without running its task.
            synchronized (MiniMarketTrustPlusScreen.this) {
                if (sessionThread != null) {
                    return;
                }
                sessionThread = this;
            }

            try {
                r.run();
            }
            finally {
                // The slot is released in finally, so a task that throws a runtime exception still
                // frees it; only the worker that claimed the slot reaches this point.
                synchronized (MiniMarketTrustPlusScreen.this) {
                    sessionThread = null;
                }
            }
        }

    }

}
