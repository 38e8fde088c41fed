package solnotra.zpe.core;

/**
 * The model of a record as the program declares it: a chain of field nodes whose type is the
 * field's type code and whose value is the default expression, or null.
 */
class AbstractRecord {

    /** The field chain, in declaration order. */
    final IAST code;

    AbstractRecord(IAST declaration) {
        // A declaration whose value is not a node, i.e. one with no fields, leaves code null.
        this.code = declaration.value instanceof IAST ? (IAST) declaration.value : null;
    }
}
