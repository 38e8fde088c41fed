/*
 * Runs a compiled HYPR execution plan as a stack machine: invoke checks the argument count, builds
 * a HYPRFrame sized for the plan's locals and runs the instruction loop inside
 * HYPRExecutionSupport.withFrame. The loop keeps an operand stack in a list and a program counter;
 * each opcode pops its operands, hands the work to HYPRExecutionSupport or another helper, pushes
 * any result and then advances or jumps. STORE_LOCAL and CATCH also write the value to the
 * captured-variable store under the local's name, and after each closure call every local is
 * reloaded from that store. A ZPERuntimeException or IndexOutOfBoundsException thrown by an
 * instruction is sent to the innermost covering TRY_START handler.
 */
package solnotra.zpe.hypr;

import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;

import java.util.ArrayList;
import java.util.List;

public final class HYPRInterpretedCallTarget implements HYPR.HYPRCallTarget {
    /**
     * Read-only during execution; each invocation gets its own operand stack and frame, so one
     * plan can back many calls.
     */
    private final HYPR.HYPRExecutionPlan plan;

    public HYPRInterpretedCallTarget(HYPR.HYPRExecutionPlan plan) {
        this.plan = plan;
    }

    @Override
    public ZPEType invoke(ZPERuntimeEnvironment environment, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
        // Arity must match exactly: for a plan expecting 2 arguments, a call with 3 fails with
        // "expected 2 arguments but received 3.", and this check sits outside any HYPR try
        // handler.
        if (arguments.length != plan.argumentCount()) {
            throw new ZPERuntimeException("HYPR function `" + plan.functionName() + "` expected " + plan.argumentCount()
                    + " arguments but received " + arguments.length + ".");
        }

        // The locals array is taken from the frame once and handed to the loop, which indexes it
        // directly by instruction operands.
        HYPRFrame frame = new HYPRFrame(arguments, plan.localCount());
        ZPEType[] locals = frame.locals();
        // invokeFrame receives the caller's own arguments array, so STORE_ARGUMENT writes into the
        // array the caller passed in.
        return HYPRExecutionSupport.withFrame(frame, () -> invokeFrame(environment, arguments, locals));
    }

