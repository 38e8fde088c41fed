package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.exceptions.ExitHalt;

import java.util.HashMap;

/**
 * A method of a built-in object, written in Java. It is stored as a property value of the object,
 * so it is a ZPEType itself.
 */
public interface ZPEObjectNativeMethod extends ZPEType {

    /** The names the positional arguments are bound to, in order. */
    String[] getParameterNames();

    String[] getParameterTypes();

    /**
     * The parameters are keyed by the names from getParameterNames; throwing ExitHalt stops the
     * whole program.
     */
    ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ExitHalt;

    /** The lowest runtime permission level that may call this method. */
    int getRequiredPermissionLevel();

    String getName();

    byte[] returnTypes();
}
