package net.garvetra.tso.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.localization.TextResources;

public class CSVProcessor {

    static final char DEFAULT_SEPARATOR = ';';
    static final char DOUBLE_QUOTES = '"';
    static final char DEFAULT_QUOTE_CHAR = '"';

    static final String NEW_LINE = "\n";
    /**
     * This holds ';', the same as the writer separator. formatCsvField quotes any
     * field containing it, so changing one without the other leaves separators unquoted.
     */
    static final String SEMICOLON = ";";
    static final String WRITER_DEFAULT_SEPARATOR = ";";
    static final String WRITER_DOUBLE_QUOTES = "\"";
    static final String EMBEDDED_DOUBLE_QUOTES = "\"\"";
    static final String NEW_LINE_UNIX = "\n";
    static final String NEW_LINE_WINDOWS = "\r\n";

    protected static Properties mainProperties;

    TextResources tr = new TextResources();

    /**
     * Exports every key of the base "strings" bundle to exported_languages.csv under the home
     * path, with one column per configured language.
     */
    public static void main(String ... args) throws IOException {
        CSVProcessor app = new CSVProcessor();
        CsvWriter writer = app.new CsvWriter();
        app.new CSVParser();

        mainProperties = new Properties();
        try(InputStream in = app.getClass().getResourceAsStream("/main.properties")) {
            mainProperties.load(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("main.properties not found", e);
        }

        List<String> languages = new ArrayList<>();

        // Reads language.1, language.2, … and stops at the first missing number, so a gap drops
        // every later language.
        for (int i = 1;; i++) {
            String langCode = mainProperties.getProperty("language." + i);
            if (langCode == null)
                break;
            languages.add(langCode);
        }

        File exported = new File(Main.homePath, "/exported_languages.csv");
        // Any existing file is overwritten by writeToCsvFile, not appended to.
        if (!exported.exists())
            exported.createNewFile();

        List<String[]> content = new ArrayList<>();
        // Key column plus one column per language, e.g. 3 languages give 4 cells per row.
        int rowLenght = 1 + languages.size();
        String[] header = new String[rowLenght];
        header[0] = "key";
        for (int i = 0; i < languages.size(); i++) {
            header[i + 1] = languages.get(i);
        }
        content.add(header);

        ResourceBundle mainString = ResourceBundle.getBundle("strings");
        Map<String, ResourceBundle> bundles = new HashMap<>();
        for(String lang : languages) {
            // ResourceBundle.containsKey also searches parent bundles, so the base-text copy below
            // is used only when no bundle in the chain has the key.
            bundles.put(lang, ResourceBundle.getBundle("strings", new Locale(lang)));
        }
        // keySet has no defined order, so row order may differ between runs.
        for (String key : mainString.keySet()) {
            int i = 1;
            String[] row = new String[rowLenght];
            row[0] = key;
            for(String lang : languages) {
                if (bundles.get(lang).containsKey(key)) {
                    row[i++] = bundles.get(lang).getString(key);
                } else {
                    row[i++] = mainString.getString(key);
                }
            }
            content.add(row);
        }

        writer.writeToCsvFile(content, exported);
        System.out.println("111");
    }

    class CsvWriter {

        /**
         * Default separator between values and text
         *
         * @param line String array to format as CSV String
         * @return CSV String with separated items
         */
        public String convertToCsvFormat(String[] line) {
            // Every cell gets quoted on this path, which is the one writeToCsvFile uses.
            return convertToCsvFormat(line, WRITER_DEFAULT_SEPARATOR);
        }

        /**
         * CSV conversion with custom separator (should be 1 char e.g. ";")
         *
         * @param line String array to format as CSV String
         * @param separator symbol to separate values in one line
         * @return CSV String with separated items
         */
        public String convertToCsvFormat(String[] line, String separator) {
            return convertToCsvFormat(line, separator, true);
        }

        /**
         * CSV conversion with custom separator and possibility to put every value in quotes
         *
         * @param line String array to format as CSV String
         * @param separator symbol to separate values in one line
         * @param encodeQuotes if set to true, then every cell value will get additional quotes
         * @return CSV String with separated items
         */
        public String convertToCsvFormat(String[] line, String separator, boolean encodeQuotes) {
            // A null cell throws NullPointerException inside formatCsvField.
            return Stream.of(line).map(l -> formatCsvField(l, encodeQuotes)).collect(Collectors.joining(separator));
        }

        /**
         * A field containing ';', '"' or a line break is always quoted and its quotes doubled,
         * whatever the quote flag says, e.g. a"b becomes "a""b". Other fields are quoted only when
         * quote is true.
         */
        private String formatCsvField(String field, boolean quote) {
            String result = field;
            if (!result.contains(SEMICOLON) && !result.contains(WRITER_DOUBLE_QUOTES) && !result.contains(NEW_LINE)
                    && !result.contains(NEW_LINE_WINDOWS)) {
                if (quote) {
                    result = WRITER_DOUBLE_QUOTES + result + WRITER_DOUBLE_QUOTES;
                }
            } else {
                result = result.replace(WRITER_DOUBLE_QUOTES, EMBEDDED_DOUBLE_QUOTES);
                result = WRITER_DOUBLE_QUOTES + result + WRITER_DOUBLE_QUOTES;
            }
            return result;
        }

        public void writeToCsvFile(List<String[]> list, File file) throws IOException {
            List<String> collect = list.stream().map(this::convertToCsvFormat).collect(Collectors.toList());
            try (BufferedWriter bw = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
                for (String line : collect) {
                    bw.write(line);
                    bw.newLine();
                }
            }
        }
    }

    class CSVParser {
        /**
         * These fields carry a quoted field across lines, so one parser must read one file at a
         * time. A file that ends inside quotes leaves this state set for the next readFile call.
         */
        private boolean isMultiLine = false;
        private String pendingField = "";     // stores complete multiline field
        private String[] pendingFieldLine = new String[0];  // stores whole line with multiline field

        /**
         * Converts a given CSV file into list of String array
         *
         * @param csvFile File containing CSV data
         * @return List of String array containing all String values
         * @throws Exception Potential exception... Should be handled in other appropriate classes
         */
        public List<String[]> readFile(File csvFile) throws Exception {
            return readFile(csvFile, 0);
        }

        /**
         * This method should only be used for files with possible multi-line text. Converts a given CSV file
         * into list of String array with possibility to specify the lines that should be skipped. Useful e.g. if
         * first line is header
         *
         * @param csvFile File containing CSV data
         * @param skipLine Number of leading lines to skip. If first line is header, set skipLine to 1
         * @return List of String array containing all String values
         * @throws Exception Potential exception... Should be handled in other appropriate classes
         */
        public List<String[]> readFile(File csvFile, int skipLine) throws Exception {
            List<String[]> result = new ArrayList<>();
            String line;
            int indexLine = 1;
            try (BufferedReader br = new BufferedReader(new FileReader(csvFile))) {
                while ((line = br.readLine()) != null) {
                    // indexLine starts at 1 and counts physical lines, not records, so skipLine =
                    // 1 skips only the first line read.
                    if (indexLine++ <= skipLine) {
                        continue;
                    }
                    String[] csvLineInArray = parseLine(line);
                    if (isMultiLine) {  // if so, the last field got read partly. The missing parts are now stored in pendingFieldLine
                        pendingFieldLine = joinArrays(pendingFieldLine, csvLineInArray);
                        continue;
                    }
                    // Finishes the record on the first line that closes the open quote. Cells
                    // gathered on earlier lines come first. E.g. x;"ab then cd";y gives [x,
                    // ab\ncd, y].
                    if (pendingFieldLine != null && pendingFieldLine.length > 0) {  // multiline fields read so far
                        result.add(joinArrays(pendingFieldLine, csvLineInArray));
                        pendingFieldLine = new String[0];  // set multiline field to be empty for next line
                    } else
                        result.add(csvLineInArray);
                }
            }
            return result;
        }

        /**
         * Converts single line String in a String array by using the default separator
         *
         * @param line CSV line as String
         * @return result of {@link #parseLine(String, char)}
         * @throws Exception Potential exception... Should be handled in other appropriate classes
         */
        public String[] parseLine(String line) throws Exception {
            return parseLine(line, DEFAULT_SEPARATOR);
        }

        /**
         * Not implemented, always returns null
         *
         * @param line CSV line as String
         * @param separator Separator to split the data by
         * @return null
         * @throws Exception Potential exception... Should be handled in other appropriate classes
         */
        public String[] parseLine(String line, char separator) throws Exception {
            return null;
        }

        /**
         * Internal splitting of data
         *
         * @param line CSV line as String
         * @param separator Separator to split the data by
         * @param quoteChar Char to use for closing quotation marks
         * @return Splitted line as String list
         * @throws Exception Potential exception... Should be handled in other appropriate classes
         */
        private List<String> parse(String line, char separator, char quoteChar) throws Exception {
            List<String> result = new ArrayList<>();
            boolean inQuotes = false;
            boolean isFieldWithEmbeddedDoubleQuotes = false;
            StringBuilder field = new StringBuilder();
            // A quote equal to quoteChar toggles inQuotes, and a separator inside quotes is kept
            // as text. Two quotes in a row inside a non-empty field add one literal quote, so
            // "a""b" parses to a"b and "" to an empty field.
            for (char c : line.toCharArray()) {
                if (c == DOUBLE_QUOTES) {
                    if (isFieldWithEmbeddedDoubleQuotes) {
                        if (field.length() > 0) {
                            field.append(DOUBLE_QUOTES);
                            isFieldWithEmbeddedDoubleQuotes = false;
                        }
                    } else {
                        isFieldWithEmbeddedDoubleQuotes = true;
                    }
                } else {
                    isFieldWithEmbeddedDoubleQuotes = false;
                }
                // Set by the previous line: the stored partial field plus a newline is placed
                // ahead of this line's first character, and the quote is reopened.
                if (isMultiLine) {
                    field.append(pendingField).append(NEW_LINE);
                    pendingField = "";
                    inQuotes = true;
                    isMultiLine = false;
                }
                if (c == quoteChar) {
                    inQuotes = !inQuotes;
                } else {
                    if (c == separator && !inQuotes) {
                        result.add(field.toString());
                        field.setLength(0);
                    } else {
                        field.append(c);
                    }
                }
            }
            if (inQuotes) {  // true if we find an opening quote but no closing quote. Store the field content to continue on the next line
                pendingField = field.toString();
                isMultiLine = true;
            } else {
                result.add(field.toString());
            }
            return result;
        }

        /**
         * Combines two String arrays
         *
         * @param array1 1st array
         * @param array2 2nd array
         * @return combined string array
         */
        private String[] joinArrays(String[] array1, String[] array2) {
            // array1's elements come first. Neither input is changed.
            return Stream.concat(Arrays.stream(array1), Arrays.stream(array2)).toArray(String[]::new);
        }
    }

}
