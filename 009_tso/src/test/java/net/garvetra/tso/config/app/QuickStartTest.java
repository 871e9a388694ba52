package net.garvetra.tso.config.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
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
 * Quick start against the back-end stand-in: register and confirm an account, recover its
 * password, sign in, register the device, choose a printer, and write main.xml. The sign-in page
 * holds an AWT text area, so the pages run in a child JVM under xvfb-run.
 */
public class QuickStartTest {

	private static BackendStandIn backend;
	private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private static PrintStream stdout;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void quickStartRegistersAndWritesMainXml() throws Exception {
		File out = tmp.newFile("child.log");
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
			// a second argument: the back-end the kiosk's start test runs (signed in as its merchant), main.xml into the folder
			startBackend(args.length > 1 ? args[1] : null);
			new QuickStartTest().runQuickStart(new File(args[0]));
			stdout.println("QUICK START OK");
		} catch (Throwable e) {
			if (stdout != null) {
				e.printStackTrace(stdout);
			} else {
				e.printStackTrace();
			}
			code = 1;
		} finally {
			if (backend != null) {
				stopBackend();
			}
		}
		System.exit(code);
	}

	private static void startBackend(String url) throws Exception {
		stdout = System.out;
		if (url == null) {
			backend = BackendStandIn.fromFile(null);
			// The stand-in prints the codes it "sends" to the user.
			System.setOut(new PrintStream(console, true));
			url = "http://127.0.0.1:" + backend.start(0) + "/";
		}
		ShopConfigPanel.DEFAULT_SYSTEM_URL = url;
		Configurator.resources = ResourceBundle.getBundle("config");
		Configurator.transactionManager = new TransactionManager();
		Configurator.transactionManager.setCacheable(false);
	}

	private static void stopBackend() {
		System.setOut(stdout);
		backend.stop();
	}

	private void runQuickStart(File dir) throws Exception {
		UserPasswordPanel user = new UserPasswordPanel();
		String login = backend == null ? "kiosk" : "+70000000001";
		String password = backend == null ? "kiosk" : "second";
		if (backend != null)
			registerAndRecover(user);

		// Signing in (with the recovered password) passes.
		assertTrue(button(user, "radioExistingUser").isSelected());
		text(user, "editExistingLogin", login);
		text(user, "editExistingPassword", password);
		((ConfigPanel) user).onBeforeNext();

		DeviceCodePanel device = new DeviceCodePanel();
		text(device, "textDeviceCode", "KIOSK-9");
		((ConfigPanel) device).onBeforeNext();

		PrinterChoosePanel printer = new PrinterChoosePanel();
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
		assertEquals(login, back.getMerchant().getLogin());
		assertEquals(password, back.getMerchant().getPassword());
		assertEquals(ShopConfigPanel.DEFAULT_SYSTEM_URL, back.getShop().getSystemUrl());
		assertEquals("KIOSK-9", back.getShop().getDeviceCode());
		assertTrue(back.getShop().getDeviceId() > 0);
		assertTrue(back.getAccount().getMode() == XmlRunMode.kiosk || back.getAccount().getMode() == XmlRunMode.cashier);
		assertEquals("ConsolePrinter", back.getPrinter().getDriverClassName());
		assertTrue(back.getPrinter().isEnabled());
	}

	private void registerAndRecover(UserPasswordPanel user) throws Exception {
		button(user, "radioNewUser").doClick();
		text(user, "editNewLogin", "+70000000001");
		text(user, "editNewEmail", "owner@example.org");
		text(user, "editNewPassword", "first");
		text(user, "editNewPassword2", "first");
		next(user, "msg.enter_verification_code");
		text(user, "editNewUserCode", code("registration code for \\+70000000001: (\\S+)"));
		next(user, "msg.please_authorize_after_reg");

		button(user, "radioLostPassword").doClick();
		text(user, "editRestoreLogin", "+70000000001");
		text(user, "editRestorePassword", "second");
		text(user, "editRestorePassword2", "second");
		next(user, "msg.enter_verification_code");
		text(user, "editRemindVerificationCode", code("recovery code for \\+70000000001: (\\S+)"));
		next(user, "msg.please_authorize_after_reset");
	}

	/** Presses Next on the page and expects it to stop with the given message. */
	private static void next(ConfigPanel page, String message) {
		try {
			page.onBeforeNext();
			fail("Expected " + message);
		} catch (WizardFlowException e) {
			assertEquals(Configurator.getString(message), e.getMessage());
		}
	}

	private static String code(String regex) {
		Matcher m = Pattern.compile(regex).matcher(console.toString());
		String code = null;
		while (m.find()) {
			code = m.group(1);
		}
		if (code == null) {
			fail("No code sent: " + console);
		}
		return code;
	}

	private static Object field(Object page, String name) throws ReflectiveOperationException {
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

	private static AbstractButton button(Object page, String name) throws ReflectiveOperationException {
		return (AbstractButton) field(page, name);
	}

	private static void text(Object page, String name, String value) throws ReflectiveOperationException {
		((JTextComponent) field(page, name)).setText(value);
	}
}
