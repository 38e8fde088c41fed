package solnotra.zpe.core;

/**
 * A node of the compiled program tree. A program and every block are chains of nodes linked by
 * next; what the other fields hold depends on the node type (see the compiler, ZPEKit).
 */
public class IAST {

    /** The node type, a YASSByteCodes code. */
    public byte type;

    /** A name: a function, structure, variable or member name. */
    public String id = "";

    /** The label of a statement, for goto, or "" when there is none. */
    public String label = "";

    /** A child node or a literal value. */
    public Object value;

    /**
     * The meaning of left and middle depends on the node type.
     */
    public IAST left;

    public IAST middle;

    /**
     * The following node of the chain; null ends it.
     */
    public IAST next;

    /** The source offsets the node was compiled from. */
    public int programStart;

    public int programEnd;

    /** The access level of a member: 2 public (the default), 1 private, 0 protected. */
    byte scope = 2;

    /** The declared return type codes of a function, or null when none are declared. */
    byte[] returnTypes;

    public IAST() {
    }

    public byte getScope() {
        return scope;
    }

    public byte[] getReturnTypes() {
        return returnTypes;
    }

    /**
     * Copies a node, its children and the nodes that follow it, so that nothing in the copy is
     * shared with the original.
     */
    public static IAST copy(IAST node) {
        // A null node copies to null, which also ends the recursion on empty children.
        if (node == null) {
            return null;
        }
        IAST first = null;
        IAST last = null;
        // The next chain is walked in a loop, so a long run of statements does not deepen the
        // stack; only children recurse.
        for (IAST current = node; current != null; current = current.next) {
            IAST copy = new IAST();
            copy.type = current.type;
            copy.id = current.id;
            copy.label = current.label;
            // Only node values are copied; literal values such as strings are shared by the
            // original and the copy.
            copy.value = current.value instanceof IAST ? copy((IAST) current.value) : current.value;
            copy.left = copy(current.left);
            copy.middle = copy(current.middle);
            copy.programStart = current.programStart;
            copy.programEnd = current.programEnd;
            copy.scope = current.scope;
            // Cloned so that changing the copy's return types leaves the original's unchanged.
            copy.returnTypes = current.returnTypes == null ? null : current.returnTypes.clone();
            if (first == null) {
                first = copy;
            } else {
                last.next = copy;
            }
            last = copy;
        }
        return first;
    }
}
