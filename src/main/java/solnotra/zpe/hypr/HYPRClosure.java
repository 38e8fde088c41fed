/*
 * A ZPE value that pairs a HYPR call target with the program and captured variables it runs
 * against. Each invoke first pulls the current value of every owned capture from its owner map. It
 * then runs the target inside the program scope and a mutable scope over the capture map, and in a
 * finally block pushes those captures back to their owners. That way the owner sees changes the
 * call made, even when the call throws.
 */
package solnotra.zpe.hypr;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.Map;

final class HYPRClosure implements ZPEType {
    private final HYPRProgram program;
    private final HYPR.HYPRCallTarget target;
    private final Map<String, ZPEType> captures;
    /**
     * Maps each capture name to the map that owns that variable; the same name is the key in both
     * maps.
     */
    private final Map<String, Map<String, ZPEType>> captureOwners;

    HYPRClosure(
            HYPRProgram program,
            HYPR.HYPRCallTarget target,
            Map<String, ZPEType> captures,
            Map<String, Map<String, ZPEType>> captureOwners) {
        this.program = program;
        this.target = target;
        this.captures = captures;
        this.captureOwners = captureOwners;
    }

    public ZPEType invoke(ZPERuntimeEnvironment runtime, ZPEType[] arguments)
            throws ExitHalt, BreakPointHalt {
        // Refreshing before each call lets the closure see updates the owner made since the
        // previous call.
        for (Map.Entry<String, Map<String, ZPEType>> capture : captureOwners.entrySet()) {
            captures.put(capture.getKey(), capture.getValue().get(capture.getKey()));
        }
        try {
            return HYPRExecutionSupport.withProgram(
                    program,
                    () -> HYPRExecutionSupport.withMutableCaptureScope(
                            captures,
                            () -> target.invoke(runtime, arguments)));
        } finally {
            // Runs even on ExitHalt or BreakPointHalt; captures without an owner entry are never
            // written back.
            for (Map.Entry<String, Map<String, ZPEType>> capture : captureOwners.entrySet()) {
                capture.getValue().put(capture.getKey(), captures.get(capture.getKey()));
            }
        }
    }
}
