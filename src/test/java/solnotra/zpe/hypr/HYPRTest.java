/*
 * Checks HYPR, which turns ZPE functions into call targets, against the classic runtime. One
 * program has to print the same text when run classically, through the portable interpreter and
 * through the JVM compiler. The other tests check that tiered compilation fires once at a call
 * threshold, that argument-count and type errors read alike in both targets, that a runtime block
 * is handed back to the classic runtime, and what lowering reports for an unsupported node. Output
 * is captured by giving each run a runtime whose PrintStream writes into a byte buffer.
 */
package solnotra.zpe.hypr;

import org.junit.jupiter.api.Test;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * HYPR against the classic runtime, and the portable interpreter against the JVM compiler.
 */
class HYPRTest {

    private static String resource(String name) throws IOException {
        // Test programs are read from /hypr/ in the test resources as UTF-8 text.
        try (InputStream in = HYPRTest.class.getResourceAsStream("/hypr/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the action with a runtime whose output is captured, and returns that output. */
    private static String output(RuntimeAction action) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
        // Autoflush and UTF-8 on both sides keep the buffer complete and decoded the same way it
        // was written.
        runtime.setOutput(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        action.run(runtime);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /**
     * Unlike Consumer, this lets the action throw checked exceptions.
     */
    private interface RuntimeAction {
        void run(ZPERuntimeEnvironment runtime) throws Exception;
    }

    @Test
    void oneProgramPrintsTheSameClassicPortableAndCompiled() throws Exception {
        String source = resource("program.zpe");
        String classic = output(runtime -> runtime.run(ZPEKit.compile(source)));
        // Each target gets a fresh runtime and no arguments.
        String portable = output(runtime -> HYPR.portableEntryPoint(source).invoke(runtime, new ZPEType[0]));
        String compiled = output(runtime -> HYPR.jitEntryPoint(source).invoke(runtime, new ZPEType[0]));
        // The trailing empty string adds a final line separator after the last printed line.
        assertEquals(String.join(System.lineSeparator(),
                "fib 55, square 49, half 3.5", "loops 16 6 6", "closure 5", "Counter 9", "no greet", "pair 3",
                "caught The function undefined_function has not been defined.", "inner The index 5 is out of range.",
                "outer The function undefined_function has not been defined.", "[5, 1, 2] 3 8 2 3 abc", ""),
                classic);
        // Comparing to the classic output makes any mismatch point at the target that differs.
        assertEquals(classic, portable);
        assertEquals(classic, compiled);
    }

    @Test
    void tieredCompilesOnceOnTheCallThatReachesTheThreshold() throws Exception {
        IAST twice = ZPEKit.compile("function twice($x)\n return $x * 2\nend function");
        List<Integer> compiledAt = new ArrayList<>();
        // The call number is kept in an array so the compile callback can read its current value.
        int[] call = {0};
        // With a threshold of 3 the callback records the call number and delegates to
        // HYPRJVMCompiler. Calls 1 and 2 run without compiling, call 3 compiles, and calls 4 and 5
        // reuse the result, so only 3 is recorded.
        HYPR.HYPRCallTarget target = HYPR.tiered(twice, 3, plan -> {
            compiledAt.add(call[0]);
            return new HYPRJVMCompiler().compile(plan);
        });
        for (call[0] = 1; call[0] <= 5; call[0]++) {
            ZPEType result = target.invoke(new ZPERuntimeEnvironment(), new ZPEType[]{new ZPENumber(call[0])});
            // The result must still double its argument before, at and after the compile, for
            // example 10 on call 5.
            assertEquals(new ZPENumber(2L * call[0]), result);
        }
        assertEquals(List.of(3), compiledAt);
    }

    @Test
    void wrongArgumentCountAndParameterTypeFailAlikeInBothTargets() throws Exception {
        IAST typed = ZPEKit.compile("function typed(number $x)\n return $x\nend function");
        // The same checks run against the interpreted target and the JIT target.
        for (HYPR.HYPRCallTarget target : new HYPR.HYPRCallTarget[]{HYPR.interpret(typed), HYPR.jit(typed)}) {
            ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
            assertEquals("HYPR function `typed` expected 1 arguments but received 0.",
                    assertThrows(ZPERuntimeException.class, () -> target.invoke(runtime, new ZPEType[0])).getMessage());
            assertEquals("Incorrect type passed for parameter `$x` in function `typed`",
                    assertThrows(ZPERuntimeException.class,
                            () -> target.invoke(runtime, new ZPEType[]{new ZPEString("a")})).getMessage());
        }
    }

    @Test
    void aRuntimeBlockRunsThroughTheClassicRuntimeInBothTargets() throws Exception {
        // The compiler never builds a runtime block (-20), so one is put into a function by hand.
        IAST function = ZPEKit.compile("function f()\nend function");
        IAST block = new IAST();
        // This is put in place of the empty function's body, so both targets meet the runtime
        // block as the function's only content.
        block.type = -20;
        block.left = ZPEKit.compile("print(\"classic \" & 6 / 2)");
        function.left = block;
        for (HYPR.HYPRCallTarget target : new HYPR.HYPRCallTarget[]{HYPR.interpret(function), HYPR.jit(function)}) {
            // The classic runtime prints 6 / 2 as "classic 3".
            assertEquals("classic 3" + System.lineSeparator(), output(runtime -> target.invoke(runtime, new ZPEType[0])));
        }
    }

    @Test
    void lowerReportsAnUnsupportedNode() throws Exception {
        // The offset is counted from the start of the source: "function f()" is 12 characters, the
        // newline is at index 12 and the space at 13, so break begins at 14.
        IAST outside = ZPEKit.compile("function f()\n break\nend function");
        HYPR.HYPRUnsupportedNodeException error =
                assertThrows(HYPR.HYPRUnsupportedNodeException.class, () -> HYPR.lower(outside));
        assertEquals("Break appears outside a HYPR loop: break at source offset 14.", error.getMessage());
    }
}
