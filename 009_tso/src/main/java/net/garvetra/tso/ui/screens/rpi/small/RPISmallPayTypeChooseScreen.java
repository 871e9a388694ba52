/*
 * Builds the small-screen payment-type chooser where a signed-in loyalty client spends cashback
 * points with a custom-drawn slider. showScreen checks the loyalty state and calls
 * updateBonusUserPanel, which copies the client's contact data into the payment context, shows the
 * authorized panels and calls setPoints. setPoints takes the order amount from the context and the
 * point balance from the loyalty manager, finds how many points may be spent, and sets the
 * slider's maximum, value and extent. The slider's listener turns each value back into points for
 * the label and the basket. The nested SliderLoyaltyModel repeats this logic as pages of a flip
 * view, with a scale of 100 where the screen uses 10000.
 */
package net.garvetra.tso.ui.screens.rpi.small;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.text.NumberFormat;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSliderUI;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.main.XmlIBonusExtraConfig;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.LoyaltySettingsResponse;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiScrollGridPanel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultFlipModel;
import net.garvetra.tso.ui.screens.BasePayTypeChooseScreen;
import net.garvetra.tso.ui.screens.common.WelcomeExistingUserDefault;
import net.garvetra.tso.ui.screens.context.PaymentContext;
import net.garvetra.tso.ui.screens.dialogs.AuthByShortCodeDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

public class RPISmallPayTypeChooseScreen extends BasePayTypeChooseScreen {

    /**
     * Clicking this label opens the short-code dialog; the listener is added in initCouponInfo.
     */
    @UiPanelComponent(id = "label.use.short.code")
    UiLabel labelUseShortCode;


    @UiPanelComponent(id = "panel.coupons")
    private TsoPanel panelCoupons;

    @UiPanelComponent(id = "list.client.coupons")
    private UiScrollGridPanel panelClientCoupons;

    @UiPanelComponent(id = "panel.bonuses")
    TsoPanel panelBonuses;

    @UiPanelComponent(id = "label.cashback.points")
    UiLabel labelPoints;

    @UiPanelComponent(id = "label.cashback.point.to.pay")
    UiLabel labelPointToPay;

    @UiPanelComponent(id="panel.slider")
    TsoPanel panelSlider;

    /**
     * Built once in the constructor and reconfigured by setPoints each time the client panel is
     * refreshed.
     */
    JSlider slider;




    public RPISmallPayTypeChooseScreen() {

        // getByIdWithNull lets layouts without a client-card panel skip the visibility setting.
        JComponent panelClientCard = getByIdWithNull("panel.client_card");
        if(panelClientCard != null)
            panelClientCard.setVisible(config.isUseCardClientID());


         // Value 20, extent 1 and range 0–100 last only until setPoints replaces maximum, value
         // and extent with figures from the order.
         DefaultBoundedRangeModel model = new DefaultBoundedRangeModel(20,1,0,100);

         slider = new JSlider(model);
         BasicSliderUI ui = getBasicSliderUi(slider);
         // slider value holds points scaled by 10000
         slider.addChangeListener(e -> {

             labelPointToPay.setText(formatter.format(slider.getValue()/10000.0));
             labelPointToPay.repaint();
             // Sends the chosen points on while the thumb moves, so the amount to pay follows the
             // slider.
             updateBasketAmount(new Double(slider.getValue()/10000.0));
         });

        slider.setUI(ui);
        slider.setBackground(Color.white);
        slider.enableInputMethods(true);

        panelSlider.add(slider, "grow, push, hmin 40");

        // setPoints and setZeroForSlider read the current client, so they run here only when a
        // client is already known.
        if(this.loyaltyMan.getCurrentClient() != null){

            setZeroForSlider(slider);
            setPoints(this.loyaltyMan.getCurrentClient(), labelPoints, slider, labelPointToPay);
        }


    }



