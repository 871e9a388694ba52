package net.garvetra.tso.core;

import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.mockito.ArgumentCaptor;

import net.garvetra.tso.Main;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.screens.ServiceAccessLockScreen;
import net.garvetra.tso.ui.screens.ServiceMenuScreen;
import net.garvetra.tso.ui.screens.context.ServiceMenuContext;

/**
 * Set-up shared by the service menu's job tests: the screens' window (not shown), a mocked navigator, message boxes
 * answered as the operator would.
 */
public abstract class ServiceJobsBase extends KioskJobsBase {

	private File savedResources;
	private int savedRate;
	private JFrame savedFrame;
	protected ScreenNavigator navigator;
	/** The texts of the message boxes the operator answered. */
	protected final List<String> messages = new ArrayList<>();

	@Before
	public void screens() {
		savedResources = Main.resourcesPath;
		savedFrame = Main.mainFrame;
		Main.resourcesPath = new File(home.getRoot(), "resources");
		savedRate = Main.refreshRate;
		// Main sets it from the display at start: the scrolling panels' timers tick by it
		Main.refreshRate = 30;
		// the main window: the screens' message boxes open in it; navigation is the mocked navigator's
		Main.mainFrame = new JFrame();
		navigator = mock(ScreenNavigator.class);
		Main.registerService(navigator);
	}

	@After
	public void noScreens() throws Exception {
		// a background operation's spinner ticks by the refresh rate: its last ticks run before the rate goes back
		Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> { });
		Main.unregisterObject(ScreenNavigator.class);
		Main.mainFrame.dispose();
		Main.mainFrame = savedFrame;
		Main.resourcesPath = savedResources;
		Main.refreshRate = savedRate;
	}

	/** The devices in the test's copy of main.xml. */
	protected void configure(String... sections) throws Exception {
		mainXml("</configuration>", String.join("\n", sections) + "\n</configuration>");
	}

	protected static void setStarting(boolean starting) throws Exception {
		Field f = Main.class.getDeclaredField("starting");
		f.setAccessible(true);
		f.set(null, starting);
	}

	/** Answers the next message boxes with the given choice, as the operator would, noting their texts. */
	protected Thread answer(int times, Object choice) {
		Thread t = new Thread(() -> {
			try {
				UiPopupBox<?> answered = null;
				for (int i = 0; i < times; i++) {
					while (UiPopupBox.getCurrentWindow() == null || UiPopupBox.getCurrentWindow() == answered)
						Thread.sleep(10);
					Thread.sleep(50);
					@SuppressWarnings("unchecked")
					UiPopupBox<Object> box = (UiPopupBox<Object>) UiPopupBox.getCurrentWindow();
					messages.add(((UiLabel) box.panel.getById("label.message")).getText());
					box.endModal(choice);
					answered = box;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** The screen shown in the main window, laid out as on the display (its grids fill as they get a size). */
	protected static void laidOut(Component screen) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Main.mainFrame.getContentPane().removeAll();
			Main.mainFrame.getContentPane().add(screen);
			// made displayable (not shown): only then does it lay out
			Main.mainFrame.pack();
			Main.mainFrame.setSize(1280, 1024);
			Main.mainFrame.validate();
		});
	}

	/** The service menu as the employee with this PIN reaches it: through the PIN screen. */
	protected ServiceMenuScreen serviceMenu(String pin) throws Exception {
		ServiceAccessLockScreen lock = new ServiceAccessLockScreen();
		lock.showScreen(null);
		for (char c : pin.toCharArray())
			lock.onCharacterTyped(c);
		lock.leaveScreen();
		ArgumentCaptor<ServiceMenuContext> context = ArgumentCaptor.forClass(ServiceMenuContext.class);
		verify(navigator, atLeastOnce()).navigateTo(eq(TsoScreen.serviceMenu), context.capture());
		ServiceMenuScreen[] menu = new ServiceMenuScreen[1];
		SwingUtilities.invokeAndWait(() -> {
			menu[0] = new ServiceMenuScreen();
			menu[0].showScreen(context.getValue());
		});
		return menu[0];
	}
}
