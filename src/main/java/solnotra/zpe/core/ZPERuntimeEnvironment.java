package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEFunctionInterface;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.modules.MathModule;
import solnotra.zpe.core.objects.ConverterObject;
import solnotra.zpe.core.objects.ParserObject;
import solnotra.zpe.core.objects.PointObject;
import solnotra.zpe.core.objects.SequentialFileObject;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPERecord;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.core.types.ZPETuple;
import solnotra.zpe.hypr.HYPRExecutionSupport;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The classic runtime: it walks a compiled program tree (LANGUAGE.md sections 3 and 4) statement
 * by statement with the meaning of section 5. Scopes are ZPEFunctions (the global scope and one
 * invocation per call) and ZPEObjects; a name is looked up from the running scope outwards
 * through {@code getParent()}.
 */
public class ZPERuntimeEnvironment {

    /** The scope of the program's top-level statements; every other scope descends from it. */
    ZPEFunction globalFunction;

    /**
     * runNativeMethod checks each native method against this level; it stays 0 unless
     * setPermissionLevel changes it, so by default any method that asks for more than 0 is
     * refused.
     */
    private int permissionLevel = 0;

    /**
     * printLine is the only writer, so print statements and printValues from HYPR both go here;
     * setOutput affects lines printed after it is called.
     */
    private PrintStream output = System.out;

    /** The modules reached as {@code Module~function}, by module name. */
    private final Map<String, Map<String, ZPEFunctionInterface>> modules = new HashMap<>();

    /**
     * The scope that is evaluating a {@code new}, where generateArguments evaluates the arguments
     * ZPEEntity hands it. Kept per thread, as scheduled functions run on threads of their own.
     */
    private final ThreadLocal<ZPEFunction> argumentScope = new ThreadLocal<>();

    /** The scheduled jobs that have not been cancelled; run waits until there are none. */
    private final Set<CronJob> liveJobs = new HashSet<>();

    /**
     * The step for ++, -- and for-to loops; binary always gets it as the right operand, and
     * arithmetic returns a new number, e.g. 4 and ONE give a new 5.
     */
    private static final ZPENumber ONE = new ZPENumber(1L);

    static {
        // Runs once, when the class is first loaded, so every runtime shares this predefined
        // function table through the static ZPEEntity.methods list that invokePredefinedFunction
        // searches.
        ZPEEntity.methods.add(PredefinedFunctions.create());
    }

    /** How a statement ended when it did not simply run on: a break, a return or a goto. */
    private static final class Signal {
        /**
         * Loops recognise a break by identity with BREAK_SIGNAL, not by this code, so every break
         * has to be that shared instance.
         */
        static final int BREAK = 0;
        static final int RETURN = 1;
        static final int GOTO = 2;
        static final Signal BREAK_SIGNAL = new Signal(BREAK, null, null);

        /**
         * value is only meaningful for a return, where it is undefined when the return has no
         * expression, and label only for a goto.
         */
        final int kind;
        final ZPEType value;
        final String label;

        Signal(int kind, ZPEType value, String label) {
            this.kind = kind;
            this.value = value;
            this.label = label;
        }
    }

    /** A runtime at permission level 0 that prints to standard output. */
    public ZPERuntimeEnvironment() {
        // Each runtime gets its own module table, holding one module; invokeModuleFunction
        // resolves Math~random_number through it, and any other module name fails there.
        Map<String, ZPEFunctionInterface> math = new HashMap<>();
        math.put("random_number", new MathModule.random_number_Command());
        modules.put("Math", math);
    }

    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    /** Sets where print writes. */
    public void setOutput(PrintStream out) {
        this.output = out;
    }

