package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetCurrentShiftRequest;
import net.garvetra.tso.core.server.resp.CurrentShiftResponse;

/**
 * Software update against a local update site named in the test's main.xml, and the night reboot's timing and the
 * clean-up it does before rebooting (without rebooting).
 */
public class UpdateJobsTest extends KioskJobsBase {

	/** A local update site: the files it serves, and the paths asked for. */
	private HttpServer site;
	private final Map<String, byte[]> files = new HashMap<>();
	private final List<String> asked = Collections.synchronizedList(new ArrayList<>());

	private String startSite() throws Exception {
		site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		site.createContext("/", ex -> {
			String name = ex.getRequestURI().getPath().replaceFirst(".*/", "");
			asked.add(ex.getRequestMethod() + " " + name);
			byte[] body = files.get(name);
			if (body == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.getResponseHeaders().set("Content-Type", name.endsWith(".zip") ? "application/zip" : "text/xml");
				ex.getResponseHeaders().set("Last-Modified", "Mon, 14 Dec 2026 10:00:00 GMT");
				if ("HEAD".equals(ex.getRequestMethod())) {
					ex.sendResponseHeaders(200, -1);
				} else {
					ex.sendResponseHeaders(200, body.length);
					try (OutputStream out = ex.getResponseBody()) {
						out.write(body);
					}
				}
			}
			ex.close();
		});
		site.start();
		return "http://127.0.0.1:" + site.getAddress().getPort() + "/updates/";
	}

	private static byte[] zip(String name, String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bytes)) {
			z.putNextEntry(new ZipEntry(name));
			z.write(text.getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		}
		return bytes.toByteArray();
	}

	@Test
	public void newerVersionIsDownloadedFromTheUpdateSiteTheSameVersionIsNot() throws Exception {
		String url = startSite();
		try {
			Files.write(new File(Main.homePath, "version.txt").toPath(), "1.0.0".getBytes(StandardCharsets.UTF_8));
			files.put("updates.xml", "<updates><update version=\"1.0.0\"/><update version=\"1.0.1\"/></updates>".getBytes(StandardCharsets.UTF_8));
			files.put("1.0.0.zip", zip("lib/old.txt", "old"));
			files.put("1.0.1.zip", zip("lib/tso.txt", "version 1.0.1"));
			File config = new File(Main.configPath, "main.xml");
			String xml = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
			Files.write(config.toPath(), xml.replaceFirst("<updates [^>]*/>", "<updates url=\"" + url + "\" isEnabled=\"true\"/>")
					.getBytes(StandardCharsets.UTF_8));

			// the updater looks at the site some seconds after the start
			joinIdle(new InactivityTimer(), new NotificationManager());
			start(new SoftwareUpdater());
			File downloaded = new File(new File(Main.homePath, "download"), "lib/tso.txt");
			for (int i = 0; i < 200 && !downloaded.exists(); i++)
				Thread.sleep(100);
			Thread.sleep(200);
			assertEquals("version 1.0.1", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
			assertEquals("1.0.1", new String(Files.readAllBytes(new File(Main.homePath, "temp_version.txt").toPath()), StandardCharsets.UTF_8));
			assertFalse("the version installed was fetched", asked.contains("GET 1.0.0.zip"));
			assertFalse("the zip is kept", new File(new File(Main.homePath, "download"), "1.0.1.zip").exists());

			// the site offers nothing newer than the installed version: nothing is fetched
			Files.write(new File(Main.homePath, "version.txt").toPath(), "1.0.1".getBytes(StandardCharsets.UTF_8));
			asked.clear();
			assertFalse(module(SoftwareUpdater.class).checkSoftwareUpdates(url));
			assertEquals(Collections.singletonList("GET updates.xml"), new ArrayList<>(asked));
		} finally {
			site.stop(0);
		}
	}

	@Test
	public void aBrokenUpdateArchiveIsNotReportedAsDownloaded() throws Exception {
		String url = startSite();
		try {
			Files.write(new File(Main.homePath, "version.txt").toPath(), "1.0.0".getBytes(StandardCharsets.UTF_8));
			files.put("updates.xml", "<updates><update version=\"1.0.1\"/></updates>".getBytes(StandardCharsets.UTF_8));
			// the archive the site serves breaks off half way
			byte[] whole = zip("lib/tso.txt", "version 1.0.1");
			files.put("1.0.1.zip", java.util.Arrays.copyOf(whole, whole.length / 2));
			// true would restart the program as if it were updated
			assertFalse(new SoftwareUpdater().checkSoftwareUpdates(url));
		} finally {
			site.stop(0);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Object> timers(InactivityTimer timer) throws Exception {
		Field f = InactivityTimer.class.getDeclaredField("timers");
		f.setAccessible(true);
		return (List<Object>) f.get(timer);
	}

	/** A time zone in which it is now the given time of day (milliseconds after midnight). */
	private static TimeZone zoneWhereItIs(long timeOfDay) {
		long day = 24L * 3600 * 1000;
		long offset = Math.floorMod(timeOfDay - System.currentTimeMillis() % day, day);
		if (offset > day / 2)
			offset -= day;
		return new SimpleTimeZone((int) offset, "test");
	}

	@Test
	public void nightRebooterClosesTheShiftAtThreeAfterInactivityNotBefore() throws Exception {
		startPays();
		joinIdle(new AcquiringManager());
		start(new InactivityTimer());
		// the kiosk opened its shift as it started
		ShiftManager shifts = module(ShiftManager.class);
		int shift = shifts.getShiftId();
		assertTrue(shift > 0);
		InactivityTimer inactivity = module(InactivityTimer.class);
		TimeZone saved = TimeZone.getDefault();
		try {
			// 3:00 has just passed: the reboot is planned for tomorrow, nothing is done now
			TimeZone.setDefault(zoneWhereItIs(3 * 3600 * 1000L + 20000));
			NightRebooter passed = new NightRebooter();
			start(passed);
			Thread.sleep(2500);
			assertTrue(timers(inactivity).isEmpty());
			passed.stopModule();

			// 2 s before 3:00: at 3:00 it waits for a minute without customers before cleaning up
			TimeZone.setDefault(zoneWhereItIs(3 * 3600 * 1000L - 2000));
			start(new NightRebooter());
			for (int i = 0; i < 50 && timers(inactivity).isEmpty(); i++)
				Thread.sleep(100);
			assertEquals(1, timers(inactivity).size());
			assertTrue("shift closed before the inactivity minute", shifts.getShiftId() > 0);
		} finally {
			TimeZone.setDefault(saved);
		}
		// the minute without customers has passed
		synchronized (inactivity) {
			Object timer = timers(inactivity).get(0);
			Field next = timer.getClass().getDeclaredField("nextFire");
			next.setAccessible(true);
			next.setLong(timer, 0);
		}
		for (int i = 0; i < 100 && shifts.getShiftId() == shift; i++)
			Thread.sleep(100);
		// the shift is closed at the back-end (the kiosk's shift watcher may open the next one at once)
		CurrentShiftResponse current = (CurrentShiftResponse) module(TransactionManager.class)
				.sendRequest(new GetCurrentShiftRequest(module(PosConfiguration.class).getShop().getDeviceId()));
		assertTrue("shift still open at the back-end", current.result == null || current.result.id != shift);
	}
}
