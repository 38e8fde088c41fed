package solnotra.zpe.hypr;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs a plan in the portable interpreter until it has been invoked compilationThreshold times,
 * then compiles it once with the supplied compiler and runs the compiled target from then on.
 */
public final class HYPRTieredCallTarget implements HYPR.HYPRCallTarget {
    private final HYPR.HYPRExecutionPlan plan;
    private final long compilationThreshold;
    private final HYPR.HYPRTargetCompiler compiler;
    private final HYPRInterpretedCallTarget interpreted;
    private final AtomicLong invocations = new AtomicLong();
    /**
     * Volatile so that once one thread compiles, the others see the target here without taking the
     * lock.
     */
    private volatile HYPR.HYPRCallTarget compiled;

    HYPRTieredCallTarget(HYPR.HYPRExecutionPlan plan, long compilationThreshold, HYPR.HYPRTargetCompiler compiler) {
        this.plan = plan;
        // A threshold of 1 or less compiles on the very first call.
        this.compilationThreshold = compilationThreshold;
        this.compiler = compiler;
        this.interpreted = new HYPRInterpretedCallTarget(plan);
    }

    @Override
    public ZPEType invoke(ZPERuntimeEnvironment runtime, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
        // Read once, so the null check and the call use the same target.
        HYPR.HYPRCallTarget target = compiled;
        if (target == null) {
            // The call that reaches the threshold is the first one to run compiled code; with a
            // threshold of 3, calls 1 and 2 are interpreted and call 3 compiles.
            target = invocations.incrementAndGet() >= compilationThreshold ? compiledTarget() : interpreted;
        }
        return target.invoke(runtime, arguments);
    }

    private synchronized HYPR.HYPRCallTarget compiledTarget() {
        // Threads that reach the threshold together compile once; the later ones find the target.
        if (compiled == null) {
            // If compile throws, compiled stays null and the next call past the threshold tries
            // again.
            compiled = compiler.compile(plan);
        }
        return compiled;
    }
}
