package solnotra.zpe.core.exceptions;

/**
 * An error raised while a script runs. It is unchecked so that value operations can raise it
 * anywhere; a script's try/catch catches it.
 */
public class ZPERuntimeException extends RuntimeException {

    /**
     * Fixed so serialized errors match across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    public ZPERuntimeException(String message) {
        super(message);
    }
}
