package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.parser.v6.ZenithParsingEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The compiler: turns a script into its IAST chain.
 * <p>
 * A recursive-descent parser over the words of ZenithParsingEngine. Every node gets the source
 * offsets of its first word (programStart) and of the end of its last word (programEnd). The
 * shapes built are the ones the runtime and HYPRIASTLowerer read; the comments on each method
 * give them as "type: field = content".
 */
public class ZPEKit {

    /** Binary operator codes by precedence, low to high; "^" and the unary ones come after. */
    private static final int[][] BINARY_LEVELS = {
        {43}, {42}, {34, 35}, {36, 37, 38, 39}, {77}, {55, 57}, {56, 58, 59},
    };

    /** The code peek gives past the last word; no word has it. */
    private static final byte END_OF_SOURCE = Byte.MIN_VALUE;

    /** One word of the source with its code and offsets. */
    private record Token(String word, byte code, int start, int end) {
    }

    /** A chain of nodes linked by next, built from its first node on. */
    private static final class Chain {
        IAST first;
        IAST last;

        void add(IAST node) {
            // An empty chain has first null; each later node is linked from last.next.
            if (first == null) {
                first = node;
            } else {
                last.next = node;
            }
            last = node;
        }
    }

    private final String source;
    private final List<Token> tokens = new ArrayList<>();
    private int position;

    private ZPEKit(String source) {
        this.source = source;
        ZenithParsingEngine engine = new ZenithParsingEngine(source, false, new YASSByteCodes());
        while (engine.hasNext()) {
            byte code = engine.getNextSymbol();
            tokens.add(new Token(engine.getCurrentWord(), code, engine.getCurrentWordStart(),
                engine.getCurrentWordEnd()));
        }
    }

    /**
     * Compiles a script.
     *
     * @param source the script's text
     * @return the first node of the program's chain, null for an empty script
     * @throws CompileException on a syntax error; the message names the line and the word
     */
    public static IAST compile(String source) throws CompileException {
        ZPEKit kit = new ZPEKit(source);
        IAST program = kit.statements();
        // statements stops at a block-ending word. One left over at top level, such as a stray
        // `end`, has no block to close.
        if (kit.peek() != null) {
            throw kit.error("a statement");
        }
        return program;
    }

    // ---- Words ----

    private Token peek() {
        return peek(0);
    }

    private Token peek(int ahead) {
        // Past the last word peek gives null; every caller checks for null or goes through code.
        return position + ahead < tokens.size() ? tokens.get(position + ahead) : null;
    }

    private byte code(int ahead) {
        Token token = peek(ahead);
        return token == null ? END_OF_SOURCE : token.code();
    }

    private boolean at(int code) {
        // The byte code widens to int for the comparison. END_OF_SOURCE never equals a code passed
        // here, so at is false past the last word.
        return code(0) == code;
    }

    private boolean accept(int code) {
        if (at(code)) {
            position++;
            return true;
        }
        return false;
    }

    private Token expect(int code, String expected) throws CompileException {
        if (!at(code)) {
            throw error(expected);
        }
        return tokens.get(position++);
    }

    /** Reads `end keyword`, the two words that close a block. */
    private void end(int code, String keyword) throws CompileException {
        expect(17, "`end " + keyword + "`");
        expect(code, "`end " + keyword + "`");
    }

    /** The offset of the current word, or the end of the source when no word is left. */
    private int start() {
        Token token = peek();
        // Nodes started past the last word begin at source.length().
        return token == null ? source.length() : token.start();
    }

    private static boolean isName(Token token) {
        return token != null && token.code() == -1
            && (Character.isLetter(token.word().charAt(0)) || token.word().charAt(0) == '_');
    }

    private static boolean isVariable(Token token) {
        return token != null && token.code() == -1 && token.word().length() > 1
            && token.word().charAt(0) == '$';
    }

    private static boolean isString(Token token) {
        return token != null && token.code() == -1
            && (token.word().charAt(0) == '"' || token.word().charAt(0) == '\'');
    }

    /** Reads a "|", the word between return types; it has no code of its own. */
    private boolean acceptBar() {
        // at(-1) is false past the last word, so peek() is not null here.
        if (at(-1) && peek().word().equals("|")) {
            position++;
            return true;
        }
        return false;
    }

    private String name(String expected) throws CompileException {
        if (!isName(peek())) {
            throw error(expected);
        }
        return tokens.get(position++).word();
    }

    private CompileException error(String expected) {
        Token token = peek();
        String where = token == null ? "at the end of the source" : "at '" + token.word() + "'";
        return new CompileException("Syntax error on line " + line(start()) + " " + where
            + ": expected " + expected + ".");
    }