    /**
     * Returns a UI that paints a rounded grey or pink track, fills the part up to the current
     * value in green and draws an image as the thumb.
     */
    protected static BasicSliderUI getBasicSliderUi(JSlider slider) {
        return new BasicSliderUI(slider) {

             private Color trackColor    = Color.decode("#EDEDED");
             private Color trackDisabledColor    = Color.decode("#FFA4AF");
             private Color trackGreenColor    = Color.decode("#5CBC4D");
             BufferedImage thumb = UiResources.getInstance().loadImage("icon_slider_track");

            @Override
            protected void calculateThumbSize() {
                // BasicSliderUI lays out the track and thumb travel from this rectangle, so a
                // fixed 90x90 thumb keeps the same layout at any slider size.
                thumbRect.setSize(90,90);
            }

            @Override
            public void paintTrack(Graphics g) {
                Graphics2D g2d = (Graphics2D)g;

                Rectangle t = trackRect;
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setStroke(new BasicStroke(2.0f));
                //Рисуем весь трек

                if(this.slider.isEnabled()){
                    g2d.setColor(trackColor);
                }
                else{
                    g2d.setColor(trackDisabledColor);
                }
                // Only the width follows trackRect; the position (25,35), height 12 and 8px corner
                // arcs are fixed in component coordinates.
                g2d.fillRoundRect(25, 35, t.width, 12,8,8);
                //Рисуем заполненую зеленым.
                g2d.setColor(trackGreenColor);
                // Fill fraction is value over maximum; with maximum 25020 and value 25000 the
                // green bar covers 0.9992 of the width, so a nonzero extent keeps it just short of
                // full.
                double filledTrack = this.slider.getValue()*1.0 / this.slider.getMaximum();
                g2d.fillRoundRect(25, 35, (int)(t.width*filledTrack), 12,8,8);




            }

            @Override
            public void paintThumb(Graphics g) {
                Graphics2D g2d = (Graphics2D)g;
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                //Рисуем потом ползунок
                Rectangle t = thumbRect;
                // The image keeps its own size and is drawn 10px above the thumb rectangle's top.
                g2d.drawImage(thumb, null, t.x, t.y - 10);



            }
        };
    }

    @Override
    protected void initCouponInfo() {

         XmlIBonusExtraConfig ibonusConfig = config.getConfig().getiBonusExtraConfig();
        String row1 = ibonusConfig.getTextBlock2Row1();
        // Row 1 is filled only when it has a %s slot and a registration bonus exists; intValue
        // drops the fraction, so 150.7 with "GET %s" gives "GET 150" plus the currency symbol, in
        // upper case.
        if(row1 != null && row1.contains("%s") && this.loyaltyMan.getRegistrationBonus() != null){

           if(this.loyaltyMan.getRegistrationBonus().amount != null){
               String gift = String.format(row1, this.loyaltyMan.getRegistrationBonus().amount.intValue());
               gift += " " + this.loyaltyMan.getCurrencySymbol();
               labelGift1.setText(gift.toUpperCase());
           }
           else{
               labelGift1.setVisible(false);
           }

        }

        String row2 = ibonusConfig.getTextBlock2Row2();

        if(row2 != null && row2.contains("%s") && this.loyaltyMan.getNewCustomerLoyalty() != null){

            LoyaltySettingsResponse.Coupon newCustomerBonus = this.loyaltyMan.getNewCustomerLoyalty();

            // A null amount hides the whole second-gift panel, and the amount and percentage types
            // each get their own text; any other cashback type leaves labelGift2 as it was.
            if(newCustomerBonus.amount == null){
                getById("panel.second.gift").setVisible(false);
            }
            else if(newCustomerBonus.cashBackType == LoyaltySettingsResponse.CashBackType.amount)
                labelGift2.setText("+ " + newCustomerBonus.amount.intValue() + "кэшбэк");
            else if(newCustomerBonus.cashBackType == LoyaltySettingsResponse.CashBackType.percentage)
                labelGift2.setText("+ " + newCustomerBonus.amount.intValue() +"% кэшбэк");

        }

        // Without a scanner the caption loses its first four characters; substring(4) throws if
        // the localized text is shorter than four.
        if(!config.getAccount().isUseScanner())
            labelUseShortCode.setText(TextResources.getString("captions.loyal.entry.short.code").substring(4));

        labelUseShortCode.addActionListener(e->{
            // The client is checked only after the dialog reports success, since a successful
            // short-code login is what sets the current client.
            if (AuthByShortCodeDialog.getAuthByShortCodeDialog().showModal() && (this.loyaltyMan.getCurrentClient() != null)) {
                updateBonusUserPanel();
            }

        });
    }

    @Override
    public void showScreen(PaymentContext context) {
        super.showScreen(context);

        // With loyalty disabled neither branch runs, and the panels stay as super.showScreen left
        // them.
        if (this.loyaltyMan.isLoyaltyEnabled()) {
            if (this.loyaltyMan.getCurrentClient() != null) {

                updateBonusUserPanel();
            } else {
                panelPaymentData.setVisible(false);

            }
        }
    }


