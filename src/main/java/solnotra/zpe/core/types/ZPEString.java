package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A script string, equal to another by its content.
 */
public class ZPEString implements ZPEType {

    private final String value;

    public ZPEString(String value) {
        this.value = value;
    }

    /** The character at a script index (see ZPEList.resolveIndex); outside the string it is a script error, as a string. */
    public String charAt(ZPENumber index) {
        // Index by char, so a character outside the Basic Multilingual Plane counts as two; "abc"
        // at -1 gives "c".
        return String.valueOf(value.charAt(ZPEList.checkedIndex(index, value.length())));
    }

    @Override
    public boolean equals(Object other) {
        // String.valueOf keeps a null value from throwing here.
        return other instanceof ZPEString && String.valueOf(value).equals(String.valueOf(((ZPEString) other).value));
    }

    @Override
    public int hashCode() {
        return String.valueOf(value).hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
