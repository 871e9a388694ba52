/*
 * Checks the screen history MainFrame keeps by running its real navigation methods on a Mockito
 * mock whose private fields are filled by reflection. The fields are a map of four recording
 * screens, an empty history stack, a card-layout panel, the configuration and a mocked blocker
 * service. Each test then calls navigateHome, navigateTo and navigateBack in turn. It reads from
 * each recording Screen which context it was last shown with and how many times it was shown. A
 * Main is built on a deep-stubbed configuration before the frame is made.
 */
package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import java.awt.CardLayout;
import java.lang.reflect.Field;
import java.util.EnumMap;
import java.util.Map;
import java.util.Stack;

import javax.swing.JPanel;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import net.garvetra.tso.Main;
import net.garvetra.tso.ui.AppScreen;
import net.garvetra.tso.ui.screens.TerminalBlockerScreen;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.ScreenContext;

/**
 * The history MainFrame keeps while the user goes from screen to screen.
 */
public class MainFrameNavigationTest {

	/** A screen that remembers the context it was last shown with and reports it on leaving. */
	private static class Screen implements AppScreen<ScreenContext> {
		private final TsoScreen type;
		/**
		 * The context most recently passed to showScreen, which the tests compare by identity.
		 */
		ScreenContext shownWith;
		/**
		 * Counts showScreen calls, so a test can tell whether navigation passed through a screen
		 * or skipped it.
		 */
		int shown;
		boolean reportsNoContext;

		Screen(TsoScreen type) {
			this.type = type;
		}

		@Override
		public void showScreen(ScreenContext ctx) {
			shownWith = ctx;
			shown++;
		}

		@Override
		public ScreenContext getCurrentContext() {
			// While reportsNoContext is set, this returns null instead of the stored context. The
			// second test uses that to keep the frame from putting this screen in its history.
			return reportsNoContext ? null : shownWith;
		}

		@Override
		public TsoScreen getScreenType() {
			return type;
		}

		@Override
		public void leaveScreen() {
		}

		@Override
		public void doAfterShowing() {
		}
	}

	private MainFrame frame;
	/**
	 * The same Screen instances also go into the frame's own map, so tests read back exactly what
	 * the frame showed.
	 */
	private Map<TsoScreen, Screen> screens = new EnumMap<>(TsoScreen.class);

	@BeforeClass
	public static void headless() {
		System.setProperty("java.awt.headless", "true");
	}

	@Before
	public void setUp() throws Exception {
		PosConfiguration config = mock(PosConfiguration.class, RETURNS_DEEP_STUBS);
		// Deep stubs let the getCoffeeMaker() chain return a mock, whose isMDB is pinned to false.
		when(config.getCoffeeMaker().isMDB()).thenReturn(false);
		new Main(config);
		// the frame window itself needs a display; its navigation state is set as the constructor sets it
		frame = mock(MainFrame.class, withSettings().defaultAnswer(CALLS_REAL_METHODS));
		Map<TsoScreen, AppScreen<?>> registered = new EnumMap<>(TsoScreen.class);
		for (TsoScreen t : new TsoScreen[] { TsoScreen.main, TsoScreen.shopByCategory, TsoScreen.shopItem,
				TsoScreen.basket }) {
			screens.put(t, new Screen(t));
			registered.put(t, screens.get(t));
		}
		set("screens", registered);
		set("surfStack", new Stack<MainFrame.ScreenData>());
		set("mainPanel", new JPanel(new CardLayout()));
		set("config", config);
		set("blockerService", mock(TerminalBlockerScreen.TerminalBlockerService.class));
	}

	/**
	 * Throws NoSuchFieldException if MainFrame no longer has a field of this name, so renaming one
	 * of those fields breaks setUp.
	 */
	private void set(String name, Object value) throws Exception {
		Field f = MainFrame.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(frame, value);
	}

	private ScreenContext context() {
		// Each call gives a new mock, so assertSame tells one screen's context from another's.
		return mock(ScreenContext.class);
	}

	@Test
	public void backReturnsWithTheContextEachScreenWasLeftWith() {
		frame.navigateHome();
		ScreenContext home = screens.get(TsoScreen.main).shownWith;
		ScreenContext category = context();
		ScreenContext item = context();
		frame.navigateTo(TsoScreen.shopByCategory, category);
		frame.navigateTo(TsoScreen.shopItem, item);
		frame.navigateTo(TsoScreen.basket, context());

		// The history is main, category and item under basket, so one step back shows the item
		// with the context it was given.
		frame.navigateBack();
		assertSame(item, screens.get(TsoScreen.shopItem).shownWith);
		// back to a given screen drops everything above it
		frame.navigateBack(TsoScreen.main);
		assertSame(home, screens.get(TsoScreen.main).shownWith);
		// Still 1, so going back to main did not show the category screen on the way.
		assertEquals(1, screens.get(TsoScreen.shopByCategory).shown);
		int mainShown = screens.get(TsoScreen.main).shown;
		frame.navigateBack();
		// nothing left to go back to: the current screen stays
		assertEquals(mainShown, screens.get(TsoScreen.main).shown);
	}

	@Test
	public void homeAndScreensWithoutContextCutTheHistory() {
		frame.navigateHome();
		frame.navigateTo(TsoScreen.shopByCategory, context());
		// Set while the category screen is current and before it is left, so the frame reads a
		// null context when leaving it.
		screens.get(TsoScreen.shopByCategory).reportsNoContext = true;
		frame.navigateTo(TsoScreen.shopItem, context());
		frame.navigateTo(TsoScreen.basket, context());
		frame.navigateBack();
		frame.navigateBack();
		// the screen without context was not kept: back from the item goes to main
		assertEquals(2, screens.get(TsoScreen.main).shown);
		assertEquals(1, screens.get(TsoScreen.shopByCategory).shown);

		frame.navigateTo(TsoScreen.shopItem, context());
		frame.navigateHome();
		int mainShown = screens.get(TsoScreen.main).shown;
		frame.navigateBack();
		assertEquals(mainShown, screens.get(TsoScreen.main).shown);
		// The item screen is shown at the first navigateTo, by the first step back, and at the
		// later navigateTo, making 3. The step back after navigateHome shows nothing.
		assertEquals(3, screens.get(TsoScreen.shopItem).shown);
	}
}
