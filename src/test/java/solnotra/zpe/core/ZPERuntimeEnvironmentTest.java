/*
 * Compiles and runs scripts from /runtime and checks the lines they print, covering arithmetic,
 * scoping, loops, branches, errors, structures, records, types and indexing. The zpe.home system
 * property is pointed at a temporary folder before any test runs and restored after all of them. A
 * test writes a zpe.properties settings file into that folder, and the file is deleted after each
 * test so its options do not reach the next one. Output goes to a per-instance buffer, which must
 * be reset between runs in the same test.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import solnotra.zpe.core.exceptions.ExitHalt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Runs the scripts of src/test/resources/runtime and checks what they print. */
class ZPERuntimeEnvironmentTest {

    /**
     * Static because it is set once in BeforeAll and shared by every test and by the cleanup after
     * each one.
     */
    private static Path home;
    /**
     * Holds null when the property was not set, which tells the restore step to clear it instead.
     */
    private static String previousHome;

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeAll
    static void useTemporaryInstallFolder() throws IOException {
        home = Files.createTempDirectory("zpe-home");
        previousHome = System.getProperty("zpe.home");
        // The settings files written by the indexing test are picked up from this folder.
        System.setProperty("zpe.home", home.toString());
    }

    @AfterAll
    static void restoreInstallFolder() {
        // System.setProperty throws a NullPointerException for a null value, so an absent earlier
        // value is restored by clearing the property.
        if (previousHome == null) {
            System.clearProperty("zpe.home");
        } else {
            System.setProperty("zpe.home", previousHome);
        }
    }

    @AfterEach
    void removeSettings() throws IOException {
        // deleteIfExists makes this a no-op for the many tests that write no settings file.
        Files.deleteIfExists(home.resolve("zpe.properties"));
    }

    /** Compiles and runs a script of src/test/resources/runtime; returns its lines. */
    private String[] run(String script) throws Exception {
        String source;
        try (InputStream in = getClass().getResourceAsStream("/runtime/" + script)) {
            source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Each call builds a new runtime, while the output buffer is shared across calls within a
        // test.
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
        runtime.setOutput(new PrintStream(printed, true, StandardCharsets.UTF_8));
        runtime.run(ZPEKit.compile(source));
        // lines reads the whole buffer, so output from an earlier run in the same test is included
        // unless printed is reset first.
        return lines();
    }

    private String[] lines() {
        return printed.toString(StandardCharsets.UTF_8).split("\n");
    }

    @Test
    void runsTopLevelCodeThenMain() throws Exception {
        assertArrayEquals(new String[]{"top level", "Hello, world!"}, run("program.zpe"));
    }

    @Test
    void integerAndRealArithmeticAndConcatenation() throws Exception {
        String[] out = run("arithmetic.zpe");
        assertEquals("5 6 5 7 512", out[0]);
        assertEquals("3 3.5 1 2.5 3 -3", out[1]);
        assertEquals("1a b2.5 12 3x", out[2]);
        assertEquals("true true false false true", out[3]);
        assertEquals("4", out[4]);
    }

    @Test
    void scopingClosuresAndRecursion() throws Exception {
        String[] out = run("scoping.zpe");
        assertEquals("100 5", out[0]);
        assertEquals("3 1", out[1]);
        assertEquals("610", out[2]);
        assertEquals("3", out[3]);
    }

    @Test
    void everyLoopFormWithBreakAndGoto() throws Exception {
        String[] out = run("loops.zpe");
        assertEquals("while 3 until 12 do 2", out[0]);
        assertEquals("for 01235432", out[1]);
        assertEquals("each 12abxy", out[2]);
        assertEquals("goto 3 2", out[3]);
    }

    @Test
    void ifWhenAndMatch() throws Exception {
        String[] out = run("branches.zpe");
        assertEquals("ABC", out[0]);
        assertEquals("one two many", out[1]);
        assertEquals("b null big", out[2]);
    }

    @Test
    void tryCatchesRuntimeErrorsAndFailedAssertStopsTheProgram() {
        ExitHalt halt = assertThrows(ExitHalt.class, () -> run("errors.zpe"));
        // A failed assert ends the program with an ExitHalt that carries the script line of the
        // assert.
        assertEquals("Assertion failed at line 12: arithmetic is broken", halt.getMessage());
        String[] out = lines();
        // The lines printed before the halt stay in the buffer; exactly two means nothing after
        // the failed assert was printed.
        assertEquals(2, out.length);
        assertEquals("caught Cannot divide by zero.", out[0]);
        assertEquals("caught The variable $missing has not been defined.", out[1]);
    }

    @Test
    void structuresInheritAccessLevelsConstructOutputAndStatics() throws Exception {
        String[] out = run("structures.zpe");
        assertEquals("box with 4 sides and secret s; area 9", out[0]);
        assertEquals("Square box; Square box", out[1]);
        assertEquals("1 unit", out[2]);
        // Printing a structure instance lists its fields, private and protected ones included, in
        // the order shown.
        assertEquals("{secret : s, sides : 0, name : plain}", out[3]);
        assertEquals("The variable $secret is private and cannot be accessed.", out[4]);
        assertEquals("The variable $sides is protected and cannot be accessed.", out[5]);
        assertEquals("The index 5 is out of range.", out[6]);
        assertEquals("Structure 'Missing' not found.", out[7]);
    }

    @Test
    void recordsDefaultsPositionalArgumentsAndUnknownFields() throws Exception {
        String[] out = run("records.zpe");
        assertEquals("Point{x : 0, y : 0, label : origin}", out[0]);
        assertEquals("7 moved", out[1]);
        assertEquals("The record Point has no field z.", out[2]);
        assertEquals("Too many arguments for the record Point.", out[3]);
    }

    @Test
    void typedDeclarationsAndParametersRefuseWrongTypes() throws Exception {
        String[] out = run("types.zpe");
        assertEquals("4.5 box", out[0]);
        assertEquals("The variable $s expects a string but was given a number.", out[1]);
        assertEquals("Incorrect type passed for parameter `$n` in function `half`", out[2]);
        assertEquals("Incorrect type passed for parameter `$b` in function `label`", out[3]);
    }

    @Test
    void indexingFollowsOptionBase1AndIndexSafety() throws Exception {
        assertEquals("Bc vtwo seven y", run("indexing.zpe")[0]);
        // writeString replaces the whole file, so each run sees only the one option written just
        // before it.
        Files.writeString(home.resolve("zpe.properties"), "OPTION_BASE_1=true\n");
        printed.reset();
        // With OPTION_BASE_1 set, the same script prints different values for three of its four
        // words.
        assertEquals("Bb vtwo 7 x", run("indexing.zpe")[0]);
        Files.writeString(home.resolve("zpe.properties"), "INDEX_SAFETY=true\n");
        printed.reset();
        // Only INDEX_SAFETY is set for this run, because the earlier OPTION_BASE_1 line was
        // overwritten.
        assertEquals("Ba vtwo seven y", run("indexing.zpe")[0]);
    }
}
