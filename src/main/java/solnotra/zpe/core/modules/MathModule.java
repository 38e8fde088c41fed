/*
 * Holds the Math module's script functions as nested ZPEFunctionInterface commands; the private
 * constructor means the class itself is never instantiated.
 */
package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEFunctionInterface;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;

import java.util.concurrent.ThreadLocalRandom;

/**
 * The Math module: functions a script reaches as {@code Math~name(...)}.
 */
public class MathModule {

    private MathModule() {
    }

    /**
     * {@code Math~random_number(min, max)}: a whole number from min to max, both included.
     */
    public static class random_number_Command implements ZPEFunctionInterface {

        @Override
        public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment runtime) {
            // A wrong argument count or a non-number argument becomes a script error rather than a
            // Java cast failure.
            if (args.length != 2 || !(args[0] instanceof ZPENumber) || !(args[1] instanceof ZPENumber)) {
                throw new ZPERuntimeException("Math~random_number expects two numbers.");
            }
            // longValue truncates a real toward zero, so 2.7 becomes 2 and -2.7 becomes -2.
            long a = ((ZPENumber) args[0]).currentValue().longValue();
            long b = ((ZPENumber) args[1]).currentValue().longValue();
            // nextLong excludes its upper bound, hence the +1, and min and max accept the bounds
            // in either order: (5, 2) calls nextLong(2, 6), which gives 2 to 5.
            return new ZPENumber(ThreadLocalRandom.current().nextLong(Math.min(a, b), Math.max(a, b) + 1));
        }
    }
}
