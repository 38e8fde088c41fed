/*
 * Turns a HYPR execution plan into a new JVM class using ASM, loads that class in its own class
 * loader, and caches one instance of it per plan. compile collects each instruction's constant and
 * name and each local's name, then passes them to the generated constructor. The generated invoke
 * checks the argument count and binds a frame, then calls a private run method that holds the
 * instructions. Before run is emitted, findExceptionHandler gives each instruction its handler and
 * stackDepths fixes the stack depth before each instruction. instruction then turns each opcode
 * into loads and stores of JVM locals plus static calls to HYPRExecutionSupport helpers, so popped
 * and pushed must match what it emits.
 */
package solnotra.zpe.hypr;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Compiles an execution plan to a JVM class implementing {@link HYPR.HYPRCallTarget} whose invoke
 * does what {@link HYPRInterpretedCallTarget} does, with the same results and errors.
 *
 * <p>The operand stack depth before every instruction is fixed when the plan is compiled, so each
 * stack slot becomes a JVM local and no operand stack object exists at run time. The plan's
 * locals stay in the frame's array, as in the interpreter. Constants and names reach the class
 * through its constructor, indexed by instruction.</p>
 */
public final class HYPRJVMCompiler implements HYPR.HYPRTargetCompiler {
    /**
     * Gives each generated class a distinct name; incrementAndGet starts at 1, so the first class
     * is HYPRCompiled1.
     */
    private static final AtomicInteger CLASS_NUMBER = new AtomicInteger();
    /**
     * Targets by plan (plans compare by identity). HYPRProgram compiles a closure's plan each time
     * a closure is made, so without this a loop that makes closures would generate a class per
     * iteration. A target holds no state between calls, so one instance serves every caller.
     */
    private static final Map<HYPR.HYPRExecutionPlan, HYPR.HYPRCallTarget> COMPILED =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Internal names and descriptors used when emitting bytecode; INVOKE_DESCRIPTOR is the
     * signature the generated invoke method is given, taking a runtime and an argument array and
     * returning a value.
     */
    private static final String SUPPORT = Type.getInternalName(HYPRExecutionSupport.class);
    private static final String VALUE = Type.getInternalName(ZPEType.class);
    private static final String VALUE_ARRAY = Type.getDescriptor(ZPEType[].class);
    private static final String STRING_ARRAY = Type.getDescriptor(String[].class);
    private static final String FRAME = Type.getInternalName(HYPRFrame.class);
    private static final String INVOKE_DESCRIPTOR = "(" + Type.getDescriptor(ZPERuntimeEnvironment.class)
            + VALUE_ARRAY + ")" + Type.getDescriptor(ZPEType.class);
    /** run(runtime, arguments, locals) holds the instructions. */
    private static final String RUN_DESCRIPTOR = "(" + Type.getDescriptor(ZPERuntimeEnvironment.class)
            + VALUE_ARRAY + VALUE_ARRAY + ")" + Type.getDescriptor(ZPEType.class);

    // JVM locals of the generated run method: this, runtime, arguments, the plan's locals, one
    // scratch slot, then one slot per operand stack position.
    private static final int RUNTIME = 1;
    private static final int ARGUMENTS = 2;
    private static final int LOCALS = 3;
    /**
     * Holds the array returned by the unpack helper while its elements are copied into stack
     * slots.
     */
    private static final int SCRATCH = 4;
    /**
     * Operand stack position n lives in JVM local STACK + n, so a depth of 2 means positions 0 and
     * 1 are in locals 5 and 6.
     */
    private static final int STACK = 5;

    /** Public static helpers of HYPRExecutionSupport by name; none of them is overloaded. */
    private static final Map<String, Method> SUPPORT_METHODS = new HashMap<>();
    /** Opcodes that pop two values, push one, and only call a helper. */
    private static final Map<HYPR.HYPROpcode, String> BINARY = new EnumMap<>(HYPR.HYPROpcode.class);
    /** Opcodes that pop one value, push one, and only call a helper. */
    private static final Map<HYPR.HYPROpcode, String> UNARY = new EnumMap<>(HYPR.HYPROpcode.class);

    static {
        // getMethods returns only public methods and the static filter drops the inherited Object
        // methods; if two static methods shared a name, the one seen later would replace the
        // earlier one.
        for (Method method : HYPRExecutionSupport.class.getMethods()) {
            if (Modifier.isStatic(method.getModifiers())) {
                SUPPORT_METHODS.put(method.getName(), method);
            }
        }
        // Pairs of an opcode name and its helper name; valueOf throws during class initialisation
        // if an opcode name does not exist.
        String[] binary = {"ADD", "add", "SUBTRACT", "subtract", "MULTIPLY", "multiply", "DIVIDE", "divide",
                "MODULO", "modulo", "POWER", "power", "CONCATENATE", "concatenate", "EQUAL", "equal",
                "NOT_EQUAL", "notEqual", "LESS_THAN", "lessThan", "LESS_THAN_OR_EQUAL", "lessThanOrEqual",
                "GREATER_THAN", "greaterThan", "GREATER_THAN_OR_EQUAL", "greaterThanOrEqual",
                "LOGICAL_AND", "logicalAnd", "LOGICAL_OR", "logicalOr", "IS_INDEX_SET", "isIndexSet",
                "UNSET_INDEX", "unsetIndex", "GET_INDEX", "getIndex"};
        // Steps by two, so index is an opcode name and index + 1 is its helper.
        for (int index = 0; index < binary.length; index += 2) {
            BINARY.put(HYPR.HYPROpcode.valueOf(binary[index]), binary[index + 1]);
        }
        // The four one-operand opcodes whose whole job is a single helper call.
        UNARY.put(HYPR.HYPROpcode.LOGICAL_NOT, "logicalNot");
        UNARY.put(HYPR.HYPROpcode.TO_BOOLEAN, "toBoolean");
        UNARY.put(HYPR.HYPROpcode.NEGATE, "negate");
        UNARY.put(HYPR.HYPROpcode.IS_SET, "isSet");
    }

