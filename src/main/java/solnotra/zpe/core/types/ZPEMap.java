package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A script map. It keeps its keys in insertion order, and iterating it gives its keys.
 */
public class ZPEMap extends LinkedHashMap<ZPEType, ZPEType> implements ZPEType, Iterable<ZPEType> {

    /**
     * Keys match by the ZPE types' equals and hashCode, so the numbers 1 and 1.0 are one key.
     */
    private static final long serialVersionUID = 1L;

    public ZPEMap() {
    }

    @Override
    public Iterator<ZPEType> iterator() {
        return keySet().iterator();
    }
}
