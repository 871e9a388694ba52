/*
 * The JUnit test starts this class's main in a child JVM with the test classpath and a temporary
 * folder. It passes only when the child exits with 0 and has printed its marker. main starts a
 * back-end server unless a URL is given, points the configurator's static fields at it, and runs
 * the sign-in, device code and printer pages in order. Each page is driven through its private
 * Swing fields, found by reflection. What the pages save is marshalled to main.xml and read back
 * for checking.
 */
package net.garvetra.tso.config.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.garvetra.tso.config.app.quickstart.DeviceCodePanel;
import net.garvetra.tso.config.app.quickstart.PrinterChoosePanel;
import net.garvetra.tso.config.app.quickstart.UserPasswordPanel;
import net.garvetra.tso.config.app.quickstart.WizardFlowException;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.core.server.TransactionManager;
import stubs.backend.BackendStandIn;

/**
 * Quick start against the back-end stand-in: "New account" and "Lost password" send the user back to
 * sign in, then sign in, register the device, choose a printer, and write main.xml. The sign-in page
 * holds an AWT text area, so the pages run in a child JVM under xvfb-run.
 */
public class QuickStartTest {

	/**
	 * The field is static because main is static; it stays null when a URL is passed in, and then
	 * nothing is stopped.
	 */
	private static BackendStandIn backend;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void quickStartRegistersAndWritesMainXml() throws Exception {
		File out = tmp.newFile("child.log");
		// The child runs the same java binary, and xvfb-run -a picks a free display number. Its
		// stdout and stderr go to one file, which becomes the assertion message.
		Process p = new ProcessBuilder("xvfb-run", "-a", new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), QuickStartTest.class.getName(), tmp.getRoot().getPath())
				.redirectErrorStream(true).redirectOutput(out).start();
		int code = p.waitFor();
		String log = new String(java.nio.file.Files.readAllBytes(out.toPath()), "UTF-8");
		assertEquals(log, 0, code);
		assertTrue(log, log.contains("QUICK START OK"));
	}

	public static void main(String[] args) throws Throwable {
		int code = 0;
		try {
			// a second argument: the back-end the kiosk's start test runs, main.xml into the folder
			startBackend(args.length > 1 ? args[1] : null);
			new QuickStartTest().runQuickStart(new File(args[0]));
			System.out.println("QUICK START OK");
		} catch (Throwable e) {
			e.printStackTrace();
			code = 1;
		} finally {
			if (backend != null) {
				stopBackend();
			}
		}
		// System.exit ends the child even while AWT threads are still alive, and hands the result
		// to the parent's waitFor.
		System.exit(code);
	}

	private static void startBackend(String url) throws Exception {
		if (url == null) {
			backend = BackendStandIn.fromFile(null);
			// Port 0 lets the server pick a free port; start returns that port for the URL.
			url = "http://127.0.0.1:" + backend.start(0) + "/";
		}
		// The test later expects this URL as the system URL saved in main.xml.
		ShopConfigPanel.DEFAULT_SYSTEM_URL = url;
		Configurator.resources = ResourceBundle.getBundle("config");
		Configurator.transactionManager = new TransactionManager();
		Configurator.transactionManager.setCacheable(false);
	}

	private static void stopBackend() {
		backend.stop();
	}

	private void runQuickStart(File dir) throws Exception {
		UserPasswordPanel user = new UserPasswordPanel();

		// "New account" and "Lost password" happen on the website: Next tells so and returns to the sign-in form.
		button(user, "radioNewUser").doClick();
		next(user, "msg.please_authorize_after_reg");
		// After the message, the page is back on the existing-user form with the new-user form
		// hidden.
		assertTrue(button(user, "radioExistingUser").isSelected() && ((JPanel) field(user, "exisingUserPanel")).isVisible()
				&& !((JPanel) field(user, "newUserPanel")).isVisible());
		button(user, "radioLostPassword").doClick();
		next(user, "msg.please_authorize_after_reset");
		assertTrue(button(user, "radioExistingUser").isSelected());

		// The same login and password are expected later in main.xml.
		text(user, "editExistingLogin", "kiosk");
		text(user, "editExistingPassword", "kiosk");
		((ConfigPanel) user).onBeforeNext();

		DeviceCodePanel device = new DeviceCodePanel();
		text(device, "textDeviceCode", "KIOSK-9");
		((ConfigPanel) device).onBeforeNext();

		PrinterChoosePanel printer = new PrinterChoosePanel();
		// The test later expects the printer enabled, with ConsolePrinter as its driver.
		button(printer, "checkUse").doClick();

		// As Configurator.doFinish: the pages write into a new configuration, marshalled to main.xml.
		XmlConfiguration config = new XmlConfiguration();
		for (ConfigPanel p : new ConfigPanel[] { user, device, printer }) {
			p.saveChanges(config);
		}
		File mainXml = new File(dir, "main.xml");
		JAXBContext jc = JAXBContext.newInstance(XmlConfiguration.class);
		Marshaller marshaller = jc.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(config, mainXml);

		XmlConfiguration back = (XmlConfiguration) jc.createUnmarshaller().unmarshal(mainXml);
		assertEquals("kiosk", back.getMerchant().getLogin());
		assertEquals("kiosk", back.getMerchant().getPassword());
		assertEquals(ShopConfigPanel.DEFAULT_SYSTEM_URL, back.getShop().getSystemUrl());
		assertEquals("KIOSK-9", back.getShop().getDeviceCode());
		// The test itself sets no device id, so the positive value has to come from what the pages
		// did.
		assertTrue(back.getShop().getDeviceId() > 0);
		assertTrue(back.getAccount().getMode() == XmlRunMode.kiosk || back.getAccount().getMode() == XmlRunMode.cashier);
		assertEquals("ConsolePrinter", back.getPrinter().getDriverClassName());
		assertTrue(back.getPrinter().isEnabled());
	}

	/** Presses Next on the page and expects it to stop with the given message. */
	private static void next(ConfigPanel page, String message) {
		try {
			page.onBeforeNext();
			fail("Expected " + message);
		} catch (WizardFlowException e) {
			// The message key is looked up through Configurator.getString, so callers pass the
			// key, not the text.
			assertEquals(Configurator.getString(message), e.getMessage());
		}
	}

	private static Object field(Object page, String name) throws ReflectiveOperationException {
		// getDeclaredField sees only one class's own fields, so the loop climbs the superclasses
		// until one declares the name; it throws NoSuchFieldException when none does.
		for (Class<?> c = page.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(page);
			} catch (NoSuchFieldException e) {
				// declared further up
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * A field of another type fails here with a ClassCastException.
	 */
	private static AbstractButton button(Object page, String name) throws ReflectiveOperationException {
		return (AbstractButton) field(page, name);
	}

	private static void text(Object page, String name, String value) throws ReflectiveOperationException {
		((JTextComponent) field(page, name)).setText(value);
	}
}
