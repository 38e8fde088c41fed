package solnotra.zpe.core.exceptions;

/**
 * Thrown when a running program reaches a breakpoint.
 */
public class BreakPointHalt extends Exception {

    /**
     * Fixed so serialized halts match across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller must declare or handle a breakpoint.
     */
    public BreakPointHalt(String message) {
        super(message);
    }
}
