/*
 * Checks the command-line entry point end to end by launching ZPE's main with -r on a test script
 * in a separate JVM and comparing its exit code, standard output and standard error. The child
 * JVM's zpe.home is pointed at this test's temporary folder, so the run keeps its home files
 * there.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ZPETest {

    @TempDir
    Path home;

    /** Runs ZPE's main in a child JVM on a script of src/test/resources; gives exit code, output and errors. */
    private String[] run(String script, String... flags) throws Exception {
        // The child takes a filesystem path, so the resource URL is turned into one; this only
        // works while test resources sit on disk rather than inside a jar.
        String path = Paths.get(getClass().getResource(script).toURI()).toString();
        // The child uses the same Java installation and classpath as the test, so it sees the
        // freshly compiled classes.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Dzpe.home=" + home, "solnotra.zpe.core.ZPE", "-r", path);
        // Extra flags go after the script path, as in `-r path -hypr`.
        builder.command().addAll(List.of(flags));
        Process process = builder.start();
        // Both streams are read to their end before waitFor, so the child has finished writing by
        // the time the exit code is taken.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        // Element 0 is the exit code as text, 1 is standard output and 2 is standard error.
        return new String[]{String.valueOf(process.waitFor()), out, err};
    }

    @Test
    void runningAFailingScriptPrintsItsErrorAndExitsWith1() throws Exception {
        String n = System.lineSeparator();
        String[] result = run("/runtime/failing.zpe");
        // The script prints "before" and then fails, so the text reaches stdout, the message goes
        // to stderr and the exit code is 1.
        assertEquals("1", result[0]);
        assertEquals("before" + n, result[1]);
        assertEquals("The index 5 is out of range." + n, result[2]);
    }

    @Test
    void hyprReportsAConstructItCannotLowerAndExitsWith1() throws Exception {
        // With -hypr the script is lowered rather than interpreted, and the ++ it cannot lower is
        // reported with its source offset.
        String[] result = run("/hypr/unsupported.zpe", "-hypr");
        assertEquals("1", result[0]);
        assertEquals("HYPR mutation requires a local variable: ++ at source offset 47." + System.lineSeparator(), result[2]);
    }
}
