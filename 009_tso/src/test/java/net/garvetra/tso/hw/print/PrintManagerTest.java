/*
 * Checks printing with the console printer driver and the paper-width setting of the serial
 * printer panel. The first test writes a template into a temporary content folder and points
 * Main.contentPath and PosConfiguration's static instance at it and at mocks. It then injects the
 * manager's services by reflection, prints, and polls the redirected System.out. The second test
 * drives the panel's width combo by reflection and checks that each width is saved.
 */
package net.garvetra.tso.hw.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JComboBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.config.jaxb.main.XmlShop;
import net.garvetra.tso.core.NotificationManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ProgressWindow;
import net.garvetra.tso.core.ServerNotificator;
import net.garvetra.tso.core.ShopManager;

public class PrintManagerTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void printsAReceiptTemplateOnTheConsolePrinter() throws Exception {
		File content = home.newFolder("content");
		// A centred bold header with the order id, a foreach over order.items that puts name and
		// amount on one filled line, and a bold total line.
		Files.write(new File(content, "templates.xml").toPath(), ("<templates>"
				+ "<template id=\"order.contents\">"
				+ "<div align=\"center\"><b>Order <field id=\"order.id\"/></b></div>"
				+ "<foreach field=\"order.items\" var=\"item\"><div><field id=\"item.name\"/><fill/><field id=\"item.amount\"/></div></foreach>"
				+ "<div><b>Total</b><fill/><field id=\"order.amount\"/></div>"
				+ "</template></templates>").getBytes(StandardCharsets.UTF_8));
		File oldContent = Main.contentPath;
		// contentPath is global, so the old value is kept and put back in finally.
		Main.contentPath = content;

		XmlPrinter xmlPrinter = new XmlPrinter();
		xmlPrinter.setDriverClassName("ConsolePrinter");
		XmlShop shop = new XmlShop();
		shop.setDeviceId(7);
		PosConfiguration config = mock(PosConfiguration.class);
		when(config.getMainLanguage()).thenReturn("en");
		when(config.getPrinter()).thenReturn(xmlPrinter);
		when(config.getShop()).thenReturn(shop);
		setStatic(PosConfiguration.class, "instance", config);

		// The services are written into private fields by name, so renaming those fields in
		// PrintManager breaks this test.
		PrintManager manager = new PrintManager();
		set(manager, "progress", mock(ProgressWindow.class));
		set(manager, "notifications", mock(NotificationManager.class));
		set(manager, "serverNotificator", mock(ServerNotificator.class));
		set(manager, "config", config);
		set(manager, "shopManager", mock(ShopManager.class));
		new Main(manager);

		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An autoflushing UTF-8 stream makes each printed line visible to the polling loop at
		// once.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			manager.preStartModule();
			manager.startModule();
			Map<String, String> fields = new HashMap<>();
			fields.put("order.id", "42");
			// Items of the foreach are given as flat keys with a 1-based index, such as
			// order.items.1.name for item.name on the first pass.
			fields.put("order.items.1.name", "Tea");
			fields.put("order.items.1.amount", "1.50");
			fields.put("order.items.2.name", "Cake");
			fields.put("order.items.2.amount", "3.00");
			fields.put("order.amount", "4.50");
			manager.printDocument("order.contents", fields);

			// Polls for up to 5 seconds until "Total" appears, since printing may finish after
			// printDocument returns.
			long end = System.currentTimeMillis() + 5000;
			while (!out.toString("UTF-8").contains("Total") && System.currentTimeMillis() < end)
				Thread.sleep(50);
		} finally {
			// System.out is restored first so later output goes to the console again, even when
			// printing fails.
			System.setOut(oldOut);
			manager.stopModule();
			Main.contentPath = oldContent;
		}
		String printed = out.toString("UTF-8");
		assertTrue(printed, printed.contains("Order 42"));
		// Any whitespace fill may sit between a name and its amount, and "Total" must be followed
		// by an asterisk.
		assertTrue(printed, printed.matches("(?s).*Tea\\s+1\\.50.*Cake\\s+3\\.00.*Total\\*\\s+4\\.50.*"));
	}

	@Test
	public void serialPrinterPanelSavesEveryPaperWidth() throws Exception {
		// Configurator.resources is filled from the "config" bundle only when it is still null.
		if (Configurator.resources == null)
			Configurator.resources = ResourceBundle.getBundle("config");
		// Mockito builds the outer SerialTextPrinter without running a constructor, and calls on
		// it run the real methods; it serves as the enclosing instance of the inner panel.
		SerialTextPrinter printer = mock(SerialTextPrinter.class, CALLS_REAL_METHODS);
		// The parent panel's save and apply hooks are left empty.
		SerialTextPrinter.SerialPrinterConfigPanel panel = printer.new SerialPrinterConfigPanel(new DeviceConfigPanel(null) {
			@Override
			public void saveChanges(Object config) {
			}

			@Override
			public void applyDetectedSettings(Object config) {
			}
		});
		Field f = panel.getClass().getDeclaredField("comboPaperWidth");
		f.setAccessible(true);
		JComboBox<?> combo = (JComboBox<?>) f.get(panel);
		for (String width : new String[] { "45", "57", "64", "80" }) {
			combo.setSelectedItem(width);
			XmlPrinter xmlPrinter = new XmlPrinter();
			panel.saveChanges(xmlPrinter);
			// Each width is selected as text and must come back as the same integer in the paper
			// settings.
			assertEquals(Integer.parseInt(width), xmlPrinter.getPaper().getWidth());
		}
	}

	/**
	 * Looks the field up only on the runtime class itself, not on its superclasses.
	 */
	private static void set(Object target, String name, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	/**
	 * Sets a static field, so null stands for the target instance.
	 */
	private static void setStatic(Class<?> clazz, String name, Object value) throws Exception {
		Field f = clazz.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