    private ZPEType invokeFrame(ZPERuntimeEnvironment environment, ZPEType[] arguments, ZPEType[] locals)
            throws ExitHalt, BreakPointHalt {
        // Fresh per call; the top of the stack is the last list element.
        List<ZPEType> stack = new ArrayList<>();
        List<HYPR.HYPRInstruction> instructions = plan.instructions();
        // pc is an absolute index into instructions; the loop ends when pc moves past the last
        // instruction, which then yields UNDEFINED.
        int pc = 0;
        while (pc < instructions.size()) {
            HYPR.HYPRInstruction instruction = instructions.get(pc);
            // The try wraps one instruction at a time, and pc is only advanced after the operation
            // succeeds, so on failure pc still names the faulting instruction that
            // findExceptionHandler measures against.
            try {
                switch (instruction.opcode()) {
                    case CONSTANT:
                        stack.add(instruction.constant());
                        pc++;
                        break;
                    case LOAD_ARGUMENT:
                        // A bad operand throws ArrayIndexOutOfBoundsException, a subclass of
                        // IndexOutOfBoundsException, so it can reach a HYPR try handler.
                        stack.add(arguments[instruction.operand()]);
                        pc++;
                        break;
                    case STORE_ARGUMENT:
                        arguments[instruction.operand()] = pop(stack, pc);
                        pc++;
                        break;
                    case LOAD_LOCAL:
                        stack.add(locals[instruction.operand()]);
                        pc++;
                        break;
                    case STORE_LOCAL:
                        locals[instruction.operand()] = pop(stack, pc);
                        // The stored value is also published to the captured store under the
                        // local's name so closures reading that name see it.
                        HYPRExecutionSupport.setCaptured(plan.localName(instruction.operand()), locals[instruction.operand()]);
                        pc++;
                        break;
                    case LOAD_CAPTURE:
                        stack.add(HYPRExecutionSupport.getCaptured(instruction.name()));
                        pc++;
                        break;
                    case STORE_CAPTURE:
                        HYPRExecutionSupport.setCaptured(instruction.name(), pop(stack, pc));
                        pc++;
                        break;
                    case CHECK_TYPE:
                        // Pops the value and pushes whatever checkType returns in its place,
                        // passing the operand and name through unchanged.
                        stack.add(HYPRExecutionSupport.checkType(pop(stack, pc), instruction.operand(), instruction.name()));
                        pc++;
                        break;
                    case CHECK_PARAMETER_TYPE:
                        stack.add(HYPRExecutionSupport.checkParameterType(pop(stack, pc), instruction.operand(), instruction.name()));
                        pc++;
                        break;
                    case CHECK_RETURN_TYPE:
                        stack.add(HYPRExecutionSupport.checkReturnType(pop(stack, pc), instruction.name()));
                        pc++;
                        break;
                    case ADD:
                        // Operands pop right first: code pushing a then b before SUBTRACT computes
                        // subtract(a, b).
                        binary(stack, pc, HYPRExecutionSupport::add);
                        pc++;
                        break;
                    case SUBTRACT:
                        binary(stack, pc, HYPRExecutionSupport::subtract);
                        pc++;
                        break;
                    case MULTIPLY:
                        binary(stack, pc, HYPRExecutionSupport::multiply);
                        pc++;
                        break;
                    case DIVIDE:
                        binary(stack, pc, HYPRExecutionSupport::divide);
                        pc++;
                        break;
                    case MODULO:
                        binary(stack, pc, HYPRExecutionSupport::modulo);
                        pc++;
                        break;
                    case POWER:
                        binary(stack, pc, HYPRExecutionSupport::power);
                        pc++;
                        break;
                    case CONCATENATE:
                        binary(stack, pc, HYPRExecutionSupport::concatenate);
                        pc++;
                        break;
                    case EQUAL:
                        binary(stack, pc, HYPRExecutionSupport::equal);
                        pc++;
                        break;
                    case NOT_EQUAL:
                        binary(stack, pc, HYPRExecutionSupport::notEqual);
                        pc++;
                        break;
                    case LESS_THAN:
                        binary(stack, pc, HYPRExecutionSupport::lessThan);
                        pc++;
                        break;
                    case LESS_THAN_OR_EQUAL:
                        binary(stack, pc, HYPRExecutionSupport::lessThanOrEqual);
                        pc++;
                        break;
                    case GREATER_THAN:
                        binary(stack, pc, HYPRExecutionSupport::greaterThan);
                        pc++;
                        break;
                    case GREATER_THAN_OR_EQUAL:
                        binary(stack, pc, HYPRExecutionSupport::greaterThanOrEqual);
                        pc++;
                        break;
                    case LOGICAL_AND:
                        binary(stack, pc, HYPRExecutionSupport::logicalAnd);
                        pc++;
                        break;
                    case LOGICAL_OR:
                        binary(stack, pc, HYPRExecutionSupport::logicalOr);
                        pc++;
                        break;
                    case LOGICAL_NOT:
                        stack.add(HYPRExecutionSupport.logicalNot(pop(stack, pc)));
                        pc++;
                        break;
                    case TO_BOOLEAN:
                        stack.add(new ZPEBoolean(HYPRExecutionSupport.isTruthy(pop(stack, pc))));
                        pc++;
                        break;
                    case NEGATE:
                        stack.add(HYPRExecutionSupport.negate(pop(stack, pc)));
                        pc++;
                        break;
                    case CREATE_LIST:
                        // popValues keeps push order: pushing x, y, z and then CREATE_LIST with
                        // operand 3 gives values [x, y, z].
                        stack.add(HYPRExecutionSupport.createList(popValues(stack, instruction.operand(), pc)));
                        pc++;
                        break;
                    case CREATE_MAP:
                        stack.add(HYPRExecutionSupport.createMap(popValues(stack, instruction.operand(), pc)));
                        pc++;
                        break;
                    case CREATE_OBJECT:
                        stack.add(HYPRExecutionSupport.createObject(popValues(stack, instruction.operand(), pc)));
                        pc++;
                        break;
                    case CREATE_TUPLE:
                        stack.add(HYPRExecutionSupport.createTuple(instruction.name()));
                        pc++;
                        break;
                    case SET_TUPLE:
                        // The values sit above the tuple on the stack, so they are popped first
                        // and the tuple target is found beneath them.
                        ZPEType[] tupleValues = popValues(stack, instruction.operand(), pc);
                        ZPEType tupleTarget = pop(stack, pc);
                        stack.add(HYPRExecutionSupport.setTuple(tupleTarget, tupleValues));
                        pc++;
                        break;
                    case CREATE_CLOSURE:
                        // The operand is a registry key; the number of captured values popped
                        // comes from the lambda definition, not from the instruction.
                        HYPRLambdaRegistry.LambdaDefinition lambda = HYPRLambdaRegistry.get(instruction.operand());
                        if (lambda == null) {
                            // A missing definition is reported as a ZPERuntimeException, so an
                            // enclosing HYPR try can catch it.
                            throw new ZPERuntimeException("HYPR closure definition is unavailable.");
                        }
                        stack.add(HYPRExecutionSupport.createClosure(instruction.operand(),
                                popValues(stack, lambda.captures.size(), pc)));
                        pc++;
                        break;
                    case CALL_CLOSURE:
                        ZPEType[] closureArguments = popValues(stack, instruction.operand(), pc);
                        ZPEType callee = pop(stack, pc);
                        stack.add(HYPRExecutionSupport.callClosure(environment, callee, closureArguments));
                        // After the call each local is replaced by the captured value of the same
                        // name when capturedOr finds one, otherwise kept, so writes a closure made
                        // to captured names show up in this frame.
                        for (int index = 0; index < locals.length; index++) {
                            locals[index] = HYPRExecutionSupport.capturedOr(plan.localName(index), locals[index]);
                        }
                        pc++;
                        break;
                    case UNPACK:
                        // Values are pushed in array order, leaving the last unpacked element on
                        // top.
                        ZPEType[] unpacked = HYPRExecutionSupport.unpack(pop(stack, pc), instruction.operand());
                        for (ZPEType value : unpacked) {
                            stack.add(value);
                        }
                        pc++;
                        break;
                    case IS_SET:
                        stack.add(HYPRExecutionSupport.isSet(pop(stack, pc)));
                        pc++;
                        break;
                    case IS_CAPTURE_SET:
                        stack.add(HYPRExecutionSupport.isCapturedSet(instruction.name()));
                        pc++;
                        break;
                    case IS_INDEX_SET:
                        binary(stack, pc, HYPRExecutionSupport::isIndexSet);
                        pc++;
                        break;
                    case UNSET_CAPTURE:
                        HYPRExecutionSupport.unsetCaptured(instruction.name());
                        pc++;
                        break;
                    case UNSET_INDEX:
                        binary(stack, pc, HYPRExecutionSupport::unsetIndex);
                        pc++;
                        break;
                    case RUNTIME_BLOCK:
                        stack.add(HYPRRuntimeBridge.runBlock(environment, instruction.operand()));
                        pc++;
                        break;
                    // No work at run time; its operand is the handler address that
                    // findExceptionHandler reads.
                    case TRY_START:
                        pc++;
                        break;
                    case CATCH:
                        // At a handler the stack holds only the exception value pushed by the
                        // catch clause below; CATCH binds it to a local and publishes it like
                        // STORE_LOCAL.
                        locals[instruction.operand()] = pop(stack, pc);
                        HYPRExecutionSupport.setCaptured(plan.localName(instruction.operand()), locals[instruction.operand()]);
                        pc++;
                        break;
                    case GET_INDEX:
                        binary(stack, pc, HYPRExecutionSupport::getIndex);
                        pc++;
                        break;
                    case SET_INDEX:
                        // Push order is collection, index, value, so the pops run in reverse.
                        ZPEType indexedValue = pop(stack, pc);
                        ZPEType indexValue = pop(stack, pc);
                        ZPEType indexedCollection = pop(stack, pc);
                        stack.add(HYPRExecutionSupport.setIndex(indexedCollection, indexValue, indexedValue));
                        pc++;
                        break;
                    case GET_PROPERTY:
                        stack.add(HYPRExecutionSupport.getProperty(pop(stack, pc), instruction.name()));
                        pc++;
                        break;
                    case SET_PROPERTY:
                        ZPEType propertyValue = pop(stack, pc);
                        ZPEType propertyObject = pop(stack, pc);
                        stack.add(HYPRExecutionSupport.setProperty(propertyObject, instruction.name(), propertyValue));
                        pc++;
                        break;
                    case CALL:
                        // Pops operand arguments in push order and calls the function by name,
                        // pushing its result.
                        stack.add(HYPRExecutionSupport.call(environment, instruction.name(), popValues(stack, instruction.operand(), pc)));
                        pc++;
                        break;
                    case JUMP:
                        // Absolute jump; a target equal to instructions.size() ends the loop and
                        // returns UNDEFINED.
                        pc = instruction.operand();
                        break;
                    case JUMP_IF_FALSE:
                        // The condition is popped whether or not the jump is taken.
                        if (!HYPRExecutionSupport.isTruthy(pop(stack, pc))) {
                            pc = instruction.operand();
                        } else {
                            pc++;
                        }
                        break;
                    case ASSERT:
                        HYPRExecutionSupport.assertValue(environment, pop(stack, pc), instruction.name(), instruction.operand());
                        pc++;
                        break;
                    case BREAKPOINT:
                        HYPRExecutionSupport.breakpoint(environment);
                        pc++;
                        break;
                    case POP:
                        pop(stack, pc);
                        pc++;
                        break;
                    case PRINT:
                        ZPEType[] printed = new ZPEType[instruction.operand()];
                        // Filled from the end so printed keeps push order: pushing a then b with
                        // operand 2 prints a, b.
                        for (int index = printed.length - 1; index >= 0; index--) {
                            printed[index] = pop(stack, pc);
                        }
                        HYPRExecutionSupport.print(environment, printed);
                        pc++;
                        break;
                    case RETURN:
                        // Only the top value is returned; anything left beneath it is dropped, and
                        // an empty stack gives UNDEFINED.
                        return stack.isEmpty() ? ZPE.UNDEFINED : stack.remove(stack.size() - 1);
                    default:
                        // This exception is itself caught by the clause below and can reach a HYPR
                        // handler.
                        throw new ZPERuntimeException("Unsupported HYPR opcode " + instruction.opcode() + ".");
                }
            } catch (ZPERuntimeException | IndexOutOfBoundsException exception) {
                // With no covering TRY_START the original exception leaves the method unchanged.
                int handler = findExceptionHandler(instructions, pc);
                if (handler < 0) {
                    throw exception;
                }
                // The stack is reset so that only the wrapped exception is present at the handler;
                // locals and arguments keep their current values.
                stack.clear();
                stack.add(HYPRExecutionSupport.createException(exception, environment));
                pc = handler;
            }
        }
        return ZPE.UNDEFINED;
    }