    /** Public so that callers of {@link HYPR#tiered} outside this package can pass it. */
    public HYPRJVMCompiler() {
    }

    /**
     * Generates, loads and instantiates the class for the plan.
     *
     * @throws IllegalArgumentException when an instruction is reached with two different stack
     *     depths, which the lowerer never produces
     */
    @Override
    public HYPR.HYPRCallTarget compile(HYPR.HYPRExecutionPlan plan) {
        // The lookup and the later put are separate steps, so two threads compiling the same plan
        // at once may each generate a class; the later put replaces the earlier entry.
        HYPR.HYPRCallTarget existing = COMPILED.get(plan);
        if (existing != null) {
            return existing;
        }
        // constants and names are indexed by pc, so generated code reads constants[pc] or
        // names[pc] for the instruction it belongs to.
        List<HYPR.HYPRInstruction> instructions = plan.instructions();
        int count = instructions.size();
        ZPEType[] constants = new ZPEType[count];
        String[] names = new String[count];
        String[] localNames = new String[plan.localCount()];
        for (int pc = 0; pc < count; pc++) {
            constants[pc] = instructions.get(pc).constant();
            names[pc] = instructions.get(pc).name();
        }
        // Local names are used by STORE_LOCAL, CATCH and the re-read of locals after CALL_CLOSURE.
        for (int slot = 0; slot < localNames.length; slot++) {
            localNames[slot] = plan.localName(slot);
        }

        // The internal name uses slashes for ASM; define needs the binary name with dots.
        String className = "solnotra/zpe/hypr/jit/HYPRCompiled" + CLASS_NUMBER.incrementAndGet();
        // generate can throw IllegalArgumentException from stackDepths, before any class is
        // loaded.
        byte[] bytes = generate(className, plan);
        try {
            // A fresh Loader whose parent is this class's loader lets the generated code resolve
            // HYPRExecutionSupport, HYPRFrame and the other runtime types.
            Class<?> type = new Loader(HYPRJVMCompiler.class.getClassLoader())
                    .define(className.replace('/', '.'), bytes);
            // The constructor arguments are in the same order as the fields that
            // generateConstructor assigns.
            HYPR.HYPRCallTarget target = (HYPR.HYPRCallTarget) type
                    .getConstructor(String.class, String[].class, ZPEType[].class, String[].class)
                    .newInstance(plan.functionName(), localNames, constants, names);
            // The target is cached only after it has been instantiated successfully.
            COMPILED.put(plan, target);
            return target;
        } catch (ReflectiveOperationException exception) {
            // Any reflective failure while defining or instantiating the class is wrapped
            // unchecked.
            throw new IllegalStateException("HYPR could not load the compiled class.", exception);
        }
    }

