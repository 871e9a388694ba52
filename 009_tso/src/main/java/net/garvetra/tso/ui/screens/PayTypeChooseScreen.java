/*
 * Runs the payment-type step, where a customer can sign in to the loyalty program by a seven-digit
 * code, a short-code dialog or a typed card ID, and then pick how many bonus points to spend on a
 * slider. The constructor and initScreen wire the keypad popups and the slider. showScreen resets
 * the inputs and, when a loyalty client is already current, calls updateBonusUserPanel, which
 * calls setPoints to size the slider. The slider counts in ten-thousandths of a point, and its
 * listener turns each value back into points for the label and the basket total. After showing,
 * the screen can assign an order number and open the Cofix dialog, then checks the cup dispenser
 * on a worker thread.
 */
package net.garvetra.tso.ui.screens;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlIBonusExtraConfig;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.req.LogDeviceRequest;
import net.garvetra.tso.core.server.resp.LoyaltySettingsResponse;
import net.garvetra.tso.hw.cups.CupsDispenser;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiScrollGridPanel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.screens.context.PaymentContext;
import net.garvetra.tso.ui.screens.dialogs.AuthByShortCodeDialog;
import net.garvetra.tso.ui.screens.dialogs.cofix.CofixClubUserDialog;
import net.garvetra.tso.ui.utils.CustomBordersFactory;
import net.garvetra.tso.ui.utils.UiUtils;

public class PayTypeChooseScreen extends BasePayTypeChooseScreen {

    @Override
    public void doAfterShowing() {
        // The Cofix branch runs only while ctm.salt is still null. The order number uses today's
        // order count plus one, and the short number is the encoded order with its first character
        // removed.
        if(config.getConfig().getCofixSettings().isEnabled() && ctm.salt == null) {
            Date date = new Date();
            int order =  paysManager.getTodayTodayOrders(date) + 1;
            basketModel.setOrderNumber(paysManager.createLongOrderNumber(date, order));
            basketModel.setShortNumber(PaysManager.encodeNewOrder(basketModel.getOrderNumber()).substring(1));
            CofixClubUserDialog authDialog = new CofixClubUserDialog();
            authDialog.showModal();
        }
        // The cup check starts only after the showModal call above has returned.
        processCupState();
    }