    /**
     * Returns the handler address of the covering TRY_START with the largest index, or -1 when
     * none covers pc. An instruction at index i with handler h covers pc when i < pc < h. For
     * example, TRY_START at 2 with handler 10 and at 4 with handler 8: a fault at 6 lies in both
     * and picks 8, a fault at 9 lies only in the first and picks 10, and a fault at 10 or beyond
     * is not covered by either.
     */
    private int findExceptionHandler(List<HYPR.HYPRInstruction> instructions, int pc) {
        int bestHandler = -1;
        int bestStart = -1;
        for (int index = 0; index < instructions.size(); index++) {
            HYPR.HYPRInstruction instruction = instructions.get(index);
            if (instruction.opcode() == HYPR.HYPROpcode.TRY_START && index < pc && pc < instruction.operand() && index > bestStart) {
                bestStart = index;
                bestHandler = instruction.operand();
            }
        }
        return bestHandler;
    }

    @FunctionalInterface
    private interface BinaryOperation {
        /**
         * Receives operands in source order, left being the one pushed first.
         */
        ZPEType apply(ZPEType left, ZPEType right);
    }

    private void binary(List<ZPEType> stack, int pc, BinaryOperation operation) {
        // Right is popped first because it was pushed last.
        ZPEType right = pop(stack, pc);
        ZPEType left = pop(stack, pc);
        stack.add(operation.apply(left, right));
    }

    private ZPEType pop(List<ZPEType> stack, int pc) {
        if (stack.isEmpty()) {
            // Underflow becomes a ZPERuntimeException naming the instruction index, which a HYPR
            // try handler can catch like any other runtime error.
            throw new ZPERuntimeException("HYPR operand stack underflow at instruction " + pc + ".");
        }
        return stack.remove(stack.size() - 1);
    }

    private ZPEType[] popValues(List<ZPEType> stack, int count, int pc) {
        ZPEType[] values = new ZPEType[count];
        // Filled back to front so values[0] is the deepest of the popped items; a count of zero
        // returns an empty array and leaves the stack untouched.
        for (int index = count - 1; index >= 0; index--) {
            values[index] = pop(stack, pc);
        }
        return values;
    }
}
