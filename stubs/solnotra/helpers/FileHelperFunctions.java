/*
 * Stand-in for the maker's file helper library, which cannot be had here: a small working
 * replacement with only the members this program calls.
 */
package solnotra.helpers;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class FileHelperFunctions {

    private FileHelperFunctions() {
    }

    public static String readFileAsString(String path, String encoding) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), Charset.forName(encoding));
    }

    /** Writes the text to the file, replacing it or, when append is set, adding to its end. */
    public static void writeFile(String path, String content, boolean append) throws IOException {
        Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
    }
}