    /**
     * Runs a program: its top-level statements in the global function, then main(), or start()
     * when there is no main(). The program ends when its last scheduled job has been cancelled.
     */
    public void run(IAST program) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // run replaces any global scope left by an earlier run or runStatements call, so lookups
        // from now on start from this new scope.
        globalFunction = new ZPEFunction(this, "global", new IAST(), false);
        // Hoisting comes before execution, so a top-level statement can call a function defined
        // further down the program.
        defineAll(program, globalFunction);
        // A break or return at top level just ends the top-level statements; only a goto whose
        // label is not in the top-level chain is an error.
        Signal signal = executeBlock(program, globalFunction);
        if (signal != null && signal.kind == Signal.GOTO) {
            throw missingLabel(signal.label);
        }
        // main wins when both main and start exist; the entry gets no arguments and no receiver,
        // and its return value is dropped.
        ZPEFunction entry = globalFunction.functionMap.get("main");
        if (entry == null) {
            entry = globalFunction.functionMap.get("start");
        }
        if (entry != null) {
            callFunction(entry, new ZPEType[0], null);
        }
        // Holds the calling thread while jobs remain; addJob and removeJob change the set under
        // the same monitor, and removeJob's notifyAll wakes this loop so it tests the set again.
        synchronized (liveJobs) {
            while (!liveJobs.isEmpty()) {
                try {
                    // wait releases the monitor so other threads can remove jobs; the loop tests
                    // the set after every wake-up, so a spurious one just waits again.
                    liveJobs.wait();
                } catch (InterruptedException e) {
                    // The interrupt flag is set again for the caller, and run returns without
                    // waiting for the jobs still in the set.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Called when a job is scheduled; run does not return until a removeJob has taken this job out
     * again.
     */
    void addJob(CronJob job) {
        synchronized (liveJobs) {
            liveJobs.add(job);
        }
    }

    void removeJob(CronJob job) {
        synchronized (liveJobs) {
            liveJobs.remove(job);
            // notifyAll wakes every thread waiting on the set, which includes the one inside run.
            liveJobs.notifyAll();
        }
    }

    /** A variable name as it is stored: without its {@code $}. */
    static String variableName(String id) {
        // Strips one leading $: "$x" and "x" both give "x", "$$x" gives "$x", and a null id gives
        // the text "null" instead of failing.
        return id != null && id.startsWith("$") ? id.substring(1) : String.valueOf(id);
    }

    // ------------------------------------------------------------------ definitions

    /**
     * Reads the members of a structure body into a scope: functions, nested structures and
     * records, and fields, whose initial values are evaluated in that scope.
     *
     * @param seen collects the members defined, by name
     */
    void traverseDefinitions(IAST code, ZPEFunction scope, Map<String, IAST> seen) throws ExitHalt, BreakPointHalt {
        // Members are read in order, so a field's initial value can use the fields and functions
        // placed before it in the body.
        for (IAST node = code; node != null; node = node.next) {
            // A field is an assignment whose target is a plain variable; any other node goes to
            // define, which ignores everything except named functions, structures and records.
            if (node.type == 16 && node.middle != null && node.middle.type == 4) {
                String name = variableName(node.middle.id);
                // A field without an initial expression starts as null, not undefined.
                ZPEType value = node.value instanceof IAST ? evaluate((IAST) node.value, scope) : null;
                // A type node (62) carries the declared type code in its value; without one the
                // field gets 118, the code assign also gives untyped variables.
                byte type = node.left != null && node.left.type == 62 ? ((Number) node.left.value).byteValue() : 118;
                // The field goes straight into the scope's variable map with the access level the
                // node declares, and it replaces any variable of that name already stored there.
                scope.variableMap.put(name, ZPEHelperFunctions.createTypedVariable(name, value, node.getScope(), scope, type));
                seen.put(name, node);
            } else if (define(node, scope)) {
                seen.put(node.id, node);
            }
        }
    }

    /** Defines the functions, structures and records of a block, so they can be used before the line that defines them. */
    private void defineAll(IAST block, ZPEFunction scope) {
        // Only the chain itself is scanned and nested blocks are not, so a function declared
        // inside an if is defined only when that if runs it.
        for (IAST node = block; node != null; node = node.next) {
            define(node, scope);
        }
    }

    /** Defines a function, structure or record in a scope; false when the node is none of those. */
    private boolean define(IAST node, ZPEFunction scope) {
        // A second definition of a name in the same scope replaces the first, so calls find the
        // last one defined.
        switch (node.type) {
            case 12:
            case 112:
                // A function node with an empty id is an anonymous function; it is not stored, and
                // the false result keeps traverseDefinitions from recording it.
                if (node.id.isEmpty()) {
                    return false;
                }
                // The definition is linked to the scope that holds it, so lookups that pass
                // through it continue into that scope.
                ZPEFunction function = new ZPEFunction(this, node.id, node, false);
                function.parent = scope;
                scope.functionMap.put(node.id, function);
                return true;
            // Structures and records are stored only as models; new builds the instances later
            // through generateStructure and generateRecord.
            case 64:
                scope.abstractStructureMap.put(node.id, new AbstractStructure(node));
                return true;
            case 110:
                scope.abstractRecordMap.put(node.id, new AbstractRecord(node));
                return true;
            default:
                return false;
        }
    }

    // ------------------------------------------------------------------ statements

    /**
     * Runs a chain of statements. A goto that names a label of this chain continues there; any
     * other break, return or goto ends the chain and is handed to the caller.
     */
    private Signal executeBlock(IAST first, ZPEFunction scope) throws ExitHalt, BreakPointHalt {
        IAST node = first;
        while (node != null) {
            Signal signal = execute(node, scope);
            if (signal != null) {
                // Only a goto asks for a target, and only among this chain's statements, searched
                // from its first one, so a jump can go back to an earlier label as well as
                // forward.
                IAST target = signal.kind == Signal.GOTO ? findLabel(first, signal.label) : null;
                if (target == null) {
                    // A break, a return, or a goto to a label outside this chain ends the chain
                    // here; for example a goto out of an if body is matched next against the chain
                    // that holds the if.
                    return signal;
                }
                // Execution resumes at the labelled statement itself, so that statement runs again
                // rather than the one after it.
                node = target;
                continue;
            }
            node = node.next;
        }
        return null;
    }

    /**
     * When a chain repeats a label, the first statement carrying it is the target.
     */
    private static IAST findLabel(IAST block, String label) {
        for (IAST node = block; node != null; node = node.next) {
            if (label.equals(node.label)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Each case either returns null so the chain moves on, or a Signal that stops it.
     */
    private Signal execute(IAST node, ZPEFunction scope) throws ExitHalt, BreakPointHalt {
        switch (node.type) {
            case 16:
                // assign with let false declares a variable only when the assignment is typed;
                // otherwise it stores into the nearest existing variable.
                assign(node, scope, false);
                return null;
            case 105:
                assign(node, scope, true);
                return null;
            case 89:
                destructure(node, scope);
                return null;
            case 48:
            case 49:
            case 102:
            case 103:
            case 104:
                // Reads the target, combines it with the right-hand value through the operator
                // compoundOperator picks, and stores the result back, so indexes and members work
                // as well as variables; with $x = 2, a 48 node whose value is 3 stores binary(55,
                // 2, 3) = 5.
                store(node.left, binary(compoundOperator(node.type), evaluate(node.left, scope), evaluate((IAST) node.value, scope)), scope);
                return null;
            case 21:
                return executeIf(node, scope);
            case 24:
                return executeWhen(node, scope);
            case 30:
            // Node 30 loops while its condition is true and node 31 while it is false, because the
            // condition is compared with whether the node is 30.
            case 31:
                // until runs while its condition is false.
                while (ZPEHelperFunctions.ToBoolean(evaluate((IAST) node.value, scope)) == (node.type == 30)) {
                    // The body runs in the loop's own scope, so variables made in it are still
                    // there after the loop.
                    Signal signal = executeBlock(node.left, scope);
                    if (signal != null) {
                        // A break ends only this loop, which then completes normally; a return or
                        // an unresolved goto goes up to the enclosing chain.
                        return signal == Signal.BREAK_SIGNAL ? null : signal;
                    }
                }
                return null;
            case 52:
                // Node 52 runs its body once before the first test of the condition.
                do {
                    Signal signal = executeBlock(node.left, scope);
                    if (signal != null) {
                        return signal == Signal.BREAK_SIGNAL ? null : signal;
                    }
                } while (ZPEHelperFunctions.ToBoolean(evaluate((IAST) node.value, scope)));
                return null;
            case 32:
                return executeFor(node, scope);
            case 33:
                return executeForTo(node, scope);
            case 61:
                return executeForEach(node, scope);
            case 75:
                return executeTry(node, scope);
            // The message expression, when there is one, is evaluated even when the condition
            // holds.
            case 93: {
                boolean passed = ZPEHelperFunctions.ToBoolean(evaluate((IAST) node.value, scope));
                String message = node.left == null ? "" : text(evaluate(node.left, scope));
                int line = node.middle != null && node.middle.value instanceof Number ? ((Number) node.middle.value).intValue() : 0;
                handleHYPRAssertion(passed, message, line);
                return null;
            }
            case 127:
                printLine(evaluateArguments(node.left, scope));
                return null;
            case 15:
                unset(node.left, scope);
                return null;
            case 84:
                // A return with no expression gives undefined, which callFunction then checks
                // against the declared return types like any other result.
                return new Signal(Signal.RETURN, node.left == null ? ZPE.UNDEFINED : evaluate(node.left, scope), null);
            case 85:
                // The shared break instance that the loops recognise by identity.
                return Signal.BREAK_SIGNAL;
            case -18:
                // A goto carries only its label; executeBlock looks for it at each level on the
                // way out.
                return new Signal(Signal.GOTO, null, node.id);
            case -14:
                // The tree carries no line for a breakpoint unless the compiler puts one in value.
                throw new BreakPointHalt("Breakpoint reached" + (node.value instanceof Number ? " at line " + node.value : "") + ".");
            // A named definition inside a block is made when execution reaches it; at the top of a
            // program or function, defineAll has already made it, and it is made again here.
            case 12:
            case 64:
            case 110:
                define(node, scope);
                return null;
            // An empty statement does nothing.
            case -1:
                return null;
            // Any other node runs as an expression statement and its value is discarded, so only
            // its effects, such as a call's, remain.
            default:
                evaluate(node, scope);
                return null;
        }
    }

    /**
     * The main condition is tested first, then each branch in order.
     */
    private Signal executeIf(IAST node, ZPEFunction scope) throws ExitHalt, BreakPointHalt {
        if (ZPEHelperFunctions.ToBoolean(evaluate((IAST) node.value, scope))) {
            return executeBlock(node.left, scope);
        }
        for (IAST branch = node.middle; branch != null; branch = branch.next) {
            // A branch of type 22 is taken without a test, so it works as the else, and branches
            // after it are never reached.
            if (branch.type == 22 || ZPEHelperFunctions.ToBoolean(evaluate((IAST) branch.value, scope))) {
                return executeBlock(branch.left, scope);
            }
        }
        // Nothing matched and there is no else, so the if does nothing.
        return null;
    }

    /** when compares the variable's text with the text of each {@code is} value. */
    private Signal executeWhen(IAST node, ZPEFunction scope) throws ExitHalt, BreakPointHalt {
        // The variable must exist, or readVariable throws; its text goes through text, so an
        // object's _output decides which branch it matches.
        String selector = text(readVariable(variableName(node.id), scope));
        // Both sides are compared as strings, so values whose texts are equal match whatever their
        // types.
        for (IAST branch = node.value instanceof IAST ? (IAST) node.value : null; branch != null; branch = branch.next) {
            if (selector.equals(String.valueOf(branch.value))) {
                return executeBlock(branch.left, scope);
            }
        }
        // With no matching branch the default chain in middle runs; when there is none,
        // executeBlock gets null and does nothing.
        return executeBlock(node.middle, scope);
    }

    private Signal executeFor(IAST node, ZPEFunction scope) throws ExitHalt, BreakPointHalt {
        // The initialiser runs once, before the first test.
        execute(node.middle.left, scope);
        while (ZPEHelperFunctions.ToBoolean(evaluate((IAST) node.value, scope))) {
            // The body chain starts at node.left.next, not at node.left.
            Signal signal = executeBlock(node.left.next, scope);
            if (signal != null) {
                return signal == Signal.BREAK_SIGNAL ? null : signal;
            }
            // The step runs only after a pass that finished, never after a break or a return.
            execute((IAST) node.middle.value, scope);
        }
        return null;
    }

    /**
     * {@code for ($i = a to b)}: the direction is fixed at the start and the loop stops before
     * the limit, so 1 to 5 visits 1, 2, 3 and 4.
     */
    private Signal executeForTo(IAST node, ZPEFunction scope) throws ExitHalt, BreakPointHalt {
        // The initialiser sets the loop variable; its target's name is the variable read and
        // stepped below.
        IAST initialiser = node.middle.left;
        execute(initialiser, scope);
        String name = variableName(initialiser.middle.id);
        // The limit is evaluated once, so changing it inside the body does not change when the
        // loop ends.
        ZPEType limit = evaluate((IAST) ((IAST) node.value).value, scope);
        // The loop ascends only when the start is below the limit; equal counts as descending, so
        // 3 to 3 runs no pass since 3 > 3 is false, and 5 to 1 visits 5, 4, 3 and 2.
        boolean ascending = isTrue(binary((byte) 37, readVariable(name, scope), limit));
        // As arithmetic shows, 37 is less-than and 36 greater-than, so the limit itself is never
        // visited in either direction.
        while (isTrue(binary(ascending ? (byte) 37 : (byte) 36, readVariable(name, scope), limit))) {
            Signal signal = executeBlock(node.left.next, scope);
            if (signal != null) {
                return signal == Signal.BREAK_SIGNAL ? null : signal;
            }
            // The next value is computed from the variable as the body left it, so a body that
            // changes the variable moves the loop; one is added (55) or subtracted (57).
            store(initialiser.middle, binary(ascending ? (byte) 55 : (byte) 57, readVariable(name, scope), ONE), scope);
        }
        return null;
    }

    /** for each gives the items of a list, the keys of a map, or the characters of a string. */
    private Signal executeForEach(IAST node, ZPEFunction scope) throws ExitHalt, BreakPointHalt {
        // The source is evaluated once, before the first pass.
        ZPEType source = evaluate(node.left.left, scope);
        List<ZPEType> items;
        if (source instanceof ZPEList) {
            // The list itself is walked, not a copy.
            items = (ZPEList) source;
        } else if (source instanceof ZPEMap) {
            // The map's keys are copied first, so the keys visited do not change when the body
            // changes the map.
            items = new ArrayList<>(((ZPEMap) source).keySet());
        } else if (source instanceof ZPEString) {
            // The string is split once into one-character strings, so reassigning the variable
            // inside the body does not affect the loop.
            items = new ArrayList<>();
            for (char c : source.toString().toCharArray()) {
                items.add(new ZPEString(String.valueOf(c)));
            }
        } else {
            throw new ZPERuntimeException("for each needs a list, a map or a string, not a " + ZPEHelperFunctions.getTypeString(source) + ".");
        }
        // The loop variable is written through store, so it can be a plain variable, an index or a
        // member; after the loop it keeps the last item visited.
        IAST variable = node.left.middle;
        // The size is read on every pass, so a body that adds to the list also visits the additions.
        for (int i = 0; i < items.size(); i++) {
            store(variable, items.get(i), scope);
            Signal signal = executeBlock(node.middle, scope);
            if (signal != null) {
                return signal == Signal.BREAK_SIGNAL ? null : signal;
            }
        }
        return null;
    }

    private Signal executeTry(IAST node, ZPEFunction scope) throws ExitHalt, BreakPointHalt {
        try {
            return executeBlock(node.left, scope);
        } catch (ZPERuntimeException e) {
            // The catch variable's name comes from node.value with its $ removed; when there is
            // none, the error is caught but not stored.
            String name = variableName(node.value == null ? "" : node.value.toString());
            if (!name.isEmpty()) {
                // The exception object gets the error's message as its text, or the exception's
                // class name when it has no message.
                ExceptionObject exception = new ExceptionObject(this, scope, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
                scope.variableMap.put(name, new ZPEVariable(name, exception, (byte) 2, scope, (byte) 118));
            }
            // Only ZPERuntimeException and its subclasses are caught; effects of the statements
            // the try chain already ran stay, and a signal from the catch chain is returned like
            // one from the try chain.
            return executeBlock(node.middle, scope);
        }
    }

    /**
     * An assignment (16) or a let (105). A let or a typed declaration makes the variable in the
     * running function; a plain assignment writes to the nearest scope that holds the name.
     */
    private void assign(IAST node, ZPEFunction scope, boolean let) throws ExitHalt, BreakPointHalt {
        IAST target = node.middle;
        IAST expression = (IAST) node.value;
        // A tuple expression with no type list fills the slots of an existing tuple instead of
        // making one, and the assignment's own target is not used.
        if (expression != null && expression.type == 90 && expression.left == null) {
            setTupleSlots(expression, scope);
            return;
        }
        // An assignment with no right-hand side stores null.
        ZPEType value = expression == null ? null : evaluate(expression, scope);
        boolean typed = node.left != null && node.left.type == 62;
        // Only a plain variable target can be declared; a let or typed assignment to an index or
        // member is an ordinary store.
        if (target.type == 4 && (let || typed)) {
            String name = variableName(target.id);
            byte type = typed ? ((Number) node.left.value).byteValue() : 118;
            ZPEVariable variable = ZPEHelperFunctions.createTypedVariable(name, value, 2, scope, type);
            if (typed) {
                // The object type name is checked as well as the type code; null and undefined
                // values pass this check.
                checkObjectType(value, node.left.id, "The variable $" + name, scope);
            }
            // The declaration goes into the running function's own map, hiding any outer variable
            // of that name and replacing one already declared here.
            scope.variableMap.put(name, variable);
        } else {
            // A plain assignment can change an outer scope: $x = 1 inside a function that has no
            // $x of its own changes the global $x when one exists.
            store(target, value, scope);
        }
    }

    /** {@code $t = (e1, e2)} sets every slot of the tuple in {@code $t}. */
    private void setTupleSlots(IAST expression, ZPEFunction scope) throws ExitHalt, BreakPointHalt {
        // The tuple is found through the expression's id and must already be held by that
        // variable.
        ZPEType tuple = readVariable(variableName(expression.id), scope);
        if (!(tuple instanceof ZPETuple)) {
            throw new ZPERuntimeException("The variable " + expression.id + " does not hold a tuple.");
        }
        // Slots are filled from 0 in the order of the items; ZPETuple decides what an extra item
        // does.
        int index = 0;
        for (IAST item = expression.middle; item != null; item = item.next) {
            ((ZPETuple) tuple).setValue(evaluate(item, scope), index++);
        }
    }

    /** {@code $a, $b = e}: a list gives its items in order, a map one single-entry map per key. */
    private void destructure(IAST node, ZPEFunction scope) throws ExitHalt, BreakPointHalt {
        ZPEType source = evaluate((IAST) node.value, scope);
        List<ZPEType> values = new ArrayList<>();
        if (source instanceof ZPEList) {
            values.addAll((ZPEList) source);
        } else if (source instanceof ZPEMap) {
            // Each key gives a one-entry map, in the map's iteration order; for a map iterating x
            // then y, $a, $b = {"x" : 1, "y" : 2} gives $a = {"x" : 1} and $b = {"y" : 2}.
            for (ZPEType key : (ZPEMap) source) {
                ZPEMap pair = new ZPEMap();
                pair.put(key, ((ZPEMap) source).get(key));
                values.add(pair);
            }
        } else {
            throw new ZPERuntimeException("Destructuring needs a list or a map.");
        }
        int index = 0;
        // Extra values are ignored; too few values fail only after the targets before the gap are
        // stored, so $a, $b, $c = [1, 2] sets $a and $b and then throws.
        for (IAST target = node.left; target != null; target = target.next, index++) {
            if (index >= values.size()) {
                throw new ZPERuntimeException("Not enough elements in destructuring assignment.");
            }
            store(target, values.get(index), scope);
        }
    }

    /** Writes a value to a variable (4), an index (88) or a member (66). */
    private void store(IAST target, ZPEType value, ZPEFunction scope) throws ExitHalt, BreakPointHalt {
        switch (target.type) {
            case 4: {
                String name = variableName(target.id);
                // The nearest variable of the name changes in place, so every scope holding that
                // same ZPEVariable sees the new value.
                ZPEVariable variable = findVariable(name, scope);
                if (variable != null) {
                    variable.setValue(value);
                } else {
                    // When no scope up the chain has the name, the running function's setProperty
                    // creates it.
                    scope.setProperty(name, value);
                }
                return;
            }
            case 88:
                // Collection and index are evaluated before the write; setIndex decides which
                // kinds of collection can be written.
                setIndex(evaluate(target.left, scope), evaluate((IAST) target.value, scope), value);
                return;
            case 66: {
                ZPEType receiver = evaluate(target.middle, scope);
                IAST member = (IAST) target.value;
                // $o->m[i] = v reads member m, with its access check, and writes into that
                // collection; m itself is not replaced.
                if (member.type == 88) {
                    setIndex(getMember(receiver, variableName(member.left.id), scope), evaluate((IAST) member.value, scope), value);
                } else {
                    setMember(receiver, variableName(member.id), value, scope);
                }
                return;
            }
            default:
                throw new ZPERuntimeException("A value cannot be assigned to this expression.");
        }
    }

    private void unset(IAST target, ZPEFunction scope) throws ExitHalt, BreakPointHalt {
        if (target.type == 4) {
            ZPEVariable variable = findVariable(variableName(target.id), scope);
            if (variable != null) {
                // The variable stays but its value becomes undefined, so isset then gives false
                // while reading it still succeeds.
                variable.setValue(ZPE.UNDEFINED);
            }
        } else if (target.type == 88) {
            ZPEType collection = evaluate(target.left, scope);
            ZPEType index = evaluate((IAST) target.value, scope);
            // A list loses the element at a numeric index and a map loses the key; any other
            // collection or index type is left as it is.
            if (collection instanceof ZPEList && index instanceof ZPENumber) {
                ((ZPEList) collection).removeAt((ZPENumber) index);
            } else if (collection instanceof ZPEMap) {
                ((ZPEMap) collection).remove(index);
            }
        } else {
            throw new ZPERuntimeException("unset needs a variable or an index.");
        }
    }

    /**
     * 48 maps to 55, 49 to 57, 102 to 56 and 103 to 58; every other type, 104 included, maps to
     * 60.
     */
    private static byte compoundOperator(byte type) {
        switch (type) {
            case 48:
                return 55;
            case 49:
                return 57;
            case 102:
                return 56;
            case 103:
                return 58;
            default:
                return 60;
        }
    }

    // ------------------------------------------------------------------ expressions

    /** Whether a node type is an expression (LANGUAGE.md section 4). */
    boolean isExpression(byte nodeType) {
        // This list is kept apart from evaluate's own switch, so a node type added to one has to
        // be checked against the other.
        switch (nodeType) {
            case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12:
            case 13: case 14: case 18: case -15: case -3: case -4: case -9:
            case 34: case 35: case 36: case 37: case 38: case 39: case 42: case 43:
            case 44: case 45: case 46: case 47: case 55: case 56: case 57: case 58: case 59: case 60:
            case 65: case 66: case 70: case 71: case 77: case 86: case 88: case 90: case 91:
            case 95: case 101: case 113: case 124:
                return true;
            default:
                return false;
        }
    }

    /**
     * The scope must be a ZPEFunction; the cast fails for any other ZPEEntity.
     */
    ZPEType evaluateExpression(IAST expression, ZPEEntity scope) throws ExitHalt, BreakPointHalt {
        return evaluate(expression, (ZPEFunction) scope);
    }

    /** Evaluates an argument chain in the scope that is evaluating the current {@code new}. */
    ZPEType[] generateArguments(IAST arguments) throws ExitHalt, BreakPointHalt {
        // Outside a new, or on a thread that has not set one, arguments are evaluated in the
        // global scope, which is null until run or runStatements has made it.
        ZPEFunction scope = argumentScope.get();
        return evaluateArguments(arguments, scope == null ? globalFunction : scope);
    }

    /**
     * Arguments are evaluated from left to right, each completely before the next.
     */
    private ZPEType[] evaluateArguments(IAST arguments, ZPEFunction scope) throws ExitHalt, BreakPointHalt {
        List<ZPEType> values = new ArrayList<>();
        for (IAST argument = arguments; argument != null; argument = argument.next) {
            values.add(evaluate(argument, scope));
        }
        return values.toArray(new ZPEType[0]);
    }

    private ZPEType evaluate(IAST node, ZPEFunction scope) throws ExitHalt, BreakPointHalt {
        switch (node.type) {
            case 5:
            case 6:
                return new ZPENumber((Number) node.value);
            case 7:
                return new ZPEBoolean(Boolean.parseBoolean(String.valueOf(node.value)));
            case 8:
                return new ZPEString(String.valueOf(node.value));
            case -4:
                return null;
            case -3:
                return ZPE.UNDEFINED;
            case 4:
                return readVariable(variableName(node.id), scope);
            case 70:
                return thisObject(scope);
            case -9:
                // A 73 node under -9 holds two branches; only the one the condition picks is
                // evaluated.
                if (node.left != null && node.left.type == 73) {
                    return evaluate(ZPEHelperFunctions.ToBoolean(evaluate((IAST) node.value, scope)) ? node.left.left : node.left.middle, scope);
                }
                return evaluate((IAST) node.value, scope);
            case 18:
                return evaluate((IAST) node.value, scope);
            case 10: {
                ZPEList list = new ZPEList();
                for (IAST item = (IAST) node.value; item != null; item = item.next) {
                    list.add(evaluate(item, scope));
                }
                return list;
            }
            case 11: {
                ZPEMap map = new ZPEMap();
                // Keys and values alternate in a single chain, k1, v1, k2, v2; each step moves two
                // nodes, and a last key without a value is skipped.
                for (IAST key = (IAST) node.value; key != null && key.next != null; key = key.next.next) {
                    map.put(evaluate(key, scope), evaluate(key.next, scope));
                }
                return map;
            }
            case 9: {
                // An object literal is an unnamed ZPEObject with no parent scope; each property is
                // public, and the values are evaluated in the surrounding scope in order.
                ZPEObject object = new ZPEObject("");
                // Set here because this constructor leaves the runtime unset, and construct needs
                // it.
                object.ownerRuntime = this;
                for (IAST property = (IAST) node.value; property != null; property = property.next) {
                    object.setProperty(property.id, evaluate((IAST) property.value, scope));
                }
                return object;
            }
            case 90: {
                // A tuple literal is built from the node types of its type chain, one code per
                // slot, in order.
                List<Byte> types = new ArrayList<>();
                for (IAST type = node.left; type != null; type = type.next) {
                    types.add(type.type);
                }
                byte[] codes = new byte[types.size()];
                for (int i = 0; i < codes.length; i++) {
                    codes[i] = types.get(i);
                }
                return new ZPETuple(codes);
            }
            case 12: {
                // The closure is linked to the scope that evaluates it, so lookups through it
                // reach the variables of that scope.
                ZPEFunction closure = new ZPEFunction(this, node.id, node, true);
                closure.parent = scope;
                return closure;
            }
            case 124: {
                // The function is resolved now through the scope chain, and the definition itself
                // is the value; nothing is called.
                ZPEFunction function = findFunction(node.id, scope);
                if (function == null) {
                    throw new ZPERuntimeException("The function " + node.id + " has not been defined.");
                }
                return function;
            }
            case 3:
                // The arguments are evaluated before the function is looked up.
                return call(node.id, evaluateArguments((IAST) node.value, scope), scope);
            case 113:
                // node.id names the structure and node.left the function.
                return callStatic(node.id, node.left.id, evaluateArguments((IAST) node.left.value, scope), scope);
            case 71: {
                // The callee is evaluated before its arguments, and only script functions can be
                // called this way.
                ZPEType callee = evaluate(node.left, scope);
                if (!(callee instanceof ZPEFunction)) {
                    throw new ZPERuntimeException("A " + ZPEHelperFunctions.getTypeString(callee) + " cannot be called as a function.");
                }
                // No receiver is passed, so this in the body comes from the scopes, not from the
                // expression that gave the function.
                return callFunction((ZPEFunction) callee, evaluateArguments((IAST) node.value, scope), null);
            }
            case 65:
                return construct(node, scope);
            case 66:
                return evaluateMember(node, scope);
            case 88:
                return getIndex(evaluate(node.left, scope), evaluate((IAST) node.value, scope));
            case 95: {
                // Lists and maps count their entries, strings their characters.
                ZPEType value = evaluate(node.left, scope);
                if (value instanceof ZPEList) {
                    return new ZPENumber(((ZPEList) value).size());
                }
                if (value instanceof ZPEMap) {
                    return new ZPENumber(((ZPEMap) value).size());
                }
                if (value instanceof ZPEString) {
                    return new ZPENumber(value.toString().length());
                }
                throw new ZPERuntimeException("count needs a list, a map or a string.");
            }
            case 13: {
                ZPEType value = evaluate(node.left, scope);
                if (value instanceof ZPEList) {
                    return new ZPEBoolean(((ZPEList) value).isEmpty());
                }
                if (value instanceof ZPEMap) {
                    return new ZPEBoolean(((ZPEMap) value).isEmpty());
                }
                // Any other value counts as empty when it is null or its string form is empty.
                return new ZPEBoolean(value == null || String.valueOf(value).isEmpty());
            }
            case 14:
                return new ZPEBoolean(isSet(node.left, scope));
            case -15:
                return new ZPEString(ZPEHelperFunctions.getTypeString(evaluate((IAST) node.value, scope)).toUpperCase());
            case 101:
                return evaluateMatch(node, scope);
            case 86:
                // The operand is read from value when that holds a node, and from left otherwise.
                return new ZPEBoolean(!ZPEHelperFunctions.ToBoolean(evaluate(node.value instanceof IAST ? (IAST) node.value : node.left, scope)));
            case 91: {
                ZPEType value = evaluate(node.value instanceof IAST ? (IAST) node.value : node.left, scope);
                if (!(value instanceof ZPENumber)) {
                    throw new ZPERuntimeException("A " + ZPEHelperFunctions.getTypeString(value) + " cannot be negated.");
                }
                Number number = ((ZPENumber) value).currentValue();
                // Integers stay longs and other numbers doubles: -(5) gives -5 and -(2.5) gives
                // -2.5.
                return isIntegral(number) ? new ZPENumber(-number.longValue()) : new ZPENumber(-number.doubleValue());
            }
            // Java's && and || short-circuit, so the right operand is evaluated only when the left
            // one does not already decide the result.
            case 42:
                return new ZPEBoolean(ZPEHelperFunctions.ToBoolean(evaluate(node.left, scope))
                        && ZPEHelperFunctions.ToBoolean(evaluate(node.middle, scope)));
            case 43:
                return new ZPEBoolean(ZPEHelperFunctions.ToBoolean(evaluate(node.left, scope))
                        || ZPEHelperFunctions.ToBoolean(evaluate(node.middle, scope)));
            case 44:
            case 45:
            case 46:
            case 47: {
                // The target is read, the new value computed, and the value stored back through
                // store.
                ZPEType old = evaluate(node.left, scope);
                // Types 44 and 45 add one; 46 and 47 subtract one.
                ZPEType updated = binary(node.type <= 45 ? (byte) 55 : (byte) 57, old, ONE);
                store(node.left, updated, scope);
                // 44 and 46 give the value from before the change, 45 and 47 the new one; with $i
                // = 4, a 44 node gives 4 and leaves $i at 5.
                return node.type == 44 || node.type == 46 ? old : updated;
            }
            // Both operands are evaluated, the left one first, before the operator is applied.
            case 55: case 56: case 57: case 58: case 59: case 60: case 77:
            case 34: case 35: case 36: case 37: case 38: case 39:
                return binary(node.type, evaluate(node.left, scope), evaluate(node.middle, scope));
            default:
                throw new ZPERuntimeException("Unsupported expression (node type " + node.type + ").");
        }
    }

    /** match compares with == and gives null when nothing matches and there is no default. */
    private ZPEType evaluateMatch(IAST node, ZPEFunction scope) throws ExitHalt, BreakPointHalt {
        // The compared value is evaluated once; branch values are evaluated in order until one
        // matches, and the rest are not evaluated.
        ZPEType comparator = evaluate((IAST) node.value, scope);
        for (IAST branch = node.left; branch != null; branch = branch.next) {
            // Matching uses the same equality as ==, so 1 matches 1.0.
            if (isTrue(binary((byte) 34, comparator, evaluate(branch.left, scope)))) {
                return evaluate(branch.middle, scope);
            }
        }
        // The default's expression sits in node.middle.left.
        return node.middle != null ? evaluate(node.middle.left, scope) : null;
    }

    private boolean isSet(IAST target, ZPEFunction scope) throws ExitHalt, BreakPointHalt {
        if (target.type == 4) {
            ZPEVariable variable = findVariable(variableName(target.id), scope);
            return variable != null && isSetValue(variable.getValue());
        }
        if (target.type == 88) {
            ZPEType collection = evaluate(target.left, scope);
            ZPEType index = evaluate((IAST) target.value, scope);
            // On a map, isset tests only whether the key is present, whatever value it holds.
            if (collection instanceof ZPEMap) {
                return ((ZPEMap) collection).containsKey(index);
            }
            // A non-numeric index into anything but a map is never set.
            if (!(index instanceof ZPENumber)) {
                return false;
            }
            // As in HYPR, the index is taken as a position from 0.
            int position = ((ZPENumber) index).intValue();
            // Valid positions run from 0 to size minus one; a negative index counts as not set
            // here, although getIndex accepts negative ones.
            if (collection instanceof ZPEList) {
                return position >= 0 && position < ((ZPEList) collection).size();
            }
            if (collection instanceof ZPEString) {
                return position >= 0 && position < collection.toString().length();
            }
            // A slot counts as set when it holds a non-null value; an index the tuple rejects
            // counts as not set.
            if (collection instanceof ZPETuple) {
                try {
                    return position >= 0 && ((ZPETuple) collection).getIndex((ZPENumber) index) != null;
                } catch (IndexOutOfBoundsException e) {
                    return false;
                }
            }
            return false;
        }
        // Any other expression is set when its value is neither null nor undefined.
        return isSetValue(evaluate(target, scope));
    }

    private static boolean isSetValue(ZPEType value) {
        return value != null && value != ZPE.UNDEFINED;
    }

    // ------------------------------------------------------------------ values

    /**
     * A binary operator (its node type) applied to two values. Integers stay integers under
     * {@code + - *}; {@code / % ^} give reals; {@code +} with a string, and {@code &}, concatenate.
     */
    private ZPEType binary(byte operator, ZPEType left, ZPEType right) throws ExitHalt, BreakPointHalt {
        switch (operator) {
            case 55:
                if (left instanceof ZPENumber && right instanceof ZPENumber) {
                    return arithmetic(operator, (ZPENumber) left, (ZPENumber) right);
                }
                // With a string on either side, the texts of both values are joined, each through
                // text.
                if (left instanceof ZPEString || right instanceof ZPEString) {
                    return new ZPEString(text(left) + text(right));
                }
                throw unsupported("add", left, right);
            // 77 joins the texts of any two values, whatever their types.
            case 77:
                return new ZPEString(text(left) + text(right));
            case 34:
                return new ZPEBoolean(equal(left, right));
            case 35:
                return new ZPEBoolean(!equal(left, right));
            // Every remaining operator needs two numbers.
            default:
                if (!(left instanceof ZPENumber) || !(right instanceof ZPENumber)) {
                    // The message speaks of comparing for 36 to 39 and of calculating for the
                    // rest.
                    throw unsupported(operator >= 36 && operator <= 39 ? "compare" : "calculate with", left, right);
                }
                return arithmetic(operator, (ZPENumber) left, (ZPENumber) right);
        }
    }

    private static ZPEType arithmetic(byte operator, ZPENumber left, ZPENumber right) {
        Number a = left.currentValue();
        Number b = right.currentValue();
        // A result stays integral only when both operands are Byte, Short, Integer or Long: 2 + 3
        // gives 5 but 2 + 3.0 gives 5.0; integral sums follow Java long arithmetic, which wraps
        // past Long.MAX_VALUE.
        boolean integral = isIntegral(a) && isIntegral(b);
        switch (operator) {
            case 55:
                return integral ? new ZPENumber(a.longValue() + b.longValue()) : new ZPENumber(a.doubleValue() + b.doubleValue());
            case 57:
                return integral ? new ZPENumber(a.longValue() - b.longValue()) : new ZPENumber(a.doubleValue() - b.doubleValue());
            case 56:
                return integral ? new ZPENumber(a.longValue() * b.longValue()) : new ZPENumber(a.doubleValue() * b.doubleValue());
            case 58:
                // Zero is tested as a double, so 0 and 0.0 are both refused; division always gives
                // a real, e.g. 7 / 2 gives 3.5 and 6 / 3 gives 2.0.
                if (b.doubleValue() == 0.0) {
                    throw new ZPERuntimeException("Cannot divide by zero.");
                }
                return new ZPENumber(a.doubleValue() / b.doubleValue());
            case 59:
                if (b.doubleValue() == 0.0) {
                    throw new ZPERuntimeException("Cannot calculate modulo by zero.");
                }
                // Java's remainder keeps the sign of the left operand, so -7 % 3 gives -1.0.
                return new ZPENumber(a.doubleValue() % b.doubleValue());
            case 60:
                // Powers are always computed in doubles, so 2 ^ 3 gives 8.0.
                return new ZPENumber(Math.pow(a.doubleValue(), b.doubleValue()));
            case 36:
                return new ZPEBoolean(a.doubleValue() > b.doubleValue());
            case 37:
                return new ZPEBoolean(a.doubleValue() < b.doubleValue());
            case 38:
                return new ZPEBoolean(a.doubleValue() >= b.doubleValue());
            default:
                return new ZPEBoolean(a.doubleValue() <= b.doubleValue());
        }
    }

    /** Numbers are equal by value, so 2 equals 2.0; other values by equals. */
    private static boolean equal(ZPEType left, ZPEType right) {
        // Double.compare also counts NaN as equal to itself and 0.0 as different from -0.0.
        if (left instanceof ZPENumber && right instanceof ZPENumber) {
            return Double.compare(((ZPENumber) left).doubleValue(), ((ZPENumber) right).doubleValue()) == 0;
        }
        // Any other pair, a number with a string included, uses equals, with null equal only to
        // null.
        return Objects.equals(left, right);
    }

    /**
     * Any other Number, such as a Double or Float, counts as real.
     */
    private static boolean isIntegral(Number value) {
        return value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long;
    }

    private static boolean isTrue(ZPEType value) {
        return ZPEHelperFunctions.ToBoolean(value);
    }

    /**
     * Builds the error for two values an operation cannot take, without throwing it; callers throw
     * it.
     */
    private static ZPERuntimeException unsupported(String action, ZPEType left, ZPEType right) {
        return new ZPERuntimeException("Cannot " + action + " a " + ZPEHelperFunctions.getTypeString(left)
                + " and a " + ZPEHelperFunctions.getTypeString(right) + ".");
    }

    /** A value's text: what an object's _output returns when it has one, else its toString. */
    private String text(ZPEType value) throws ExitHalt, BreakPointHalt {
        if (value instanceof ZPEObject) {
            ZPEType output = ((ZPEObject) value).getProperty("_output");
            if (output instanceof ZPEFunction) {
                // _output is called with no arguments and the object as receiver, and its result's
                // string form is used without calling text on it again.
                return String.valueOf(callFunction((ZPEFunction) output, new ZPEType[0], (ZPEObject) value));
            }
        }
        // Anything else, null included, goes through String.valueOf, so null gives "null".
        return String.valueOf(value);
    }

    /**
     * Lists and strings are indexed from 0, or 1 with OPTION_BASE_1, a negative index counting
     * from the end (see ZPEList); maps by key; tuples by slot.
     */
    private static ZPEType getIndex(ZPEType collection, ZPEType index) {
        // An IndexOutOfBoundsException from a collection becomes a script error that names the
        // index.
        try {
            if (collection instanceof ZPEList && index instanceof ZPENumber) {
                return ((ZPEList) collection).get((ZPENumber) index);
            }
            // A map takes an index of any type as its key.
            if (collection instanceof ZPEMap) {
                return ((ZPEMap) collection).get(index);
            }
            if (collection instanceof ZPETuple && index instanceof ZPENumber) {
                return (ZPEType) ((ZPETuple) collection).getIndex((ZPENumber) index);
            }
            if (collection instanceof ZPEString && index instanceof ZPENumber) {
                return new ZPEString(((ZPEString) collection).charAt((ZPENumber) index));
            }
        } catch (IndexOutOfBoundsException e) {
            throw new ZPERuntimeException("The index " + index + " is out of range.");
        }
        // Other combinations, such as indexing a number or a list by a string, are refused.
        throw unsupported("index", collection, index);
    }

    private static void setIndex(ZPEType collection, ZPEType index, ZPEType value) {
        try {
            if (collection instanceof ZPEList && index instanceof ZPENumber) {
                ZPEList list = (ZPEList) collection;
                // resolveIndex turns the script index into a Java position first, so writes use
                // the same base and negative-index rules as reads.
                list.set(ZPEList.resolveIndex((ZPENumber) index, list.size()), value);
                return;
            }
            // Writing an index of a map adds the key when it is new.
            if (collection instanceof ZPEMap) {
                ((ZPEMap) collection).put(index, value);
                return;
            }
            if (collection instanceof ZPETuple && index instanceof ZPENumber) {
                ((ZPETuple) collection).setValue(value, (ZPENumber) index);
                return;
            }
        } catch (IndexOutOfBoundsException e) {
            throw new ZPERuntimeException("The index " + index + " is out of range.");
        }
        // Strings are not handled here, so assigning to an index of a string fails.
        throw unsupported("assign an index in", collection, index);
    }

    // ------------------------------------------------------------------ names

    /** The nearest variable of this name, from the scope outwards; null when there is none. */
    private static ZPEVariable findVariable(String name, ZPEPropertyWrapper scope) {
        // Each scope is asked only for its own variable, and the walk stops at the first that has
        // it, so inner names hide outer ones.
        for (ZPEPropertyWrapper current = scope; current != null; current = current.getParent()) {
            ZPEVariable variable = current.getRawVariable(name);
            if (variable != null) {
                return variable;
            }
        }
        return null;
    }

    private static ZPEType readVariable(String name, ZPEPropertyWrapper scope) {
        ZPEVariable variable = findVariable(name, scope);
        // Reading an unknown name is an error, whereas store creates the variable.
        if (variable == null) {
            throw new ZPERuntimeException("The variable $" + name + " has not been defined.");
        }
        return variable.getValue();
    }

    /** The nearest function of this name: one defined in a scope, or a method of an enclosing object. */
    private static ZPEFunction findFunction(String name, ZPEPropertyWrapper scope) {
        // Function scopes are searched only through their function maps, and objects through
        // properties that hold script functions.
        for (ZPEPropertyWrapper current = scope; current != null; current = current.getParent()) {
            if (current instanceof ZPEFunction) {
                ZPEFunction function = ((ZPEFunction) current).functionMap.get(name);
                if (function != null) {
                    return function;
                }
            } else if (current instanceof ZPEObject) {
                // Native methods are not found this way; only ZPEFunction values are.
                ZPEType value = ((ZPEObject) current).getProperty(name);
                if (value instanceof ZPEFunction) {
                    return (ZPEFunction) value;
                }
            }
        }
        return null;
    }

    /** {@code this}: the object the running method was called on, or the object a scope belongs to. */
    private static ZPEObject thisObject(ZPEPropertyWrapper scope) {
        for (ZPEPropertyWrapper current = scope; current != null; current = current.getParent()) {
            // A function scope with a receiver set comes from a method call, so that receiver is
            // this.
            if (current instanceof ZPEFunction && ((ZPEFunction) current).thisObject != null) {
                return ((ZPEFunction) current).thisObject;
            }
            // An object met first in the chain is itself this.
            if (current instanceof ZPEObject) {
                return (ZPEObject) current;
            }
        }
        // No receiver and no object anywhere in the chain, as at global level.
        throw new ZPERuntimeException("this can only be used inside a method.");
    }

    /**
     * Refuses a private member outside its object and a protected one outside the objects that
     * have it, their heirs included (an heir holds the very same variable).
     */
    private static void checkAccess(ZPEVariable member, String name, ZPEPropertyWrapper scope) {
        // Level 2 is public and needs no walk.
        if (member.scope == 2) {
            return;
        }
        // Walks the caller's scope chain outwards, looking for the member's owner.
        for (ZPEPropertyWrapper current = scope; current != null; current = current.getParent()) {
            // The context is the scope the variable was made in, so code running inside the owning
            // object passes, for example a method of $o reading its own private $x.
            if (current == member.context) {
                return;
            }
            // For a protected member, any object in the chain that holds this same variable under
            // the name passes, which is how an heir reaches what it inherited.
            if (member.scope == 0 && current instanceof ZPEObject && ((ZPEObject) current).properties.get(name) == member) {
                return;
            }
        }
        // The error calls the member a function or a variable according to its current value.
        boolean function = member.getValue() instanceof ZPEFunction;
        throw new ZPERuntimeException("The " + (function ? "function " + name : "variable $" + name) + " is "
                + (member.scope == 1 ? "private" : "protected") + " and cannot be accessed.");
    }

    /** Whether an object is of the named structure or inherits from it. */
    private static boolean isInstanceOf(ZPEObject object, String type, ZPEEntity scope) {
        // Only structures carry a type name here, so an object literal never matches a type.
        String current = object instanceof ZPEStructure ? object.name : null;
        // Follows inherits through the models found from the given scope until an empty or unknown
        // name; a Dog that inherits Animal is an instance of both.
        while (current != null && !current.isEmpty()) {
            if (current.equals(type)) {
                return true;
            }
            // A model missing from this scope ends the walk, so the answer depends on the scope
            // passed in.
            AbstractStructure model = scope.getAbstractStructure(current);
            current = model == null ? null : model.inherits;
        }
        return false;
    }

    private static void checkObjectType(ZPEType value, String type, String what, ZPEEntity scope) {
        // No check when no type name is given or the value is null or undefined; otherwise the
        // value must be a structure of that type or an heir of it.
        if (type != null && !type.isEmpty() && isSetValue(value)
                && !(value instanceof ZPEObject && isInstanceOf((ZPEObject) value, type, scope))) {
            throw new ZPERuntimeException(what + " expects a " + type + " but was given a " + ZPEHelperFunctions.getTypeString(value) + ".");
        }
    }

    // ------------------------------------------------------------------ calls

    /** A call by name: a user function, else a predefined function; {@code A~f} is a static or module function. */
    private ZPEType call(String name, ZPEType[] args, ZPEFunction scope) throws ExitHalt, BreakPointHalt {
        // The last ~ splits the name, so "A~B~f" has owner "A~B"; a name starting with ~ is looked
        // up whole.
        int separator = name.lastIndexOf('~');
        if (separator > 0) {
            String owner = name.substring(0, separator);
            String function = name.substring(separator + 1);
            // A structure of that name visible from the scope is chosen over a module with the
            // same name.
            if (scope.getAbstractStructure(owner) != null) {
                return callStatic(owner, function, args, scope);
            }
            return invokeModuleFunction(owner, function, args);
        }
        // Script functions found from the scope hide predefined functions with the same name.
        ZPEFunction function = findFunction(name, scope);
        if (function != null) {
            return callFunction(function, args, null);
        }
        return invokePredefinedFunction(name, args);
    }

    /**
     * Calls a script function: a fresh invocation of the definition gets the arguments by
     * position, runs the body and checks the value returned against the declared types.
     *
     * @param receiver the object of a method call, {@code this} in the body; null otherwise
     */
    ZPEType callFunction(ZPEFunction function, ZPEType[] args, ZPEObject receiver) throws ExitHalt, BreakPointHalt {
        ZPEFunction call = function.createInvocation();
        // A null receiver lets thisObject look further out through the scopes.
        call.thisObject = receiver;
        // Parameters are bound before the body's definitions are made and before it runs.
        bindParameters(call, args);
        IAST body = call.code.left;
        // The body's functions, structures and records are defined first, so the body can call
        // ones declared after their first use.
        defineAll(body, call);
        // The body runs in the invocation, so the variables it makes belong to this call.
        Signal signal = executeBlock(body, call);
        // Reaching the end of the body, or a break at its top level, gives undefined.
        ZPEType result = ZPE.UNDEFINED;
        if (signal != null && signal.kind == Signal.RETURN) {
            result = signal.value;
        } else if (signal != null && signal.kind == Signal.GOTO) {
            // A goto whose label no chain of the body holds ends up here and fails.
            throw missingLabel(signal.label);
        }
        // With declared return types, the result must match at least one of them, undefined
        // included when nothing was returned.
        if (call.returnTypes != null && call.returnTypes.length > 0) {
            boolean matches = false;
            for (byte type : call.returnTypes) {
                // |= keeps testing the remaining types after a match; the result is the same as
                // stopping early.
                matches |= ZPEHelperFunctions.checkType(result, type);
            }
            if (!matches) {
                throw new ZPERuntimeException("Runtime exception occurred in '" + call.name + "' => \"Incorrect data type "
                        + ZPEHelperFunctions.getTypeString(result) + " returned.\"");
            }
        }
        return result;
    }

    /**
     * Binds arguments by position. A missing argument leaves its parameter undefined, a
     * {@code ...$rest} parameter takes the rest as a list, and typed parameters are checked.
     */
    private void bindParameters(ZPEFunction call, ZPEType[] args) {
        // index walks the arguments and slot the parameters; they drift apart once a rest
        // parameter has taken several arguments.
        int index = 0;
        int slot = 0;
        // The parameters are the chain in the function node's value; without one the function
        // takes none and ignores every argument.
        for (IAST parameter = call.code.value instanceof IAST ? (IAST) call.code.value : null; parameter != null; parameter = parameter.next, slot++) {
            // parameterNames is read by slot, so it must list the names in the order of this
            // chain.
            String name = call.parameterNames.get(slot);
            ZPEType value;
            // A rest parameter takes every argument not yet bound: f($a, ...$r) called with 1, 2,
            // 3 gives $a = 1 and $r = [2, 3], and with one argument $r is an empty list.
            if (parameter.type == -7) {
                ZPEList rest = new ZPEList();
                while (index < args.length) {
                    rest.add(args[index++]);
                }
                value = rest;
            } else {
                // A missing argument leaves its parameter undefined; index still advances, so
                // later parameters stay aligned.
                value = index < args.length ? args[index] : ZPE.UNDEFINED;
                index++;
            }
            // -13 marks a typed parameter, with its type node in middle and its name node in left.
            if (parameter.type == -13) {
                try {
                    // The type code is checked first, then any object type name.
                    if (!ZPEHelperFunctions.checkType(value, parameter.middle.type)) {
                        // The empty message only reaches the catch below, which replaces it.
                        throw new ZPERuntimeException("");
                    }
                    checkObjectType(value, parameter.middle.id, "", call);
                } catch (ZPERuntimeException e) {
                    throw new ZPERuntimeException("Incorrect type passed for parameter `" + parameter.left.id + "` in "
                            + (call.name.isEmpty() ? "anonymous function" : "function `" + call.name + "`"));
                }
            }
            // Without a template map the parameter gets 118; with one, the name has to be in it,
            // since its entry's type is read.
            ZPEVariable variable = new ZPEVariable(name, value, (byte) 2, call, call.parameterTemplateMap == null ? 118 : call.parameterTemplateMap.get(name).type);
            // Each parameter is recorded both by position and by name.
            call.parameterSlots[slot] = variable;
            call.parameterMap.put(name, variable);
        }
    }

    /** {@code Name::f(args)}: a static function of a structure, or of one it inherits from. */
    private ZPEType callStatic(String structure, String name, ZPEType[] args, ZPEFunction scope) throws ExitHalt, BreakPointHalt {
        ZPEEntity owner = scope;
        // Walks outwards from the caller's scope to the first entity that holds the structure,
        // stopping at a parent that is not a ZPEEntity.
        while (owner != null && !owner.hasStructure(structure)) {
            ZPEPropertyWrapper parent = owner.getParent();
            owner = parent instanceof ZPEEntity ? (ZPEEntity) parent : null;
        }
        if (owner == null) {
            throw new ZPERuntimeException("Structure '" + structure + "' not found.");
        }
        AbstractStructure model = owner.abstractStructureMap.get(structure);
        // Only members of type 112 in the structure's own body count as static functions here.
        for (IAST member = model.code; member != null; member = member.next) {
            if (member.type == 112 && member.id.equals(name)) {
                // A non-public static function may only be called from code running inside a
                // structure of exactly this name.
                if (member.getScope() != 2 && !isInside(scope, structure)) {
                    throw new ZPERuntimeException("The function " + name + " is " + (member.getScope() == 1 ? "private" : "protected")
                            + " and cannot be accessed.");
                }
                // Each static call makes a new function object, linked to the scope that holds the
                // structure rather than to the caller.
                ZPEFunction function = new ZPEFunction(this, name, member, false);
                function.parent = owner;
                return callFunction(function, args, null);
            }
        }
        // Not found in this body: the search repeats for the parent structure, again starting from
        // the caller's scope, so Dog::make finds make in Animal when Dog has none.
        if (!model.inherits.isEmpty()) {
            return callStatic(model.inherits, name, args, scope);
        }
        throw new ZPERuntimeException("No static function " + structure + "::" + name + " defined.");
    }

    private static boolean isInside(ZPEPropertyWrapper scope, String structure) {
        for (ZPEPropertyWrapper current = scope; current != null; current = current.getParent()) {
            if (current instanceof ZPEStructure && structure.equals(((ZPEStructure) current).name)) {
                return true;
            }
        }
        return false;
    }

    /** {@code new Name(args)}: a user structure, else a user record, else a built-in object. */
    private ZPEType construct(IAST node, ZPEFunction scope) throws ExitHalt, BreakPointHalt {
        // The previous value is kept so a new inside another new's arguments on the same thread
        // puts the outer one back afterwards.
        ZPEFunction previous = argumentScope.get();
        // From here until finally, generateArguments evaluates in the scope of this new.
        argumentScope.set(scope);
        try {
            // A user structure hides a record or built-in of the same name, and a record hides a
            // built-in, so a script's own Point structure is used instead of the built-in Point.
            if (scope.getAbstractStructure(node.id) != null) {
                return scope.generateStructure(node, scope);
            }
            if (scope.getAbstractRecord(node.id) != null) {
                return scope.generateRecord(node, scope);
            }
            ZPEStructure object;
            // Built-in names are matched exactly, case included.
            switch (node.id) {
                case "Converter":
                    object = new ConverterObject(this, scope);
                    break;
                case "Point":
                    object = new PointObject(this, scope);
                    break;
                case "SequentialFileObject":
                    object = new SequentialFileObject(this, scope);
                    break;
                case "ParserObject":
                    object = new ParserObject(this, scope);
                    break;
                default:
                    throw new ZPERuntimeException("Structure '" + node.id + "' not found.");
            }
            // Built-in objects get their arguments evaluated here, in the scope of the new, before
            // their _construct runs.
            callConstructor(object, evaluateArguments((IAST) node.value, scope));
            return object;
        } catch (ZPEException | InternalException e) {
            // Checked errors from building the object become script errors with the same message,
            // so a try in the script can catch them.
            throw new ZPERuntimeException(e.getMessage());
        } finally {
            // Put back even when construction throws.
            argumentScope.set(previous);
        }
    }

    /** Runs an object's {@code _construct}, a script or a native one, when it has one. */
    void callConstructor(ZPEObject object, ZPEType[] args) throws ExitHalt, BreakPointHalt {
        // An object without a _construct, or whose _construct is neither kind of method, is left
        // as it was built.
        ZPEType constructor = object.getProperty("_construct");
        if (constructor instanceof ZPEFunction) {
            callFunction((ZPEFunction) constructor, args, object);
        } else if (constructor instanceof ZPEObjectNativeMethod) {
            runNativeMethod(object, (ZPEObjectNativeMethod) constructor, args);
        }
    }

    /** A member chain link: {@code $o->m}, {@code $o->m(args)} or {@code $o->m[i]}. */
    private ZPEType evaluateMember(IAST node, ZPEFunction scope) throws ExitHalt, BreakPointHalt {
        // The receiver is evaluated first, then the member's arguments or index.
        ZPEType receiver = evaluate(node.middle, scope);
        IAST member = (IAST) node.value;
        switch (member.type) {
            case 3:
                return callMember(receiver, member.id, evaluateArguments((IAST) member.value, scope), scope);
            case 88:
                // $o->m[i] reads member m, with its access check, and then indexes it.
                return getIndex(getMember(receiver, variableName(member.left.id), scope), evaluate((IAST) member.value, scope));
            default:
                return getMember(receiver, variableName(member.id), scope);
        }
    }

    private ZPEType getMember(ZPEType receiver, String name, ZPEFunction scope) {
        // Record fields are read without an access check.
        if (receiver instanceof ZPERecord) {
            return ((ZPERecord) receiver).getField(name);
        }
        if (!(receiver instanceof ZPEObject)) {
            throw new ZPERuntimeException("A " + ZPEHelperFunctions.getTypeString(receiver) + " has no member " + name + ".");
        }
        // Only the object's own properties are searched, not its parent scopes.
        ZPEVariable variable = ((ZPEObject) receiver).getRawVariable(name);
        // A missing member reads as undefined instead of failing.
        if (variable == null) {
            return ZPE.UNDEFINED;
        }
        // Checked against the scope doing the read.
        checkAccess(variable, name, scope);
        return variable.getValue();
    }

    private void setMember(ZPEType receiver, String name, ZPEType value, ZPEFunction scope) {
        // Record fields are written without an access check.
        if (receiver instanceof ZPERecord) {
            ((ZPERecord) receiver).setField(name, value);
            return;
        }
        if (!(receiver instanceof ZPEObject)) {
            throw new ZPERuntimeException("A " + ZPEHelperFunctions.getTypeString(receiver) + " has no member " + name + ".");
        }
        ZPEVariable variable = ((ZPEObject) receiver).getRawVariable(name);
        // A new member is added through the object's setProperty, public and with the default type
        // code.
        if (variable == null) {
            ((ZPEObject) receiver).setProperty(name, value);
        } else {
            checkAccess(variable, name, scope);
            variable.setValue(value);
        }
    }

    private ZPEType callMember(ZPEType receiver, String name, ZPEType[] args, ZPEFunction scope) throws ExitHalt, BreakPointHalt {
        // Records and other non-objects have no methods, so the call fails with the message below.
        ZPEVariable variable = receiver instanceof ZPEObject ? ((ZPEObject) receiver).getRawVariable(name) : null;
        if (variable == null) {
            throw new ZPERuntimeException("A " + ZPEHelperFunctions.getTypeString(receiver) + " has no method " + name + ".");
        }
        // Access is checked the same way as for fields.
        checkAccess(variable, name, scope);
        ZPEType method = variable.getValue();
        // Script methods run with the object as receiver, so this in them is the object.
        if (method instanceof ZPEFunction) {
            return callFunction((ZPEFunction) method, args, (ZPEObject) receiver);
        }
        if (method instanceof ZPEObjectNativeMethod) {
            return runNativeMethod((ZPEObject) receiver, (ZPEObjectNativeMethod) method, args);
        }
        // A member holding something other than a method, such as a number, cannot be called.
        throw new ZPERuntimeException("The member " + name + " is not a method.");
    }

    /**
     * Runs a built-in object's method with the arguments bound by position to its parameter
     * names (missing ones left out), if the runtime's permission level allows it.
     */
    private ZPEType runNativeMethod(ZPEObject receiver, ZPEObjectNativeMethod method, ZPEType[] args) throws ExitHalt {
        // The permission is checked before any argument is bound; a method that needs level 1
        // fails on a runtime at level 0.
        if (method.getRequiredPermissionLevel() > permissionLevel) {
            throw new ZPERuntimeException("The method " + method.getName() + " needs permission level "
                    + method.getRequiredPermissionLevel() + " but the program runs at level " + permissionLevel + ".");
        }
        // Arguments map to names by position; extra arguments are dropped and names without an
        // argument are absent, so names a and b with one argument give only a.
        String[] names = method.getParameterNames();
        HashMap<String, ZPEType> parameters = new HashMap<>();
        for (int i = 0; i < names.length && i < args.length; i++) {
            parameters.put(names[i], args[i]);
        }
        try {
            // The receiver is passed so the method works on that object's state.
            return method.run(parameters, receiver);
        } catch (ZPERuntimeException e) {
            // Script errors from the method pass through unchanged; any other runtime exception is
            // wrapped below, keeping only its class name.
            throw e;
        } catch (RuntimeException e) {
            // A native method that fails (a missing argument, a call out of order) is a script error.
            throw new ZPERuntimeException("The method " + method.getName() + " failed: " + e.getClass().getSimpleName() + ".");
        }
    }

    /**
     * Shared by run and callFunction for a goto whose label no chain on the way out held.
     */
    private static ZPERuntimeException missingLabel(String label) {
        return new ZPERuntimeException("The label " + label + " does not exist.");
    }

    // ------------------------------------------------------------------ HYPR hooks

    /**
     * Writes the values' text one after another, then a newline, to the output. An object HYPR
     * built keeps its methods in the HYPR program, so its text (_output) comes from HYPR.
     */
    public void printValues(ZPEType[] values) throws ZPEException, InternalException, ExitHalt, BreakPointHalt {
        ZPEType[] texts = new ZPEType[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each value is first joined to an empty string through HYPR's concatenation, so its
            // text comes from HYPR; printLine then prints those strings.
            texts[i] = HYPRExecutionSupport.concatenate(new ZPEString(""), values[i]);
        }
        printLine(texts);
    }

    /**
     * The texts are joined with nothing between them, so two values print back to back without a
     * space.
     */
    private void printLine(ZPEType[] values) throws ExitHalt, BreakPointHalt {
        StringBuilder line = new StringBuilder();
        for (ZPEType value : values) {
            line.append(text(value));
        }
        // One println per print statement, to the stream last given to setOutput.
        output.println(line);
    }

    /** Calls a predefined function (ZPEEntity.methods) by name. */
    public ZPEType invokePredefinedFunction(String name, ZPEType[] args) throws ExitHalt, BreakPointHalt {
        // The tables are searched in list order, and the first that has the name wins.
        for (HashMap<String, ZPEFunctionInterface> functions : ZPEEntity.methods) {
            ZPEFunctionInterface function = functions.get(name);
            if (function != null) {
                // Each predefined function gets this runtime, so it can call back into it.
                return function.call(args, this);
            }
        }
        throw new ZPERuntimeException("The function " + name + " has not been defined.");
    }

    /** Calls {@code module~function}. */
    public ZPEType invokeModuleFunction(String module, String function, ZPEType[] args) throws ExitHalt, BreakPointHalt {
        Map<String, ZPEFunctionInterface> functions = modules.get(module);
        // An unknown module and an unknown function in a known module give the same error.
        ZPEFunctionInterface command = functions == null ? null : functions.get(function);
        if (command == null) {
            throw new ZPERuntimeException("The function " + module + "~" + function + " has not been defined.");
        }
        return command.call(args, this);
    }

    /**
     * Runs a statement chain that HYPR hands back (a runtime block) in the global scope, and gives
     * the value of a return in it, or undefined.
     */
    public ZPEType runStatements(IAST first) throws ExitHalt, BreakPointHalt {
        // Supports calls that come before or without run: a global scope is then made on the first
        // call and kept for later ones.
        if (globalFunction == null) {
            globalFunction = new ZPEFunction(this, "global", new IAST(), false);
        }
        // The chain is not hoisted first, unlike in run, so a function in it exists only once its
        // statement has been reached.
        Signal signal = executeBlock(first, globalFunction);
        // A break or a goto that leaves the chain gives undefined, as reaching its end does.
        return signal != null && signal.kind == Signal.RETURN ? signal.value : ZPE.UNDEFINED;
    }

    /** A failed assertion stops the program. */
    public void handleHYPRAssertion(boolean passed, String message, int line) throws ExitHalt {
        if (!passed) {
            // ExitHalt stops the program; the message names the line and adds the assertion's own
            // message only when that is non-empty.
            throw new ExitHalt("Assertion failed at line " + line + (message == null || message.isEmpty() ? "." : ": " + message));
        }
    }

    /** A breakpoint stops the program. */
    public void handleHYPRBreakpoint() throws ExitHalt {
        // A breakpoint from HYPR ends the program with ExitHalt, whereas a breakpoint statement
        // run by this runtime throws BreakPointHalt.
        throw new ExitHalt("Breakpoint reached.");
    }
}