    private static byte[] generate(String className, HYPR.HYPRExecutionPlan plan) {
        // COMPUTE_FRAMES makes ASM compute stack map frames and max stack and locals, which is why
        // every method ends with visitMaxs(0, 0).
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected ClassLoader getClassLoader() {
                // Frame computation loads the runtime types to merge them, e.g. the two caught
                // exception classes at a handler.
                return HYPRJVMCompiler.class.getClassLoader();
            }
        };
        // Class file version 17, public and final, extending Object and implementing
        // HYPRCallTarget.
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, className, null,
                "java/lang/Object", new String[]{Type.getInternalName(HYPR.HYPRCallTarget.class)});
        // The four final fields the constructor fills and the generated code reads: function name,
        // local names, constants and names.
        writer.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, "function", "Ljava/lang/String;", null, null);
        writer.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, "localNames", STRING_ARRAY, null, null);
        writer.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, "constants", VALUE_ARRAY, null, null);
        writer.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, "names", STRING_ARRAY, null, null);
        // Constructor, invoke and run are written in that order, then the class is closed and
        // serialised.
        generateConstructor(writer, className);
        generateInvoke(writer, className, plan);
        generateRun(writer, className, plan);
        writer.visitEnd();
        return writer.toByteArray();
    }

    /**
     * The constructor calls Object's constructor and then copies its four parameters into the
     * fields.
     */
    private static void generateConstructor(ClassWriter writer, String className) {
        MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>",
                "(Ljava/lang/String;" + STRING_ARRAY + VALUE_ARRAY + STRING_ARRAY + ")V", null, null);
        method.visitCode();
        method.visitVarInsn(Opcodes.ALOAD, 0);
        method.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        String[][] fields = {{"function", "Ljava/lang/String;"}, {"localNames", STRING_ARRAY},
                {"constants", VALUE_ARRAY}, {"names", STRING_ARRAY}};
        // Parameter index + 1 is the matching JVM local because every parameter is a reference and
        // takes one slot.
        for (int index = 0; index < fields.length; index++) {
            method.visitVarInsn(Opcodes.ALOAD, 0);
            method.visitVarInsn(Opcodes.ALOAD, index + 1);
            method.visitFieldInsn(Opcodes.PUTFIELD, className, fields[index][0], fields[index][1]);
        }
        method.visitInsn(Opcodes.RETURN);
        method.visitMaxs(0, 0);
        method.visitEnd();
    }

    /**
     * invoke checks the argument count, then runs the body with a new frame bound, restoring the
     * previous frame in a finally block.
     */
    private static void generateInvoke(ClassWriter writer, String className, HYPR.HYPRExecutionPlan plan) {
        // invoke and run both declare ExitHalt and BreakPointHalt as thrown.
        MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC, "invoke", INVOKE_DESCRIPTOR, null, halts());
        method.visitCode();
        // Passes the function name, the plan's argument count and the arguments to
        // validateArgumentCount before any frame is bound.
        method.visitVarInsn(Opcodes.ALOAD, 0);
        method.visitFieldInsn(Opcodes.GETFIELD, className, "function", "Ljava/lang/String;");
        push(method, plan.argumentCount());
        method.visitVarInsn(Opcodes.ALOAD, ARGUMENTS);
        support(method, "validateArgumentCount");
        // In invoke, JVM local 3 holds the new HYPRFrame, local 4 the value bindFrame returns, and
        // local 5 the result or throwable; this differs from run's layout.
        method.visitTypeInsn(Opcodes.NEW, FRAME);
        method.visitInsn(Opcodes.DUP);
        method.visitVarInsn(Opcodes.ALOAD, ARGUMENTS);
        push(method, plan.localCount());
        method.visitMethodInsn(Opcodes.INVOKESPECIAL, FRAME, "<init>", "(" + VALUE_ARRAY + "I)V", false);
        method.visitVarInsn(Opcodes.ASTORE, 3);
        method.visitVarInsn(Opcodes.ALOAD, 3);
        // bindFrame's result is kept in local 4 and handed to restoreFrame on both the normal and
        // the exceptional exit.
        support(method, "bindFrame");
        method.visitVarInsn(Opcodes.ASTORE, 4);

        Label start = new Label();
        Label end = new Label();
        Label cleanup = new Label();
        // A catch-all handler (null type) over the call to run, which acts as a finally block.
        method.visitTryCatchBlock(start, end, cleanup, null);
        method.visitLabel(start);
        // Calls the private run through INVOKESPECIAL with the runtime, the arguments and the
        // frame's locals array.
        method.visitVarInsn(Opcodes.ALOAD, 0);
        method.visitVarInsn(Opcodes.ALOAD, RUNTIME);
        method.visitVarInsn(Opcodes.ALOAD, ARGUMENTS);
        method.visitVarInsn(Opcodes.ALOAD, 3);
        method.visitMethodInsn(Opcodes.INVOKEVIRTUAL, FRAME, "locals", "()" + VALUE_ARRAY, false);
        method.visitMethodInsn(Opcodes.INVOKESPECIAL, className, "run", RUN_DESCRIPTOR, false);
        method.visitLabel(end);
        // Normal exit: save the result, restore the previous frame, then return the saved result.
        method.visitVarInsn(Opcodes.ASTORE, 5);
        method.visitVarInsn(Opcodes.ALOAD, 4);
        support(method, "restoreFrame");
        method.visitVarInsn(Opcodes.ALOAD, 5);
        method.visitInsn(Opcodes.ARETURN);
        // Exceptional exit: save the throwable, restore the previous frame, then rethrow it; a
        // failure in validateArgumentCount or bindFrame comes before start and skips this.
        method.visitLabel(cleanup);
        method.visitVarInsn(Opcodes.ASTORE, 5);
        method.visitVarInsn(Opcodes.ALOAD, 4);
        support(method, "restoreFrame");
        method.visitVarInsn(Opcodes.ALOAD, 5);
        method.visitInsn(Opcodes.ATHROW);
        method.visitMaxs(0, 0);
        method.visitEnd();
    }

    /**
     * run holds the instructions. Each instruction starts at its own label so that jumps and
     * handlers can reach it, and the end label returns UNDEFINED as running off the plan does.
     */
    private static void generateRun(ClassWriter writer, String className, HYPR.HYPRExecutionPlan plan) {
        // Handlers are computed first because stackDepths needs them: each handler is reached with
        // depth 1.
        List<HYPR.HYPRInstruction> instructions = plan.instructions();
        int count = instructions.size();
        int[] handlers = new int[count];
        for (int pc = 0; pc < count; pc++) {
            handlers[pc] = findExceptionHandler(instructions, pc);
        }
        int[] depths = stackDepths(instructions, handlers);

        MethodVisitor method = writer.visitMethod(Opcodes.ACC_PRIVATE, "run", RUN_DESCRIPTOR, null, halts());
        method.visitCode();
        // There is one label more than there are instructions; labels[count] is the end, where
        // falling through or jumping to count returns UNDEFINED.
        Label[] labels = new Label[count + 1];
        for (int pc = 0; pc <= count; pc++) {
            labels[pc] = new Label();
        }

        // An exception raised by an instruction inside a try goes to a stub for its handler, which
        // stands for the interpreter's catch block: the operands are dropped and the handler starts
        // with the exception object alone. Consecutive instructions with the same handler share a
        // range; only instructions that produce code are covered, so no range is empty.
        Map<Integer, Label> stubs = new LinkedHashMap<>();
        // Builds the try ranges in one pass, resuming after each range it emits.
        for (int pc = 0; pc < count; pc++) {
            // Instructions outside any try, and instructions that emit no code, start no range.
            if (handlers[pc] < 0 || !producesCode(instructions.get(pc), depths[pc])) {
                continue;
            }
            int last = pc;
            // Extends the range over the following instructions that have the same handler. For
            // example, pcs 3 to 6 with handler 9 give one range from labels[3] to labels[7].
            while (last + 1 < count && handlers[last + 1] == handlers[pc]) {
                last++;
            }
            // One stub per handler, shared by all its ranges; LinkedHashMap emits the stubs in the
            // order they were first used.
            Label stub = stubs.computeIfAbsent(handlers[pc], ignored -> new Label());
            // Only these two exception types are caught, so any other throwable leaves run
            // uncaught. ArrayIndexOutOfBoundsException from an array access is an
            // IndexOutOfBoundsException, so it is caught too.
            for (Class<?> caught : new Class<?>[]{ZPERuntimeException.class, IndexOutOfBoundsException.class}) {
                method.visitTryCatchBlock(labels[pc], labels[last + 1], stub, Type.getInternalName(caught));
            }
            // Skips the instructions the range already covers.
            pc = last;
        }

        // Every instruction gets its label, even when it is unreached, so that jumps still
        // resolve; unreached instructions (depth -1) emit no code.
        for (int pc = 0; pc < count; pc++) {
            method.visitLabel(labels[pc]);
            if (depths[pc] >= 0) {
                instruction(method, className, plan, pc, depths[pc], labels);
            }
        }
        // Running past the last instruction returns UNDEFINED.
        method.visitLabel(labels[count]);
        undefined(method);
        method.visitInsn(Opcodes.ARETURN);

        // On entry to a handler the JVM stack holds the caught throwable. The runtime is pushed
        // above it and createException is called, and the result goes to stack slot 0. Control
        // then jumps to the handler, which stackDepths has entered with depth 1.
        for (Map.Entry<Integer, Label> stub : stubs.entrySet()) {
            method.visitLabel(stub.getValue());
            method.visitVarInsn(Opcodes.ALOAD, RUNTIME);
            support(method, "createException");
            method.visitVarInsn(Opcodes.ASTORE, STACK);
            method.visitJumpInsn(Opcodes.GOTO, labels[stub.getKey()]);
        }
        method.visitMaxs(0, 0);
        method.visitEnd();
    }

    /**
     * Emits one instruction for the given stack depth before it. Operands come from the stack
     * slots below depth and the result goes to the first slot they occupied.
     */
    private static void instruction(MethodVisitor method, String className, HYPR.HYPRExecutionPlan plan,
            int pc, int depth, Label[] labels) {
        HYPR.HYPRInstruction instruction = plan.instructions().get(pc);
        int operand = instruction.operand();
        // An unregistered lambda becomes a run-time throw; stackDepths treats this instruction as
        // always throwing, so nothing follows it on this path.
        if (instruction.opcode() == HYPR.HYPROpcode.CREATE_CLOSURE && HYPRLambdaRegistry.get(operand) == null) {
            throwRuntime(method, "HYPR closure definition is unavailable.");
            return;
        }
        // A plan that pops more than it pushed fails where the interpreter's pop would.
        if (depth < popped(instruction)) {
            throwRuntime(method, "HYPR operand stack underflow at instruction " + pc + ".");
            return;
        }
        // For a binary opcode such as ADD at depth 3, slots 1 and 2 (JVM locals 6 and 7) are
        // passed to the helper and the result goes to slot 1, leaving depth 2.
        String binary = BINARY.get(instruction.opcode());
        String unary = UNARY.get(instruction.opcode());
        if (binary != null) {
            load(method, depth - 2);
            load(method, depth - 1);
            support(method, binary);
            store(method, depth - 2);
            return;
        }
        if (unary != null) {
            load(method, depth - 1);
            support(method, unary);
            store(method, depth - 1);
            return;
        }
        switch (instruction.opcode()) {
            // Reads constants[pc] and writes it to the new top slot at index depth.
            case CONSTANT:
                method.visitVarInsn(Opcodes.ALOAD, 0);
                method.visitFieldInsn(Opcodes.GETFIELD, className, "constants", VALUE_ARRAY);
                push(method, pc);
                method.visitInsn(Opcodes.AALOAD);
                store(method, depth);
                break;
            case LOAD_ARGUMENT:
            case LOAD_LOCAL:
                // An operand outside the array makes AALOAD throw ArrayIndexOutOfBoundsException,
                // which a surrounding try catches.
                method.visitVarInsn(Opcodes.ALOAD, instruction.opcode() == HYPR.HYPROpcode.LOAD_LOCAL ? LOCALS : ARGUMENTS);
                push(method, operand);
                method.visitInsn(Opcodes.AALOAD);
                store(method, depth);
                break;
            // Writes the top value into the arguments array, which is the same array the frame was
            // given; the value is left in its slot and the depth drops by one.
            case STORE_ARGUMENT:
                method.visitVarInsn(Opcodes.ALOAD, ARGUMENTS);
                push(method, operand);
                load(method, depth - 1);
                method.visitInsn(Opcodes.AASTORE);
                break;
            case STORE_LOCAL:
            case CATCH:
                // As in the interpreter, the local is mirrored into the capture scope.
                method.visitVarInsn(Opcodes.ALOAD, LOCALS);
                push(method, operand);
                load(method, depth - 1);
                method.visitInsn(Opcodes.AASTORE);
                // After the array store, setCaptured receives the local's name and the same value.
                localName(method, className, operand);
                load(method, depth - 1);
                support(method, "setCaptured");
                break;
            case LOAD_CAPTURE:
                // The capture's name comes from names[pc] at run time; the result goes to a new
                // top slot.
                name(method, className, pc);
                support(method, "getCaptured");
                store(method, depth);
                break;
            case STORE_CAPTURE:
                name(method, className, pc);
                load(method, depth - 1);
                support(method, "setCaptured");
                break;
            case CHECK_TYPE:
            case CHECK_PARAMETER_TYPE:
                // The type check gets the value, the operand and names[pc], and its result
                // replaces the value in the same slot.
                load(method, depth - 1);
                push(method, operand);
                name(method, className, pc);
                support(method, instruction.opcode() == HYPR.HYPROpcode.CHECK_TYPE ? "checkType" : "checkParameterType");
                store(method, depth - 1);
                break;
            case CHECK_RETURN_TYPE:
                load(method, depth - 1);
                name(method, className, pc);
                support(method, "checkReturnType");
                store(method, depth - 1);
                break;
            case CREATE_LIST:
            case CREATE_MAP:
            case CREATE_OBJECT:
                // Takes the top operand values in push order. For example, operand 3 at depth 5
                // packs slots 2, 3 and 4 and stores the result in slot 2; operand 0 passes an
                // empty array and pushes into slot depth.
                values(method, depth - operand, operand);
                support(method, instruction.opcode() == HYPR.HYPROpcode.CREATE_LIST ? "createList"
                        : instruction.opcode() == HYPR.HYPROpcode.CREATE_MAP ? "createMap" : "createObject");
                store(method, depth - operand);
                break;
            case CREATE_TUPLE:
                // Pops nothing and pushes the tuple that createTuple builds from names[pc].
                name(method, className, pc);
                support(method, "createTuple");
                store(method, depth);
                break;
            case SET_TUPLE:
                // The tuple sits just below the operand values, and the result replaces the tuple.
                load(method, depth - operand - 1);
                values(method, depth - operand, operand);
                support(method, "setTuple");
                store(method, depth - operand - 1);
                break;
            case CREATE_CLOSURE: {
                // The capture count is read from the registry while the class is generated and
                // fixed into the bytecode.
                int captures = HYPRLambdaRegistry.get(operand).captures.size();
                push(method, operand);
                values(method, depth - captures, captures);
                support(method, "createClosure");
                store(method, depth - captures);
                break;
            }
            case CALL_CLOSURE:
                // The closure sits below its operand arguments; the result replaces the closure's
                // slot.
                method.visitVarInsn(Opcodes.ALOAD, RUNTIME);
                load(method, depth - operand - 1);
                values(method, depth - operand, operand);
                support(method, "callClosure");
                store(method, depth - operand - 1);
                // A closure may have changed captured variables, so every local is re-read with
                // its current value as the fallback.
                for (int slot = 0; slot < plan.localCount(); slot++) {
                    // Each slot becomes capturedOr(localName, current value), so a slot with no
                    // captured value keeps its value; this emits one such sequence per local at
                    // every closure call.
                    method.visitVarInsn(Opcodes.ALOAD, LOCALS);
                    push(method, slot);
                    localName(method, className, slot);
                    method.visitVarInsn(Opcodes.ALOAD, LOCALS);
                    push(method, slot);
                    method.visitInsn(Opcodes.AALOAD);
                    support(method, "capturedOr");
                    method.visitInsn(Opcodes.AASTORE);
                }
                break;
            case UNPACK:
                // Replaces the top value with operand values. For example, operand 3 at depth 2
                // unpacks slot 1 into slots 1, 2 and 3, giving depth 4, which matches 2 - 1 + 3 in
                // stackDepths.
                load(method, depth - 1);
                push(method, operand);
                support(method, "unpack");
                method.visitVarInsn(Opcodes.ASTORE, SCRATCH);
                for (int index = 0; index < operand; index++) {
                    method.visitVarInsn(Opcodes.ALOAD, SCRATCH);
                    push(method, index);
                    method.visitInsn(Opcodes.AALOAD);
                    store(method, depth - 1 + index);
                }
                break;
            case IS_CAPTURE_SET:
                name(method, className, pc);
                support(method, "isCapturedSet");
                store(method, depth);
                break;
            case UNSET_CAPTURE:
                // Pushes nothing, which matches pushed.
                name(method, className, pc);
                support(method, "unsetCaptured");
                break;
            case RUNTIME_BLOCK:
                // Calls HYPRRuntimeBridge.runBlock directly rather than through SUPPORT_METHODS;
                // the result goes to a new slot.
                method.visitVarInsn(Opcodes.ALOAD, RUNTIME);
                push(method, operand);
                method.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(HYPRRuntimeBridge.class), "runBlock",
                        "(" + Type.getDescriptor(ZPERuntimeEnvironment.class) + "I)" + Type.getDescriptor(ZPEType.class),
                        false);
                store(method, depth);
                break;
            case SET_INDEX:
                // Container, index and value come from the top three slots, and the result
                // replaces the container.
                load(method, depth - 3);
                load(method, depth - 2);
                load(method, depth - 1);
                support(method, "setIndex");
                store(method, depth - 3);
                break;
            case GET_PROPERTY:
                load(method, depth - 1);
                name(method, className, pc);
                support(method, "getProperty");
                store(method, depth - 1);
                break;
            case SET_PROPERTY:
                // The property name from names[pc] is passed between the object and the value; the
                // result replaces the object.
                load(method, depth - 2);
                name(method, className, pc);
                load(method, depth - 1);
                support(method, "setProperty");
                store(method, depth - 2);
                break;
            case CALL:
                // Passes the runtime, names[pc] and the top operand arguments. The result replaces
                // the first argument, or goes to a new slot when operand is 0.
                method.visitVarInsn(Opcodes.ALOAD, RUNTIME);
                name(method, className, pc);
                values(method, depth - operand, operand);
                support(method, "call");
                store(method, depth - operand);
                break;
            case JUMP:
                // Jumping to count lands on the end label and returns UNDEFINED.
                method.visitJumpInsn(Opcodes.GOTO, labels[operand]);
                break;
            case JUMP_IF_FALSE:
                // IFEQ branches when isTruthy yields zero. Both paths continue at depth - 1,
                // leaving the condition in its now-unused slot.
                load(method, depth - 1);
                support(method, "isTruthy");
                method.visitJumpInsn(Opcodes.IFEQ, labels[operand]);
                break;
            case ASSERT:
                // Passes the runtime, the value, names[pc] and the operand; nothing is pushed.
                method.visitVarInsn(Opcodes.ALOAD, RUNTIME);
                load(method, depth - 1);
                name(method, className, pc);
                push(method, operand);
                support(method, "assertValue");
                break;
            case BREAKPOINT:
                method.visitVarInsn(Opcodes.ALOAD, RUNTIME);
                support(method, "breakpoint");
                break;
            case PRINT:
                method.visitVarInsn(Opcodes.ALOAD, RUNTIME);
                // Prints the top operand values in push order and pushes nothing.
                values(method, depth - operand, operand);
                support(method, "print");
                break;
            case RETURN:
                // An empty stack returns UNDEFINED; values below the top are discarded.
                if (depth == 0) {
                    undefined(method);
                } else {
                    load(method, depth - 1);
                }
                method.visitInsn(Opcodes.ARETURN);
                break;
            case TRY_START:
            case POP:
                // TRY_START only marks a range, read through findExceptionHandler, and a popped
                // value is simply left in its slot.
                break;
            // An unknown opcode fails only when reached at run time, not while the class is
            // generated.
            default:
                throwRuntime(method, "Unsupported HYPR opcode " + instruction.opcode() + ".");
                break;
        }
    }

    /**
     * The stack depth before each instruction, -1 where no path reaches it. A handler is entered
     * with depth 1, the exception object, from every instruction in its range.
     */
    private static int[] stackDepths(List<HYPR.HYPRInstruction> instructions, int[] handlers) {
        // depths has count + 1 entries; the last records the depth with which the end label is
        // reached.
        int count = instructions.size();
        int[] depths = new int[count + 1];
        Arrays.fill(depths, -1);
        // The order of the worklist does not matter, because reach rejects any second depth that
        // differs.
        Deque<Integer> pending = new ArrayDeque<>();
        // Execution starts at pc 0 with an empty stack.
        reach(depths, pending, 0, 0);
        while (!pending.isEmpty()) {
            int pc = pending.pop();
            // The end label has no successors.
            if (pc == count) {
                continue;
            }
            HYPR.HYPRInstruction instruction = instructions.get(pc);
            int depth = depths[pc];
            // Only instructions that emit code can throw, matching the ranges generateRun emits;
            // each one enters its handler with depth 1.
            if (handlers[pc] >= 0 && producesCode(instruction, depth)) {
                reach(depths, pending, handlers[pc], 1);
            }
            // && binds tighter than ||, so the second case is a CREATE_CLOSURE whose lambda is
            // unregistered.
            if (depth < popped(instruction) || instruction.opcode() == HYPR.HYPROpcode.CREATE_CLOSURE
                    && HYPRLambdaRegistry.get(instruction.operand()) == null) {
                // This instruction always throws.
                continue;
            }
            // For example, CALL with operand 2 at depth 4 gives 4 - 2 + 1 = 3.
            int after = depth - popped(instruction) + pushed(instruction);
            switch (instruction.opcode()) {
                // RETURN has no successor.
                case RETURN:
                    break;
                case JUMP:
                    // An unconditional jump reaches only its target.
                    reach(depths, pending, instruction.operand(), after);
                    break;
                case JUMP_IF_FALSE:
                    reach(depths, pending, instruction.operand(), after);
                    // A conditional jump reaches both its target and the next instruction, with
                    // the same depth.
                    reach(depths, pending, pc + 1, after);
                    break;
                default:
                    reach(depths, pending, pc + 1, after);
                    break;
            }
        }
        return depths;
    }

    /**
     * The first visit records the depth and queues the pc; a later visit with another depth
     * throws, for example a loop head reached at depth 0 and again at depth 1.
     */
    private static void reach(int[] depths, Deque<Integer> pending, int pc, int depth) {
        if (depths[pc] < 0) {
            depths[pc] = depth;
            pending.push(pc);
        } else if (depths[pc] != depth) {
            throw new IllegalArgumentException("HYPR instruction " + pc + " is reached with stack depths "
                    + depths[pc] + " and " + depth + ".");
        }
    }

    /** Only reached instructions produce code, and TRY_START and a POP that does not underflow produce none. */
    private static boolean producesCode(HYPR.HYPRInstruction instruction, int depth) {
        // Unreached instructions (depth -1) and TRY_START emit nothing. A POP at depth 0 emits the
        // underflow throw, so it counts as producing code.
        HYPR.HYPROpcode opcode = instruction.opcode();
        return depth >= 0 && opcode != HYPR.HYPROpcode.TRY_START && !(opcode == HYPR.HYPROpcode.POP && depth > 0);
    }

    /**
     * Must agree with the slots that instruction reads, or the depth analysis and the emitted code
     * disagree.
     */
    private static int popped(HYPR.HYPRInstruction instruction) {
        HYPR.HYPROpcode opcode = instruction.opcode();
        if (BINARY.containsKey(opcode)) {
            return 2;
        }
        if (UNARY.containsKey(opcode)) {
            return 1;
        }
        switch (opcode) {
            case STORE_ARGUMENT:
            case STORE_LOCAL:
            case STORE_CAPTURE:
            case CATCH:
            case POP:
            case ASSERT:
            case JUMP_IF_FALSE:
            case CHECK_TYPE:
            case CHECK_PARAMETER_TYPE:
            case CHECK_RETURN_TYPE:
            case GET_PROPERTY:
            case UNPACK:
                return 1;
            case SET_PROPERTY:
                return 2;
            case SET_INDEX:
                return 3;
            case CREATE_LIST:
            case CREATE_MAP:
            case CREATE_OBJECT:
            case CALL:
            case PRINT:
                return instruction.operand();
            case SET_TUPLE:
            case CALL_CLOSURE:
                return instruction.operand() + 1;
            // An unregistered lambda counts as popping 0, so the underflow check passes, and
            // instruction emits the unavailable-definition throw instead.
            case CREATE_CLOSURE:
                HYPRLambdaRegistry.LambdaDefinition lambda = HYPRLambdaRegistry.get(instruction.operand());
                return lambda == null ? 0 : lambda.captures.size();
            default:
                return 0;
        }
    }

    /**
     * Every opcode not listed, including every BINARY and UNARY one, pushes one value.
     */
    private static int pushed(HYPR.HYPRInstruction instruction) {
        switch (instruction.opcode()) {
            case STORE_ARGUMENT:
            case STORE_LOCAL:
            case STORE_CAPTURE:
            case CATCH:
            case POP:
            case ASSERT:
            case JUMP_IF_FALSE:
            case JUMP:
            case PRINT:
            case TRY_START:
            case BREAKPOINT:
            case UNSET_CAPTURE:
            case RETURN:
                return 0;
            case UNPACK:
                return instruction.operand();
            default:
                return 1;
        }
    }

    /** The same rule as the interpreter: the innermost TRY_START before pc whose handler is after it. */
    private static int findExceptionHandler(List<HYPR.HYPRInstruction> instructions, int pc) {
        // Scans the whole plan for each pc. For TRY_START at 2 with handler 10 and TRY_START at 4
        // with handler 8, pc 5 gets 8, pc 9 gets 10, and pc 4 gets 10 because index < pc is
        // strict.
        int bestHandler = -1;
        int bestStart = -1;
        for (int index = 0; index < instructions.size(); index++) {
            HYPR.HYPRInstruction instruction = instructions.get(index);
            if (instruction.opcode() == HYPR.HYPROpcode.TRY_START && index < pc && pc < instruction.operand()
                    && index > bestStart) {
                bestStart = index;
                bestHandler = instruction.operand();
            }
        }
        return bestHandler;
    }

    /** Builds a ZPEType[] from count stack slots starting at from, in push order. */
    private static void values(MethodVisitor method, int from, int count) {
        // Leaves the new array on the JVM stack for the helper call; DUP keeps the array reference
        // across each AASTORE.
        push(method, count);
        method.visitTypeInsn(Opcodes.ANEWARRAY, VALUE);
        for (int index = 0; index < count; index++) {
            method.visitInsn(Opcodes.DUP);
            push(method, index);
            load(method, from + index);
            method.visitInsn(Opcodes.AASTORE);
        }
    }

    /**
     * Stack position stackSlot maps to JVM local STACK + stackSlot.
     */
    private static void load(MethodVisitor method, int stackSlot) {
        method.visitVarInsn(Opcodes.ALOAD, STACK + stackSlot);
    }

    private static void store(MethodVisitor method, int stackSlot) {
        method.visitVarInsn(Opcodes.ASTORE, STACK + stackSlot);
    }

    /**
     * Pushes names[pc], read from the instance field at run time.
     */
    private static void name(MethodVisitor method, String className, int pc) {
        method.visitVarInsn(Opcodes.ALOAD, 0);
        method.visitFieldInsn(Opcodes.GETFIELD, className, "names", STRING_ARRAY);
        push(method, pc);
        method.visitInsn(Opcodes.AALOAD);
    }

    /**
     * Pushes localNames[slot], read from the instance field at run time.
     */
    private static void localName(MethodVisitor method, String className, int slot) {
        method.visitVarInsn(Opcodes.ALOAD, 0);
        method.visitFieldInsn(Opcodes.GETFIELD, className, "localNames", STRING_ARRAY);
        push(method, slot);
        method.visitInsn(Opcodes.AALOAD);
    }

    /**
     * The field's declared type is read reflectively so that the GETSTATIC descriptor matches
     * ZPE.UNDEFINED.
     */
    private static void undefined(MethodVisitor method) {
        try {
            method.visitFieldInsn(Opcodes.GETSTATIC, Type.getInternalName(ZPE.class), "UNDEFINED",
                    Type.getDescriptor(ZPE.class.getField("UNDEFINED").getType()));
        } catch (NoSuchFieldException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * The descriptor comes from the reflected method; a name missing from SUPPORT_METHODS fails
     * with a NullPointerException while the class is generated, not at run time.
     */
    private static void support(MethodVisitor method, String name) {
        Method target = SUPPORT_METHODS.get(name);
        method.visitMethodInsn(Opcodes.INVOKESTATIC, SUPPORT, name, Type.getMethodDescriptor(target), false);
    }

    /**
     * The message is built at generation time and embedded as a constant; the exception is created
     * and thrown where this code runs.
     */
    private static void throwRuntime(MethodVisitor method, String message) {
        String exception = Type.getInternalName(ZPERuntimeException.class);
        method.visitTypeInsn(Opcodes.NEW, exception);
        method.visitInsn(Opcodes.DUP);
        method.visitLdcInsn(message);
        method.visitMethodInsn(Opcodes.INVOKESPECIAL, exception, "<init>", "(Ljava/lang/String;)V", false);
        method.visitInsn(Opcodes.ATHROW);
    }

    /**
     * ICONST_M1 through ICONST_5 are consecutive opcodes, so ICONST_0 + value covers -1 to 5. For
     * example, 100 uses BIPUSH, 200 uses SIPUSH and 40000 uses LDC.
     */
    private static void push(MethodVisitor method, int value) {
        if (value >= -1 && value <= 5) {
            method.visitInsn(Opcodes.ICONST_0 + value);
        } else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
            method.visitIntInsn(Opcodes.BIPUSH, value);
        } else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
            method.visitIntInsn(Opcodes.SIPUSH, value);
        } else {
            method.visitLdcInsn(value);
        }
    }

    /**
     * The checked halts declared by both generated methods.
     */
    private static String[] halts() {
        return new String[]{Type.getInternalName(ExitHalt.class), Type.getInternalName(BreakPointHalt.class)};
    }

    /** Defines one generated class; each class gets its own loader so it can be unloaded with it. */
    private static final class Loader extends ClassLoader {
        /**
         * The parent loader resolves every type the generated class refers to.
         */
        Loader(ClassLoader parent) {
            super(parent);
        }

        Class<?> define(String name, byte[] bytes) {
            // Exposes the protected defineClass for the whole byte array.
            return defineClass(name, bytes, 0, bytes.length);
        }
    }
}
