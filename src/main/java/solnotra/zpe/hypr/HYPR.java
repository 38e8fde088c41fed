/*
 * Entry points that lower a ZPE syntax tree into a HYPR execution plan and wrap that plan in a
 * callable target: interpreted, tiered, or compiled to a JVM invoker. Each path goes through
 * lower(), where unsupported nodes are rejected. HYPRExecutionPlan's constructor then checks every
 * argument, local and jump operand before a plan exists. For whole programs, the search looks for
 * main, then start. It also gathers loose top-level statements into a synthetic function that runs
 * before the entry point inside the program's scope. The file also defines the opcode set, the
 * instruction and plan types, the call-target and compiler contracts, and the rejection exception.
 */
package solnotra.zpe.hypr;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Public entry point and low-level contracts for the HYPR execution paths.
 *
 * <p>An IAST function is lowered to a small instruction form; functions
 * containing unsupported nodes are rejected with a
 * {@link HYPRUnsupportedNodeException}.</p>
 */
public final class HYPR {

    /** HYPR version. */
    public static final String VERSION = "0.1.0";

    /**
     * Private constructor: only the static members are meant to be used.
     */
    private HYPR() {
    }

    /**
     * Lowers a function into HYPR's executable instruction form.
     */
    public static HYPRExecutionPlan lower(IAST function) throws HYPRUnsupportedNodeException {
        // A fresh lowerer is made for every call, so no lowering state carries over between
        // functions.
        return new HYPRIASTLowerer().lowerFunction(function);
    }

    /**
     * Creates the portable HYPR execution path for the supplied function.
     */
    public static HYPRCallTarget interpret(IAST function) throws HYPRUnsupportedNodeException {
        return new HYPRInterpretedCallTarget(lower(function));
    }

    /**
     * Creates a HYPR tiered call target using the supplied compilation
     * threshold and compiler.
     */
    public static HYPRTieredCallTarget tiered(
            IAST function,
            long compilationThreshold,
            HYPRTargetCompiler compiler) throws HYPRUnsupportedNodeException {
        return new HYPRTieredCallTarget(lower(function), compilationThreshold, compiler);
    }

    /**
     * Compiles the supplied function to a HYPR JVM invoker.
     */
    public static HYPRCallTarget jit(IAST function) throws HYPRUnsupportedNodeException {
        return new HYPRJVMCompiler().compile(lower(function));
    }

    /**
     * Compiles a named function from a ZPE source unit using the HYPR JVM path.
     */
    public static HYPRCallTarget jit(String source, String functionName)
            throws CompileException, HYPRUnsupportedNodeException {
        // The whole source unit is compiled, so other functions of the unit are known to the
        // HYPRProgram when the named one is looked up.
        IAST program = ZPEKit.compile(source);
        return new HYPRProgram(program, new HYPRJVMCompiler()).entry(functionName);
    }

    /**
     * Compiles the main function of a source unit using the HYPR JVM compiler.
     */
    public static HYPRCallTarget jitMain(String source) throws CompileException, HYPRUnsupportedNodeException {
        // Uses the name main directly, without the start() fallback and top-level statement
        // handling that jitEntryPoint applies.
        return jit(source, "main");
    }

    /**
     * Finds the ZPE entry point of a source unit and compiles it to JVM code.
     */
    public static HYPRCallTarget jitEntryPoint(String source) throws CompileException, HYPRUnsupportedNodeException {
        return entryPoint(source, new HYPRJVMCompiler());
    }

    /**
     * Finds the portable ZPE entry point without producing JVM bytecode.
     */
    public static HYPRCallTarget portableEntryPoint(String source)
            throws CompileException, HYPRUnsupportedNodeException {
        // The constructor reference serves as the compiler, so plans are wrapped for
        // interpretation instead of being turned into JVM code.
        return entryPoint(source, HYPRInterpretedCallTarget::new);
    }

    /**
     * Finds the portable ZPE entry point from an already parsed AST.
     */
    public static HYPRCallTarget portableEntryPoint(IAST program) throws HYPRUnsupportedNodeException {
        return entryPoint(program, HYPRInterpretedCallTarget::new);
    }

