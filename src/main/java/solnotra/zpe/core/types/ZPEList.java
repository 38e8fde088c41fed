package solnotra.zpe.core.types;

import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;

/**
 * A script list. Script indexes start at 0, or at 1 when OPTION_BASE_1 is set; a negative index
 * counts from the end, or is clamped to 0 when INDEX_SAFETY is set.
 */
public class ZPEList extends ArrayList<ZPEType> implements ZPEType {

    private static final long serialVersionUID = 1L;

    public ZPEList() {
    }

    /**
     * The script-index lookup; the inherited get(int) takes a plain Java index with none of these
     * rules.
     */
    public ZPEType get(ZPENumber index) {
        return get(checkedIndex(index, size()));
    }

    public ZPEType removeAt(ZPENumber index) {
        return remove(checkedIndex(index, size()));
    }

    /** Like resolveIndex, but an index outside the sequence is refused with a script error. */
    static int checkedIndex(ZPENumber index, int size) {
        int resolved = resolveIndex(index, size);
        if (resolved < 0 || resolved >= size) {
            throw new ZPERuntimeException("The index " + index + " is out of range.");
        }
        return resolved;
    }

    /**
     * Turns a script index into a Java index for a sequence of the given size, by the same rules
     * as HYPR's index assignment.
     */
    public static int resolveIndex(ZPENumber index, int size) {
        // A real index is truncated: 1.9 gives 1.
        int resolved = index.intValue();
        if (ZPEInstance.getOptionBase1Property()) {
            // Base 1 shifts every index down, so script 1 is Java 0 and script 0 becomes -1, the
            // last item.
            resolved--;
        }
        // With INDEX_SAFETY any negative, even one far past the start, reads as the first item.
        if (ZPEInstance.getIndexSafetyProperty() && resolved < 0) {
            return 0;
        }
        // Size 5 turns -1 into 4; an empty sequence leaves a negative as it is.
        while (resolved < 0 && size > 0) {
            resolved = size - Math.abs(resolved);
        }
        // Can still be at or past size; only checkedIndex refuses that.
        return resolved;
    }
}
