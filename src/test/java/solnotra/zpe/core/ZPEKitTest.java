/*
 * Compiles small ZPE sources with ZPEKit.compile and pins the shape of the IAST tree that comes
 * back: each node's type code, id and value, and the left, middle, next and value links between
 * nodes. Statements of one program are chained along next, so nth picks the statement at a given
 * position and value follows a node's value into a subtree. Each test walks one language feature:
 * functions, structures, records, loops, branches, try, member access, precedence and syntax
 * errors. The type codes are compared as raw numbers, so a change to any node code breaks these
 * asserts.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import solnotra.zpe.core.exceptions.CompileException;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZPEKitTest {

    /** The node `steps` links after `node` along next. */
    private static IAST nth(IAST node, int steps) {
        // With 0 steps the node itself comes back; a chain shorter than steps ends in a
        // NullPointerException on the null link.
        for (int i = 0; i < steps; i++) {
            node = node.next;
        }
        return node;
    }

    private static IAST value(IAST node) {
        // Fails with a ClassCastException if value holds a literal instead of a subtree, so it is
        // only used where a node is expected.
        return (IAST) node.value;
    }

    private static void assertNode(IAST node, int type, String id) {
        assertEquals(type, node.type);
        // Nodes without a name are expected to carry the id "" rather than null.
        assertEquals(id, node.id);
    }

    @Test
    void functionWithTypedRestAndPlainParametersAndReturnTypes() throws CompileException {
        IAST function = ZPEKit.compile(
            "function f($a, number $b, Point $p, ...$rest) : number | Point\n"
                + "  return $a\nend function\n$x = 1");
        assertNode(function, 12, "f");
        // The codes come back in the order the types are written after the colon.
        assertArrayEquals(new byte[]{120, 125}, function.getReturnTypes());
        IAST parameters = value(function);
        assertNode(parameters, 4, "$a");
        // A typed parameter becomes a wrapper node whose left is the variable and whose middle is
        // its type; the untyped $a stands alone.
        assertNode(nth(parameters, 1), -13, "");
        assertNode(nth(parameters, 1).left, 4, "$b");
        assertNode(nth(parameters, 1).middle, 120, "");
        // A type that names a structure keeps the name in its id, while the built-in number type
        // leaves the id empty.
        assertNode(nth(parameters, 2).middle, 125, "Point");
        assertNode(nth(parameters, 3), -7, "$rest");
        // The body hangs from left: the return node, whose left is the returned variable.
        assertNode(function.left, 84, "");
        assertNode(function.left.left, 4, "$a");
        assertEquals(16, function.next.type);
        assertEquals(0, function.programStart);
        // The statement after end function starts past the position where the function ends, so
        // the two ranges do not overlap.
        assertTrue(function.next.programStart > function.programEnd);
    }

    @Test
    void structureWithScopesStaticFunctionAndInherits() throws CompileException {
        IAST structure = ZPEKit.compile("private structure Point inherits Base\n"
            + "  private number $x = 1\n  $y\n"
            + "  protected static function make() return new Point(1) end function\n"
            + "  function get() return this->x end function\nend structure");
        assertNode(structure, 64, "Point");
        // Going by these asserts, private gives scope 1, protected gives 0 and no modifier gives
        // 2.
        assertEquals(1, structure.getScope());
        // The inherited structure's name is held in middle.
        assertNode(structure.middle, 94, "Base");
        IAST field = value(structure);
        assertNode(field, 16, "");
        assertEquals(1, field.getScope());
        assertNode(field.middle, 4, "$x");
        assertNode(field.left, 62, "");
        assertEquals(120, field.left.value);
        assertEquals(1, value(field).value);
        assertEquals(-4, value(nth(field, 1)).type);
        // $y has no initialiser, so its node has no left and a value node of its own code.
        assertNull(nth(field, 1).left);
        assertNode(nth(field, 2), 112, "make");
        assertEquals(0, nth(field, 2).getScope());
        // make's return is followed down to a new-expression that carries the structure's name.
        assertNode(nth(field, 2).left.left, 65, "Point");
        IAST method = nth(field, 3);
        assertNode(method, 12, "get");
        assertEquals(2, method.getScope());
        assertEquals(70, method.left.left.middle.type);
    }

    @Test
    void recordFieldsCarryTheirTypeCode() throws CompileException {
        // Field names are stored without the $ sign, as "a" and "b".
        IAST record = ZPEKit.compile("record R number $a = 3 $b end record");
        assertNode(record, 110, "R");
        IAST field = value(record);
        assertNode(field, 120, "a");
        assertEquals(3, value(field).value);
        // $b, declared without a type, gets a different code from the number field, and its
        // missing default leaves value null.
        assertNode(field.next, 118, "b");
        assertNull(field.next.value);
    }

    @Test
    void loopForms() throws CompileException {
        // The six loops are chained along next in source order, so nth(program, k) picks loop k
        // counted from 0.
        IAST program = ZPEKit.compile("for ($i = 0; $i < 3; $i++) break end for\n"
            + "for ($i = 1 to 5) print($i) end for\n"
            + "for each ($items as $v) print($v) end for\n"
            + "while ($a) $a-- end while\nuntil ($a) ++$a end until\n"
            + "do $a += 1 loop while ($a < 3)");
        IAST counted = program;
        assertEquals(32, counted.type);
        assertEquals(-1, counted.middle.type);
        assertEquals(16, counted.middle.left.type);
        assertNode(value(counted.middle), 44, "");
        assertEquals(37, value(counted).type);
        assertEquals(-1, counted.left.type);
        assertEquals(85, counted.left.next.type);
        IAST forTo = nth(program, 1);
        assertEquals(33, forTo.type);
        assertEquals(33, value(forTo).type);
        // The upper bound 5 of the for-to loop sits two value links below the loop node.
        assertEquals(5, value(value(forTo)).value);
        assertEquals(127, forTo.left.next.type);
        IAST each = nth(program, 2);
        assertEquals(61, each.type);
        assertNode(each.left.left, 4, "$items");
        // For each keeps the collection in left.left and the loop variable in left.middle, with
        // the body in middle.
        assertNode(each.left.middle, 4, "$v");
        assertEquals(127, each.middle.type);
        assertEquals(30, nth(program, 3).type);
        assertEquals(46, nth(program, 3).left.type);
        assertEquals(31, nth(program, 4).type);
        assertEquals(45, nth(program, 4).left.type);
        IAST doLoop = nth(program, 5);
        assertEquals(52, doLoop.type);
        assertEquals(48, doLoop.left.type);
        // The condition of do … loop while hangs from value, after the body in left.
        assertEquals(37, value(doLoop).type);
    }

    @Test
    void ifElseIfElseAndWhen() throws CompileException {
        IAST program = ZPEKit.compile("if ($a == 1) print(1) elseif ($a) print(2)\n"
            + "else if ($b) print(3) else print(4) end if\n"
            + "when ($x) is 1 print(1) is -2.5 print(2) is \"a\\n\" print(3) otherwise print(4)"
            + " end when");
        assertEquals(21, program.type);
        assertEquals(34, value(program).type);
        assertEquals(127, program.left.type);
        assertEquals(23, program.middle.type);
        // Both elseif and else if give nodes of the same type, chained one after another from
        // middle.
        assertEquals(23, program.middle.next.type);
        assertNode(value(program.middle.next), 4, "$b");
        assertEquals(22, nth(program.middle, 2).type);
        // The final else is the third node of that chain, with its body in left.
        assertEquals(127, nth(program.middle, 2).left.type);
        IAST when = program.next;
        assertNode(when, 24, "$x");
        IAST branch = value(when);
        assertEquals(25, branch.type);
        assertEquals(1, branch.value);
        // The minus is part of the literal here, so the branch value is the double -2.5 rather
        // than a negation node.
        assertEquals(-2.5, branch.next.value);
        // The script text holds a backslash and an n, and the compiled value holds a real newline
        // without the quotes.
        assertEquals("a\n", nth(branch, 2).value);
        // The otherwise branch sits in middle, apart from the chain of is branches.
        assertEquals(127, when.middle.type);
    }

    @Test
    void tryCatchWithAndWithoutVariable() throws CompileException {
        IAST program = ZPEKit.compile(
            "try $x = 1 catch ($e) print($e) end try\ntry f() catch print(0) end try");
        assertEquals(75, program.type);
        // The catch variable is kept as the node's value; the second try, which has no variable,
        // keeps "".
        assertEquals("$e", program.value);
        assertEquals(16, program.left.type);
        assertEquals(127, program.middle.type);
        assertEquals("", program.next.value);
        assertNode(program.next.left, 3, "f");
    }

    @Test
    void memberChainsIndexesAndAssignments() throws CompileException {
        IAST program = ZPEKit.compile("$o->a->b = 3\n$o->l[1] *= 2\n$l[0][1] += 5\n"
            + "$z = $o->m(1)\n$t = (1, \"x\")\n$a, $b = $l\nName::g(1)\n$f(1)(2)");
        IAST outer = program.middle;
        assertEquals(66, outer.type);
        assertNode(value(outer), 4, "b");
        assertEquals(66, outer.left.type);
        // Both links point to the same node object, not to two equal copies.
        assertTrue(outer.left == outer.middle);
        assertNode(outer.left.left, 4, "$o");
        assertNode(value(outer.left), 4, "a");
        IAST compound = program.next;
        assertEquals(102, compound.type);
        IAST indexed = value(compound.left);
        assertEquals(88, indexed.type);
        // A member name after -> is stored without a $ sign.
        assertNode(indexed.left, 4, "l");
        IAST nested = nth(program, 2).left;
        assertEquals(88, nested.type);
        assertEquals(88, nested.left.type);
        assertNode(nested.left.left, 4, "$l");
        assertNode(value(value(nth(program, 3))), 3, "m");
        IAST tuple = value(nth(program, 4));
        assertNode(tuple, 90, "$t");
        // The tuple's elements are chained from middle, so the second element "x" is middle.next.
        assertEquals("x", tuple.middle.next.value);
        IAST destructuring = nth(program, 5);
        assertEquals(89, destructuring.type);
        assertNode(destructuring.left.next, 4, "$b");
        assertNode(nth(program, 6), 113, "Name");
        // A static call Name::g(1) keeps the structure name in its id and the called function in
        // left.
        assertNode(nth(program, 6).left, 3, "g");
        assertEquals(71, nth(program, 7).type);
        // Calling the result of a call nests the calls, so the outer call's left is the inner
        // call.
        assertEquals(71, nth(program, 7).left.type);
    }

    @Test
    void expressionPrecedenceAndLiterals() throws CompileException {
        // 3000000000 is above the int maximum of 2147483647, so the compiled value must be a Long
        // for the assert to match.
        IAST sum = value(ZPEKit.compile("$x = -2 ^ 3 ^ 2 + 1 - 3000000000 * 1.5 & 'it\\'s'"));
        // ((-2 ^ (3 ^ 2) + 1) - 3000000000 * 1.5) & "it's"
        assertEquals(77, sum.type);
        assertEquals("it's", sum.middle.value);
        IAST minus = sum.left;
        assertEquals(57, minus.type);
        assertEquals(56, minus.middle.type);
        assertEquals(3000000000L, minus.middle.left.value);
        assertEquals(1.5, minus.middle.middle.value);
        IAST power = minus.left.left;
        assertEquals(60, power.type);
        // The left of the power is a negation node, so unary minus binds tighter than ^, and ^
        // groups to the right because its middle is another power.
        assertEquals(91, power.left.type);
        assertEquals(60, power.middle.type);
        IAST choice = value(ZPEKit.compile("$y = $a or $b && $c ? f : null"));
        assertEquals(-9, choice.type);
        assertEquals(43, value(choice).type);
        // The && node sits inside the or node's middle, so && binds tighter than or, and the whole
        // condition sits below the ?: node.
        assertEquals(42, value(choice).middle.type);
        assertNode(choice.left.left, 124, "f");
        // f without parentheses or $ is kept as a bare name in the true branch.
        assertEquals(-4, choice.left.middle.type);
    }

    @Test
    void syntaxErrorNamesTheLineAndTheWord() {
        CompileException error = assertThrows(CompileException.class,
            () -> ZPEKit.compile("$x = 1\nif ($x == ) print(1) end if"));
        assertEquals("Syntax error on line 2 at ')': expected an expression.", error.getMessage());
        error = assertThrows(CompileException.class,
            () -> ZPEKit.compile("while ($x)\n  print(1)\n"));
        assertEquals("Syntax error on line 3 at the end of the source: expected `end while`.",
            error.getMessage());
    }
}