    @Override
    public void updateBonusUserPanel() {

        // Needs a current client, since its fields are read without a check; every caller shown
        // here checks it first.
        context.setLoyaltyPhone(this.loyaltyMan.getCurrentClient().phone);
        context.setReceiptEmail(this.loyaltyMan.getCurrentClient().email);
        panelNoIBonus.setVisible(false);
        panelIBonusExist.setVisible(false);
        panelAuthorized.setVisible(true);

        panelPaymentData.setVisible(true);

        // The slider is reset first and then set up again from the current order and balance.
        setZeroForSlider(slider);
        setPoints(this.loyaltyMan.getCurrentClient(), labelPoints, slider, labelPointToPay);

        showUserData((TsoPanel)getById("panel.user.data"), this.loyaltyMan.getCurrentClient());

        // The coupons panel is shown only when the client has at least one coupon, and the list
        // goes back to its first entry.
        panelCoupons.setVisible((this.loyaltyMan.getCurrentClient().coupons.size() > 0 )?true:false);
        panelClientCoupons.scrollTo(0);


    }




    ///////////////////////////////////////////
    //Логика работы внутри панели с Баллами
    ///////////////////////////////////////////////

    //устанавливает финальное значение для оплаты.
    protected void setPoints(LoyaltyManager.CurrentLoyaltyClient client, UiLabel labelPoints, JSlider slider, UiLabel labelPointToPay){

         // Nothing changes when loyalty is off, so the slider keeps its last state.
         if(!this.loyaltyMan.isLoyaltyEnabled())
             return;

         Double points = client.getPoints().doubleValue();

         // In debug mode the balance is fixed at 600, whatever the account holds.
         if(PosConfiguration.isDebug())
             points = 600.0;

         labelPoints.setText(""+points);
         labelPoints.revalidate();
         labelPoints.repaint();


        // The order amount must be positive; otherwise, the slider is zeroed.
        if(context.getAmount().compareTo(BigDecimal.ZERO) > 0){

            Double amount = context.getAmount().doubleValue();
            Double pointToPay = 0.0;

            // The first-order promo applies only when it is enabled, has a positive per-order cap,
            // and the client is flagged new with a positive totalAmount.
            boolean isFirstPromoOffer = config.getPromoOffer().isFirstOrderUsePoints() && config.getPromoOffer().getMaxPointsForOrder() > 0
           && client.isNewUser && client.totalAmount > 0;


            if(isFirstPromoOffer){
                // Under the promo the spend is the smaller of the order amount and the per-order
                // cap, and the point balance is not consulted.
                pointToPay = Math.min(amount.doubleValue(), config.getPromoOffer().getMaxPointsForOrder());
            }
            else{
                // Otherwise the balance is capped by a share of the order: amount 500, balance 300
                // and maxBonusPayPercent 0.5 give min(300, 250) = 250.
                pointToPay = Math.min(points.doubleValue(),  amount.doubleValue()*maxBonusPayPercent);
            }

            // Points count as the full payment only when the promo covers the whole amount, for
            // example amount 300 with cap 500 gives pointToPay 300, which equals the amount.
            payListModel.setUsePoints(isFirstPromoOffer && amount.equals(pointToPay));


            int extent = 20;

            // Below 10000 points no extent is used, so 250 points gives maximum 2,500,000, value
            // 2,500,000 and extent 0.
            if(pointToPay < 10000){
                extent = 0;
            }


             // Under the promo the slider is disabled, so the promo amount cannot be changed.
             slider.setEnabled(!isFirstPromoOffer);
            // The maximum is set before the value, so the scaled value stays within range; the int
            // cast truncates any digits beyond the fourth decimal.
            slider.setMaximum((int) (pointToPay*10000) + extent);
            slider.setValue((int) (pointToPay*10000));
            slider.setExtent(extent);


            labelPointToPay.setText(formatter.format(pointToPay));
            // Sets the basket from the unrounded pointToPay after the listener has already run
            // with the truncated slider values.
            updateBasketAmount(pointToPay);

        }
        else
            fillSliderWithZero(slider);



        // A zero balance zeroes the slider even after a positive order set it up.
        if(points == 0.){ //нулевой бонусный счет
            fillSliderWithZero(slider);
        }

        slider.repaint();

    }