    /**
     * Invokes a target with the supplied captures in scope.
     */
    public static ZPEType invokeWithCaptures(
            HYPRCallTarget target,
            ZPERuntimeEnvironment runtime,
            ZPEType[] arguments,
            Map<String, ZPEType> captures) throws ExitHalt, BreakPointHalt {
        // The target runs inside a capture scope built from the given map.
        return HYPRExecutionSupport.withCaptureScope(captures, () -> target.invoke(runtime, arguments));
    }

    private static HYPRCallTarget entryPoint(String source, HYPRTargetCompiler compiler)
            throws CompileException, HYPRUnsupportedNodeException {
        return entryPoint(ZPEKit.compile(source), compiler);
    }

    private static HYPRCallTarget entryPoint(IAST program, HYPRTargetCompiler compiler)
            throws HYPRUnsupportedNodeException {
        // main takes priority over start. Both searches also look inside nested -17 container
        // nodes.
        IAST entryPoint = findEntryPoint(program, "main");
        if (entryPoint == null) {
            entryPoint = findEntryPoint(program, "start");
        }

        // Any top-level node that is not a declaration sends the program down the synthetic path.
        IAST topLevel = syntheticTopLevelFunction(program);
        if (topLevel != null) {
            // The entry point is lowered here only to read its argument count, because the
            // returned target calls it with no arguments.
            if (entryPoint != null && lower(entryPoint).argumentCount() != 0) {
                throw new HYPRUnsupportedNodeException(
                        "HYPR -r currently requires an entry point with no declared parameters.");
            }
            // The program and the top-level target are built once, before any call, and captured
            // by the lambda. Every invocation shares them, and unsupported top-level statements
            // fail here rather than at call time.
            HYPRProgram hyprProgram = new HYPRProgram(program, compiler);
            HYPRCallTarget topLevelTarget = compiler.compile(lower(topLevel));
            IAST resolvedEntryPoint = entryPoint;
            // The returned target ignores its own arguments. Top-level statements run first; then
            // the entry point, when present, is called by id with an empty array and its result is
            // returned. Otherwise the top-level result is returned.
            return (runtime, arguments) -> HYPRExecutionSupport.withProgram(
                    hyprProgram,
                    () -> HYPRExecutionSupport.withCaptureScope(
                            () -> {
                                ZPEType result = topLevelTarget.invoke(runtime, new ZPEType[0]);
                                if (resolvedEntryPoint != null) {
                                    return hyprProgram.call(runtime, resolvedEntryPoint.id, new ZPEType[0]);
                                }
                                return result;
                            }));
        }

        // Reached only when the program has no loose top-level statements, so an entry point is
        // then required.
        if (entryPoint == null) {
            throw new HYPRUnsupportedNodeException("HYPR could not find a main() or start() entry point.");
        }

        HYPRExecutionPlan plan = lower(entryPoint);
        // An entry point with declared parameters is rejected, since nothing supplies arguments to
        // it here.
        if (plan.argumentCount() != 0) {
            throw new HYPRUnsupportedNodeException(
                    "HYPR -r currently requires an entry point with no declared parameters.");
        }

        return new HYPRProgram(program, compiler).entry(entryPoint.id);
    }

    /**
     * Collects each non-declaration node, in order, as a copy linked through next, and hangs the
     * chain off a new function node's left. For a function declaration followed by two statements,
     * the body becomes the two copies. Copying keeps the original nodes' next links intact while
     * the new chain is linked. It returns null when every node is a declaration.
     */
    private static IAST syntheticTopLevelFunction(IAST program) {
        IAST first = null;
        IAST last = null;
        for (IAST node = program; node != null; node = node.next) {
            if (isTopLevelDeclaration(node)) {
                continue;
            }
            IAST statement = shallowCopy(node);
            if (first == null) {
                first = statement;
            } else {
                last.next = statement;
            }
            last = statement;
        }
        if (first == null) {
            return null;
        }

        IAST function = new IAST();
        // 12 is the function node type
        function.type = 12;
        function.id = "$hypr_top_level";
        // The body hangs off left as a next-linked chain of statements.
        function.left = first;
        return function;
    }

    // Node types that declare something rather than run as top-level statements
    private static boolean isTopLevelDeclaration(IAST node) {
        switch (node.type) {
            case -17:
            case -12:
            case -1:
            case 12:
            case 64:
            case 110:
                return true;
            default:
                return false;
        }
    }

