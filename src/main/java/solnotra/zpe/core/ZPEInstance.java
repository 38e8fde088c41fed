package solnotra.zpe.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The installation's settings: where its files live, and the options in zpe.properties there.
 */
public class ZPEInstance {

    private ZPEInstance() {
    }

    /**
     * The install folder: the system property zpe.home, else the folder .zpe in the user's home.
     * It ends with a separator and is created when missing.
     */
    public static String getInstallPath() {
        // An empty zpe.home counts as unset.
        String path = System.getProperty("zpe.home");
        if (path == null || path.isEmpty()) {
            path = System.getProperty("user.home") + File.separator + ".zpe";
        }
        // Ends with a separator so callers can append a file name, as "zpe.log" is.
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        // The result of mkdirs is ignored; every call checks the folder again.
        new File(path).mkdirs();
        return path;
    }

    public static boolean getOptionBase1Property() {
        return readBooleanProperty("OPTION_BASE_1");
    }

    public static boolean getIndexSafetyProperty() {
        return readBooleanProperty("INDEX_SAFETY");
    }

    /** Reads a key of zpe.properties in the install folder; false when the file or key is absent. */
    private static boolean readBooleanProperty(String key) {
        // The file is read again on every call, so edits take effect without a restart.
        File file = new File(getInstallPath() + "zpe.properties");
        if (!file.exists()) {
            return false;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            return false;
        }
        // Only "true" in any letter case, spaces trimmed, is true; "yes" or "1" read as false.
        return Boolean.parseBoolean(properties.getProperty(key, "false").trim());
    }
}
