package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


/**
 * A frame needs a display, so each case runs in a child JVM on a virtual X display (xvfb-run).
 */
public class MalfunctionTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void picturePickedByTheFirstLocale() throws Exception {
		assertEquals("ru", pictureFor("<locale language=\"ru\"/><locale language=\"en\"/>"));
		assertEquals("en", pictureFor("<locale language=\"en\"/><locale language=\"ru\"/>"));
		assertEquals("en", pictureFor("<locale language=\"de\"/>"));
		assertEquals("none", pictureFor(""));
	}

	private String pictureFor(String locales) throws Exception {
		File config = new File(home.getRoot(), "config");
		config.mkdirs();
		Files.write(new File(config, "main.xml").toPath(), ("<configuration><locales>" + locales
				+ "</locales><account mode=\"cashier\"/></configuration>").getBytes(StandardCharsets.UTF_8));
		ProcessBuilder pb = new ProcessBuilder("xvfb-run", "-a",
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Dhome=" + home.getRoot().getAbsolutePath(),
				MalfunctionTest.class.getName());
		pb.redirectErrorStream(true);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor(60, TimeUnit.SECONDS);
		for (String line : out.split("\n"))
			if (line.startsWith("picture: "))
				return line.substring(9).trim();
		throw new AssertionError("No picture line in:\n" + out);
	}

	/** Child JVM: builds the frame as Malfunction.main does and names the picture it holds. */
	public static void main(String[] args) throws Exception {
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
