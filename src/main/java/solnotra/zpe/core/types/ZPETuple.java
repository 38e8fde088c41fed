package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

import java.util.Arrays;

/**
 * A fixed number of slots, one per declared type code.
 */
public class ZPETuple implements ZPEType {

    private final byte[] types;
    private final ZPEType[] values;

    public ZPETuple(byte[] types) {
        // The caller's array is kept as given, not copied.
        this.types = types;
        this.values = new ZPEType[types.length];
    }

    /**
     * A plain Java index, with none of the script index rules.
     */
    public void setValue(ZPEType value, int index) {
        values[index] = value;
    }

    public void setValue(ZPEType value, ZPENumber index) {
        // Script index rules but no range check, so an index past the end throws
        // ArrayIndexOutOfBoundsException.
        values[ZPEList.resolveIndex(index, values.length)] = value;
    }

    /** The value in a slot; an index outside the tuple throws IndexOutOfBoundsException. */
    public Object getIndex(ZPENumber index) {
        int resolved = ZPEList.resolveIndex(index, values.length);
        if (resolved < 0 || resolved >= values.length) {
            throw new IndexOutOfBoundsException("Tuple index " + index + " is out of range.");
        }
        return values[resolved];
    }

    @Override
    public String toString() {
        // Arrays.toString gives "[1, 2]", shown as "(1, 2)"; an empty tuple prints "()" and an
        // unset slot "null".
        String text = Arrays.toString(values);
        return "(" + text.substring(1, text.length() - 1) + ")";
    }
}
