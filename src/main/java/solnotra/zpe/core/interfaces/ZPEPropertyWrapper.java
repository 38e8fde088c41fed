package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPEVariable;

/**
 * Something that holds named variables and sits in a chain of parents (functions, objects).
 */
public interface ZPEPropertyWrapper {

    /**
     * Distinct from getParent; the two need not give the same wrapper.
     */
    ZPEPropertyWrapper getParentObject();

    ZPEType getVariable(String name);

    void setProperty(String name, ZPEType value);

    void setProperty(String name, ZPEType value, byte type);

    void removeProperty(String name);

    boolean hasVariable(String name);

    /**
     * The slot itself, with its scope and type, not just its value.
     */
    ZPEVariable getRawVariable(String name);

    ZPEPropertyWrapper getParent();
}
