package solnotra.zpe.core;

import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The script language's words and their byte codes, and the rules its text is split by.
 * <p>
 * Some codes are node types only (a call, a variable, an index, ...): no word gives them, but
 * symbolToString still names them, as error messages print node types.
 */
public class YASSByteCodes implements Tokeniser {

    private static final Map<String, Byte> CODES = new HashMap<>();
    private static final Map<Byte, String> NAMES = new HashMap<>();

    static {
        // Pairs of word and code. Some words share a code: "elseif" and "else if" give 23, "and"
        // and "&&" give 42, "true" and "false" give 7.
        Object[] words = {
            "empty", 13, "is_set", 14, "unset", 15, "=", 16, "end", 17, "(", 18, ",", 19, ":", 20,
            "if", 21, "else", 22, "elseif", 23, "else if", 23, "when", 24, "is", 25,
            "otherwise", 26, "while", 30, "until", 31, "for", 32, "to", 33,
            "==", 34, "!=", 35, ">", 36, "<", 37, ">=", 38, "<=", 39,
            "&&", 42, "and", 42, "||", 43, "or", 43, "++", 44, "--", 46, "+=", 48, "-=", 49,
            "do", 52, "loop", 53, ";", 54, "+", 55, "*", 56, "-", 57, "/", 58, "%", 59, "^", 60,
            "for each", 61, "structure", 64, "new", 65, "->", 66, "this", 70, "?", 73,
            "try", 75, "catch", 76, "&", 77, "[", 10, "{", 11, "]", 78, ")", 79, "}", 80,
            "function", 12, "true", 7, "false", 7, "return", 84, "break", 85, "!", 86, "not", 86,
            "tuple", 90, "assert", 93, "inherits", 94, "count", 95, "match", 101,
            "*=", 102, "/=", 103, "^=", 104, "let", 105, "public", 106, "private", 107,
            "protected", 108, "as", 109, "record", 110, "default", 111, "static", 112,
            "::", 113, "=>", 114, "mixed", 118, "string", 119, "number", 120, "boolean", 121,
            "list", 122, "map", 123, "object", 125, "print", 127, "undefined", -3, "null", -4,
            "...", -7, "breakpoint", -14, "type", -15, "goto", -18,
        };
        for (int i = 0; i < words.length; i += 2) {
            byte code = ((Integer) words[i + 1]).byteValue();
            CODES.put((String) words[i], code);
            // putIfAbsent makes the first word listed name its code, so 23 prints "elseif" and 42
            // prints "&&".
            NAMES.putIfAbsent(code, (String) words[i]);
        }
        // Codes that only node types have, and readable names where the first word would mislead
        Object[] nodes = {
            3, "call", 4, "variable", 5, "integer", 6, "real", 7, "boolean", 8, "string",
            9, "object literal", 45, "++", 47, "--", 62, "type declaration", 67, "member",
            71, "lambda call", 88, "index", 89, "destructuring assignment", 91, "unary minus",
            124, "function", -1, "block", -9, "expression", -13, "typed parameter",
        };
        for (int i = 0; i < nodes.length; i += 2) {
            // put overwrites the word names, so these names win: 7 prints "boolean", not "true".
            NAMES.put(((Integer) nodes[i]).byteValue(), (String) nodes[i + 1]);
        }
    }

    @Override
    public byte stringToByteCode(String word) {
        Byte code = CODES.get(word);
        // A word with no code gives -1.
        return code == null ? -1 : code;
    }

    /** The keyword of a code, a name for a node type, or "symbol N" for an unknown code. */
    @Override
    public String symbolToString(int symbol) {
        // Codes are bytes; an int from an unsigned reading (253 for -3) names the same code
        String name = NAMES.get((byte) symbol);
        return name == null ? "symbol " + symbol : name;
    }

    @Override
    public String delimiterCharacters() {
        // Must agree with listOfWhitespaces.
        return " \t\r\n";
    }

    @Override
    public String[] listOfSubsequentCharacters() {
        // "|" has no code; it only separates the return types of a function
        return new String[]{"==", "!=", ">=", "<=", "->", "::", "+=", "-=", "*=", "/=", "^=",
            "++", "--", "&&", "||", "=>", "...", "(", ")", "[", "]", "{", "}", ",", ":", ";",
            "=", "+", "-", "*", "/", "%", "^", "&", "!", "?", "<", ">", "|"};
    }

    @Override
    public String quoteTypes() {
        return "\"'";
    }

    @Override
    public String[] listOfBoundWords() {
        // Two-word keywords read as one word; each also appears with its code in the word table.
        return new String[]{"for each", "else if"};
    }

    @Override
    public String[] listOfWhitespaces() {
        return new String[]{" ", "\t", "\r", "\n"};
    }

    @Override
    public ArrayList<ZPEComment> listOfComments() {
        ArrayList<ZPEComment> comments = new ArrayList<>();
        // A line comment runs to the end of the line.
        comments.add(new ZPEComment("//", "\n"));
        comments.add(new ZPEComment("/*", "*/"));
        return comments;
    }
}
