/*
 * Blocks the terminal in kiosk run mode by showing a full-screen background picture while any
 * block reason is recorded. Other code adds and removes reasons through the TerminalBlocker
 * methods, which share one set guarded by this object's monitor. Adding a reason only records it;
 * the switch to this screen happens later, when the inactivity timer calls actionPerformed and a
 * reason is still present. Removing the last reason returns to the home screen if this screen is
 * showing. preStartModule must run before startModule and before any reason or service-menu call,
 * since those read the configuration and timer it looks up.
 */
package net.garvetra.tso.ui.screens;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.core.InactivityTimer;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.TerminalBlocker;
import net.garvetra.tso.ui.AppScreen;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.ScreenContext;

/**
 * Экран блокировки терминала. Переходит на себя сам по таймеру бездействия,
 * если есть причины блокировки (только в режиме киоска).
 */
@SuppressWarnings("serial")
public class TerminalBlockerScreen extends JPanel implements AppScreen<ScreenContext>, 
    MainFrame.ServiceMenuListener, TerminalBlocker, ActionListener, AppModule {

    /**
     * Причины блокировки терминала
     */
    private Set<BlockReason> blockReasons = new HashSet<BlockReason>();

    /**
     * Таймер бездействия
     */
    private InactivityTimer inactivityTimer;
    
    /**
     * Конфигурация
     */
    private PosConfiguration config;
    
    /**
     * Фоновая картинка
     */
    private BufferedImage bgImage;

    public TerminalBlockerScreen() {
        super(new BorderLayout());
        // Placed in the centre of a BorderLayout, so the background component takes the whole
        // panel area.
        add(new BGComponent(),BorderLayout.CENTER);
    }

    @Override
    public synchronized void addBlockReason(BlockReason reason) {
        // Outside kiosk mode reasons are never recorded, so hasReasonsToBlock stays false and the
        // timer callback never blocks.
        if (config.getRunMode()!=XmlRunMode.kiosk)
            return;
        // A reason already present is ignored, so the log line is written once per reason.
        if (blockReasons.contains(reason))
            return;
        Main.logger.info("New block reason appeared: {}", reason);
        // Logged when the first reason arrives; the actual block waits for the next inactivity
        // timer callback.
        if (blockReasons.isEmpty())
            Main.logger.info("Terminal will be blocked shortly");
        blockReasons.add(reason);
    }

    @Override
    public synchronized void removeBlockReason(BlockReason reason) {
        // Same kiosk guard as addBlockReason; a reason not in the set is ignored.
        if (config.getRunMode()!=XmlRunMode.kiosk)
            return;
        if (!blockReasons.contains(reason))
            return;
        Main.logger.info("No more block reason: {}", reason);
        blockReasons.remove(reason);
        // During startup the reason is still dropped, but no navigation is attempted.
        if (Main.isStarting())
            return;
        if (blockReasons.isEmpty()) {
            // Navigation runs on the Swing event thread, and the current screen is checked there,
            // so home is only shown if the blocker screen is still the one displayed.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    ScreenNavigator navigator = Main.findService(ScreenNavigator.class);
                    if (navigator.getCurrentScreenType() == TsoScreen.blockerScreen) {
                        Main.logger.info("Unblocking terminal");
                        navigator.navigateHome();
                    }
                }
            });
        }
    }

    @Override
    public synchronized boolean hasReasonsToBlock() {
        return !blockReasons.isEmpty();
    }

    @Override
    public void preStartModule() {
        this.config = Main.findService(PosConfiguration.class);
        this.inactivityTimer = Main.findService(InactivityTimer.class);
    }

    @Override
    public void startModule() throws ConfigurationException {
        // Registers this screen with the inactivity timer using a 90000 interval; each firing
        // arrives in actionPerformed.
        inactivityTimer.addTimer(90000, true, this);
        try {
            // Loaded from the classpath root; a read failure is rethrown as a
            // ConfigurationException so module startup fails.
            bgImage = ImageIO.read(getClass().getResource("/malfunction.jpg"));
        }
        catch (IOException e)
        {
            throw new ConfigurationException(e);
        }
    }

    @Override
    public void stopModule() {
    }

    private class BGComponent extends JComponent
    {
        @Override
        protected void paintComponent(Graphics g) {
            // A zero-size component has nothing to paint.
            if (getWidth()<=0 || getHeight()<=0)
                return;
            // Stretches the whole source image onto the component's current bounds, so the
            // picture's aspect ratio is not kept.
            g.drawImage(bgImage, 0, 0, getWidth(), getHeight(), 0, 0, bgImage.getWidth(), bgImage.getHeight(), null);
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // No blocking is attempted while the application is still starting.
        if (Main.isStarting())
            return;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The set is checked under the same monitor as the add and remove methods, but the
                // lock is released before navigating, so navigation never runs while holding it.
                synchronized (TerminalBlockerScreen.this) {
                    if (blockReasons.isEmpty())
                        return;
                }
                ScreenNavigator navigator = Main.findService(ScreenNavigator.class);
                if (navigator.getCurrentScreenType()!=TsoScreen.blockerScreen) {
                    Main.logger.info("Blocking terminal");
                    // History is cleared before switching to the blocker screen; the null context
                    // is acceptable because showScreen ignores its argument.
                    navigator.clearHistory();
                    navigator.navigateTo(TsoScreen.blockerScreen, null);
                }
            }
        });
    }

    @Override
    public void enterServiceMenu() {
        // In kiosk mode a service menu request goes home first, then opens the password check
        // screen with an empty context; outside kiosk mode nothing happens here.
        if (config.getRunMode()!=XmlRunMode.kiosk)
            return;
        ScreenNavigator navigator = Main.findService(ScreenNavigator.class);
        if (navigator == null)
            return;
        navigator.navigateHome();
        navigator.navigateTo(TsoScreen.serviceMenuAccess, new NullContext());
    }

    @Override
    public void showScreen(ScreenContext context) {
    }

    @Override
    public ScreenContext getCurrentContext() {
        return null;
    }

    @Override
    public TsoScreen getScreenType() {
        return TsoScreen.blockerScreen;
    }

    @Override
    public void leaveScreen() {
    }
}
