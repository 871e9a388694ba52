package net.garvetra.tso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.garvetra.tso.config.app.QuickStartTest;
import net.garvetra.tso.core.MainFrame;
import stubs.backend.BackendStandIn;

/**
 * The kiosk starts as Main does: every module against the back-end stand-in, then the main screen.
 * A frame needs a display, so the kiosk runs in a child JVM on a virtual X display (xvfb-run); the
 * 1600x1200 screen is the mdpi display of the shipped scheme.
 */
public class KioskStartTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void allModulesStartAndTheMainScreenShows() throws Exception {
		startKiosk(xml -> xml, "failed modules [], screen main", false);
		startKiosk(xml -> xml, "failed modules [], screen main", true);
	}

	/** A cashier terminal (the mode the README names) builds all its screens and starts locked. */
	@Test
	public void inCashierModeAllModulesStartAndTheLockScreenShows() throws Exception {
		startKiosk(CASHIER, "failed modules [], screen appLock", false);
		startKiosk(CASHIER, "failed modules [], screen appLock", true);
	}

	/** In a window (screen.full=false) without a width and height given, the kiosk takes the screen's size. */
	@Test
	public void inAWindowWithoutAGivenSizeTheMainScreenShows() throws Exception {
		startKiosk(xml -> xml, "failed modules [], screen main", false, "-Dscreen.full=false");
	}

	private static final UnaryOperator<String> CASHIER = xml -> xml.replace("<account mode=\"kiosk\"", "<account mode=\"cashier\"");

	/** With a coffee machine served over MDB (the WebSocket coffee machine stand-in), its coffee screen is the home screen. */
	@Test
	public void withAnMdbCoffeeMachineTheCoffeeScreenShows() throws Exception {
		stubs.coffee.WSCoffeeMachine machine = new stubs.coffee.WSCoffeeMachine(0, 2).startAndWait();
		try {
			startKiosk(xml -> xml.replace("<coffee driver=\"Dummy\" isEnabled=\"false\"/>",
					"<coffee driver=\"CommonMDBCoffee\" isEnabled=\"true\"><url>" + machine.getUrl() + "</url></coffee>"), "failed modules [], screen mdbCoffee", false);
		} finally {
			machine.stop();
		}
	}

	/** A box vending machine in shop window mode (with its dispensing and actions screens) shows its shop window. */
	@Test
	public void withTheVendingShopWindowItsScreenShows() throws Exception {
		startKiosk(xml -> xml.replace("</configuration>", "<vending driver=\"SoyuzDummy\" isEnabled=\"true\"><shelves><shelf pos=\"0\" width=\"8\">"
				+ "<cell pos=\"0\" capacity=\"5\" num=\"11\"/></shelf></shelves></vending><commonVending><showItemScreen>false</showItemScreen>"
				+ "<shopViewMode>true</shopViewMode><extraShopWindowMode>true</extraShopWindowMode></commonVending></configuration>"),
				"failed modules [], screen vendingShopWindow", false);
	}

	/**
	 * Runs the program with main.xml changed as given and checks what it names at the end: on the shipped main.xml or
	 * on the one the Configurator's quick start writes.
	 */
	private void startKiosk(UnaryOperator<String> change, String expected, boolean quickStart, String... properties) throws Exception {
		BackendStandIn backend = BackendStandIn.fromFile(null);
		int port = backend.start(0);
		try {
			// a copy of the program's home folder (not what a run writes there), its main.xml pointed at the stand-in
			Path source = Paths.get("009_tso/home");
			File root = home.newFolder();
			for (String part : new String[] { "config", "content", "resources", "version.txt" }) {
				try (Stream<Path> files = Files.walk(source.resolve(part))) {
					for (Path p : (Iterable<Path>) files::iterator) {
						Path target = root.toPath().resolve(source.relativize(p).toString());
						if (Files.isDirectory(p))
							Files.createDirectories(target);
						else
							Files.copy(p, target);
					}
				}
			}
			File mainXml = new File(root, "config/main.xml");
			// the quick start signs in as the stand-in's merchant and writes main.xml (its pages need a display)
			if (quickStart) {
				File log = new File(root, "quickstart.log");
				int code = new ProcessBuilder("xvfb-run", "-a", new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
						System.getProperty("java.class.path"), QuickStartTest.class.getName(), mainXml.getParent(), "http://127.0.0.1:" + port + "/")
						.redirectErrorStream(true).redirectOutput(log).start().waitFor();
				assertEquals(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8), 0, code);
			}
			String xml = new String(Files.readAllBytes(mainXml.toPath()), StandardCharsets.UTF_8);
			xml = change.apply(xml);
			Files.write(mainXml.toPath(), xml.replace("http://127.0.0.1:8480/", "http://127.0.0.1:" + port + "/").getBytes(StandardCharsets.UTF_8));

			List<String> classPath = new ArrayList<>();
			for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
				classPath.add(new File(e).getAbsolutePath());
			List<String> command = new ArrayList<>(Arrays.asList("xvfb-run", "-a", "-s", "-screen 0 1600x1200x24",
					new File(System.getProperty("java.home"), "bin/java").getPath(),
					"--add-opens", "java.desktop/java.awt=ALL-UNNAMED", "-cp", String.join(File.pathSeparator, classPath),
					"-Dhome=" + root.getAbsolutePath()));
			command.addAll(Arrays.asList(properties));
			command.add(KioskStartTest.class.getName());
			ProcessBuilder pb = new ProcessBuilder(command);
			// the kiosk writes its shop logo into the working folder
			pb.directory(root);
			pb.redirectErrorStream(true);
			Process p = pb.start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(p.waitFor(120, TimeUnit.SECONDS));
			String result = null;
			for (String line : out.split("\n"))
				if (line.startsWith("kiosk: "))
					result = line.substring(7).trim();
			assertEquals(out, expected, result);
		} finally {
			backend.stop();
		}
	}

	/** Child JVM: starts the kiosk as Main.main does and names the failed modules and the current screen. */
	public static void main(String[] args) throws Exception {
		// Main.main blocks until the kiosk stops, so it runs beside the wait for the shown frame
		Thread kiosk = new Thread(() -> {
			try {
				Main.main(new String[] { "window" });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		kiosk.setDaemon(true);
		kiosk.start();
		long end = System.currentTimeMillis() + 90_000;
		// MainFrame's class is loaded only once Main has built the frame
		while (System.currentTimeMillis() < end && (Main.mainFrame == null || !Main.mainFrame.isShowing()))
			Thread.sleep(200);
		String[] screen = new String[1];
		SwingUtilities.invokeAndWait(() -> screen[0] = String.valueOf(MainFrame.getInstance().getCurrentScreenType()));
		List<String> failed = new ArrayList<>();
		for (AppModule m : Main.getFailedModules().keySet())
			failed.add(m.getClass().getSimpleName());
		System.out.println("kiosk: failed modules " + failed + ", screen " + screen[0]);
		System.exit(0);
	}
}
