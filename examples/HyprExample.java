import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.hypr.HYPR;
import solnotra.zpe.hypr.HYPRJVMCompiler;

import java.util.Map;

/**
 * HYPR's public calls on one small function. Build the jar with {@code mvn package}, then run
 * {@code java -cp target/zpe.jar examples/HyprExample.java}.
 */
public class HyprExample {

    public static void main(String[] args) throws Exception {
        // $rate is neither a parameter nor a local, so HYPR reads it from the capture scope.
        IAST function = ZPEKit.compile(
                "function scale(number $x) : number\n"
                        + "  return $x * $rate\n"
                        + "end function");
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
        // The capture key keeps its $ because the script names the variable $rate.
        Map<String, ZPEType> captures = Map.of("$rate", new ZPENumber(3));

        // lower: the instruction listing that every HYPR target runs.
        HYPR.HYPRExecutionPlan plan = HYPR.lower(function);
        StringBuilder listing = new StringBuilder(plan.functionName() + ":");
        for (HYPR.HYPRInstruction instruction : plan.instructions()) {
            listing.append(' ').append(instruction.opcode());
        }
        System.out.println(listing);

        // interpret: the portable stack interpreter; jit: a JVM class generated for the plan.
        HYPR.HYPRCallTarget portable = HYPR.interpret(function);
        HYPR.HYPRCallTarget compiled = HYPR.jit(function);
        // Both targets share this argument array; with $rate at 3, each prints 7 × 3 = 21.
        ZPEType[] seven = {new ZPENumber(7)};
        System.out.println("interpret: " + HYPR.invokeWithCaptures(portable, runtime, seven, captures));
        System.out.println("jit:       " + HYPR.invokeWithCaptures(compiled, runtime, seven, captures));

        // tiered: interpreted until the third call, which compiles the plan once and runs it.
        HYPR.HYPRCallTarget tiered = HYPR.tiered(function, 3, lowered -> {
            // The factory is given the lowered plan, not the source tree, and must return a call
            // target.
            System.out.println("  compiling " + lowered.functionName());
            return new HYPRJVMCompiler().compile(lowered);
        });
        // With threshold 3, calls 1 and 2 are interpreted and "compiling scale" prints once,
        // during call 3. Call 4 reuses the compiled target, so the results are 3, 6, 9, 12.
        for (int call = 1; call <= 4; call++) {
            ZPEType[] arguments = {new ZPENumber(call)};
            System.out.println("tiered call " + call + ": "
                    + HYPR.invokeWithCaptures(tiered, runtime, arguments, captures));
        }
    }
}
