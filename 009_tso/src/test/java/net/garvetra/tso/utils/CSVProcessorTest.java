/*
 * Runs CSVProcessor.main with Main.homePath pointed at a temporary folder and checks
 * exported_languages.csv. The header must hold "key" followed by each language listed in
 * main.properties. Every key of the strings bundle must start exactly one row. The captions.about
 * row must hold its translation for each language, in that order, with all fields quoted and
 * separated by semicolons.
 */
package net.garvetra.tso.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.garvetra.tso.Main;

public class CSVProcessorTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void exportsOneRowPerKeyWithAColumnPerLanguage() throws Exception {
		Properties mainProperties = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/main.properties")) {
			mainProperties.load(in);
		}
		List<String> languages = new ArrayList<>();
		// Reads language.1, language.2 and so on until the first missing index. With language.1=en
		// and language.2=ru, the header must be "key";"en";"ru".
		for (int i = 1; mainProperties.getProperty("language." + i) != null; i++)
			languages.add(mainProperties.getProperty("language." + i));

		Main.homePath = home.getRoot();
		CSVProcessor.main();

		List<String> lines = Files.readAllLines(new File(home.getRoot(), "exported_languages.csv").toPath(), StandardCharsets.UTF_8);
		StringBuilder header = new StringBuilder("\"key\"");
		for (String lang : languages)
			header.append(";\"").append(lang).append('"');
		assertEquals(header.toString(), lines.get(0));

		ResourceBundle strings = ResourceBundle.getBundle("strings");
		for (String key : strings.keySet()) {
			String start = "\"" + key + "\";";
			// Matching the quoted key plus the separator keeps the row of "a" from also matching
			// the row of "a.b".
			assertEquals(key, 1, lines.stream().filter(l -> l.startsWith(start)).count());
		}
		StringBuilder row = new StringBuilder("\"captions.about\"");
		for (String lang : languages)
			row.append(";\"").append(ResourceBundle.getBundle("strings", new Locale(lang)).getString("captions.about")).append('"');
		assertEquals(1, lines.stream().filter(l -> l.equals(row.toString())).count());
	}
}
