/*
 * Stand-in for the maker's helper library, which cannot be had here: a small working replacement
 * with only the members this program calls.
 */
package solnotra.helpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HelperFunctions {

    private HelperFunctions() {
    }

    /** Parses a whole number, reading a real as its whole part; 0 when the text is no number. */
    public static int stringToInteger(String s) {
        return (int) stringToDouble(s);
    }

    /** Parses a number; 0 when the text is no number. */
    public static double stringToDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    public static Properties readProperties(String path) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
        return properties;
    }

    public static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }
}
