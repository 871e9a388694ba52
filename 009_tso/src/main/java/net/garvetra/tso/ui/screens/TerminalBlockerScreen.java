/*
 * Shows a full-screen block while the shared TerminalBlockerService holds any block reason, and
 * goes back home once none remain. The service keeps its reasons in a set guarded by its own
 * monitor. The first reason starts a waiter thread that sleeps for 300 000 ms, and while that
 * thread is alive the inactivity-timer callback does not block. Once the waiter has ended and
 * reasons remain, the callback clears navigation history and opens this screen, unless this screen
 * or a DeniedBannerScreen is already showing. Removing the last reason navigates home if the
 * blocker screen is current.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.core.InactivityTimer;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.TerminalBlocker;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.TerminalBlockerNotifyRequest;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.ScreenContext;
import net.garvetra.tso.ui.utils.QRCreator;
import net.garvetra.tso.ui.utils.UiUtils;

/**
 * 
 * This screen is shown while the terminal has reasons to be blocked.
 * The blocking itself is delayed for a while after the first reason appears.
 * 
 */
@UiHeadlessScreen
public class TerminalBlockerScreen extends BaseScreen<TerminalBlockerScreen.TerminalBlockerContext>
		implements MainFrame.ServiceMenuListener, DeniedBannerScreen {

	@UiAutowire
	private PosConfiguration config;
	@UiAutowire
	private TerminalBlockerService blocker;

	@UiPanelComponent(id = "label.support.text")
	private UiLabel labelSupportText;
	@UiPanelComponent(id = "label.gift")
	private UiLabel labelGift;
	@UiPanelComponent(id = "icon.qr.gift")
	private UiLabel labelQRGift;

	@UiPanelComponent(id = "label.sorry.message")
	private UiLabel labelSorryMessage;

	public TerminalBlockerScreen() {
		// The coffeemachine run mode gets the kiosk support caption, and every other run mode gets
		// the cashier caption.
		super(UiResources.getPanel("screen.terminal.blocker"), TsoScreen.blockerScreen);

		if (config.getRunMode() == XmlRunMode.coffeemachine)
			labelSupportText.setText(TextResources.getString("captions.support.text.kiosk"));
		else
			labelSupportText.setText(TextResources.getString("captions.support.text.cashier"));
		// Without the New Year theme, the tree panel is hidden and the sorry label keeps the text
		// it has in the panel.
		if (config.getConfig().getMainScreenView().isNewYearTheme()) {
			labelSorryMessage.setText(TextResources.getString("text.ny.was.cool"));
		} else
			getById("panel.chr_tree").setVisible(false);
		labelGift.setText(config.getBlockerConfig().getSupportMessage());
		labelQRGift.setImageIcon(QRCreator.GIFT_FOR_APOLOGIES);

		// A tap on any control on the panel leaves the screen only when the service has no reasons
		// left, so while one reason remains a tap does nothing.
		UiUtils.setActionForControls(this, (e) -> {
			// no more reasons to block: go home
			if (!blocker.hasReasonsToBlock()) {
				navigator.navigateHome();

			}
		}, "");

		// The service-menu hotspot goes on label.logo of the second content-pane component, which
		// is checked to be a TsoPanel first so the cast cannot fail; with only one component, or
		// another type, no hotspot is set up.
		if (MainFrame.getInstance().getContentPane().getComponents().length > 1
				&& MainFrame.getInstance().getContentPane().getComponent(1) != null
				&& MainFrame.getInstance().getContentPane()
						.getComponent(1) instanceof net.garvetra.tso.ui.components.TsoPanel)
			UiUtils.setupServiceMenuPoint(
					(UiLabel) ((net.garvetra.tso.ui.components.TsoPanel) MainFrame.getInstance().getContentPane()
							.getComponent(1)).getById("label.logo"),
					this);
	}

	@Override
	public void showScreen(TerminalBlockerContext context) {
		super.showScreen(context);

		// Locking the service's monitor, the same one its synchronized methods use, keeps the
		// reason set from changing while it is turned into log text.
		synchronized (blocker) {
			Main.logger.debug("Terminal blocked, reason: " + blocker.blockReasons);
		}

		// The customer service info button is turned off here and turned back on in leaveScreen
		// before the base class leaves.
		MainFrame.getInstance().toggleCustomerServiceInfoBtn(false);
	}
	@Override
	protected boolean canExitFromScreen() {
		return false;
	}
	@Override
	public void leaveScreen() {
		MainFrame.getInstance().toggleCustomerServiceInfoBtn(true);
		super.leaveScreen();
	}

	@Override
	public void enterServiceMenu() {
		// open service menu only in yourself mode
		if (!config.isYourselfService())
			return;

		navigator.navigateTo(TsoScreen.serviceMenuAccess, new NullContext());
	}

	@Override
	public TsoScreen getScreenType() {
		return TsoScreen.blockerScreen;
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
	public TerminalBlockerContext getCurrentContext() {
		return this.context;
	}

	public static class TerminalBlockerService implements AppModule, TerminalBlocker, ActionListener {
		/**
		 * Set semantics keep each reason once, and every read or write goes through a method or
		 * block synchronized on the service.
		 */
		private Set<BlockReason> blockReasons = new HashSet<BlockReason>();
		@UiAutowire
		private InactivityTimer inactivityTimer;
		@UiAutowire(requiredOnStart = false)
		private TransactionManager transactionManager;
		@UiAutowire
		private PosConfiguration config;

		/**
		 * The delay before blocking is 1000 * 60 * 5 = 300 000 ms, five minutes.
		 */
		private int timeout = 1000 * 60 * 5;
		private Thread waiterTime;

		@Override
		public synchronized void addBlockReason(BlockReason reason) {
			// A duplicate reason changes nothing, not even the delay.
			if (blockReasons.contains(reason))
				return;

			Main.logger.info("New block reason appeared: {}", reason);

			if (blockReasons.isEmpty()) {
				Main.logger.info("Terminal will be blocked shortly");

			}

			blockReasons.add(reason);

			// A waiter starts only when none is running, so reasons added during the delay share
			// the first reason's countdown, while a reason added after the waiter ends starts a
			// new one. The waiter only sleeps; the blocking itself happens in actionPerformed.
			if (!(waiterTime != null && waiterTime.isAlive())) {
				waiterTime = new Thread(() -> {
					Main.logger.debug("Start waiting for 5 minutes");
					try {
						Thread.sleep(timeout);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Main.logger.debug("Stop waiting for 5 minutes");

				});
				waiterTime.start();
			}
		}

		@Override
		public synchronized void removeBlockReason(BlockReason reason) {
			if (!blockReasons.contains(reason))
				return;

			Main.logger.info("No more block reason: {}", reason);
			blockReasons.remove(reason);

			// During startup the reason is removed but no navigation happens.
			if (Main.isStarting())
				return;

			// Only removing the last reason unblocks, and only when the blocker screen is current,
			// so other screens are left alone.
			if (blockReasons.isEmpty()) {
				ScreenNavigator navigator = Main.findService(ScreenNavigator.class);
				if (navigator.getCurrentScreenType() == TsoScreen.blockerScreen) {
					Main.logger.info("Unblocking terminal");
					navigator.navigateHome();

				}
			}
		}

		@Override
		public synchronized boolean hasReasonsToBlock() {
			return !blockReasons.isEmpty();
		}

		@Override
		public void preStartModule() {
		}

		@Override
		public void startModule() throws ConfigurationException {
			// Registers this service with the inactivity timer at 1000L * 30 = 30 000 ms; that
			// timer is what calls actionPerformed.
			inactivityTimer.addTimer(1000L * 30, true, this);
		}

		@Override
		public void stopModule() {
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (Main.isStarting())
				return;

			// While the waiter is alive, blocking waits. For example, a reason added at 0 s takes
			// effect at the first callback after 300 s.
			if ((waiterTime != null && waiterTime.isAlive()))
				return;

			synchronized (this) {
				if (!hasReasonsToBlock())
					return;
			}

			ScreenNavigator navigator = Main.findService(ScreenNavigator.class);
			// A screen marked DeniedBannerScreen, such as the user manager, is never interrupted,
			// and clearing the history drops earlier screens before the blocker is opened.
			if (navigator.getCurrentScreenType() != TsoScreen.blockerScreen && !(MainFrame.getInstance().getCurrentScreen() instanceof DeniedBannerScreen)) {
				Main.logger.info("Blocking terminal");
				navigator.clearHistory();
				navigator.navigateTo(TsoScreen.blockerScreen, null);
			}
		}

		/**
		 * Sends one notify request for each failed module, carrying that module's simple class
		 * name and full stack trace together with the shop device id and the device code hash.
		 */
		public void sendInfoToServer(Map<AppModule, Throwable> failedModules) {
			Main.logger.debug("sendInfoToServer");
			StringBuilder text = new StringBuilder();
			for (Map.Entry<AppModule, Throwable> e : failedModules.entrySet()) {
				text.append("Failed module: ").append(e.getKey().getClass().getSimpleName()).append("\nReason:\n");
				StringWriter w = new StringWriter();
				e.getValue().printStackTrace(new PrintWriter(w));
				text.append(w.toString());
				TerminalBlockerNotifyRequest updateRequest = new TerminalBlockerNotifyRequest(
						config.getShop().getDeviceId(), config.getDeviceCodeHash(), text.toString());
				try {
					Main.logger.error("Sending data about error {}", e.getKey().getClass().getSimpleName());
					Main.logger.debug("Result {}", transactionManager.sendRequest(updateRequest));
				} catch (TransactionException te) {
					Main.logger.warn("Error sending device info to the server", te);
				}
				// Emptying the builder keeps each request limited to its own module's text.
				text.delete(0, text.length());
			}

		}

	}

	public static class TerminalBlockerContext implements ScreenContext {
		/**
		 * Maps each failed module to the error it raised, in the same shape that sendInfoToServer
		 * takes.
		 */
		private Map<AppModule, Throwable> faileds;

		public TerminalBlockerContext(Map<AppModule, Throwable> faileds) {
			this.faileds = faileds;
		}

		public Map<AppModule, Throwable> getFaileds() {
			return faileds;
		}

		public void setFaileds(Map<AppModule, Throwable> faileds) {
			this.faileds = faileds;
		}

	}

}
