package solnotra.zpe.core.exceptions;

/**
 * Thrown to stop a running program, for instance by a failed assert.
 */
public class ExitHalt extends Exception {

    /**
     * Fixed so serialized halts match across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so code that can stop the program must declare it.
     */
    public ExitHalt(String message) {
        super(message);
    }
}