    private int line(int offset) {
        int line = 1;
        for (int i = 0; i < offset; i++) {
            if (source.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    private IAST node(int type, int start) {
        IAST node = new IAST();
        // Type codes are narrowed to a byte; every code used here lies within -128..127.
        node.type = (byte) type;
        node.programStart = start;
        // programEnd equals programStart until close is called.
        node.programEnd = start;
        return node;
    }

    /** Ends a node at the end of the last word read. */
    private IAST close(IAST node) {
        // With no word read yet the end is 0.
        node.programEnd = position > 0 ? tokens.get(position - 1).end() : 0;
        return node;
    }

    // ---- Statements ----

    /** Reads statements up to a word that ends a block, or the end of the source. */
    private IAST statements() throws CompileException {
        Chain chain = new Chain();
        // The null check stops at the end of the source. A block-ending word is left for the
        // caller, which reads its `end`, `else` or other closing word. An empty block gives null.
        while (peek() != null && !endsBlock(code(0))) {
            chain.add(statement());
        }
        return chain.first;
    }

    private static boolean endsBlock(int code) {
        // end, else, elseif, catch, is, otherwise, loop
        return code == 17 || code == 22 || code == 23 || code == 76 || code == 25 || code == 26
            || code == 53;
    }

    private IAST statement() throws CompileException {
        Token first = peek();
        if (first == null) {
            throw error("a statement");
        }
        // Labels nest by recursion. In `a: b: stmt` the inner call sets "b" and the outer one then
        // overwrites it with "a", so only the first label is kept.
        if (isName(first) && code(1) == 20) {
            // name: statement
            position += 2;
            IAST statement = statement();
            statement.label = first.word();
            return statement;
        }
        switch (first.code()) {
            case 12:
                // "function $f = ..." declares a variable of type function
                return isVariable(peek(1)) ? simpleStatement() : function(12, first.start(), true);
            case 64:
                return structure((byte) 2, first.start());
            case 106, 107, 108: {
                byte scope = scope();
                // Scope words at statement level are allowed only in front of `structure`.
                if (!at(64)) {
                    throw error("`structure`");
                }
                return structure(scope, first.start());
            }
            case 110:
                return record();
            case 21:
                return ifStatement();
            case 24:
                return when();
            case 30, 31: {
                // 30/31: value = condition, left = body
                IAST loop = node(first.code(), first.start());
                position++;
                loop.value = condition();
                loop.left = statements();
                // The closing pair repeats the opening keyword, as in `end while`; the message
                // uses the word as written.
                end(first.code(), first.word());
                return close(loop);
            }
            case 52: {
                // do body loop while (c) -> 52: left = body, value = c
                IAST loop = node(52, first.start());
                position++;
                // The body stops at `loop`, which is one of the block-ending words.
                loop.left = statements();
                expect(53, "`loop while`");
                expect(30, "`loop while`");
                loop.value = condition();
                return close(loop);
            }
            case 32:
                return forLoop();
            case 61:
                return forEach();
            case 75:
                return tryCatch();
            case 93:
                return assertion();
            case 127: {
                // 127: left = the chain of values
                IAST print = node(127, first.start());
                position++;
                print.left = arguments();
                return close(print);
            }
            case 15: {
                // 15: left = the variable, index or member to unset
                IAST unset = node(15, first.start());
                position++;
                expect(18, "`(`");
                unset.left = postfix();
                expect(79, "`)`");
                return close(unset);
            }
            case 84: {
                // 84: left = the value, or null
                IAST ret = node(84, first.start());
                position++;
                // A bare return is recognised only when the next word cannot begin an expression.
                // A `$x = 1` on the following line begins with a variable, so `$x` would be read
                // as the returned value.
                if (startsExpression()) {
                    ret.left = expression();
                }
                return close(ret);
            }
            case 85: {
                position++;
                return close(node(85, first.start()));
            }
            case -14: {
                // -14: value = the line number, for the runtime's message
                IAST breakpoint = node(-14, first.start());
                // The line is taken from the keyword's offset, before the word is consumed.
                breakpoint.value = line(first.start());
                position++;
                return close(breakpoint);
            }
            case -18: {
                // -18: id = the label
                IAST jump = node(-18, first.start());
                position++;
                jump.id = name("a label");
                return close(jump);
            }
            default:
                return simpleStatement();
        }
    }

    /**
     * Reads an assignment, a declaration, a compound assignment, an increment or a call: the
     * statements that may also stand in the head of a for loop.
     */
    private IAST simpleStatement() throws CompileException {
        Token first = peek();
        if (first == null) {
            throw error("a statement");
        }
        if (first.code() == 105) {
            position++;
            return declaration(105, first.start());
        }
        if (first.code() == 44 || first.code() == 46) {
            // ++$x / --$x -> 45 / 47: left = 4
            IAST mutation = node(first.code() + 1, first.start());
            position++;
            mutation.left = variable();
            return close(mutation);
        }
        // A word followed by a variable is a declaration when it is a type keyword (118 to 125),
        // `function`, or a name taken as a structure type.
        if (isVariable(peek(1)) && (isName(first) || first.code() == 12
            || first.code() >= 118 && first.code() <= 125)) {
            return declaration(16, first.start());
        }
        IAST target = postfix();
        byte operator = code(0);
        boolean variable = target.type == 4;
        // Only variables (4), member accesses (66) and indexes (88) may be assigned to.
        boolean assignable = variable || target.type == 66 || target.type == 88;
        switch (operator) {
            case 16, 48, 49, 102, 103, 104: {
                // $x = e -> 16: middle = target, value = e; $x op= e: left = target, value = e
                if (!assignable) {
                    // Every operator in these cases is a real word, so peek() is not null here.
                    throw error("a variable, member or index before '" + peek().word() + "'");
                }
                IAST assignment = node(operator, first.start());
                position++;
                if (operator == 16) {
                    assignment.middle = target;
                    assignment.value = assignedValue(target);
                } else {
                    assignment.left = target;
                    assignment.value = expression();
                }
                return close(assignment);
            }
            case 19, 44, 46: {
                if (!variable) {
                    throw error("a variable before '" + peek().word() + "'");
                }
                IAST statement = node(operator == 19 ? 89 : operator, first.start());
                position++;
                if (operator != 19) {
                    // $x++ / $x-- -> 44 / 46: left = 4
                    statement.left = target;
                    return close(statement);
                }
                // $a, $b = e -> 89: left = the chain of variables, value = e
                Chain targets = new Chain();
                targets.add(target);
                // The first comma was consumed above, so each pass reads a variable before looking
                // for another comma. `$a, $b, $c = e` gives the chain $a, $b, $c.
                do {
                    targets.add(variable());
                } while (accept(19));
                expect(16, "`=`");
                statement.left = targets.first;
                statement.value = expression();
                return close(statement);
            }
            default:
                // An expression may stand alone only as a call (3, 113, 71) or a member access
                // (66); anything else needs `=`.
                if (target.type == 3 || target.type == 113 || target.type == 71
                    || target.type == 66) {
                    return target;
                }
                throw error("`=` or a call");
        }
    }

    /** `[type] $x = e` -> 16 or 105: middle = 4, value = e, left = 62 when typed. */
    private IAST declaration(int type, int start) throws CompileException {
        IAST declaration = node(type, start);
        if (!isVariable(peek())) {
            declaration.left = declaredType();
        }
        declaration.middle = variable();
        expect(16, "`=`");
        declaration.value = assignedValue(declaration.middle);
        return close(declaration);
    }

    /** A 62 node: value = the Integer type code, id = the structure name or "". */
    private IAST declaredType() throws CompileException {
        IAST type = type();
        // The type code moves into value as an Integer before type is overwritten with 62.
        type.value = (int) type.type;
        type.type = 62;
        return type;
    }

    /**
     * The value of an assignment; `$t = (e1, e2)` gives 90: id = "$t", middle = the chain of
     * values (it sets each slot of the tuple in $t).
     */
    private IAST assignedValue(IAST target) throws CompileException {
        // A tuple is built only for a plain variable target whose parenthesis holds a comma at its
        // own depth. `$t = (f(1, 2))` stays a grouped expression because that comma sits one level
        // deeper.
        if (!at(18) || target.type != 4 || !parenthesisHoldsComma()) {
            return expression();
        }
        IAST tuple = node(90, start());
        position++;
        Chain values = new Chain();
        do {
            values.add(expression());
        } while (accept(19));
        expect(79, "`)`");
        tuple.id = target.id;
        tuple.middle = values.first;
        return close(tuple);
    }

    /** Whether the parenthesis at the current word holds a comma of its own before it closes. */
    private boolean parenthesisHoldsComma() {
        // Round, square and curly brackets share one depth counter, so a comma inside `[1, 2]` or
        // `{k: v}` within the parenthesis is not counted.
        int depth = 0;
        for (int i = position; i < tokens.size(); i++) {
            byte code = tokens.get(i).code();
            if (code == 18 || code == 10 || code == 11) {
                depth++;
            } else if (code == 79 || code == 78 || code == 80) {
                if (--depth == 0) {
                    return false;
                }
            } else if (code == 19 && depth == 1) {
                return true;
            }
        }
        return false;
    }

    /** A 4 node for a `$name` word. */
    private IAST variable() throws CompileException {
        if (!isVariable(peek())) {
            throw error("a variable");
        }
        Token token = tokens.get(position++);
        IAST variable = node(4, token.start());
        variable.id = token.word();
        return close(variable);
    }

    /**
     * A type word as a node whose type is the type code: a type keyword, `function` (124), or a
     * structure name (125, with the name as id).
     */
    private IAST type() throws CompileException {
        Token token = peek();
        byte code;
        // Type keywords carry codes 118 to 125; `function` is mapped to 124 and any name to 125.
        if (token != null && token.code() >= 118 && token.code() <= 125) {
            code = token.code();
        } else if (token != null && token.code() == 12) {
            code = 124;
        } else if (isName(token)) {
            code = 125;
        } else {
            throw error("a type");
        }
        position++;
        IAST type = node(code, token.start());
        // Only a structure name gets an id; type keywords get "".
        type.id = isName(token) ? token.word() : "";
        return close(type);
    }

    /** Reads the public/private/protected word if there is one: 2, 1 or 0; 2 when none. */
    private byte scope() {
        byte scope = 2;
        if (at(107)) {
            scope = 1;
        } else if (at(108)) {
            scope = 0;
        }
        // 106 sets no value of its own and keeps the default 2.
        if (at(106) || at(107) || at(108)) {
            position++;
        }
        return scope;
    }

    /**
     * `function name(parameters) [: type | type] body end function` -> 12 (or 112): id = name
     * ("" for a closure), value = the parameter chain, left = the body, returnTypes.
     */
    private IAST function(int type, int start, boolean named) throws CompileException {
        IAST function = node(type, start);
        expect(12, "`function`");
        if (named) {
            function.id = name("a function name");
        }
        expect(18, "`(`");
        Chain parameters = new Chain();
        if (!at(79)) {
            do {
                parameters.add(parameter());
            } while (accept(19));
        }
        expect(79, "`)`");
        if (accept(20)) {
            // The array grows by one per type read, so `: a | b` gives two entries. Without `:`
            // returnTypes is not set.
            byte[] types = new byte[0];
            do {
                types = Arrays.copyOf(types, types.length + 1);
                types[types.length - 1] = type().type;
            } while (acceptBar());
            function.returnTypes = types;
        }
        function.value = parameters.first;
        function.left = statements();
        end(12, "function");
        return close(function);
    }

    /**
     * `$a` -> 4; `type $b` -> -13: left = 4, middle = the type node; `...$rest` -> -7: id.
     */
    private IAST parameter() throws CompileException {
        int start = start();
        if (accept(-7)) {
            IAST rest = node(-7, start);
            rest.id = variable().id;
            return close(rest);
        }
        if (isVariable(peek())) {
            return variable();
        }
        IAST typed = node(-13, start);
        typed.middle = type();
        typed.left = variable();
        return close(typed);
    }

    /**
     * `structure Name [inherits Parent] members end structure` -> 64: id, value = the member
     * chain, middle = 94 (id = Parent) or null, scope.
     */
    private IAST structure(byte scope, int start) throws CompileException {
        IAST structure = node(64, start);
        expect(64, "`structure`");
        structure.id = name("a structure name");
        structure.scope = scope;
        if (at(94)) {
            IAST parent = node(94, start());
            position++;
            parent.id = name("a structure name");
            structure.middle = close(parent);
        }
        Chain members = new Chain();
        // The end-of-source check lets end report the missing `end structure` instead of reading
        // past the last word.
        while (!at(17) && peek() != null) {
            members.add(structureMember());
        }
        end(64, "structure");
        structure.value = members.first;
        return close(structure);
    }

    /**
     * A structure member: `[scope] [static] function ...` -> 12 or 112, or a field
     * `[scope] [type] $x [= e]` -> 16: middle = 4, value = e or a -4 node, left = 62 when typed.
     */
    private IAST structureMember() throws CompileException {
        int start = start();
        // The scope word comes before a `static` word (112).
        byte scope = scope();
        IAST member;
        if (accept(112)) {
            member = function(112, start, true);
        } else if (at(12) && !isVariable(peek(1))) {
            member = function(12, start, true);
        } else {
            member = node(16, start);
            if (!isVariable(peek())) {
                member.left = declaredType();
            }
            member.middle = variable();
            // A field without an initialiser gets a -4 node placed at the variable, so value is
            // never null for a structure field. Record fields keep null instead.
            member.value = accept(16) ? expression() : node(-4, member.middle.programStart);
            close(member);
        }
        // The scope is set after the member is built; a member without a scope word gets 2.
        member.scope = scope;
        return member;
    }

    /**
     * `record Name fields end record` -> 110: id, value = the field chain; a field
     * `[type] $f [= e]` is a node whose type is the type code (118 untyped), id = "f",
     * value = e or null.
     */
    private IAST record() throws CompileException {
        IAST record = node(110, start());
        position++;
        record.id = name("a record name");
        Chain fields = new Chain();
        while (!at(17) && peek() != null) {
            // An untyped field is given type 118.
            IAST field = isVariable(peek()) ? node(118, start()) : type();
            // The leading '$' is dropped: `$name` gives the id "name".
            field.id = variable().id.substring(1);
            field.value = accept(16) ? expression() : null;
            fields.add(close(field));
        }
        end(110, "record");
        record.value = fields.first;
        return close(record);
    }

    /** `(c)`: the inner expression. */
    private IAST condition() throws CompileException {
        expect(18, "`(`");
        IAST condition = expression();
        expect(79, "`)`");
        return condition;
    }

    /**
     * if -> 21: value = c, left = body, middle = the chain of 23 (value = c, left = body) and a
     * last 22 (left = body).
     */
    private IAST ifStatement() throws CompileException {
        IAST statement = node(21, start());
        position++;
        statement.value = condition();
        statement.left = statements();
        Chain branches = new Chain();
        // `else` must come last. After it only `end if` is expected, so a later `elseif` is a
        // syntax error.
        while (at(23)) {
            IAST branch = node(23, start());
            position++;
            branch.value = condition();
            branch.left = statements();
            branches.add(close(branch));
        }
        if (at(22)) {
            IAST branch = node(22, start());
            position++;
            branch.left = statements();
            branches.add(close(branch));
        }
        end(21, "if");
        statement.middle = branches.first;
        return close(statement);
    }

    /**
     * when ($x) -> 24: id = "$x", value = the chain of 25 (value = the literal as an Integer,
     * Long, Double or String; left = body), middle = the otherwise body.
     */
    private IAST when() throws CompileException {
        IAST when = node(24, start());
        position++;
        expect(18, "`(`");
        when.id = variable().id;
        expect(79, "`)`");
        Chain branches = new Chain();
        // Each `is` takes a single literal, either a number or a quoted string, not an expression.
        while (at(25)) {
            IAST branch = node(25, start());
            position++;
            boolean negative = accept(57);
            Token literal = peek();
            if (literal != null && literal.code() == -1
                && Character.isDigit(literal.word().charAt(0))) {
                // A leading minus is joined to the digits before parsing, so `is -5` gives the
                // Integer -5. Strings take no minus.
                branch.value = number((negative ? "-" : "") + literal.word());
            } else if (!negative && isString(literal)) {
                branch.value = decode(literal.word());
            } else {
                throw error("a number or a string");
            }
            position++;
            branch.left = statements();
            branches.add(close(branch));
        }
        if (accept(26)) {
            when.middle = statements();
        }
        end(24, "when");
        when.value = branches.first;
        return close(when);
    }

    /**
     * for ($i = 0; c; step) -> 32: middle = -1 (left = initialiser, value = step), value = c,
     * left = -1 whose next is the body. for ($i = a to b) -> 33: middle = -1 (left =
     * initialiser), value = 33 (value = b), left = -1 whose next is the body.
     */
    private IAST forLoop() throws CompileException {
        IAST loop = node(32, start());
        position++;
        expect(18, "`(`");
        IAST head = node(-1, start());
        head.left = simpleStatement();
        // Typed declarations also build type 16, so `int $i = 0` is accepted here; 105
        // declarations and calls are not.
        if (head.left.type != 16) {
            throw error("`=` in the loop's first part");
        }
        if (at(33)) {
            IAST limit = node(33, start());
            position++;
            limit.value = expression();
            // The node was made as 32; the `to` form retypes it once that word is seen.
            loop.type = 33;
            loop.value = close(limit);
        } else {
            expect(54, "`;` or `to`");
            loop.value = expression();
            expect(54, "`;`");
            head.value = simpleStatement();
        }
        expect(79, "`)`");
        loop.middle = close(head);
        // The body chain hangs from next of an empty -1 node rather than from left.
        IAST body = node(-1, start());
        body.next = statements();
        loop.left = close(body);
        end(32, "for");
        return close(loop);
    }

    /** for each ($items as $v) -> 61: left = -1 (left = items, middle = 4 $v), middle = body. */
    private IAST forEach() throws CompileException {
        IAST loop = node(61, start());
        position++;
        expect(18, "`(`");
        IAST head = node(-1, start());
        head.left = expression();
        expect(109, "`as`");
        head.middle = variable();
        expect(79, "`)`");
        loop.left = close(head);
        loop.middle = statements();
        // A for each loop closes with `end for` as well.
        end(32, "for");
        return close(loop);
    }

    /** try -> 75: left = body, value = "$e" (a String, "" without a variable), middle = handler. */
    private IAST tryCatch() throws CompileException {
        IAST statement = node(75, start());
        position++;
        statement.left = statements();
        expect(76, "`catch`");
        statement.value = "";
        // The caught variable is optional; without `(` the value stays "".
        if (accept(18)) {
            statement.value = variable().id;
            expect(79, "`)`");
        }
        statement.middle = statements();
        end(75, "try");
        return close(statement);
    }

    /**
     * assert(c[, "message"]) -> 93: value = c, left = 8 (the message) or null, middle = 5 (value
     * = the line number).
     */
    private IAST assertion() throws CompileException {
        Token first = peek();
        IAST assertion = node(93, first.start());
        position++;
        expect(18, "`(`");
        assertion.value = expression();
        if (accept(19)) {
            Token message = peek();
            if (!isString(message)) {
                throw error("a message string");
            }
            position++;
            IAST text = node(8, message.start());
            text.value = decode(message.word());
            assertion.left = close(text);
        }
        expect(79, "`)`");
        IAST line = node(5, first.start());
        line.value = line(first.start());
        // The line node ends with the `assert` word instead of at the end of the last word read.
        line.programEnd = first.end();
        assertion.middle = line;
        return close(assertion);
    }

    // ---- Expressions ----

    /** Whether the current word can begin an expression (a return value). */
    private boolean startsExpression() {
        Token token = peek();
        if (token == null) {
            return false;
        }
        switch (token.code()) {
            case -1:
                // A name followed by ":" is the label of the next statement
                return !token.word().equals("|") && !(isName(token) && code(1) == 20);
            // These are the codes primary begins with, plus 57 and 86 for the unary operators.
            case 7, -3, -4, 70, 18, 10, 11, 57, 86, 65, 95, 13, 14, -15, 101, 90, 125:
                return true;
            case 12:
                // `function` begins an expression only as a closure, `function(`; `function name`
                // starts a new declaration.
                return code(1) == 18;
            default:
                return false;
        }
    }

    /** c ? a : b -> -9: value = c, left = 73 (left = a, middle = b). */
    private IAST expression() throws CompileException {
        IAST condition = binary(0);
        if (!at(73)) {
            return condition;
        }
        IAST choice = node(73, start());
        position++;
        // Both branches recurse into expression, so `a ? b : c ? d : e` nests the second choice in
        // middle, and a nested choice may stand in left as well.
        choice.left = expression();
        expect(20, "`:`");
        choice.middle = expression();
        IAST wrapper = node(-9, condition.programStart);
        wrapper.value = condition;
        wrapper.left = close(choice);
        return close(wrapper);
    }

    /** Binary operators of one level, left-associative: type = operator, left, middle. */
    private IAST binary(int level) throws CompileException {
        if (level == BINARY_LEVELS.length) {
            return power();
        }
        // Looping at one level while recursing one level up makes `a - b - c` parse as (a - b) -
        // c. The result is a 57 node whose left is the 57 node for `a - b`.
        IAST left = binary(level + 1);
        while (Arrays.stream(BINARY_LEVELS[level]).anyMatch(code -> at(code))) {
            IAST operation = node(code(0), left.programStart);
            position++;
            operation.left = left;
            operation.middle = binary(level + 1);
            left = close(operation);
        }
        return left;
    }

    /** a ^ b, right-associative. */
    private IAST power() throws CompileException {
        // The base comes from unary, so `-2 ^ 2` parses as (-2) ^ 2, and the exponent may itself
        // be negative, as in `2 ^ -1`.
        IAST base = unary();
        if (!at(60)) {
            return base;
        }
        IAST operation = node(60, base.programStart);
        position++;
        operation.left = base;
        // Recursing on the right makes `2 ^ 3 ^ 2` parse as 2 ^ (3 ^ 2).
        operation.middle = power();
        return close(operation);
    }

    /** -e -> 91, !e / not e -> 86: value = the operand. */
    private IAST unary() throws CompileException {
        if (!at(57) && !at(86)) {
            return postfix();
        }
        IAST operation = node(at(57) ? 91 : 86, start());
        position++;
        operation.value = unary();
        return close(operation);
    }

    /**
     * Postfix operations: e[i] -> 88 (left = e, value = i); e->m -> 66 (middle = left = e,
     * value = 4, 3 or 88 of the member); e(args) -> 71 (left = e, value = the arguments).
     */
    private IAST postfix() throws CompileException {
        IAST current = primary();
        while (true) {
            if (at(10)) {
                IAST index = node(88, current.programStart);
                position++;
                index.left = current;
                index.value = expression();
                expect(78, "`]`");
                current = close(index);
            } else if (at(66)) {
                IAST access = node(66, current.programStart);
                position++;
                // middle and left hold the same object node.
                access.middle = current;
                access.left = current;
                access.value = accessedMember();
                current = close(access);
            } else if (at(18)) {
                // The `(` is left for arguments to read.
                IAST call = node(71, current.programStart);
                call.left = current;
                call.value = arguments();
                current = close(call);
            } else {
                return current;
            }
        }
    }

    /** The member after `->`: any word, keywords included; 3 when called, 88 when indexed. */
    private IAST accessedMember() throws CompileException {
        Token name = peek();
        // The word's code is not checked, so keywords can be member names; only its first
        // character must be a letter or '_'.
        if (name == null
            || !Character.isLetter(name.word().charAt(0)) && name.word().charAt(0) != '_') {
            throw error("a member name");
        }
        position++;
        IAST property = node(4, name.start());
        property.id = name.word();
        close(property);
        if (at(18)) {
            IAST call = node(3, name.start());
            call.id = name.word();
            call.value = arguments();
            return close(call);
        }
        // Only the first index after a member is taken here; later ones are read by postfix's loop
        // on the 66 node. For `$o->a[1][2]` that gives 88 with left = the 66 node (whose value is
        // 88 for a[1]) and value = 2.
        if (at(10)) {
            IAST index = node(88, name.start());
            position++;
            index.left = property;
            index.value = expression();
            expect(78, "`]`");
            return close(index);
        }
        return property;
    }

    /** `(a, b)`: the chain of expressions, null when empty. */
    private IAST arguments() throws CompileException {
        expect(18, "`(`");
        Chain arguments = new Chain();
        if (!at(79)) {
            do {
                arguments.add(expression());
            } while (accept(19));
        }
        expect(79, "`)`");
        // An empty argument list gives null.
        return arguments.first;
    }

    private IAST primary() throws CompileException {
        Token token = peek();
        if (token == null) {
            throw error("an expression");
        }
        int start = token.start();
        switch (token.code()) {
            case -1:
                return word();
            case 7: {
                IAST literal = node(7, start);
                position++;
                // Boolean.valueOf is true only for "true", ignoring case.
                literal.value = Boolean.valueOf(token.word());
                return close(literal);
            }
            case -3, -4, 70: {
                position++;
                return close(node(token.code(), start));
            }
            case 18: {
                // (e) -> 18: value = e
                IAST group = node(18, start);
                position++;
                group.value = expression();
                expect(79, "`)`");
                return close(group);
            }
            case 10: {
                // [a, b] -> 10: value = the chain of items
                IAST list = node(10, start);
                position++;
                Chain items = new Chain();
                if (!at(78)) {
                    do {
                        items.add(expression());
                    } while (accept(19));
                }
                expect(78, "`]`");
                list.value = items.first;
                return close(list);
            }
            case 11: {
                // {k: v} -> 11: value = the chain k1, v1, k2, v2
                IAST map = node(11, start);
                position++;
                Chain items = new Chain();
                if (!at(80)) {
                    do {
                        items.add(expression());
                        expect(20, "`:`");
                        items.add(expression());
                    } while (accept(19));
                }
                expect(80, "`}`");
                map.value = items.first;
                return close(map);
            }
            case 125:
                return objectLiteral();
            case 90: {
                // tuple(number, string) -> 90: left = the chain of type nodes
                IAST tuple = node(90, start);
                position++;
                expect(18, "`(`");
                Chain types = new Chain();
                do {
                    types.add(type());
                } while (accept(19));
                expect(79, "`)`");
                tuple.left = types.first;
                return close(tuple);
            }
            case 65: {
                // new Name(args) -> 65: id, value = the arguments
                IAST construct = node(65, start);
                position++;
                construct.id = name("a structure name");
                construct.value = arguments();
                return close(construct);
            }
            case 12:
                return function(12, start, false);
            case 95, 13, 14, -15: {
                // count/empty/is_set(e): left = e; type(e) -> -15: value = e
                IAST operation = node(token.code(), start);
                position++;
                expect(18, "`(`");
                IAST operand = expression();
                expect(79, "`)`");
                // type(e) keeps its operand in value; the others keep it in left.
                if (token.code() == -15) {
                    operation.value = operand;
                } else {
                    operation.left = operand;
                }
                return close(operation);
            }
            case 101:
                return match();
            default:
                throw error("an expression");
        }
    }

    /**
     * A word without a code: $x -> 4, a number -> 5 or 6, a string -> 8, name(args) -> 3,
     * Name::f(args) -> 113 (id = Name, left = 3), a bare name -> 124 (a function reference).
     */
    private IAST word() throws CompileException {
        Token token = peek();
        char first = token.word().charAt(0);
        if (isVariable(token)) {
            return variable();
        }
        if (Character.isDigit(first)) {
            Number number = number(token.word());
            // Literals with a fraction become 6, the others 5.
            IAST literal = node(number instanceof Double ? 6 : 5, token.start());
            position++;
            literal.value = number;
            return close(literal);
        }
        if (isString(token)) {
            String word = token.word();
            // The word must end with the quote it began with; a lone quote has length 1 and fails
            // here.
            if (word.length() < 2 || word.charAt(word.length() - 1) != first) {
                throw error("a closing quote");
            }
            IAST literal = node(8, token.start());
            position++;
            literal.value = decode(token.word());
            return close(literal);
        }
        if (!isName(token)) {
            throw error("an expression");
        }
        position++;
        // `Name::` must be followed by a function name and its arguments.
        if (at(113)) {
            IAST access = node(113, token.start());
            position++;
            access.id = token.word();
            IAST call = node(3, start());
            call.id = name("a function name");
            call.value = arguments();
            access.left = close(call);
            return close(access);
        }
        // A name followed by `(` is a call; a bare name is a function reference.
        IAST node = node(at(18) ? 3 : 124, token.start());
        node.id = token.word();
        if (node.type == 3) {
            node.value = arguments();
        }
        return close(node);
    }

    /** object {x: e} -> 9: value = the chain of nodes (type 20, id = "x", value = e). */
    private IAST objectLiteral() throws CompileException {
        IAST object = node(9, start());
        position++;
        expect(11, "`{`");
        Chain properties = new Chain();
        if (!at(80)) {
            do {
                // The property node reuses 20, the code of `:`.
                IAST property = node(20, start());
                property.id = name("a property name");
                expect(20, "`:`");
                property.value = expression();
                properties.add(close(property));
            } while (accept(19));
        }
        expect(80, "`}`");
        object.value = properties.first;
        return close(object);
    }

    /**
     * match (c) p => r ... [default => r] end match -> 101: value = c, left = the chain of 114
     * (left = p, middle = r), middle = 111 (left = r) or null.
     */
    private IAST match() throws CompileException {
        IAST match = node(101, start());
        position++;
        match.value = condition();
        Chain branches = new Chain();
        // The loop also stops at the end of the source, so end can report a missing `end match`.
        while (!at(111) && !at(17) && peek() != null) {
            IAST branch = node(114, start());
            branch.left = expression();
            // 114 is both the `=>` word and the branch node's type.
            expect(114, "`=>`");
            branch.middle = expression();
            branches.add(close(branch));
        }
        if (at(111)) {
            IAST otherwise = node(111, start());
            position++;
            expect(114, "`=>`");
            otherwise.left = expression();
            match.middle = close(otherwise);
        }
        end(101, "match");
        match.left = branches.first;
        return close(match);
    }

    /** An Integer, a Long when too large, or a Double for a word with a fraction. */
    private Number number(String word) throws CompileException {
        try {
            if (word.matches("-?\\d+\\.\\d+")) {
                return Double.valueOf(word);
            }
            if (word.matches("-?\\d+")) {
                // Words parse as a long first. "2147483648" changes under the int cast and stays a
                // Long, while "12" becomes an Integer. Only digits with an optional fraction are
                // accepted, so "1e5" and "1." reach the error below.
                long value = Long.parseLong(word);
                return value == (int) value ? (Number) (int) value : (Number) value;
            }
        } catch (NumberFormatException e) {
            // too large for a Long: reported below
        }
        throw error("a number");
    }

    /** The text of a quoted word, without its quotes and with its escapes decoded. */
    private static String decode(String quoted) {
        StringBuilder text = new StringBuilder();
        // Starting at 1 and stopping before the last character drops the two quotes; `"a\nb"`
        // gives a, a newline and b.
        for (int i = 1; i < quoted.length() - 1; i++) {
            char c = quoted.charAt(i);
            // A backslash just before the closing quote has no character to escape and is kept as
            // written.
            if (c == '\\' && i + 1 < quoted.length() - 1) {
                char escaped = quoted.charAt(++i);
                switch (escaped) {
                    case 'n' -> text.append('\n');
                    case 't' -> text.append('\t');
                    case '"', '\'', '\\' -> text.append(escaped);
                    // Unknown escapes keep their backslash: `\q` gives the two characters `\q`.
                    default -> text.append(c).append(escaped);
                }
            } else {
                text.append(c);
            }
        }
        return text.toString();
    }
}
