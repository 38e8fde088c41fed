package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPERecord;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.core.types.ZPETuple;

/**
 * Type checks, type names and truthiness shared by the classic runtime and HYPR.
 */
public class ZPEHelperFunctions {

    private ZPEHelperFunctions() {
    }

    /**
     * Creates a variable of a declared type, refusing a value that does not fit the type.
     */
    public static ZPEVariable createTypedVariable(String id, ZPEType value, int scope, ZPEPropertyWrapper context, byte type) {
        // Null and undefined always pass, so only a set value of the wrong type is refused.
        if (!checkType(value, type)) {
            throw new ZPERuntimeException("The variable $" + id + " expects a " + getTypeName(type)
                    + " but was given a " + getTypeString(value) + ".");
        }
        return new ZPEVariable(id, value, (byte) scope, context, type);
    }

    /**
     * Whether a value fits a type code (LANGUAGE.md section 2). A value that is not set (null or
     * undefined) fits every type, so declared fields and parameters may start empty.
     */
    public static boolean checkType(ZPEType value, byte type) {
        if (value == null || value == ZPE.UNDEFINED) {
            return true;
        }
        // The code's type name must be the value's; 118 (mixed) and any code that names no type
        // accept everything, and "object" takes objects only, not other values named so.
        String name = getTypeName(type);
        // && binds tighter than ||. So "mixed" passes everything, and otherwise the names must
        // match. Code 5 accepts a number, unknown code 3 reads as mixed, and code 125 refuses a
        // value that only falls back to "object" without being a ZPEObject.
        return name.equals("mixed")
                || name.equals(getTypeString(value)) && (!name.equals("object") || value instanceof ZPEObject);
    }

    /** The lower-case name of a value's type, such as "number"; {@code type(e)} shows it upper-cased. */
    public static String getTypeString(ZPEType value) {
        if (value == null) {
            return "null";
        }
        if (value == ZPE.UNDEFINED) {
            return "undefined";
        }
        if (value instanceof ZPENumber) {
            return "number";
        }
        if (value instanceof ZPEString) {
            return "string";
        }
        if (value instanceof ZPEBoolean) {
            return "boolean";
        }
        if (value instanceof ZPEList) {
            return "list";
        }
        if (value instanceof ZPEMap) {
            return "map";
        }
        // Functions are named "function" before the fallback below could name them "object".
        if (value instanceof ZPEFunction) {
            return "function";
        }
        if (value instanceof ZPETuple) {
            return "tuple";
        }
        if (value instanceof ZPERecord) {
            return "record";
        }
        // Every value type not listed above, including exception objects, is named "object".
        return "object";
    }

    /** The name of a type code, for messages. */
    static String getTypeName(byte type) {
        // Literal node codes share names with the type words: 5 (integer) and 6 (real) are both
        // "number".
        switch (type) {
            case 8:
            case 119:
                return "string";
            case 5:
            case 6:
            case 120:
                return "number";
            case 7:
            case 121:
                return "boolean";
            case 10:
            case 122:
                return "list";
            case 11:
            case 123:
                return "map";
            case 12:
            case 124:
                return "function";
            case 9:
            case 125:
                return "object";
            case 90:
                return "tuple";
            case 110:
                return "record";
            default:
                return "mixed";
        }
    }

    /** Truthiness: false, null, undefined, 0, "" and empty lists and maps are false. */
    public static boolean ToBoolean(ZPEType value) {
        if (value == null || value == ZPE.UNDEFINED) {
            return false;
        }
        if (value instanceof ZPEBoolean) {
            return ((ZPEBoolean) value).getValue();
        }
        if (value instanceof ZPENumber) {
            // Only zero is false: 0.0 and -0.0 are false, while NaN counts as true because NaN !=
            // 0.
            return ((ZPENumber) value).doubleValue() != 0;
        }
        if (value instanceof ZPEString) {
            String text = value.toString();
            // Guards against a string value whose text is null.
            return text != null && !text.isEmpty();
        }
        if (value instanceof ZPEList) {
            return !((ZPEList) value).isEmpty();
        }
        if (value instanceof ZPEMap) {
            return !((ZPEMap) value).isEmpty();
        }
        // Objects, functions, tuples and records are true, even when empty.
        return true;
    }
}
