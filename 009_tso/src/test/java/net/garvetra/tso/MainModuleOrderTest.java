/*
 * Builds a Main over the test modules, calls its private static prepareModulesStart through
 * reflection on the list Main keeps, and reads that list back as the start order. prepare always
 * puts ProgressWindow and TerminalDatabase ahead of the given modules. The first test expects
 * those two to stay first, each module to follow the modules its required @UiAutowire fields name,
 * and Main itself to come last. The second test expects a mutual requirement to be refused with an
 * IllegalArgumentException that names the cycle.
 */
package net.garvetra.tso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

import net.garvetra.tso.core.ProgressWindow;
import net.garvetra.tso.core.TerminalDatabase;
import net.garvetra.tso.ui.annotations.UiAutowire;

/**
 * Main orders the modules by their required @UiAutowire fields and refuses a dependency cycle.
 */
public class MainModuleOrderTest {

	public static class Base implements AppModule {
		@Override public void preStartModule() { }
		@Override public void startModule() { }
		@Override public void stopModule() { }
	}

	public static class Config extends Base { }

	public static class Server extends Base {
		@UiAutowire Config config;
	}

	/**
	 * Shop requires Server, but its Pays field is not required on start; Pays requires Shop, and
	 * the test expects this back-reference not to count as a cycle.
	 */
	public static class Shop extends Base {
		@UiAutowire Server server;
		@UiAutowire(requiredOnStart = false) Pays pays;
	}

	public static class Pays extends Base {
		@UiAutowire Shop shop;
	}

	/**
	 * Left and Right require each other, the smallest possible cycle.
	 */
	public static class Left extends Base {
		@UiAutowire Right right;
	}

	public static class Right extends Base {
		@UiAutowire Left left;
	}

	private static List<AppModule> prepare(AppModule... modules) throws Exception {
		// as Main sets it from a display that reports no refresh rate; the progress window's timer uses it
		Main.refreshRate = 30;
		List<AppModule> all = new ArrayList<>();
		// the progress window is a frame: made without its constructor so no display is needed
		all.add(new ObjenesisStd().newInstance(ProgressWindow.class));
		all.add(new TerminalDatabase());
		for (AppModule m : modules)
			all.add(m);
		Main main = new Main(all.toArray(new AppModule[0]));
		Field f = Main.class.getDeclaredField("modules");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<AppModule> list = (List<AppModule>) f.get(main);
		Method m = Main.class.getDeclaredMethod("prepareModulesStart", List.class, Map.class);
		m.setAccessible(true);
		Map<Class<?>, Set<Class<?>>> deps = new HashMap<>();
		// The receiver is null because the method is static; any exception the method throws
		// arrives wrapped in InvocationTargetException.
		m.invoke(null, list, deps);
		return list;
	}

	private static List<Class<?>> classes(List<AppModule> modules) {
		List<Class<?>> result = new ArrayList<>();
		for (AppModule m : modules)
			result.add(m.getClass());
		return result;
	}

	@Test
	public void modulesStartAfterTheirDependencies() throws Exception {
		Pays pays = new Pays();
		Shop shop = new Shop();
		Server server = new Server();
		Config config = new Config();
		// The modules are passed in the reverse of their dependency order, so the expected order
		// Config, Server, Shop, Pays can only come from the sorting.
		List<Class<?>> order = classes(prepare(pays, shop, server, config));

		assertEquals(ProgressWindow.class, order.get(0));
		assertEquals(TerminalDatabase.class, order.get(1));
		assertTrue(order.indexOf(Config.class) < order.indexOf(Server.class));
		assertTrue(order.indexOf(Server.class) < order.indexOf(Shop.class));
		assertTrue(order.indexOf(Shop.class) < order.indexOf(Pays.class));
		assertEquals(Main.class, order.get(order.size() - 1));
		// a field not required on start is still injected
		assertSame(pays, shop.pays);
		assertSame(shop, pays.shop);
	}

	@Test
	public void dependencyCycleIsRefused() throws Exception {
		try {
			prepare(new Left(), new Right());
			// fail throws an AssertionError, which the catch below does not take, so an accepted
			// cycle fails the test.
			fail("cycle accepted");
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("Left->Right->Left"));
		}
	}
}
