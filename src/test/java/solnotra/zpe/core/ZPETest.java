package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ZPETest {

    @Test
    void runningAFailingScriptPrintsItsErrorAndExitsWith1(@TempDir Path home) throws Exception {
        String script = Paths.get(getClass().getResource("/runtime/failing.zpe").toURI()).toString();
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Dzpe.home=" + home, "solnotra.zpe.core.ZPE", "-r", script)
                .redirectError(ProcessBuilder.Redirect.PIPE).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, process.waitFor());
        assertEquals("before" + System.lineSeparator(), out);
        assertEquals("The index 5 is out of range." + System.lineSeparator(), err);
    }
}
