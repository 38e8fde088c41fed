/*
 * Wraps a function name and its owning HYPR program as a ZPEType value, so a function can be
 * passed around like data; invoking it forwards the environment and arguments to program.call
 * inside HYPRExecutionSupport.withProgram, and its string form is the bare name.
 */
package solnotra.zpe.hypr;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A HYPR function object that invokes the named definition in its owning
 * HYPR program.
 */
public final class HYPRFunctionReference implements ZPEType {
    private final HYPRProgram program;
    private final String name;

    HYPRFunctionReference(HYPRProgram program, String name) {
        this.program = program;
        this.name = name;
    }

    public ZPEType invoke(ZPERuntimeEnvironment environment, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
        // The call runs as a lambda passed to withProgram, so the lookup of name happens inside
        // whatever program context withProgram sets up, not before it.
        return HYPRExecutionSupport.withProgram(program, () -> program.call(environment, name, arguments));
    }

    @Override
    public String toString() {
        return name;
    }
}
