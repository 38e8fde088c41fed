package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A named slot that holds a value, with its access level, its owner and its declared type code.
 */
public class ZPEVariable {

    /**
     * Name and owner are fixed; value, scope and type can change later.
     */
    final String name;
    ZPEType value;
    /** 2 public, 1 private, 0 protected. */
    byte scope;
    final ZPEPropertyWrapper context;
    /** The declared type code (118 for any value). */
    byte type;

    public ZPEVariable(String name, ZPEType value, byte scope, ZPEPropertyWrapper context, byte type) {
        this.name = name;
        this.value = value;
        this.scope = scope;
        this.context = context;
        this.type = type;
    }

    public ZPEType getValue() {
        return value;
    }

    /**
     * The new value is not checked against type here.
     */
    public void setValue(ZPEType value) {
        this.value = value;
    }
}
