package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;


/**
 * A frame needs a display, so each case runs in a child JVM on a virtual X display (xvfb-run).
 */
public class MalfunctionTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	/** What the last child JVM printed. */
	private String out;
	/** The window size the child JVM is given. */
	private String[] size = { "-Dscreen.width=320", "-Dscreen.height=240" };

	@Test
	public void picturePickedByTheFirstLocale() throws Exception {
		assertEquals("ru", pictureFor("<locale language=\"ru\"/><locale language=\"en\"/>"));
		assertEquals("en", pictureFor("<locale language=\"en\"/><locale language=\"ru\"/>"));
		assertEquals("en", pictureFor("<locale language=\"de\"/>"));
		assertEquals("none", pictureFor(""));
	}

	@Test
	public void endsWithTheShutdownReasonsExitCode() throws Exception {
		// off cashier mode the 30-minute wait ends in the OS restart (an interrupt cuts the wait short)
		assertEquals(3, run("", "restart"));
		assertEquals(0, run("<account mode=\"cashier\"/>", "close"));
		// an update site offering a newer version than the installed one
		HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		site.createContext("/", ex -> {
			boolean zip = ex.getRequestURI().getPath().endsWith(".zip");
			// an empty zip: its end record alone
			byte[] body = zip ? new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }
					: "<updates><update version=\"99\"/></updates>".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", zip ? "application/zip" : "text/xml");
			ex.getResponseHeaders().set("Last-Modified", "Mon, 14 Dec 2026 10:00:00 GMT");
			boolean head = "HEAD".equals(ex.getRequestMethod());
			ex.sendResponseHeaders(200, head ? -1 : body.length);
			if (!head)
				ex.getResponseBody().write(body);
			ex.close();
		});
		site.start();
		try {
			assertEquals(1, run("<updates url=\"http://127.0.0.1:" + site.getAddress().getPort() + "/\"/><account mode=\"cashier\"/>", "wait"));
		} finally {
			site.stop(0);
		}
	}

	@Test
	public void aWindowWithoutAGivenSizeTakesTheScreen() throws Exception {
		size = new String[0];
		assertEquals(0, run("<account mode=\"cashier\"/>", "close"));
	}

	/** Runs the child JVM below on the given main.xml; returns its exit code, or fails if it has not ended within a minute. */
	private int run(String config, String mode) throws Exception {
		File dir = new File(home.getRoot(), "config");
		dir.mkdirs();
		Files.write(new File(dir, "main.xml").toPath(), ("<configuration>" + config + "</configuration>").getBytes(StandardCharsets.UTF_8));
		File log = home.newFile();
		List<String> command = new ArrayList<>(Arrays.asList("xvfb-run", "-a",
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Dhome=" + home.getRoot().getAbsolutePath(), "-Dscreen.full=false"));
		command.addAll(Arrays.asList(size));
		command.addAll(Arrays.asList(MalfunctionTest.class.getName(), mode));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		p.descendants().forEach(ProcessHandle::destroyForcibly);
		p.destroyForcibly();
		out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue("still running:\n" + out, ended);
		return p.exitValue();
	}

	private String pictureFor(String locales) throws Exception {
		run("<locales>" + locales + "</locales><account mode=\"cashier\"/>", "picture");
		for (String line : out.split("\n"))
			if (line.startsWith("picture: "))
				return line.substring(9).trim();
		throw new AssertionError("No picture line in:\n" + out);
	}

	/**
	 * Child JVM. "picture": builds the frame as Malfunction.main does and names the picture it
	 * holds. Otherwise runs Malfunction.main; "restart" interrupts its 30-minute wait, "close"
	 * closes its window, "wait" does nothing.
	 */
	public static void main(String[] args) throws Exception {
		if (!args[0].equals("picture")) {
			Thread user = new Thread(() -> {
				for (;;) {
					for (Thread t : Thread.getAllStackTraces().keySet())
						if (args[0].equals("restart") && t instanceof Malfunction.EmergencyThread && t.getState() == Thread.State.TIMED_WAITING)
							t.interrupt();
					for (Frame f : Frame.getFrames())
						if (args[0].equals("close") && f.isShowing())
							EventQueue.invokeLater(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return;
					}
				}
			});
			user.setDaemon(true);
			user.start();
			Malfunction.main(args);
			return;
		}
		Malfunction.MalfunctionFrame frame = new Malfunction.MalfunctionFrame(null);
		Field field = Malfunction.MalfunctionFrame.class.getDeclaredField("bgImage");
		field.setAccessible(true);
		BufferedImage shown = (BufferedImage) field.get(frame);
		String name = "none";
		for (String lang : new String[] {"ru", "en"}) {
			BufferedImage img = ImageIO.read(Malfunction.class.getResource("/malfunction_" + lang + ".jpg"));
			if (shown != null && shown.getRGB(shown.getWidth() / 2, shown.getHeight() / 2) == img.getRGB(img.getWidth() / 2, img.getHeight() / 2))
				name = lang;
		}
		System.out.println("picture: " + name);
		System.exit(0);
	}
}