    /**
     * Flip-view model whose page 0 builds a points slider inside the bonuses panel and whose page
     * 1 shows the client's data, each inside a rounded border.
     */
    public static class SliderLoyaltyModel extends DefaultFlipModel implements ActionListener, ModelDataListener, WelcomeExistingUserDefault {

        private static final String PANEL_SLIDER = "panel.slider";
        private static final String LABEL_CASHBACK_POINT_TO_PAY = "label.cashback.point.to.pay";
        private static final String LABEL_CASHBACK_POINTS = "label.cashback.points";
        private static final String PANEL_USER_DATA_BORDER = "panel.user.data.border";
        private static final String PANEL_BONUSES = "panel.bonuses";
        private static final String PANEL_USER_DATA = "panel.user.data";
        private static final String PANEL_COUPONS = "panel.coupons";
        LoyaltyManager loyaltyMan;
        PosConfiguration config;


        PaymentContext context;
        BasketModel basketModel;
        TypesListModel payListModel;
        BasketModel.AmountForPayModel mountForPayModel;

        /**
         * One border instance is applied to every page this model prepares.
         */
        Border roundBorder = CustomBordersFactory.createRoundBorder(Color.decode("#D8D8D8"), 45, 1, 15);


        /**
         * The context is not set here; setContext must run before page 0 is prepared for a known
         * client, because setPoints reads the order amount from it and updateBasketAmount writes
         * to it.
         */
        public SliderLoyaltyModel(BasketModel basketModel, TypesListModel payListModel, BasketModel.AmountForPayModel mountForPayModel) {

            this.loyaltyMan = Main.findService(LoyaltyManager.class);
            this.config = Main.findService(PosConfiguration.class);
            this.basketModel = basketModel;
            this.payListModel = payListModel;
            this.mountForPayModel = mountForPayModel;

        }

        @Override
        public void preFetchPage(int nItemFrom, int nItemTo) {

        }

        @Override
        public int getTotalItems() {
            // Reports two pages to the flip view.
            return 2;
        }

        @Override
        public void prepareComponent(int nItem, UiComponent component) {


            // Every page is the same panel type holding the bonuses, coupons and user-data
            // sections; each case shows one section and hides the others.
            TsoPanel panel = (TsoPanel) component;

            switch (nItem){
                case 0:

                    TsoPanel panelBonuses = (TsoPanel) panel.getById(PANEL_BONUSES);
                    panelBonuses.setVisible(true);
                    panelBonuses.setBorder(roundBorder);

                    UiLabel labelPoints = (UiLabel) panelBonuses.getById(LABEL_CASHBACK_POINTS);
                    UiLabel labelPointToPay = (UiLabel)panelBonuses.getById(LABEL_CASHBACK_POINT_TO_PAY);
                    TsoPanel panelSlider = (TsoPanel) panelBonuses.getById(PANEL_SLIDER);


                    // Each time page 0 is prepared it gets a new slider; the initial model holds
                    // only until setPoints runs.
                    DefaultBoundedRangeModel model = new DefaultBoundedRangeModel(20,1,0,100);

                    JSlider slider = new JSlider(model);
                    BasicSliderUI ui = RPISmallPayTypeChooseScreen.getBasicSliderUi(slider);
                    // slider value holds points scaled by 100
                    slider.addChangeListener(e -> {
                        labelPointToPay.setText(formatter.format(slider.getValue()/100.0));
                        labelPointToPay.repaint();
                        // Resolves to this model's updateBasketAmount, which writes the context
                        // and the basket.
                        updateBasketAmount(new Double(slider.getValue()/100.0));
                    });

                    slider.setUI(ui);
                    slider.setBackground(Color.white);
                    slider.enableInputMethods(true);

                    panelSlider.add(slider, "grow, push, hmin 40");

                    if(this.loyaltyMan.getCurrentClient() != null){

                        setZeroForSlider(slider);
                        setPoints(loyaltyMan.getCurrentClient(), labelPoints, slider, labelPointToPay);
                    }

                    // The coupons and user-data sections are hidden so that only the bonuses
                    // appear on this page.
                    panel.getById(PANEL_COUPONS).setVisible(false);
                    panel.getById(PANEL_USER_DATA).setVisible(false);
                    break;

                case 1:

                    panel.getById(PANEL_BONUSES).setVisible(false);
                    panel.getById(PANEL_COUPONS).setVisible(false);

                    panel.getById(PANEL_USER_DATA).setVisible(true);
                    panel.getById(PANEL_USER_DATA_BORDER).setBorder(roundBorder);
                    // The user-data section is shown even without a client, but it is filled only
                    // when one exists.
                    if (this.loyaltyMan.getCurrentClient() != null) {
                        showUserData((TsoPanel)panel.getById(PANEL_USER_DATA), this.loyaltyMan.getCurrentClient());

                    }
                    break;

                case 2:
                    panel.getById(PANEL_BONUSES).setVisible(false);

                    panel.getById(PANEL_COUPONS).setVisible(true);
                    panel.getById(PANEL_COUPONS).setBorder(roundBorder);
                    panel.getById(PANEL_USER_DATA).setVisible(false);
                    break;

            }


        }


