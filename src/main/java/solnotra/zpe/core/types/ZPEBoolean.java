/*
 * Wraps one immutable Java boolean as a script value, with equality and hashing by that value.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A script boolean.
 */
public class ZPEBoolean implements ZPEType {

    private final boolean value;

    public ZPEBoolean(boolean value) {
        this.value = value;
    }

    /**
     * TRUE() and FALSE() build a new object on each call, so compare the results with equals, not
     * ==.
     */
    public static ZPEBoolean TRUE() {
        return new ZPEBoolean(true);
    }

    public static ZPEBoolean FALSE() {
        return new ZPEBoolean(false);
    }

    public boolean getValue() {
        return value;
    }

    public ZPEBoolean invert() {
        return new ZPEBoolean(!value);
    }

    /**
     * Equality and hash depend on the value alone, so two separate true objects match as ZPEMap
     * keys.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof ZPEBoolean && ((ZPEBoolean) other).value == value;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(value);
    }

    @Override
    public String toString() {
        return Boolean.toString(value);
    }
}
