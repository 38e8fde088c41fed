package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;

/**
 * The value a catch variable receives: an object whose text is the message of the error caught.
 */
public class ExceptionObject extends ZPEStructure {

    private static final long serialVersionUID = 1L;

    private final String message;

    public ExceptionObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, String message) {
        // The structure name is "Exception" for every caught error.
        super(runtime, parent, "Exception");
        this.message = message;
    }

    @Override
    public String toString() {
        // Printing the catch variable prints the message; a null message gives null here.
        return message;
    }
}
