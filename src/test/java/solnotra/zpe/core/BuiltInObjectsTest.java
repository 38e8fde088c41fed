/*
 * Compiles each script under /objects, runs it in a fresh runtime at a chosen permission level,
 * and compares the lines it prints with the expected ones. One file-reading test also checks that
 * the file is closed once read to its end. The other tests cover unit conversion, point building,
 * the permission refusal, the tokenising parser, a started process and a scheduled job. Each test
 * gets its own output buffer, because JUnit builds a new instance for every test method.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.exceptions.ZPERuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Runs the scripts of src/test/resources/objects, which use the built-in objects. */
class BuiltInObjectsTest {

    /**
     * Collects everything the script prints; run reads it back as a whole once the script ends.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Runs a script at a permission level, with %FILE% in its text replaced; returns its lines. */
    private String[] run(String script, int level, String file) throws Exception {
        String source;
        // A script missing from the test resources makes in null, so readAllBytes fails with a
        // NullPointerException instead of the script running.
        try (InputStream in = getClass().getResourceAsStream("/objects/" + script)) {
            // Every %FILE% is replaced, so a script can name the same file more than once; tests
            // that need no file pass "".
            source = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("%FILE%", file);
        }
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
        // The levels used here are 0 for most scripts, 4 for file access and 5 for the process
        // script.
        runtime.setPermissionLevel(level);
        runtime.setOutput(new PrintStream(printed, true, StandardCharsets.UTF_8));
        runtime.run(ZPEKit.compile(source));
        // String.split drops trailing empty strings, so the newline after the last printed line
        // adds no empty element.
        return printed.toString(StandardCharsets.UTF_8).split("\n");
    }

    @Test
    void converterConvertsTwoFamiliesAndGivesZeroForAnUnknownUnit() throws Exception {
        assertArrayEquals(new String[]{"8.04672", "212", "0"}, run("converter.zpe", 0, ""));
    }

    @Test
    void pointIsBuiltFromItsArgumentsWithMissingOnesLeftOut() throws Exception {
        assertArrayEquals(new String[]{"java.awt.Point[x=3,y=4]", "java.awt.Point[x=5,y=0]"}, run("point.zpe", 0, ""));
    }

    @Test
    void sequentialFileReadsEveryLine(@TempDir Path folder) throws Exception {
        Path file = Files.writeString(folder.resolve("three.txt"), "one\ntwo\nthree\n");
        // Level 4 is the lowest that open accepts, going by the refusal test below.
        assertArrayEquals(new String[]{"1: one", "2: two", "3: three"}, run("file.zpe", 4, file.toString()));
        // Read to its end, the file is closed: no entry of /proc/self/fd (Linux) links to it.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                // toRealPath resolves links in the temp folder's path, so it can match the
                // canonical target of a descriptor link.
                assertNotEquals(file.toRealPath().toString(), descriptor.toFile().getCanonicalPath());
            }
        }
    }

    @Test
    void methodAboveThePermissionLevelIsRefused() {
        // The message is about permission and not about missing.txt, so the level is checked
        // before any file is opened.
        ZPERuntimeException error = assertThrows(ZPERuntimeException.class, () -> run("file.zpe", 0, "missing.txt"));
        assertEquals("The method open needs permission level 4 but the program runs at level 0.", error.getMessage());
    }

    @Test
    void parserTokenisesWithTheTokenMapAndParseBeforeReadIsAnError() throws Exception {
        // The last expected line is printed by the script itself, so the failed parse surfaces as
        // printed text while run returns normally.
        assertArrayEquals(new String[]{
            "{bytecode : 1, text : let} 2 let",
            "{bytecode : 2, text : x} 3 x",
            "{bytecode : -1, text : =} 0 =",
            "{bytecode : -1, text : 5} 0 5",
            "The method parse failed: NullPointerException."}, run("parser.zpe", 0, ""));
    }

    @Test
    void startedProcessGivesItsInfoAndStops() throws Exception {
        assertArrayEquals(new String[]{"MAP true"}, run("process.zpe", 5, ""));
    }

    @Test
    void scheduledFunctionRunsUntilItInterruptsItsOwnJob() throws Exception {
        // Exactly two ticks are expected, so the job must stop itself after its second run.
        assertArrayEquals(new String[]{"scheduled", "tick 1", "tick 2"}, run("schedule.zpe", 0, ""));
    }
}