    private void processCupState() {
        // Each call makes a fresh single-thread executor. shutdown still lets the task already
        // handed to it run, and afterwards the thread ends, so no pool is left behind.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            Main.logger.debug("Check if cups exist");
            // The warning and the server notification happen only when the dispenser reports
            // NO_CUPS and the basket is not marked as using the customer's own cup.
            if(coffeeMaker.getCupsDispenserState() == CupsDispenser.State.NO_CUPS && !basketModel.isOwnCup()) {
                MessageBox.show("", TextResources.getString("captions.cups.not.exist"), BoxButton.getBtnOk());
                Main.logger.debug("No cups, send notify");
                serverNotificator.addNotification(LogDeviceRequest.Source.coffee_machine,
                        LogDeviceRequest.Event.cups_do_not_exist, LogDeviceRequest.Condition.error);
            }
        });
        executor.shutdown();
    }

    private void setPoints(LoyaltyManager.CurrentLoyaltyClient client) {

        // Does nothing while loyalty is disabled, so the slider and labels keep whatever values
        // they already have.
        if (!loyaltyMan.isLoyaltyEnabled()) {
            return;
        }
        Double points = client.getPoints().doubleValue();
        if (PosConfiguration.isDebug()) {
            // In debug mode the balance is forced to 600 points, whatever the client really holds.
            points = 600d;
        }
        labelPoints.setText("" + points);
        labelPoints.revalidate();
        labelPoints.repaint();
        // A zero balance, or an amount that is not positive, leaves the slider zeroed through
        // fillSliderWithZero.
        if(points == 0){
            fillSliderWithZero(slider);
        } else if (context.getAmount().compareTo(BigDecimal.ZERO) > 0) {

            Double amount = context.getAmount().doubleValue();
            Double pointToPay=0d;

            //если пользователь заходит первый раз, предложить ему выбрать кофигурированное количество бонусов
            boolean isFirstPromoOffer = config.getPromoOffer().isFirstOrderUsePoints() && config.getPromoOffer().getMaxPointsForOrder() > 0 && client.isNewUser && client.totalAmount>0;
            // On the first-order promo, the amount to spend is capped by the order amount and the
            // configured maximum, not by the balance: an amount of 150 with a maximum of 100 gives
            // 100. Otherwise it is the smaller of the balance and amount times maxBonusPayPercent:
            // 600 points, an amount of 300 and a factor of 0.5 give 150.
            if(isFirstPromoOffer) {
                pointToPay = Math.min(amount, config.getPromoOffer().getMaxPointsForOrder());
            } else {
                //Для любых других типов клиента использовать не более одного указанного процента от суммы приготовления
                pointToPay = Math.min(points, amount * maxBonusPayPercent);
            }
            // Points are marked as used only when the promo value covers the whole amount.
            payListModel.setUsePoints(isFirstPromoOffer && amount.equals(pointToPay));

            // The extent of 20 is used only when at least 10000 points are spent. It is added to
            // the maximum so that value plus extent still fits the model's range.
            int extent = 20;
            if(pointToPay < 10000) extent=0; //при малом количестве баллов интервал не используется
            // In the promo case the slider is locked at the preset value.
            slider.setEnabled(!isFirstPromoOffer);
            // Values are scaled by 10000. For 150 points the maximum and the value are both
            // 1500000 and the extent is 0. Above about 214748 points the int cast saturates at
            // Integer.MAX_VALUE. The maximum is set before the value so the value is not clamped
            // to the old maximum.
            slider.setMaximum((int) (pointToPay * 10000) + extent);
            // setValue fires the slider's change listener, which already updates the label and the
            // basket. The calls below repeat that with the unscaled value.
            slider.setValue((int) (pointToPay * 10000));
            slider.setExtent(extent);
            labelPointToPay.setText(formatter.format(pointToPay));
            updateBasketAmount(pointToPay);
        } else {
            fillSliderWithZero(slider);
        }
        slider.repaint();
    }

    @Override
    public void onCharacterTyped(char ch) {
        // While the card-ID field is selected, each key is added to it and the context is synced
        // on every keystroke. Otherwise the character goes into the barcode buffer.
        if(inputClientCardID.isSelected()){
            inputClientCardID.setText(inputClientCardID.getText()+ch);
            inputClientCardID.repaint();
            context.setClientCardID(inputClientCardID.getText());
        } else {
            barcode.append(ch);
        }
    }

    @Override
    public void onBackspace() {
        // Backspace only edits the card-ID field. Scanner text in the barcode buffer is never
        // shortened here.
        if(inputClientCardID.isSelected() && !inputClientCardID.getText().isEmpty()){
            inputClientCardID.setText(inputClientCardID.getText().substring(0, inputClientCardID.getText().length()-1));
            inputClientCardID.repaint();
            context.setClientCardID(inputClientCardID.getText());
        }
    }

    @Override
    public void onEnterPressed() {
        // The first Enter only closes the card-ID popup and deselects the field. Normal Enter
        // handling resumes after that.
        if (inputClientCardID.isSelected()) {
            inputClientCardID.setSelected(false);
            navigator.hidePopup(INPUT_CLIENT_CARD_ID);
        } else super.onEnterPressed();
    }

    @Override
    public void updateBonusUserPanel() {
        // Copies the current client's phone and email into the payment context, then fills in
        // points, user data and cashback, and switches from the sign-in panels to the authorized
        // panels.
        context.setLoyaltyPhone(loyaltyMan.getCurrentClient().phone);
        context.setReceiptEmail(loyaltyMan.getCurrentClient().email);
        setPoints(loyaltyMan.getCurrentClient());
        showUserData((TsoPanel) getById("panel.welcome"), loyaltyMan.getCurrentClient());
        if (loyaltyMan.getCustomerLoyalty() != null) {
            labelCashBack.setText(loyaltyMan.getRegularCustomerBonus());
        }
        clientCardPanel.setVisible(false);
        panelNoIBonus.setVisible(false);
        panelIBonusExist.setVisible(false);
        panelAuthorized.setVisible(true);
        panelPaymentData.setVisible(true);
        // Runs after setPoints has set the slider's maximum and value, so its effect on the slider
        // comes last.
        setZeroForSlider(slider);
        // The coupon list is shown only when the client has at least one coupon, and it is
        // scrolled back to the top.
        panelCoupons.setVisible(loyaltyMan.getCurrentClient().coupons.size() > 0);
        panelClientCoupons.scrollTo(0);
    }

    @UiPanelComponent(id = "label.cashback.points")
    UiLabel labelPoints;

    @UiPanelComponent(id = "label.cashback.point.to.pay")
    UiLabel labelPointToPay;

    @UiPanelComponent(id = "label.cashback.persent")
    UiLabel labelCashBack;

    @UiPanelComponent(id = "panel.slider")
    TsoPanel panelSlider;

    /**
     * Its selected flag decides where keyboard input goes, in onCharacterTyped, onBackspace and
     * onEnterPressed.
     */
    @UiPanelComponent(id = "edit.client_id_card")
    protected UiTextField inputClientCardID;

    @UiPanelComponent(id = "panel.client_card")
    TsoPanel clientCardPanel;


    /**
     * Static, so every instance of this screen shares this label.
     */
    @UiPanelComponent(id = "label.chosen.coupon")
    static UiLabel labelChosenCoupon;

    @UiPanelComponent(id = "panel.coupons")
    private TsoPanel panelCoupons;

    @UiPanelComponent(id = "list.client.coupons")
    private UiScrollGridPanel panelClientCoupons;

    /**
     * The same popup id is used to open, close and look up the card-ID keyboard popup.
     */
    protected static final String INPUT_CLIENT_CARD_ID = "popup.askClientCardID";


    public PayTypeChooseScreen() {
        panelUseQrCode.setBorder(CustomBordersFactory.createRoundBorder(Color.decode("#D8D8D8"), 45, 1, 15, true, true, true, false));
        panelUseDigitalCode.setBorder(CustomBordersFactory.createRoundBorder(Color.decode("#D8D8D8"), 45, 1, 15, true, true, true, false));
        panelCreateNewProfile.setBorder(CustomBordersFactory.createRoundBorder(Color.decode("#D8D8D8"), 45, 1, 15));

        UiUtils.setActionForControls(panelBtnEnter, e -> findClient(), "");
        // The digital-code keypad accepts at most seven characters. The enter panel is enabled
        // only when exactly seven have been typed, after both typing and deleting.
        new KeypadHelper(new KeyboardListener() {
            @Override
            public void onEnterPressed() {
                navigator.hidePopup("popup.ask.digital.code");
            }

            @Override
            public void onCharacterTyped(char ch) {
                if (textFieldDigitalCode.getText().length() < 7) {
                    textFieldDigitalCode.setText(textFieldDigitalCode.getText() + ch);
                }
                panelBtnEnter.setEnabled(textFieldDigitalCode.getText().length() == 7);
            }

            @Override
            public void onBackspace() {
                if (!textFieldDigitalCode.getText().isEmpty()) {
                    textFieldDigitalCode.setText(textFieldDigitalCode.getText().substring(0, textFieldDigitalCode.getText().length() - 1));
                }
                panelBtnEnter.setEnabled(textFieldDigitalCode.getText().length() == 7);
            }
        }, navigator.getPopup("popup.ask.digital.code"));

        // Clicking the code field opens its keypad popup.
        textFieldDigitalCode.addActionListener(e -> {
            navigator.showPopup("popup.ask.digital.code");
        });

        // The slider is created only when loyalty is enabled. The starting model (value 20, extent
        // 1, range 0–100) is replaced by setPoints once a client is known.
        if (loyaltyMan.isLoyaltyEnabled()) {
            DefaultBoundedRangeModel model = new DefaultBoundedRangeModel(20, 1, 0, 100);
            slider = new JSlider(model);
            BasicSliderUI ui = getBasicSliderUi(slider);
            // Converts slider units back to points by dividing by 10000, so 1500000 shows as 150
            // and is sent to updateBasketAmount.
            slider.addChangeListener(e -> {
                labelPointToPay.setText(formatter.format(slider.getValue() / 10000d));
                labelPointToPay.repaint();
                updateBasketAmount(new Double(slider.getValue() / 10000d));
            });
            slider.setUI(ui);
            slider.setBackground(Color.white);
            slider.enableInputMethods(true);
            panelSlider.add(slider, "grow, push, hmin 40");
        }

        // Both labels are optional in the layout. Their text is replaced only when the account
        // does not use a scanner.
        UiLabel labelWelcome = (UiLabel) getByIdWithNull("label.welcome.message");
        if (labelWelcome != null) {
            if(!config.getAccount().isUseScanner()) {
                labelWelcome.setText(TextResources.getString("captions.welcome.message"));
            }
        }
        UiLabel labelEnterCode = (UiLabel) getByIdWithNull("label.enter.code");
        if (labelEnterCode != null) {
            if(!config.getAccount().isUseScanner()) {
                // The first four characters of the caption are dropped.
                labelEnterCode.setText(TextResources.getString("captions.auth.type.code.1").substring(4));
            }
        }
    }

    @Override
    public void initScreen() {
        super.initScreen();

        // The card-ID panel appears only when the config enables card client IDs. Clicking the
        // field opens the popup and selects the field, so typed keys are routed to it.
        clientCardPanel.setVisible(config.isUseCardClientID());
        inputClientCardID.addActionListener(e -> {
            navigator.showPopup(INPUT_CLIENT_CARD_ID);
            inputClientCardID.setSelected(true);
        });

        new KeyboardHelper(this, navigator.getPopup(INPUT_CLIENT_CARD_ID), "en", true);
    }

    @Override
    protected void initCouponInfo() {
        XmlIBonusExtraConfig ibonusConfig = config.getConfig().getiBonusExtraConfig();

        // The gift text is filled in only when the template contains %s and a registration bonus
        // exists. For example, an amount of 100.7 becomes 100, followed by a space and the
        // currency symbol, and the whole text is upper-cased.
        String row1 = ibonusConfig.getTextBlock2Row1();
        if (row1 != null && row1.contains("%s") && loyaltyMan.getRegistrationBonus() != null) {
            if (loyaltyMan.getRegistrationBonus().amount != null) {
                String gift = String.format(row1, loyaltyMan.getRegistrationBonus().amount.intValue());
                gift += " " + loyaltyMan.getCurrencySymbol();
                labelGift1.setText(gift.toUpperCase());
            } else {
                labelGift1.setVisible(false);
            }
        }

        String row2 = ibonusConfig.getTextBlock2Row2();
        // A null amount clears the label, and the amount type puts the value in as is. The
        // percentage type uses the integer part followed by "%". Any other cashback type leaves
        // the label unchanged.
        if (row2 != null && row2.contains("%s") && loyaltyMan.getNewCustomerLoyalty() != null) {
            LoyaltySettingsResponse.Coupon newCustomerBonus = loyaltyMan.getNewCustomerLoyalty();
            if(newCustomerBonus.amount == null) {
                labelGift2.setText("");
            } else if(newCustomerBonus.cashBackType == LoyaltySettingsResponse.CashBackType.amount) {
                labelGift2.setText(String.format(row2, newCustomerBonus.amount));
            } else if (newCustomerBonus.cashBackType == LoyaltySettingsResponse.CashBackType.percentage){
                labelGift2.setText(String.format(row2, newCustomerBonus.amount.intValue() + "%"));
            }
        }

        // The short-code button is optional. After the dialog returns true, the panel is refreshed
        // only if a client is now current.
        if(getByIdWithNull("btn.use.short.code")!=null){
            ((UiButton)getById("btn.use.short.code")).addActionListener(e -> {
                if(AuthByShortCodeDialog.getAuthByShortCodeDialog().showModal()) {
                    if(loyaltyMan.getCurrentClient() != null) {
                        updateBonusUserPanel();
                    }
                }
            });
        }

    }

    @UiPanelComponent(id = "panel.use.digital.code")
    TsoPanel panelUseDigitalCode;

    @UiPanelComponent(id = "panel.create.new.profile")
    TsoPanel panelCreateNewProfile;

    @UiPanelComponent(id = "textfield.digital.code")
    UiTextField textFieldDigitalCode;

    @UiPanelComponent(id = "panel.btn.enter")
    TsoPanel panelBtnEnter;

    @UiPanelComponent(id = "label.promo.warning")
    UiLabel labelPromoWarning;

    JSlider slider;

    private void findClient() {
        String code = textFieldDigitalCode.getText();
        // An empty code does nothing. The lookup runs in the background, and its result comes back
        // through success or exception.
        if (code != null && !code.isEmpty()) {
            BackgroundOperation.runBackground(new BackgroundOperation<Boolean>() {
                @Override
                public Boolean run() throws Exception {
                    return loyaltyMan.findClientByCode(code);
                }

                @Override
                public void success(Boolean isClientFound) {
                    Main.logger.debug("Success, client is found {}", isClientFound);
                    if (isClientFound) {
                        updateBonusUserPanel();
                    } else {
                        labelPromoWarning.setText(TextResources.getString("promo.coupon.client.not.found"));
                        labelPromoWarning.setVisible(true);
                    }
                }

                @Override
                public void exception(Exception e) {
                    Main.logger.error("Exception {}", e.getLocalizedMessage());
                }
            });
        }
    }

    @Override
    public void showScreen(PaymentContext context) {
        super.showScreen(context);
        labelChosenCoupon.setSelected(true);
        labelChosenCoupon.setText(TextResources.getString("captions.coupon.yours"));
        inputClientCardID.setSelected(false);

        // When loyalty is disabled, the panels keep their current visibility. Otherwise the
        // payment data is hidden until a client signs in.
        if (loyaltyMan.isLoyaltyEnabled()) {
            if (loyaltyMan.getCurrentClient() != null) {
                updateBonusUserPanel();
            } else {
                panelPaymentData.setVisible(false);
            }
        }

        // Clears the code entry and disables its enter button so each visit starts blank.
        textFieldDigitalCode.setText("");
        panelBtnEnter.setEnabled(false);
        labelPromoWarning.setVisible(false);
    }

}
