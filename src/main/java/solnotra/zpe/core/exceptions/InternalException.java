package solnotra.zpe.core.exceptions;

/**
 * Thrown when the interpreter itself fails.
 */
public class InternalException extends Exception {

    /**
     * Fixed so serialized errors match across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller must declare or handle the failure.
     */
    public InternalException(String message) {
        super(message);
    }
}