    /**
     * Children (left, middle, value) are shared with the original, so changing a subtree affects
     * both. next is not copied, so the copy starts unlinked.
     */
    private static IAST shallowCopy(IAST node) {
        IAST copy = new IAST();
        copy.type = node.type;
        copy.id = node.id;
        copy.label = node.label;
        copy.value = node.value;
        copy.left = node.left;
        copy.middle = node.middle;
        copy.programStart = node.programStart;
        copy.programEnd = node.programEnd;
        return copy;
    }

    /**
     * Walks the next chain in order, testing each node before descending into a -17 node's left,
     * middle and then value. The first match in that pre-order walk wins, and null means not
     * found.
     */
    private static IAST findEntryPoint(IAST nodes, String name) {
        for (IAST node = nodes; node != null; node = node.next) {
            if (node.type == 12 && name.equals(node.id)) {
                return node;
            }
            // Search nested declarations of container nodes
            if (node.type == -17) {
                IAST nested = findEntryPoint(node.left, name);
                if (nested == null) {
                    nested = findEntryPoint(node.middle, name);
                }
                if (nested == null && node.value instanceof IAST) {
                    nested = findEntryPoint((IAST) node.value, name);
                }
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    /**
     * A function compiled for HYPR execution.
     */
    public interface HYPRCallTarget {
        /**
         * Invokes the compiled function.
         *
         * @param runtime interpreter state
         * @param arguments positional arguments in declaration order
         * @return the ZPE value returned by the function
         */
        ZPEType invoke(ZPERuntimeEnvironment runtime, ZPEType[] arguments) throws ExitHalt, BreakPointHalt;
    }

    /**
     * Creates an executable target from a verified HYPR instruction listing.
     */
    @FunctionalInterface
    public interface HYPRTargetCompiler {
        HYPRCallTarget compile(HYPRExecutionPlan plan);
    }

    /**
     * Thrown when a source structure cannot be lowered by HYPR.
     */
    public static class HYPRUnsupportedNodeException extends Exception {
        public HYPRUnsupportedNodeException(String message) {
            super(message);
        }
    }

    /**
     * Instruction identifiers used in HYPR listings.
     */
    public enum HYPROpcode {
        CONSTANT,
        LOAD_ARGUMENT,
        STORE_ARGUMENT,
        LOAD_LOCAL,
        STORE_LOCAL,
        LOAD_CAPTURE,
        STORE_CAPTURE,
        CHECK_TYPE,
        CHECK_PARAMETER_TYPE,
        CHECK_RETURN_TYPE,
        ADD,
        SUBTRACT,
        MULTIPLY,
        DIVIDE,
        MODULO,
        POWER,
        CONCATENATE,
        EQUAL,
        NOT_EQUAL,
        LESS_THAN,
        LESS_THAN_OR_EQUAL,
        GREATER_THAN,
        GREATER_THAN_OR_EQUAL,
        LOGICAL_AND,
        LOGICAL_OR,
        LOGICAL_NOT,
        TO_BOOLEAN,
        NEGATE,
        CREATE_LIST,
        CREATE_MAP,
        CREATE_OBJECT,
        CREATE_TUPLE,
        SET_TUPLE,
        CREATE_CLOSURE,
        CALL_CLOSURE,
        UNPACK,
        IS_SET,
        IS_CAPTURE_SET,
        IS_INDEX_SET,
        UNSET_CAPTURE,
        UNSET_INDEX,
        RUNTIME_BLOCK,
        ASSERT,
        BREAKPOINT,
        TRY_START,
        CATCH,
        GET_INDEX,
        SET_INDEX,
        GET_PROPERTY,
        SET_PROPERTY,
        CALL,
        JUMP,
        JUMP_IF_FALSE,
        POP,
        PRINT,
        RETURN
    }

    /**
     * One operation in a HYPR execution listing.
     */
    public static final class HYPRInstruction {
        private final HYPROpcode opcode;
        /**
         * Holds a slot index for argument and local opcodes and CATCH, and an instruction index
         * for TRY_START and the jumps, as verify() checks.
         */
        private final int operand;
        private final ZPEType constant;
        private final String name;

        private HYPRInstruction(HYPROpcode opcode, int operand, ZPEType constant, String name) {
            // The opcode is always required; only named() also requires a name. constant() does
            // not check its value for null.
            this.opcode = Objects.requireNonNull(opcode);
            this.operand = operand;
            this.constant = constant;
            this.name = name;
        }

        public static HYPRInstruction of(HYPROpcode opcode) {
            return new HYPRInstruction(opcode, 0, null, null);
        }

        public static HYPRInstruction withOperand(HYPROpcode opcode, int operand) {
            return new HYPRInstruction(opcode, operand, null, null);
        }

        public static HYPRInstruction constant(ZPEType value) {
            return new HYPRInstruction(HYPROpcode.CONSTANT, 0, value, null);
        }

        public static HYPRInstruction named(HYPROpcode opcode, String name, int operand) {
            return new HYPRInstruction(opcode, operand, null, Objects.requireNonNull(name));
        }

        public HYPROpcode opcode() {
            return opcode;
        }

        public int operand() {
            return operand;
        }

        public ZPEType constant() {
            return constant;
        }

        public String name() {
            return name;
        }
    }

    /**
     * A verified, function-local execution listing.
     */
    public static final class HYPRExecutionPlan {
        private final String functionName;
        private final int argumentCount;
        private final int localCount;
        private final List<String> localNames;
        private final List<HYPRInstruction> instructions;

        public HYPRExecutionPlan(
                String functionName,
                int argumentCount,
                int localCount,
                List<String> localNames,
                List<HYPRInstruction> instructions) {
            // A null function name becomes an empty string.
            this.functionName = functionName == null ? "" : functionName;
            this.argumentCount = requireNonNegative(argumentCount, "argumentCount");
            this.localCount = requireNonNegative(localCount, "localCount");
            // Both lists are copied and wrapped read-only, so later changes to the caller's lists
            // do not reach the plan. A null list throws.
            this.localNames = Collections.unmodifiableList(new ArrayList<>(localNames));
            // This keeps localName valid for every local slot that verify() accepts.
            if (this.localNames.size() != this.localCount) {
                throw new IllegalArgumentException("HYPR local names must match the local count.");
            }
            this.instructions = Collections.unmodifiableList(new ArrayList<>(instructions));
            // Verification runs after all fields are set, so an invalid plan never gets
            // constructed.
            verify();
        }

        public String functionName() {
            return functionName;
        }

        public int argumentCount() {
            return argumentCount;
        }

        public int localCount() {
            return localCount;
        }

        public String localName(int slot) {
            return localNames.get(slot);
        }

        public List<HYPRInstruction> instructions() {
            return instructions;
        }

        private void verify() {
            // Empty listings are rejected before any operand check.
            if (instructions.isEmpty()) {
                throw new IllegalArgumentException("HYPR plan must contain at least one instruction.");
            }
            for (int index = 0; index < instructions.size(); index++) {
                HYPRInstruction instruction = instructions.get(index);
                switch (instruction.opcode()) {
                    case LOAD_ARGUMENT:
                    case STORE_ARGUMENT:
                        // Argument slots must lie in 0 to argumentCount - 1; with argumentCount 0,
                        // any argument instruction fails.
                        requireSlot(instruction.operand(), argumentCount, "argument", index);
                        break;
                    case LOAD_LOCAL:
                    case STORE_LOCAL:
                    case CATCH:
                        requireSlot(instruction.operand(), localCount, "local", index);
                        break;
                    case TRY_START:
                    case JUMP:
                    case JUMP_IF_FALSE:
                        requireJumpTarget(instruction.operand(), instructions.size(), index);
                        break;
                    default:
                        break;
                }
            }
        }

        private void requireJumpTarget(int target, int instructionCount, int instructionIndex) {
            // The target may equal the instruction count, one past the last index. With 5
            // instructions a jump to 5 passes, while 6 or -1 throw.
            if (target >= 0 && target <= instructionCount) {
                return;
            }
            throw new IllegalArgumentException("Invalid jump target " + target + " at HYPR instruction "
                    + instructionIndex + ".");
        }

        private void requireSlot(int slot, int limit, String kind, int instructionIndex) {
            // With localCount 3, slots 0, 1 and 2 pass and 3 throws.
            if (slot >= 0 && slot < limit) {
                return;
            }
            throw new IllegalArgumentException("Invalid " + kind + " " + slot + " at HYPR instruction "
                    + instructionIndex + ".");
        }

        private int requireNonNegative(int value, String name) {
            if (value < 0) {
                throw new IllegalArgumentException(name + " cannot be negative.");
            }
            return value;
        }
    }
}
