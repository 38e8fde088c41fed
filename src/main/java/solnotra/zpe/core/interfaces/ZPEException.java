package solnotra.zpe.core.interfaces;

/**
 * A semantic error in a script that the runtime reports rather than recovers from.
 */
public class ZPEException extends Exception {

    /**
     * Fixed so serialized errors match across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Checked, unlike ZPERuntimeException, so callers must declare or handle it.
     */
    public ZPEException(String message) {
        super(message);
    }
}
