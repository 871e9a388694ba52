/*
 * Drives a kiosk screen that shows three numbered steps. It picks a one-fridge or many-fridge
 * version of step one from the account's fridge count, and enables the step panels as the basket
 * fills. The basket model reports changes through modelDataChanged, which feeds a command into
 * actionPerformed; actionPerformed turns commands into step flags and copies those flags onto the
 * panels' enabled state. The two nested Border classes paint behind panels and buttons and choose
 * what to draw from the component's enabled state, so toggling a panel's enabled flag also
 * switches its step image.
 */
package net.garvetra.tso.ui.screens;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.border.Border;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.screens.context.BasketContext;
import net.garvetra.tso.ui.screens.context.MainScreenContext;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.TrustContext;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

@UiTsoPanel("screen.minimarket.trust")
public class MiniMarketTrustScreen extends BaseScreen<TrustContext> implements MainFrame.ServiceMenuListener,
        ActionListener, ModelDataListener {
    /**
     * Number of fridges on the account. It starts at 1 and is replaced in the constructor, where
     * exactly 1 selects the single-fridge step-one panel and any other value selects the
     * many-fridge panel.
     */
    protected int FRIDGE_LOCK_COUNT = 1;
    @UiPanelComponent(id = "btn.return.catalog")
    protected UiButton btnReturnCatalog;
    @UiPanelComponent(id = "panel.step.1.for.one")
    protected TsoPanel panelStep1One;
    @UiPanelComponent(id = "panel.step.1.for.many")
    protected TsoPanel panelStep1Many;
    @UiPanelComponent(id = "panel.step.2")
    protected TsoPanel panelStep2;
    @UiPanelComponent(id = "panel.step.3")
    protected TsoPanel panelStep3;
    @UiAutowire
    private PosConfiguration config;
    @UiAutowire
    private VendingManager vendingManager;
    /**
     * Step flags. showScreen sets them, commands only ever switch them on, and actionPerformed
     * copies each one onto the matching panels' enabled state.
     */
    protected boolean isFirstStepEnabled = false;
    protected boolean isSecondStepEnabled = false;
    protected boolean isThirdStepEnabled = false;
    protected UiResources resources = UiResources.getInstance();
    @UiModel
    protected BasketModel basket;

    public MiniMarketTrustScreen(TsoScreen screen) {
        super(screen);
        this.inactivityGoHomePeriod = 0;
        // config, basket and the component fields must already be set when this body runs,
        // otherwise these calls fail with NullPointerException.
        FRIDGE_LOCK_COUNT = config.getAccount().getFridgeCount();
        // Registers this screen so that basket changes reach modelDataChanged.
        basket.addModelDataListener(this);
        UiLabel btnLanguage = (UiLabel) getById("header.btn_language");
        String lng = config.getMainLanguage();
        // The icon name comes from the lower-cased main language; for example "EN" loads
        // "icon_flag_en".
        btnLanguage.setImageIcon(UiResources.getInstance().loadImage("icon_flag_" + lng.toLowerCase()));
        btnLanguage.repaint();
        btnLanguage.addActionListener(e -> navigator.showPopup("popup.languages"));
        if (FRIDGE_LOCK_COUNT == 1) {
            panelStep1Many.setVisible(false);
            panelStep1One.setVisible(true);
        } else {
            panelStep1One.setVisible(false);
            panelStep1Many.setVisible(true);
        }
        // The catalog button shows only when vending is enabled or a coffee maker is installed.
        btnReturnCatalog.setVisible(vendingManager.isVendingEnabled() || coffeeMaker.isInstalled());
        btnReturnCatalog.addActionListener(e -> {
            navigator.navigateTo(TsoScreen.main, new MainScreenContext());
        });
    }

    /**
     * Unlike the TsoScreen constructor, this one also runs initScreen once construction completes,
     * so the step borders and the catalog button's round border are set only on this path.
     */
    public MiniMarketTrustScreen() {
        this(TsoScreen.miniMarketTrust);
        initScreen();
    }

    public void initScreen() {
        panelStep1One.setBorder(new BackgroundStepNumberBorder(resources.loadImage("symbol_1"),
                resources.loadImage("symbol_1_l")));
        panelStep1Many.setBorder(new BackgroundStepNumberBorder(resources.loadImage("symbol_1"),
                resources.loadImage("symbol_1_l")));
        // Step two's number image is drawn 80 pixels below its centred position; the other steps
        // use no offset.
        panelStep2.setBorder(new BackgroundStepNumberBorder(80, resources.loadImage("symbol_2"),
                resources.loadImage("symbol_2_l")));
        panelStep3.setBorder(new BackgroundStepNumberBorder(resources.loadImage("symbol_3"),
                resources.loadImage("symbol_3_l")));

        btnReturnCatalog.setOpaque(true);
        btnReturnCatalog.setBorderPainted(true);
        btnReturnCatalog.setBorder(CustomBordersFactory.createRoundBorder(Color.decode("#F2F2F2"), 15, 1));
    }

    @Override
    public void showScreen(TrustContext context) {
        super.showScreen(context);
        // Steps one and two start enabled, and step three only if basketModel is non-empty. With
        // items in the basket, the "openedFridge" command first reapplies every flag to all four
        // panels, and the explicit calls below then run.
        isFirstStepEnabled = true;
        isSecondStepEnabled = true;
        isThirdStepEnabled = !basketModel.isEmpty();
        if (!basket.isEmpty()) {
            actionPerformed(new ActionEvent(0, 0, "openedFridge"));
        }
        panelStep1One.setEnabled(isFirstStepEnabled);
        // Step two's panel follows the basket here rather than isSecondStepEnabled, so an empty
        // basket disables it even though the flag was just set true.
        panelStep2.setEnabled(!basket.isEmpty());
        panelStep3.setEnabled(isThirdStepEnabled);
    }

    @Override
    public TrustContext getCurrentContext() {
        return null;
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

    /**
     * Barcode listening is the one feature among these overrides that this screen keeps on.
     */
    @Override
    protected boolean isBarcodeListener() {
        return true;
    }

    @Override
    public void modelDataChanged(ModelChangedEvent e) {
        // Only change code 1 is handled, and every other code is ignored. With a non-empty basket,
        // step three is switched on first. Then, unless quick-buy is configured, the screen
        // leaves: to the market basket when neither a coffee maker nor vending is present,
        // otherwise to the main screen.
        switch (e.getWhatChanged()) {
            case 1:
                if (!basket.isEmpty()) {
                    actionPerformed(new ActionEvent(0, 0, "scannedItems"));
                    if (!config.getCoffeeMaker().isQuickBuyProcess()) {
                        if (!coffeeMaker.isInstalled() && !vendingManager.isVendingEnabled()) {
                            navigator.navigateTo(TsoScreen.basketForMarket, new BasketContext());
                        } else {
                            navigator.navigateTo(TsoScreen.main, new MainScreenContext());
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void enterServiceMenu() {
        navigator.navigateTo(TsoScreen.serviceMenuAccess, new NullContext());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Commands only switch flags on. Unknown commands change nothing but still reapply all
        // four panels, so any call resyncs the panels with the flags. For example, "scannedItems"
        // sets step three, then every panel is enabled or disabled from the current flags.
        switch (e.getActionCommand()) {
            case "authorized":
                isFirstStepEnabled = true;
                break;
            case "openedFridge":
                isSecondStepEnabled = true;
                break;
            case "scannedItems":
                isThirdStepEnabled = true;
                break;
        }
        panelStep1One.setEnabled(isFirstStepEnabled);
        panelStep1Many.setEnabled(isFirstStepEnabled);
        panelStep2.setEnabled(isSecondStepEnabled);
        panelStep3.setEnabled(isThirdStepEnabled);
    }

    /**
     * Paints a rounded bar split at currentWidth percent of the width: the left part in
     * currentColor and the rest in red. A disabled component gets one full bar in the disabled
     * colour.
     */
    public static class BtnRedBlueBorder implements Border {

        private int currentWidth = 100;
        private Color red = Color.decode("#EB5757");
        private Color blue = Color.decode("#5490EC");
        private Color green = Color.decode("#5CBC4D");
        private Color disabledBlue = Color.decode("#88c4ff");
        private Color currentColor = blue;

        public BtnRedBlueBorder(Color currentColor) {
            this.currentColor = currentColor;
            // A custom colour also brightens into its own disabled colour, replacing the fixed
            // light blue.
            disabledBlue = currentColor.brighter();
        }

        public BtnRedBlueBorder() {
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (c.isEnabled()) {
                g2d.setColor(currentColor);
                // For width 200 and currentWidth 40, the coloured part spans 0 to 80, and the red
                // part starts at x 80 and is drawn with the full width of 200. Values above 100
                // make the coloured part wider than the component.
                g2d.fillRoundRect(0, 0, width * currentWidth / 100, height, 5, 5);
                g2d.setColor(red);
                g2d.fillRoundRect(width * currentWidth / 100, 0, width, height, 5, 5);
            } else {
                g2d.setColor(disabledBlue);
                g2d.fillRoundRect(0, 0, width, height, 5, 5);
            }
        }

        @Override
        public Insets getBorderInsets(Component c) {
            return CustomBordersFactory.zeroInsets;
        }

        @Override
        public boolean isBorderOpaque() {
            return false;
        }

        public int getCurrentWidth() {
            return currentWidth;
        }

        public void setCurrentWidth(int currentWidth) {
            this.currentWidth = currentWidth;
        }
    }

    /**
     * Draws a step-number image at x 70, vertically centred on the panel and moved by yOffset. It
     * picks the enabled or disabled image from the panel's enabled state and fills nothing else,
     * which is why isBorderOpaque returns false.
     */
    public static class BackgroundStepNumberBorder implements Border {
        Image imageEnabled;
        Image imageDisabled;
        int yOffset = 0;

        public BackgroundStepNumberBorder(Image imageEnabled, Image imageDisabled) {
            this.imageEnabled = imageEnabled;
            this.imageDisabled = imageDisabled;
        }

        public BackgroundStepNumberBorder(int yOffset, Image imageEnabled, Image imageDisabled) {
            this.imageEnabled = imageEnabled;
            this.imageDisabled = imageDisabled;
            this.yOffset = yOffset;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (c.isEnabled()) {
                // For height 300, an image 100 pixels tall and yOffset 80, y is 150 - 50 + 80 =
                // 180. Image.getHeight returns -1 while the height is unknown, and that then
                // shifts nothing, because -1 / 2 is 0 in integer division.
                g2d.drawImage(imageEnabled, 70, height / 2 - imageEnabled.getHeight(null) / 2 + yOffset, null);
            } else {
                g2d.drawImage(imageDisabled, 70, height / 2 - imageEnabled.getHeight(null) / 2 + yOffset, null);
            }
        }

        @Override
        public boolean isBorderOpaque() {
            return false;
        }

        @Override
        public Insets getBorderInsets(Component c) {
            return CustomBordersFactory.zeroInsets;
        }
    }
}
