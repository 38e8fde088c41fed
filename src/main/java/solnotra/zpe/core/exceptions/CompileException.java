package solnotra.zpe.core.exceptions;

/**
 * Thrown when a script cannot be compiled; the message names the line and the word.
 */
public class CompileException extends Exception {

    /**
     * Fixed so serialized errors match across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so compiling callers must declare or handle the failure.
     */
    public CompileException(String message) {
        super(message);
    }
}