        /**
         * new BigDecimal(double) keeps the exact binary value of the double, so 0.1 is not stored
         * as exactly 0.1; the context and the basket get equal values.
         */
        protected void updateBasketAmount(Double pointToPay){
            context.setBonusAmount(new BigDecimal(pointToPay));
            basketModel.setBonusAmount(new BigDecimal(pointToPay));
            // Tells the amount-to-pay model that its data changed, passing null as the event.
            mountForPayModel.modelDataChanged(null);
        }


        ///////////////////////////////////////////
        //Логика работы внутри панели с Баллами
        ///////////////////////////////////////////////

        //устанавливает финальное значение для оплаты.
        protected void setPoints(LoyaltyManager.CurrentLoyaltyClient client, UiLabel labelPoints, JSlider slider, UiLabel labelPointToPay){

            if(!loyaltyMan.isLoyaltyEnabled())
                return;

            Double points = client.getPoints().doubleValue();

            if(PosConfiguration.isDebug())
                points = 600.0;

            labelPoints.setText(""+points);
            labelPoints.revalidate();
            labelPoints.repaint();


            if(context.getAmount().compareTo(BigDecimal.ZERO) > 0){

                Double amount = context.getAmount().doubleValue();
                Double pointToPay = 0.0;

                boolean isFirstPromoOffer = config.getPromoOffer().isFirstOrderUsePoints() && config.getPromoOffer().getMaxPointsForOrder() > 0
                        && client.isNewUser && client.totalAmount > 0;


                if(isFirstPromoOffer){
                    pointToPay = Math.min(amount.doubleValue(), config.getPromoOffer().getMaxPointsForOrder());
                }
                else{
                    pointToPay = Math.min(points.doubleValue(), amount.doubleValue()*maxBonusPayPercent);
                }

                payListModel.setUsePoints(isFirstPromoOffer && amount.equals(pointToPay));


                int extent = 20;

                // Extent is dropped for small spends, so under 100 points the thumb can reach the
                // maximum.
                if(pointToPay < 100){
                    extent = 0;
                }


                // Under the promo the slider is disabled, so the promo amount cannot be changed.
                slider.setEnabled(!isFirstPromoOffer);
                slider.setMaximum((int) (pointToPay*100) + extent);
                slider.setValue((int) (pointToPay*100));
                slider.setExtent(extent);


                labelPointToPay.setText(formatter.format(pointToPay));
                updateBasketAmount(pointToPay);

            }
            else
                BasePayTypeChooseScreen.fillSliderWithZero(slider);



            // A zero balance zeroes the slider even after a positive order set it up.
            if(points == 0.){ //нулевой бонусный счет
                BasePayTypeChooseScreen.fillSliderWithZero(slider);
            }

            slider.repaint();

        }

        /**
         * On self-service without a scanned card the slider is zeroed unless the client is new and
         * the first-order points promo is on; it reads the current client without a check, so
         * callers must supply one.
         */
        public void setZeroForSlider(JSlider slider) {

            if(config.isYourselfService() && !loyaltyMan.isLoyaltyCardScanned()) {
                if ((!this.loyaltyMan.getCurrentClient().isNewUser && config.getPromoOffer().isFirstOrderUsePoints())
                        || !config.getPromoOffer().isFirstOrderUsePoints()) {
                    BasePayTypeChooseScreen.fillSliderWithZero(slider);
                }
            }
        }


        @Override
        public void updateComponentState(int nItem, UiComponent component) {

        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {

        }

        @Override
        public void actionPerformed(ActionEvent e) {

        }

        /**
         * Must be called before any page that reads or writes the payment context is prepared.
         */
        public void setContext(PaymentContext context) {
            this.context = context;
        }

        @Override
        public boolean isPhotoShow() {
            return false;
        }


        @Override
        public NumberFormat getNumberFormat() {

            return formatter;
        }


    }

}
