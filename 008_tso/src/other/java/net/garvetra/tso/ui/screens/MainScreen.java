/*
 * Runs the home screen: a scrollable provider grid with left and right buttons, a cashier-menu
 * button, and a carousel. The carousel is advanced by the inactivity timer only between showScreen
 * and leaveScreen. The scroll position is saved as the screen context and restored when the screen
 * is shown again. Exiting the screen is refused, barcode input is accepted, and the service-menu
 * entry works only in kiosk mode.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiCarouselPanel;
import net.garvetra.tso.ui.components.UiScrollGridPanel;
import net.garvetra.tso.ui.screens.context.MainScreenContext;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.ServiceMenuContext;

public class MainScreen extends BaseScreen<MainScreenContext> implements MainFrame.ServiceMenuListener {

    private ContentManager contentManager;

    /**
     * A field initializer runs after the base constructor, so getPanel can already be used here;
     * the grid is captured once.
     */
    private UiScrollGridPanel provGrid = (UiScrollGridPanel) getPanel("prov_grid.grid");
    private CarouselShifter carouselShifter;

    @UiAutowire
    private VendingManager vendingManager;

    @UiAutowire
    private PaysManager paysManager;

    public MainScreen() {
        super(UiResources.getPanel("screen.main"), TsoScreen.main);

        ((UiButton) getById("prov_grid.left")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                provGrid.scrollLess();
            }
        });

        ((UiButton) getById("prov_grid.right")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                provGrid.scrollMore();
            }
        });

        ((UiButton) getById("btn.info")).addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.navigateTo(TsoScreen.information, new NullContext());
            }
        });

        ((UiButton) getById("btn.cashierMenu")).addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.navigateTo(TsoScreen.cashierDashboard,
                        new ServiceMenuContext(paysManager.getCurrentEmployee()));
            }
        });

        // In kiosk mode the cashier button is hidden, and the service menu is reached through
        // enterServiceMenu instead.
        if (config.getRunMode() == XmlRunMode.kiosk) {
            getById("btn.cashierMenu").setVisible(false);
        }

        // The info button is always hidden, although its listener above stays attached.
        getById("btn.info").setVisible(false);

        contentManager = Main.findService(ContentManager.class);

        // Created last; it looks up the carousel panel on construction.
        carouselShifter = new CarouselShifter();
    }

    @Override
    protected boolean canExitFromScreen() {
        return false;
    }

    @Override
    public void showScreen(MainScreenContext context) {
        super.showScreen(context);
        // The grid is reset first and then moved to the saved position only when a context is
        // given; a null context leaves it at the reset position.
        provGrid.reset();
        if (vendingManager.isVendingEnabled()) {
            // Vending items are recalculated before the content refresh, and only when vending is
            // enabled.
            vendingManager.recalcVendingItems();
            contentManager.refreshMainScreen();
        }
        // -1 has every bit set, so any listener that tests a single bit of the change mask sees it
        // as changed.
        MainFrame.findModel("main.grid").fireModelChanged(-1);
        if (context != null) {
            provGrid.setScrollPosition(context.getScrollPosition());
        }
        // Registered with a 5000 ms delay on every show; leaveScreen removes it, so the carousel
        // does not move while another screen is showing.
        inactivityTimer.addTimer(5000L, true, carouselShifter);
    }

    @Override
    public void leaveScreen() {
        super.leaveScreen();
        inactivityTimer.removeTimer(carouselShifter);
    }

    @Override
    public MainScreenContext getCurrentContext() {
        return new MainScreenContext(
                ((UiScrollGridPanel) getPanel("prov_grid.grid")).getScrollPosition());
    }

    @Override
    protected boolean isBarcodeListener() {
        return true;
    }

    @Override
    public void enterServiceMenu() {
        if (config.getRunMode() != XmlRunMode.kiosk) {
            return;
        }
        // Going home first means that leaving the service access screen lands on the main screen.
        navigator.navigateHome();
        navigator.navigateTo(TsoScreen.serviceMenuAccess, new NullContext());
    }

    private class CarouselShifter implements ActionListener {

        private UiCarouselPanel carousel;

        public CarouselShifter() {
            this.carousel = (UiCarouselPanel) getPanel("main.carousel");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // This is the enclosing screen's visibility; a tick while the screen is hidden does
            // nothing.
            if (isVisible()) {
                carousel.scrollRight();
            }
        }
    }
}
