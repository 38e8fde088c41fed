package solnotra.zpe.core;

/**
 * The model of a structure as the program declares it: its members, its access level and the
 * structure it inherits from. ZPEEntity turns it into a new object on every {@code new}.
 */
class AbstractStructure {

    /** 2 public, 1 private, 0 protected. */
    final byte access;

    /** The member chain, or null when the structure declares no members. */
    final IAST code;

    /** The name of the inherited structure, or "" when there is none. */
    final String inherits;

    AbstractStructure(IAST declaration) {
        // Copies the node's access level, which is 2 (public) unless the declaration set another.
        this.access = declaration.getScope();
        this.code = declaration.value instanceof IAST ? (IAST) declaration.value : null;
        // The parent is named by the middle node; without one this is "", so it is never null.
        this.inherits = declaration.middle != null ? declaration.middle.id : "";
    }
}
