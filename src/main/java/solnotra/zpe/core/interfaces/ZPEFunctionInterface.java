package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPERuntimeEnvironment;

/**
 * A predefined function or module function that scripts can call by name.
 */
public interface ZPEFunctionInterface {

    /**
     * Gets the arguments in call order and returns the call's script value.
     */
    ZPEType call(ZPEType[] args, ZPERuntimeEnvironment runtime);
}
