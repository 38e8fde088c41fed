/*
 * Turns a parsed function tree into a flat list of HYPR stack instructions and wraps it in an
 * execution plan. lowerFunction resets all per-function state, gives each parameter a slot, emits
 * parameter type checks, pre-scans the body so each assigned name has a local slot, and then walks
 * statements and expressions recursively, appending through emit. Forward jumps are emitted with
 * operand 0 and later patched to absolute instruction offsets. Break jumps are collected per loop
 * on a stack, and goto jumps are collected per label until the body is done. Each closure is
 * lowered by a fresh instance that treats the outer names as capturable, and the values it
 * captures are pushed before CREATE_CLOSURE. All of this state lives in mutable fields that
 * lowerFunction clears, so an instance lowers one function at a time.
 */
package solnotra.zpe.hypr;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lowers the simple function subset of HYPR's existing AST into executable bytecode.
 */
public final class HYPRIASTLowerer {
  /** Lowered instruction stream. */
  private final List<HYPR.HYPRInstruction> instructions = new ArrayList<>();
  /** Parameter slots keyed by name. */
  private final Map<String, Integer> arguments = new LinkedHashMap<>();
  /** Local slots keyed by name. */
  private final Map<String, Integer> locals = new LinkedHashMap<>();
  /** Declared parameter types keyed by slot. */
  private final Map<Integer, ParameterType> parameterTypes = new LinkedHashMap<>();
  /** Stack of loop-exit jumps that must be patched to the current loop end. */
  private final Deque<List<Integer>> breakJumps = new ArrayDeque<>();
  /** Statement label offsets keyed by name. */
  private final Map<String, Integer> labels = new LinkedHashMap<>();
  /** Pending jump instructions keyed by label name. */
  private final Map<String, List<Integer>> labelJumps = new LinkedHashMap<>();
  /** Outer function variables available for closure capture. */
  private final Set<String> enclosingVariables;
  /** Function name used in return-type diagnostics. */
  private String functionName;
  /** Declared return type encoded as bytes. */
  private byte[] returnTypes;

  /** Creates a lowerer for a top-level function. */
  public HYPRIASTLowerer() {
    // Delegates with an empty set, so a top-level function has no outer names to write through:
    // every plain assignment in its body becomes a local. Names that are only read and never
    // declared still fall back to LOAD_CAPTURE in lowerVariable.
    this(Collections.emptySet());
  }

  private HYPRIASTLowerer(Set<String> enclosingVariables) {
    // The set is copied into a new LinkedHashSet, so later changes to the caller's set do not
    // reach this instance; lowerClosure builds a fresh set for each closure anyway.
    this.enclosingVariables = new LinkedHashSet<>(enclosingVariables);
  }

  /**
   * Lowers the function.
   *
   * @param function function AST
   * @return executable plan
   * @throws HYPR.HYPRUnsupportedNodeException if the function contains unsupported nodes
   */
  public HYPR.HYPRExecutionPlan lowerFunction(IAST function) throws HYPR.HYPRUnsupportedNodeException {
    // Node types 12 and 112 are the accepted function forms; type 12 is also what lowerClosure
    // passes in for nested functions. A null argument is reported with the detail text null
    // instead of failing on a field read.
    if (function == null || (function.type != 12 && function.type != 112)) {
      throw unsupported(function, "HYPR can currently lower function nodes only");
    }
    // Every piece of per-function state is cleared here, so a second call on the same instance
    // starts from an empty instruction list, empty slot maps, no pending breaks and no labels.
    instructions.clear();
    // A null id becomes an empty name, so the encoded return-type check never starts with the text
    // null.
    functionName = function.id == null ? "" : function.id;
    // A null or empty array here makes emitReturnTypeCheck emit nothing for every return in the
    // body.
    returnTypes = function.getReturnTypes();
    arguments.clear();
    locals.clear();
    parameterTypes.clear();
    breakJumps.clear();
    labels.clear();
    labelJumps.clear();
    // The order matters: emitParameterChecks needs the slots from collectArguments, and statement
    // lowering needs every local slot from collectLocals before the first statement is lowered.
    collectArguments(function);
    // Parameter checks are at the start of the instruction stream, so they run before any body
    // statement reads an argument.
    emitParameterChecks(function.id);
    // The pre-scan runs before lowering, so a name assigned late in the body already has its slot
    // when an earlier statement or a closure refers to it. After this point only synthetic slots
    // are added.
    collectLocals(function.left);
    lowerStatements(function.left);
    // Patching waits until the whole body is lowered, because a goto may name a label that appears
    // after it.
    resolveLabelJumps();
    // Only the final instruction is inspected. A body ending in a return statement gets no extra
    // code, while an empty body, or one ending in any other instruction, gets UNDEFINED pushed and
    // a RETURN, so falling off the end returns UNDEFINED.
    if (instructions.isEmpty() || instructions.get(instructions.size() - 1).opcode() != HYPR.HYPROpcode.RETURN) {
      emit(HYPR.HYPRInstruction.constant(ZPE.UNDEFINED));
      emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.RETURN));
    }
    // The local count is the size of the name map, which includes synthetic entries such as loop
    // counters and renamed for-to entries. The name list is a copy of the keys in insertion order.
    return new HYPR.HYPRExecutionPlan(function.id, arguments.size(), locals.size(),
        new ArrayList<String>(locals.keySet()), instructions);
  }

  /**
   * Reads the AST parameter list into argument slot metadata.
   *
   * @param function function AST
   */
  private void collectArguments(IAST function) throws HYPR.HYPRUnsupportedNodeException {
    // A function whose value is not a node has no parameter list, which gives zero argument slots
    // and no type checks.
    if (!(function.value instanceof IAST)) {
      return;
    }
    // Parameters form a linked list through next, and slots are given in list order from 0, so for
    // (a, b) a gets slot 0 and b gets slot 1.
    for (IAST parameter = (IAST) function.value; parameter != null; parameter = parameter.next) {
      // Type -5 entries are skipped without taking a slot, so they do not shift the numbering of
      // later parameters.
      if (parameter.type == -5) {
        continue;
      }
      if (parameter.type == -7) {
        // Using arguments.size() as the slot gives dense numbering; a repeated name is
        // overwritten with the newer slot.
        arguments.put(parameter.id, arguments.size());
      } else if (parameter.type == -13 && parameter.left != null
          && parameter.left.type == 4) {
        // A typed parameter takes its name from left and its declared type from middle.
        // middle.type is the expected type byte and middle.id the optional object type name, and
        // emitParameterChecks encodes both.
        int slot = arguments.size();
        arguments.put(parameter.left.id, slot);
        // Without a middle node the parameter still gets a slot, but no runtime check is emitted
        // for it.
        if (parameter.middle != null) {
          parameterTypes.put(slot,
              new ParameterType(parameter.left.id, parameter.middle.type, parameter.middle.id));
        }
      } else if (parameter.type == 4) {
        // A bare variable node is an untyped parameter and gets the next dense slot.
        arguments.put(parameter.id, arguments.size());
      } else {
        // Any other parameter form aborts lowering of the whole function, so the caller gets an
        // exception and no plan.
        throw unsupported(parameter, "Unsupported HYPR parameter form");
      }
    }
  }

  /**
   * Emits runtime type checks for declared parameters.
   *
   * @param functionName function name
   */
  private void emitParameterChecks(String functionName) {
    // Checks follow parameterTypes' insertion order, which is declaration order because
    // collectArguments adds entries as it walks the list.
    for (Map.Entry<Integer, ParameterType> entry : parameterTypes.entrySet()) {
      ParameterType parameter = entry.getValue();
      // Each check is a group of three instructions: the argument is loaded, checked, then popped.
      // The group leaves the stack as it found it as long as CHECK_PARAMETER_TYPE leaves its
      // operand on the stack.
      emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_ARGUMENT, entry.getKey()));
      // The name packs the function name, parameter name and object type with NUL separators, for
      // example area, shape and Rect for a parameter shape of area declared with object type Rect.
      // The type byte travels as the numeric operand.
      emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CHECK_PARAMETER_TYPE,
          (functionName == null ? "" : functionName) + '\0' + parameter.name + '\0'
              + (parameter.objectType == null ? "" : parameter.objectType),
          parameter.type));
      emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
    }
  }

  /** Declared parameter type metadata. */
  private static final class ParameterType {
    /** Parameter name. */
    private final String name;
    /** Expected YASS type. */
    private final byte type;
    /** Expected object type name. */
    private final String objectType;

    /**
     * Holds the data for one typed parameter. objectType may be null, and emitParameterChecks then
     * encodes it as an empty field.
     */
    private ParameterType(String name, byte type, String objectType) {
      this.name = name;
      this.type = type;
      this.objectType = objectType;
    }
  }

  /**
   * Allocates stable local slots for assignments in the function body.
   *
   * @param statement first statement
   */
  private void collectLocals(IAST statement) {
    // Walks a statement chain through next and recurses into left and middle, so bodies of loops,
    // branches and try blocks are scanned. Nodes held in value, such as right-hand expressions,
    // are not scanned.
    for (IAST current = statement; current != null; current = current.next) {
      // A nested function is skipped together with its body, so its assignments never become slots
      // of this function; the lowerer that builds that closure allocates them.
      if (current.type == 12) {
        continue;
      }
      // Assignments (16) and let declarations (105) to a plain variable that is not a parameter
      // are candidates here. Writes to parameters use STORE_ARGUMENT instead and need no local.
      if ((current.type == 16 || current.type == 105)
          && current.middle != null && current.middle.type == 4
          && !arguments.containsKey(current.middle.id)) {
        // A let or a typed assignment declares a fresh local. An untyped assignment to a name
        // visible from an enclosing function gets no slot, so lowerAssignment writes it to the
        // outer variable with STORE_CAPTURE.
        if (current.type == 105
            || (current.left != null && current.left.type == 62)
            || !enclosingVariables.contains(current.middle.id)) {
          // computeIfAbsent keeps the first slot for a repeated name, so x = 1 followed by x = 2
          // share one slot. A new slot equals the current map size, so the third distinct name
          // gets slot 2.
          locals.computeIfAbsent(current.middle.id, ignored -> locals.size());
        }
      }
      // A for-each loop stores each element in a local whose name comes from left.middle,
      // preferring its value over its id. lowerEach uses the same rule when it looks the slot up.
      if (current.type == 61 && current.left != null
          && current.left.middle != null) {
        String identifier = current.left.middle.value == null ? current.left.middle.id
            : String.valueOf(current.left.middle.value);
        // An empty name gets no slot, and lowerEach then rejects the loop because its item is not
        // local.
        if (!identifier.isEmpty() && !arguments.containsKey(identifier)) {
          locals.computeIfAbsent(identifier, ignored -> locals.size());
        }
      }
      // A try node's value names the catch variable. It needs a slot because lowerTry emits CATCH
      // into it and later resets it.
      if (current.type == 75 && current.value != null) {
        String identifier = String.valueOf(current.value);
        if (!identifier.isEmpty() && !arguments.containsKey(identifier)) {
          locals.computeIfAbsent(identifier, ignored -> locals.size());
        }
      }
      // Destructuring targets follow the same capture rule as untyped assignments: names from an
      // enclosing function get no slot and are written by STORE_CAPTURE in emitVariableStore.
      if (current.type == 89) {
        for (IAST target = current.left; target != null; target = target.next) {
          if (target.type == 4 && !arguments.containsKey(target.id)
              && !enclosingVariables.contains(target.id)) {
            locals.computeIfAbsent(target.id, ignored -> locals.size());
          }
        }
      }
      // The recursion also descends into nodes that matched above. A let inside an if branch or a
      // loop body therefore gets one slot for the whole function.
      collectLocals(current.left);
      collectLocals(current.middle);
    }
  }

  /**
   * Lowers a sequential statement chain.
   *
   * @param statement first statement
   */
  private void lowerStatements(IAST statement) throws HYPR.HYPRUnsupportedNodeException {
    // When a chain form is recognised, the loop variable moves to the last node that form
    // consumed. The next iteration then resumes after it, and the sibling tokens that made up the
    // chain are not lowered a second time.
    for (IAST current = statement; current != null; current = current.next) {
      IAST consumed = lowerComplexChainStatement(current);
      if (consumed != null) {
        current = consumed;
      } else {
        lowerStatement(current);
      }
    }
  }

  /**
   * Handles parser forms where self-mutating parent-qualified chain assignments
   * consume unrelated operations after the assignment token. This preserves the
   * complete source expression before ordinary binary lowering can misread the
   * parser sibling structure.
   *
   * @param start chain start
   * @return final consumed node, or null if no complex chain form applies
   */
  private IAST lowerComplexChainStatement(IAST start) throws HYPR.HYPRUnsupportedNodeException {
    // Form one is a dot or property target followed by an arithmetic token, an assignment token
    // and a value, the sibling layout of obj.count += 5. It becomes one compound property write.
    if ((start.type == 67 || start.type == 66) && start.left != null
        && start.value instanceof IAST && start.next != null && isArithmeticOperation(start.next)
        && start.next.next != null && start.next.next.type == 16
        && start.next.next.next != null) {
      // The value is the third sibling after the target. Returning it tells lowerStatements that
      // the operator and assignment tokens were consumed too.
      IAST rhs = start.next.next.next;
      lowerPropertyChainCompoundAssignment(start, rhs, arithmeticOpcode(start.next));
      return rhs;
    }
    // Form two is a target followed by one or more postfix index siblings and an assignment,
    // optionally preceded by an arithmetic token for a compound write.
    if ((start.type == 67 || start.type == 66
        || start.type == 88) && start.next != null) {
      IAST lastAccessor = start;
      // lastAccessor stops on the final consecutive index token. Each index before it is a read
      // that walks into the nested collection, and the last one gives the position that is
      // written.
      while (lastAccessor.next != null && isPostfixIndex(lastAccessor.next)) {
        lastAccessor = lastAccessor.next;
      }
      IAST operation = lastAccessor.next;
      HYPR.HYPROpcode compound = null;
      // An arithmetic token counts as compound only when an assignment follows it directly.
      // Otherwise operation still points at that token, and the test below fails unless the token
      // is itself an assignment.
      if (operation != null && isArithmeticOperation(operation) && operation.next != null
          && operation.next.type == 16) {
        compound = arithmeticOpcode(operation);
        operation = operation.next;
      }
      // lastAccessor != start requires at least one postfix index, so a target with no trailing
      // index falls through to the ordinary statement path.
      if (lastAccessor != start && operation != null && operation.type == 16
          && operation.next != null) {
        IAST rhs = operation.next;
        lowerIndexedChainAssignment(start, lastAccessor, rhs, compound);
        return rhs;
      }
    }
    // Form three is a return whose value is followed by postfix index siblings, such as return
    // grid followed by [1] and [2]. It is lowered as indexed reads of the returned value.
    if (start.type == 84 && start.left != null) {
      IAST accessor = start.next;
      if (isPostfixIndex(accessor)) {
        // The returned base is pushed first, and each GET_INDEX replaces the value on top with its
        // element.
        lowerExpression(start.left);
        IAST last = accessor;
        while (isPostfixIndex(last)) {
          if (!(last.value instanceof IAST)) {
            throw unsupported(last, "Incomplete chained HYPR index access");
          }
          lowerExpression((IAST) last.value);
          emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.GET_INDEX));
          // The loop stops at the last consecutive index, so last names the final consumed
          // sibling, and statements after it are lowered normally.
          if (!isPostfixIndex(last.next)) {
            break;
          }
          last = last.next;
        }
        // This form returns directly, so it emits the same return-type check as a plain return
        // statement.
        emitReturnTypeCheck();
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.RETURN));
        return last;
      }
    }
    // Null means no form matched, and lowerStatements lowers the node as an ordinary statement.
    return null;
  }

  /**
   * Lowers {@code object.property <op>= value}.
   *
   * @param target property target
   * @param rhs compound-assignment value
   * @param compound arithmetic opcode
   */
  private void lowerPropertyChainCompoundAssignment(IAST target, IAST rhs,
      HYPR.HYPROpcode compound) throws HYPR.HYPRUnsupportedNodeException {
    // The property node is taken from the target's value, and propertyName strips a leading $ from
    // its name.
    IAST property = (IAST) target.value;
    // Two synthetic slots hold the evaluated parent and the new value, so the parent expression
    // runs once even though both the read and the write need it.
    int parentSlot = allocateSyntheticLocal("$hypr_property_parent_");
    int valueSlot = allocateSyntheticLocal("$hypr_property_value_");
    lowerExpression(target.left);
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, parentSlot));
    // The parent was just parked in its slot, so it is loaded again at once for the property read.
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, parentSlot));
    emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.GET_PROPERTY, propertyName(property), 0));
    lowerExpression(rhs);
    emit(HYPR.HYPRInstruction.of(compound));
    // Parking the result lets the stack be rebuilt as parent then value, the operand order this
    // code gives SET_PROPERTY.
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, valueSlot));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, parentSlot));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, valueSlot));
    emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.SET_PROPERTY, propertyName(property), 0));
    // The POP discards what SET_PROPERTY leaves, so the statement leaves nothing on the stack.
    emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
  }

  /** Returns true when the token participates in a parsed indexed postfix chain. */
  private boolean isPostfixIndex(IAST node) {
    // A list literal (type 10) counts as a postfix index only when its source offset is above
    // zero, so a literal at offset 0 never does. Index tokens of type 88 always count.
    return node != null && (node.type == 88
        || node.type == 10 && node.programStart > 0);
  }

  /**
   * Lowers {@code object[index]... = value} as a nested write.
   *
   * @param start complex chain start
   * @param lastAccessor final index token
   * @param rhs assigned expression
   * @param compound optional arithmetic opcode
   */
  private void lowerIndexedChainAssignment(IAST start, IAST lastAccessor, IAST rhs,
      HYPR.HYPROpcode compound) throws HYPR.HYPRUnsupportedNodeException {
    // For a[0][1][2] = v, start is a[0], the middle accessor is [1] and lastAccessor is [2].
    // Lowering start reads a[0], the loop then reads [1], and a[0][1] is left on the stack as the
    // parent.
    lowerExpression(start);
    // Every accessor strictly before lastAccessor is a read. The last one is held back because its
    // index is the position being written.
    for (IAST accessor = start.next; accessor != lastAccessor; accessor = accessor.next) {
      if (!(accessor.value instanceof IAST)) {
        throw unsupported(accessor, "Incomplete chained HYPR index access");
      }
      lowerExpression((IAST) accessor.value);
      emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.GET_INDEX));
    }
    if (!(lastAccessor.value instanceof IAST)) {
      throw unsupported(lastAccessor, "Incomplete chained HYPR index target");
    }
    // Parent and index are parked in synthetic slots, so each is evaluated once. The compound path
    // can then read the current element, and the final store can push parent, index and value in
    // that order.
    int parentSlot = allocateSyntheticLocal("$hypr_chain_parent_");
    int indexSlot = allocateSyntheticLocal("$hypr_chain_index_");
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, parentSlot));
    lowerExpression((IAST) lastAccessor.value);
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, indexSlot));
    // A plain assignment needs only the new value. A compound one first reads parent[index] and
    // then applies the operator with the right-hand side, so a[i] += 2 pushes a[i], then 2, then
    // ADD.
    if (compound == null) {
      lowerExpression(rhs);
    } else {
      emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, parentSlot));
      emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, indexSlot));
      emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.GET_INDEX));
      lowerExpression(rhs);
      emit(HYPR.HYPRInstruction.of(compound));
    }
    // The new value is parked as well, because SET_INDEX needs it above parent and index.
    int valueSlot = allocateSyntheticLocal("$hypr_chain_value_");
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, valueSlot));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, parentSlot));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, indexSlot));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, valueSlot));
    emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.SET_INDEX));
    // The POP discards what SET_INDEX leaves, so the assignment is stack-neutral.
    emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
  }

  /**
   * Lowers one statement.
   *
   * @param node statement
   */
  private void lowerStatement(IAST node) throws HYPR.HYPRUnsupportedNodeException {
    // A label maps to the instruction count before this statement's code, so a goto to it lands on
    // the statement's first instruction. put returns the earlier offset for a reused name, and
    // that case is rejected.
    if (node.label != null && !node.label.isEmpty()
        && labels.put(node.label, instructions.size()) != null) {
      throw unsupported(node, "Duplicate HYPR label `" + node.label + "`");
    }
    // Statement kinds that produce a value, such as calls and member accesses, are followed by POP
    // so they leave nothing behind. Loops and branches are handed to methods that patch their own
    // jumps.
    switch (node.type) {
      case 105 -> {
        lowerLocalDeclaration(node);
      }
      case 16 -> {
        lowerAssignment(node);
      }
      case 89 -> {
        lowerDestructuringAssignment(node);
      }
      // Each compound-assignment node type selects the opcode that combines the old value with the
      // right-hand side.
      case 48 -> {
        lowerNumericAssignment(node, HYPR.HYPROpcode.ADD);
      }
      case 49 -> {
        lowerNumericAssignment(node, HYPR.HYPROpcode.SUBTRACT);
      }
      case 102 -> {
        lowerNumericAssignment(node, HYPR.HYPROpcode.MULTIPLY);
      }
      case 103 -> {
        lowerNumericAssignment(node, HYPR.HYPROpcode.DIVIDE);
      }
      case 104 -> {
        lowerNumericAssignment(node, HYPR.HYPROpcode.POWER);
      }
      // All four increment and decrement forms go through lowerMutation, which treats 44 and 45 as
      // increments and 46 and 47 as decrements.
      case 44, 45, 46, 47 -> {
        lowerMutation(node);
      }
      case 21 -> {
        lowerIf(node);
      }
      case 24 -> {
        lowerWhen(node);
      }
      case 75 -> {
        lowerTry(node);
      }
      case 93 -> {
        if (!(node.value instanceof IAST)) {
          throw unsupported(node, "HYPR assertion has no expression");
        }
        // The asserted expression is evaluated first. The message text comes from left.value, and
        // the numeric operand comes from middle.value when it is a Number, otherwise 0.
        lowerExpression((IAST) node.value);
        emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.ASSERT,
            node.left == null ? "" : String.valueOf(node.left.value),
            node.middle != null && node.middle.value instanceof Number
                ? ((Number) node.middle.value).intValue() : 0));
      }
      case 30 -> {
        lowerWhile(node);
      }
      case 52 -> {
        lowerDoWhile(node);
      }
      case 31 -> {
        lowerUntil(node);
      }
      case 32 -> {
        lowerFor(node);
      }
      case 33 -> {
        lowerForTo(node);
      }
      case 61 -> {
        lowerEach(node);
      }
      case 85 -> {
        // beginLoop pushes a list onto breakJumps for each loop, so an empty deque means no
        // enclosing loop. A non-empty one sends the break to the innermost loop.
        if (breakJumps.isEmpty()) {
          throw unsupported(node, "Break appears outside a HYPR loop");
        }
        // The JUMP is emitted with operand 0, and endLoop patches it to the loop's exit offset.
        breakJumps.peek().add(
            emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0)));
      }
      case 84 -> {
        // A bare return pushes UNDEFINED, so RETURN always has a value to take.
        if (node.left == null) {
          emit(HYPR.HYPRInstruction.constant(ZPE.UNDEFINED));
        } else {
          lowerExpression(node.left);
        }
        // The check sits between the value and RETURN, so it applies to the value being returned.
        emitReturnTypeCheck();
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.RETURN));
      }
      case 127 -> {
        lowerPrint(node);
      }
      case 15 -> {
        lowerUnset(node);
      }
      case 3 -> {
        // A call used as a statement has its result discarded.
        lowerCall(node);
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
      }
      case 67 -> {
        lowerDot(node);
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
      }
      case 113 -> {
        lowerScopeResolution(node);
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
      }
      case 66 -> {
        lowerPropertyAccess(node);
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
      }
      case 71 -> {
        lowerLambdaCall(node);
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
      }
      case -14 -> {
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.BREAKPOINT));
      }
      // Several gotos to one label share a list. A goto naming a label that no statement carries
      // makes resolveLabelJumps throw.
      case -18 -> {
        // Label jumps are patched once all labels are known.
        labelJumps.computeIfAbsent(node.id, ignored -> new ArrayList<Integer>())
            .add(emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0)));
      }
      // A nested function used as a statement produces no closure either; lowerClosure runs only
      // when a function appears as an expression.
      case 12 -> {
        // Nested function definitions emit no instructions.
      }
      case -20 -> {
        // The whole node is registered with HYPRRuntimeBridge, and only the returned id goes into
        // the operand; the value left afterwards is popped.
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.RUNTIME_BLOCK,
            HYPRRuntimeBridge.register(node)));
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
      }
      case -19, -1, 19, 69, 74 -> {
        // These nodes emit no instructions.
      }
      default -> {
        // Any statement type not listed aborts lowering of the whole function.
        throw unsupported(node, "Unsupported HYPR statement");
      }
    }
  }

  /** Emits a dynamic return-type check when a function declares return types. */
  private void emitReturnTypeCheck() {
    // Without declared return types no check is emitted.
    if (returnTypes == null || returnTypes.length == 0) {
      return;
    }
    StringBuilder encodedTypes = new StringBuilder();
    // Each type byte becomes one char from 0 to 255. The & 0xFF keeps a negative byte such as -1
    // from sign-extending, so it maps to char 255.
    for (byte type : returnTypes) {
      encodedTypes.append((char) (type & 0xFF));
    }
    // The name joins the function name and the encoded types with a NUL separator. The operand is
    // 0 because all the data is in the name.
    emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CHECK_RETURN_TYPE,
        functionName + '\0' + encodedTypes, 0));
  }

  /** Resolves all forward and backward label references after lowering. */
  private void resolveLabelJumps() throws HYPR.HYPRUnsupportedNodeException {
    // Labels are function-wide: a goto can target any labelled statement lowered in this function,
    // before or after it and in any block. Labels inside a closure belong to that closure's
    // lowerer.
    for (Map.Entry<String, List<Integer>> entry : labelJumps.entrySet()) {
      Integer target = labels.get(entry.getKey());
      // An unknown label is reported by name only, because the goto node is no longer at hand
      // here.
      if (target == null) {
        throw new HYPR.HYPRUnsupportedNodeException(
            "HYPR label reference `" + entry.getKey() + "` does not exist.");
      }
      // Each pending goto is patched to the label's absolute offset.
      for (int jump : entry.getValue()) {
        patchJump(jump, target);
      }
    }
  }

  /** Lowers destructuring assignments into the listed variable targets. */
  private void lowerDestructuringAssignment(IAST assignment)
      throws HYPR.HYPRUnsupportedNodeException {
    // The value must be a node, because it is the expression that gets unpacked.
    if (!(assignment.value instanceof IAST)) {
      throw unsupported(assignment, "HYPR destructuring assignment has no value");
    }
    List<IAST> targets = new ArrayList<>();
    // All targets must be plain variables, and they are gathered in listed order before any code
    // is emitted.
    for (IAST target = assignment.left; target != null; target = target.next) {
      if (target.type != 4) {
        throw unsupported(target, "HYPR destructuring requires variable targets");
      }
      targets.add(target);
    }
    // The value is evaluated once, and UNPACK gets the target count, for example UNPACK 2 for a, b
    // = pair.
    lowerExpression((IAST) assignment.value);
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.UNPACK, targets.size()));
    // Targets are stored from last to first, so the value on top of the stack goes to the final
    // listed target and the deepest one to the first.
    for (int index = targets.size() - 1; index >= 0; index--) {
      emitVariableStore(targets.get(index).id, assignment);
    }
  }

  /** Stores the top of stack in the appropriate writable variable slot. */
  private void emitVariableStore(String identifier, IAST source)
      throws HYPR.HYPRUnsupportedNodeException {
    // Parameters are tried before locals, and locals before captured outer names. A name in none
    // of them aborts lowering.
    Integer argument = arguments.get(identifier);
    if (argument != null) {
      emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_ARGUMENT, argument));
      return;
    }
    Integer local = locals.get(identifier);
    if (local != null) {
      emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, local));
      return;
    }
    if (enclosingVariables.contains(identifier)) {
      emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.STORE_CAPTURE, identifier, 0));
      return;
    }
    throw unsupported(source, "HYPR could not resolve a destructuring target");
  }

  /** Lowers a try/catch block with an optional named exception variable. */
  private void lowerTry(IAST node) throws HYPR.HYPRUnsupportedNodeException {
    // TRY_START is emitted with a placeholder operand and patched to the first catch instruction
    // once the length of the try body is known.
    int tryStart = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.TRY_START, 0));
    lowerStatements(node.left);
    // When the try body completes normally, this jump skips the whole catch block.
    int skipCatch = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0));
    int catchStart = instructions.size();
    patchJump(tryStart, catchStart);
    // A null value means there is no catch variable. String.valueOf is needed because value is an
    // Object.
    String exceptionName =
        node.value == null ? "" : String.valueOf(node.value);
    // With no catch variable, the value on top of the stack at handler entry is popped. With one,
    // CATCH gets the slot that collectLocals allocated for that name.
    if (exceptionName.isEmpty()) {
      emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
    } else {
      Integer slot = locals.get(exceptionName);
      if (slot == null) {
        throw unsupported(node, "HYPR could not allocate the catch variable");
      }
      emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.CATCH, slot));
    }
    lowerStatements(node.middle);
    // After the handler the catch variable is set to UNDEFINED, so code after the try block does
    // not see the caught value in that slot.
    if (!exceptionName.isEmpty()) {
      emit(HYPR.HYPRInstruction.constant(ZPE.UNDEFINED));
      emit(HYPR.HYPRInstruction.withOperand(
          HYPR.HYPROpcode.STORE_LOCAL, locals.get(exceptionName)));
    }
    // The normal path and the end of the handler both arrive at this offset.
    patchJump(skipCatch, instructions.size());
  }

  /** Lowers an initialising let declaration. */
  private void lowerLocalDeclaration(IAST declaration)
      throws HYPR.HYPRUnsupportedNodeException {
    // Only a let with a plain variable name and an initial value expression is lowered.
    if (declaration.middle == null || declaration.middle.type != 4
        || !(declaration.value instanceof IAST)) {
      throw unsupported(declaration, "HYPR let requires a simple local variable");
    }
    // collectLocals allocates a slot for every let of a non-parameter name, so a null slot here
    // means the name is a parameter.
    Integer slot = locals.get(declaration.middle.id);
    if (slot == null) {
      throw unsupported(declaration, "HYPR could not allocate the let variable");
    }
    // Evaluate, check the declared type, then store: the check sits between evaluation and the
    // store.
    lowerExpression((IAST) declaration.value);
    emitDeclaredTypeCheck(declaration);
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, slot));
  }

  /**
   * Lowers a simple local assignment.
   *
   * @param assignment assignment
   */
  private void lowerAssignment(IAST assignment) throws HYPR.HYPRUnsupportedNodeException {
    // Property targets (66) and index targets (88) are routed off before the plain-variable
    // checks.
    if (assignment.middle != null && assignment.middle.type == 66) {
      lowerPropertyAssignment(assignment);
      return;
    }
    if (assignment.middle != null && assignment.middle.type == 88) {
      lowerIndexAssignment(assignment);
      return;
    }
    if (assignment.middle == null || assignment.middle.type != 4) {
      throw unsupported(assignment, "HYPR supports simple local assignments only");
    }
    String identifier = assignment.middle.id;
    // Lookup order is local, then parameter, then captured outer name. A typed assignment to an
    // outer name always has a local slot from collectLocals, so it never reaches the capture path.
    Integer slot = locals.get(identifier);
    if (slot == null) {
      Integer argument = arguments.get(identifier);
      if (argument == null) {
        // Writes to outer names skip emitDeclaredTypeCheck and go straight through STORE_CAPTURE.
        if (enclosingVariables.contains(identifier)) {
          if (!(assignment.value instanceof IAST)) {
            throw unsupported(assignment, "Assignment has no expression");
          }
          lowerExpression((IAST) assignment.value);
          emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.STORE_CAPTURE, identifier, 0));
          return;
        }
        throw unsupported(assignment, "HYPR does not assign directly to outer variables");
      }
      if (!(assignment.value instanceof IAST)) {
        throw unsupported(assignment, "Assignment has no expression");
      }
      lowerExpression((IAST) assignment.value);
      // A typed assignment to a parameter is checked before STORE_ARGUMENT, in the same way as a
      // local.
      emitDeclaredTypeCheck(assignment);
      emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_ARGUMENT, argument));
      return;
    }
    if (!(assignment.value instanceof IAST)) {
      throw unsupported(assignment, "Assignment has no expression");
    }
    lowerExpression((IAST) assignment.value);
    emitDeclaredTypeCheck(assignment);
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, slot));
  }

  /** Emits a runtime type check when an assignment declares a variable type. */
  private void emitDeclaredTypeCheck(IAST assignment) {
    // A typed assignment carries its type in a left node of type 62. Its numeric value is the
    // expected type code and its id an optional type name; any other left node emits no check.
    if (assignment.left != null && assignment.left.type == 62
        && assignment.left.value instanceof Number) {
      emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CHECK_TYPE,
          assignment.left.id == null ? "" : assignment.left.id,
          ((Number) assignment.left.value).intValue()));
    }
  }

  /**
   * Lowers a compound assignment.
   *
   * @param assignment assignment
   * @param opcode operation to perform
   */
  private void lowerNumericAssignment(IAST assignment, HYPR.HYPROpcode opcode)
      throws HYPR.HYPRUnsupportedNodeException {
    // An index target with both a collection and an index expression is written back with one
    // evaluation of each.
    if (assignment.left != null && assignment.left.type == 88
        && assignment.left.left != null && assignment.left.value instanceof IAST
        && assignment.value instanceof IAST) {
      lowerIndexedCompoundAssignment(assignment.left, (IAST) assignment.value, opcode);
      return;
    }
    // A property target is handled the same way, with the object evaluated once.
    if (assignment.left != null && assignment.left.type == 66
        && assignment.left.left != null && assignment.left.value instanceof IAST
        && assignment.value instanceof IAST) {
      lowerPropertyCompoundAssignment(assignment.left, (IAST) assignment.value, opcode);
      return;
    }
    // Anything else must be a plain variable with a value expression.
    if (assignment.left == null || assignment.left.type != 4
        || !(assignment.value instanceof IAST)) {
      throw unsupported(assignment, "HYPR compound assignment currently requires a local variable");
    }
    // Parameters have no local slot, so x += 1 on a parameter x is rejected here.
    Integer slot = locals.get(assignment.left.id);
    if (slot == null) {
      throw unsupported(assignment, "HYPR compound assignment requires a local variable");
    }
    // For x += 2 with x in slot 3 this emits LOAD_LOCAL 3, the constant 2, ADD and STORE_LOCAL 3.
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, slot));
    lowerExpression((IAST) assignment.value);
    emit(HYPR.HYPRInstruction.of(opcode));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, slot));
  }

  /** Lowers {@code collection[index] op= value} with one index evaluation. */
  private void lowerIndexedCompoundAssignment(IAST target, IAST value, HYPR.HYPROpcode opcode)
      throws HYPR.HYPRUnsupportedNodeException {
    // All three slots are allocated up front. Collection and index are evaluated once and then
    // loaded twice, once for the read and once for the write.
    int parentSlot = allocateSyntheticLocal("$hypr_chain_parent_");
    int indexSlot = allocateSyntheticLocal("$hypr_chain_index_");
    int valueSlot = allocateSyntheticLocal("$hypr_chain_value_");
    lowerExpression(target.left);
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, parentSlot));
    // For a[i()] += 1 the call i() runs only once, though both GET_INDEX and SET_INDEX use its
    // value.
    lowerExpression((IAST) target.value);
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, indexSlot));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, parentSlot));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, indexSlot));
    emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.GET_INDEX));
    lowerExpression(value);
    emit(HYPR.HYPRInstruction.of(opcode));
    // The combined value is parked so the stack can be rebuilt as collection, index, value for
    // SET_INDEX.
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, valueSlot));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, parentSlot));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, indexSlot));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, valueSlot));
    emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.SET_INDEX));
    emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
  }

  /** Lowers {@code object.property op= value} with one target evaluation. */
  private void lowerPropertyCompoundAssignment(IAST target, IAST value, HYPR.HYPROpcode opcode)
      throws HYPR.HYPRUnsupportedNodeException {
    // Same instruction shape as lowerPropertyChainCompoundAssignment, but target and value come
    // from the fields of one compound-assignment node instead of parser siblings.
    IAST property = (IAST) target.value;
    int parentSlot = allocateSyntheticLocal("$hypr_property_parent_");
    int valueSlot = allocateSyntheticLocal("$hypr_property_value_");
    lowerExpression(target.left);
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, parentSlot));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, parentSlot));
    emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.GET_PROPERTY, propertyName(property), 0));
    lowerExpression(value);
    emit(HYPR.HYPRInstruction.of(opcode));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, valueSlot));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, parentSlot));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, valueSlot));
    emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.SET_PROPERTY, propertyName(property), 0));
    emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
  }

  /** Lowers {@code collection[index] = value} as a direct indexed store. */
  private void lowerIndexAssignment(IAST assignment) throws HYPR.HYPRUnsupportedNodeException {
    // Here the collection is in target.left and the index in target.value; for a[i] = v the stack
    // holds a, i and v when SET_INDEX runs.
    IAST target = assignment.middle;
    if (target.left == null || !(target.value instanceof IAST)
        || !(assignment.value instanceof IAST)) {
      throw unsupported(assignment, "HYPR index assignment requires a collection and index");
    }
    lowerExpression(target.left);
    lowerExpression((IAST) target.value);
    lowerExpression((IAST) assignment.value);
    emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.SET_INDEX));
    // The POP discards what SET_INDEX leaves.
    emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
  }

  /** Lowers {@code object.property = value} as a direct property store. */
  private void lowerPropertyAssignment(IAST assignment)
      throws HYPR.HYPRUnsupportedNodeException {
    // For a property target the object is in middle and the property in value, unlike the index
    // form, which uses left.
    IAST target = assignment.middle;
    if (target.middle == null || !(target.value instanceof IAST)
        || !(assignment.value instanceof IAST)) {
      throw unsupported(assignment, "Incomplete HYPR property assignment");
    }
    IAST property = (IAST) target.value;
    lowerExpression(target.middle);
    lowerExpression((IAST) assignment.value);
    emit(HYPR.HYPRInstruction.named(
        HYPR.HYPROpcode.SET_PROPERTY, propertyName(property), 0));
    emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
  }

  /** Lowers a top-tested while loop. */
  private void lowerWhile(IAST loop) throws HYPR.HYPRUnsupportedNodeException {
    if (!(loop.value instanceof IAST)) {
      throw unsupported(loop, "While loop has no condition");
    }
    // The back jump targets the first instruction of the condition, so the condition is
    // re-evaluated on each pass.
    int loopStart = instructions.size();
    lowerExpression((IAST) loop.value);
    // The exit jump is emitted with 0 and patched once the loop end is known.
    int exitJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
    beginLoop();
    lowerStatements(loop.left);
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, loopStart));
    // The layout is condition, JUMP_IF_FALSE end, body, JUMP start. loopEnd is the first
    // instruction after the loop, and both the false branch and each break land there.
    int loopEnd = instructions.size();
    patchJump(exitJump, loopEnd);
    endLoop(loopEnd);
  }

  /** Lowers a bottom-tested do-while loop. */
  private void lowerDoWhile(IAST loop) throws HYPR.HYPRUnsupportedNodeException {
    if (!(loop.value instanceof IAST)) {
      throw unsupported(loop, "Do-while loop has no condition");
    }
    // The body comes before the condition, so it runs at least once. A true condition falls
    // through the conditional jump to the back jump.
    int loopStart = instructions.size();
    beginLoop();
    lowerStatements(loop.left);
    lowerExpression((IAST) loop.value);
    int exitJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, loopStart));
    int loopEnd = instructions.size();
    patchJump(exitJump, loopEnd);
    endLoop(loopEnd);
  }

  /** Lowers an until loop. */
  private void lowerUntil(IAST loop) throws HYPR.HYPRUnsupportedNodeException {
    if (!(loop.value instanceof IAST)) {
      throw unsupported(loop, "Until loop has no condition");
    }
    // Until loops while its condition is false: a false result jumps into the body and a true one
    // takes the exit jump. For until n > 3 starting at n = 0, the body runs.
    int conditionStart = instructions.size();
    lowerExpression((IAST) loop.value);
    int bodyJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
    int exitJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0));
    patchJump(bodyJump, instructions.size());
    beginLoop();
    lowerStatements(loop.left);
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, conditionStart));
    int loopEnd = instructions.size();
    patchJump(exitJump, loopEnd);
    endLoop(loopEnd);
  }

  /** Lowers a numeric counted for loop. */
  private void lowerFor(IAST loop) throws HYPR.HYPRUnsupportedNodeException {
    // A counted loop needs an initialiser in middle.left, a mutation in middle.value and a
    // condition in value.
    if (loop.middle == null || loop.middle.left == null || !(loop.middle.value instanceof IAST)
        || !(loop.value instanceof IAST)) {
      throw unsupported(loop, "Incomplete counted for loop");
    }
    // The initialiser is lowered once, before conditionStart, so it does not run again on later
    // passes.
    lowerStatement(loop.middle.left);
    int conditionStart = instructions.size();
    lowerExpression((IAST) loop.value);
    int exitJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
    beginLoop();
    // The body starts at the node after loop.left; loop.left itself is not lowered.
    lowerStatements(loop.left == null ? null : loop.left.next);
    // The mutation runs after the body and before the jump back. A break skips it by jumping
    // straight to loopEnd.
    lowerMutationExpression((IAST) loop.middle.value);
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, conditionStart));
    int loopEnd = instructions.size();
    patchJump(exitJump, loopEnd);
    endLoop(loopEnd);
  }

  /**
   * Lowers a comparison-controlled numeric for-to loop. The loop direction is
   * selected before the first iteration.
   */
  private void lowerForTo(IAST loop) throws HYPR.HYPRUnsupportedNodeException {
    // A for-to loop needs an initialiser in middle.left and a limit expression in the value of
    // loop.value.
    if (loop.middle == null || loop.middle.left == null || !(loop.value instanceof IAST)
        || !(((IAST) loop.value).value instanceof IAST)) {
      throw unsupported(loop, "Incomplete for-to loop");
    }
    IAST initialiser = loop.middle.left;
    // Only a simple variable can be the loop variable, because it is remapped by name to a fresh
    // slot.
    if (initialiser.middle == null || initialiser.middle.type != 4) {
      throw unsupported(loop, "HYPR for-to requires a simple loop variable");
    }
    String loopIdentifier = initialiser.middle.id;
    // The loop variable gets a fresh slot for the duration of the loop; any earlier mapping is
    // remembered and restored afterwards. A parameter of the same name is hidden meanwhile, as
    // reads look up arguments before locals.
    Integer outerLoopSlot = locals.get(loopIdentifier);
    Integer outerArgument = arguments.remove(loopIdentifier);
    // The synthetic name includes the variable name and the map size, for example $hypr_for_i_5.
    // The plain name is then mapped to the same slot.
    int loopSlot = allocateSyntheticLocal("$hypr_for_" + loopIdentifier + '_');
    locals.put(loopIdentifier, loopSlot);
    // The limit and the direction get their own slots, so the limit expression is evaluated only
    // once, before the first pass.
    int limitSlot = allocateSyntheticLocal("$hypr_limit");
    int ascendingSlot = allocateSyntheticLocal("$hypr_ascending");
    // With the name remapped, lowering the initialiser as an assignment statement stores the start
    // value into the loop slot.
    lowerStatement(initialiser);
    lowerExpression((IAST) ((IAST) loop.value).value);
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, limitSlot));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, loopSlot));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, limitSlot));
    // The direction is fixed once from start < limit: for i = 0 to 3 ascending is true, while for
    // i = 3 to 0 and for equal bounds it is false.
    emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.LESS_THAN));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, ascendingSlot));

    int conditionStart = instructions.size();
    // Each pass tests the stored direction, then compares with LESS_THAN when ascending or
    // GREATER_THAN when descending, so the limit itself is excluded. 0 to 3 runs i = 0, 1, 2; 3 to
    // 0 runs 3, 2, 1; equal bounds run the body zero times.
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, ascendingSlot));
    int descendingJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, loopSlot));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, limitSlot));
    emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.LESS_THAN));
    int ascendingExit = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
    // The ascending path jumps over the descending test straight into the body.
    int bodyJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0));
    patchJump(descendingJump, instructions.size());
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, loopSlot));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, limitSlot));
    emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.GREATER_THAN));
    int descendingExit = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
    patchJump(bodyJump, instructions.size());

    // Breaks in the body go to loopEnd and skip the step.
    beginLoop();
    lowerStatements(loop.left == null ? null : loop.left.next);
    // The step pushes the loop value and 1, then the direction flag. The conditional jump consumes
    // the flag, leaving both operands for whichever of ADD or SUBTRACT runs, so the variable moves
    // by 1 toward the limit.
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, loopSlot));
    emit(HYPR.HYPRInstruction.constant(new ZPENumber(1)));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, ascendingSlot));
    int decrementJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
    emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.ADD));
    int storeJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0));
    patchJump(decrementJump, instructions.size());
    emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.SUBTRACT));
    patchJump(storeJump, instructions.size());
    // Both step paths meet at the store back into the loop slot, then jump back to the direction
    // test.
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, loopSlot));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, conditionStart));
    int loopEnd = instructions.size();
    // Both comparison exits land after the loop.
    patchJump(ascendingExit, loopEnd);
    patchJump(descendingExit, loopEnd);
    endLoop(loopEnd);
    // Restoring the mapping means code after the loop does not see the synthetic slot; if the name
    // was not a local before, its entry is renamed in place rather than removed, so the entries
    // after it keep their slot positions and the local count still covers every slot used.
    if (outerLoopSlot == null) {
      Map<String, Integer> slots = new LinkedHashMap<>(locals);
      locals.clear();
      slots.forEach((name, slot) -> locals.put(
          name.equals(loopIdentifier) ? "$hypr_for_end_" + locals.size() : name, slot));
    } else {
      locals.put(loopIdentifier, outerLoopSlot);
    }
    // The hidden parameter mapping is put back, so code after the loop resolves the name to the
    // parameter again.
    if (outerArgument != null) {
      arguments.put(loopIdentifier, outerArgument);
    }
  }

  /** Lowers a for-each loop over the values of an iterable. */
  private void lowerEach(IAST loop) throws HYPR.HYPRUnsupportedNodeException {
    // A for-each needs an iterable in left.left and an item name in left.middle.
    if (loop.left == null || loop.left.left == null || loop.left.middle == null) {
      throw unsupported(loop, "Incomplete HYPR for-each loop");
    }
    // The item name is found by the same value-over-id rule that collectLocals used when it
    // allocated the slot.
    String identifier = loop.left.middle.value == null ? loop.left.middle.id
        : String.valueOf(loop.left.middle.value);
    Integer itemSlot = locals.get(identifier);
    if (itemSlot == null) {
      throw unsupported(loop, "HYPR for-each item is not local");
    }
    // items holds the element list and index the position. Both are synthetic, so each for-each
    // lowered gets two new slots.
    int itemsSlot = allocateSyntheticLocal("$hypr_each_items");
    int indexSlot = allocateSyntheticLocal("$hypr_each_index");
    lowerExpression(loop.left.left);
    // The iterable is converted by the runtime call $hypr_iterable_values with one argument. The
    // result is stored once, so its length can be read again on each pass.
    emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CALL, "$hypr_iterable_values", 1));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, itemsSlot));
    // Iteration starts at index 0 and stops when index reaches list_get_length(items), so an empty
    // list runs the body zero times.
    emit(HYPR.HYPRInstruction.constant(new ZPENumber(0)));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, indexSlot));
    int conditionStart = instructions.size();
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, indexSlot));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, itemsSlot));
    emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CALL, "list_get_length", 1));
    emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.LESS_THAN));
    int exitJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
    // The current element is copied into the item slot before the body runs.
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, itemsSlot));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, indexSlot));
    emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.GET_INDEX));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, itemSlot));
    // beginLoop comes after the element fetch. A break in the body jumps to loopEnd and skips the
    // index increment.
    beginLoop();
    lowerStatements(loop.middle);
    // The index is incremented by 1 before the jump back to the length test.
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, indexSlot));
    emit(HYPR.HYPRInstruction.constant(new ZPENumber(1)));
    emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.ADD));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, indexSlot));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, conditionStart));
    int loopEnd = instructions.size();
    patchJump(exitJump, loopEnd);
    endLoop(loopEnd);
  }

  /** Lowers the mutation expression used by a counted for loop. */
  private void lowerMutationExpression(IAST expression)
      throws HYPR.HYPRUnsupportedNodeException {
    // Wrapper nodes around the mutation are skipped first. Null results only from a null input.
    IAST mutation = unwrapExpression(expression);
    if (mutation == null) {
      throw unsupported(expression, "Empty loop mutation");
    }
    lowerMutation(mutation);
  }

  /** Lowers an increment or decrement of a local variable. */
  private void lowerMutation(IAST mutation) throws HYPR.HYPRUnsupportedNodeException {
    // Types 44 and 45 increment and types 46 and 47 decrement; any other type is rejected below.
    boolean increment = mutation.type == 44
        || mutation.type == 45;
    boolean decrement = mutation.type == 46
        || mutation.type == 47;
    // Only a plain variable operand is accepted.
    if (!increment && !decrement || mutation.left == null
        || mutation.left.type != 4) {
      throw unsupported(mutation, "Unsupported HYPR loop mutation");
    }
    // Only locals are looked up, so x++ on a parameter or on a captured outer name is rejected.
    Integer slot = locals.get(mutation.left.id);
    if (slot == null) {
      throw unsupported(mutation, "HYPR mutation requires a local variable");
    }
    // The result is stored back and nothing is left on the stack, so the same code serves as a
    // statement and as a for-loop step.
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, slot));
    emit(HYPR.HYPRInstruction.constant(new ZPENumber(1)));
    emit(HYPR.HYPRInstruction.of(increment ? HYPR.HYPROpcode.ADD : HYPR.HYPROpcode.SUBTRACT));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, slot));
  }

  /** Creates an internal local slot for synthesised values. */
  private int allocateSyntheticLocal(String prefix) {
    // The slot equals the current map size and the name carries that number, for example
    // $hypr_limit7, so each call adds a new entry and slots are never reused within a function.
    String name = prefix + locals.size();
    int slot = locals.size();
    locals.put(name, slot);
    return slot;
  }

  /** Starts recording break jumps for the current loop. */
  private void beginLoop() {
    // Each loop gets its own list on the stack, so nested loops keep their breaks apart.
    breakJumps.push(new ArrayList<Integer>());
  }

  /** Patches pending break jumps to the supplied loop exit. */
  private void endLoop(int target) {
    // pop removes the innermost list, so each call must pair with one earlier beginLoop;
    // ArrayDeque.pop throws on an empty deque.
    for (int jump : breakJumps.pop()) {
      patchJump(jump, target);
    }
  }

  /**
   * Lowers an if, elif, and else chain.
   *
   * @param conditional conditional statement
   */
  private void lowerIf(IAST conditional) throws HYPR.HYPRUnsupportedNodeException {
    if (!(conditional.value instanceof IAST)) {
      throw unsupported(conditional, "If statement has no condition");
    }
    List<Integer> endJumps = new ArrayList<>();
    lowerExpression((IAST) conditional.value);
    // The false jump is patched to the next branch's condition, or to the end when no branch
    // follows.
    int nextBranch = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
    lowerStatements(conditional.left);
    // Each branch body, including the first, ends with a jump to the common end, and these jumps
    // are patched once all branches are laid out.
    endJumps.add(emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0)));
    patchJump(nextBranch, instructions.size());
    // Else-if branches (23) and an else (22) hang off middle as a chain linked through next.
    for (IAST branch = conditional.middle; branch != null; branch = branch.next) {
      if (branch.type == 23) {
        if (!(branch.value instanceof IAST)) {
          throw unsupported(branch, "Else-if branch has no condition");
        }
        lowerExpression((IAST) branch.value);
        nextBranch = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
        lowerStatements(branch.left);
        endJumps.add(emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0)));
        patchJump(nextBranch, instructions.size());
      } else {
        // An else is lowered and ends the chain. A node that is neither 23 nor 22 also ends it,
        // without being lowered.
        if (branch.type == 22) {
          lowerStatements(branch.left);
        }
        break;
      }
    }
    int end = instructions.size();
    for (int jump : endJumps) {
      patchJump(jump, end);
    }
  }

  /**
   * Lowers a special switch/when construct by comparing its operand to each label.
   *
   * @param when special statement
   */
  private void lowerWhen(IAST when) throws HYPR.HYPRUnsupportedNodeException {
    // The selector gets a synthetic slot, so it is evaluated once and compared with each label.
    int selectorSlot = allocateSyntheticLocal("$hypr_when_");
    // The selector is the variable named by when.id, read by name through parameters, locals or
    // captures.
    lowerVariableByName(when.id);
    // The selector is concatenated with an empty string once, so it can be compared with the
    // labels, which are compiled as string constants.
    emit(HYPR.HYPRInstruction.constant(new ZPEString("")));
    emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.CONCATENATE));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, selectorSlot));
    List<Integer> endJumps = new ArrayList<>();
    for (IAST branch = when.value instanceof IAST ? (IAST) when.value : null; branch != null;
        branch = branch.next) {
      // Only type 25 branches are allowed; anything else aborts lowering.
      if (branch.type != 25) {
        throw unsupported(branch, "Unsupported HYPR when branch");
      }
      emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, selectorSlot));
      emit(HYPR.HYPRInstruction.constant(new ZPEString(String.valueOf(branch.value))));
      emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.EQUAL));
      // A failed comparison jumps to the next branch's test. A match runs its body and jumps to
      // the end, so control never falls from one branch into the next.
      int nextBranch = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
      lowerStatements(branch.left);
      endJumps.add(emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0)));
      patchJump(nextBranch, instructions.size());
    }
    // middle holds the default statements. They are reached only when no label matched, because
    // matched branches jump past them.
    lowerStatements(when.middle);
    int end = instructions.size();
    for (int jump : endJumps) {
      patchJump(jump, end);
    }
  }

  /** Lowers a match expression by comparing the comparator with each branch. */
  private void lowerMatch(IAST match) throws HYPR.HYPRUnsupportedNodeException {
    if (!(match.value instanceof IAST)) {
      throw unsupported(match, "Match expression has no comparator");
    }
    // The comparator is evaluated once into a synthetic slot and reloaded for each branch.
    int comparatorSlot = allocateSyntheticLocal("$hypr_match_");
    lowerExpression((IAST) match.value);
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, comparatorSlot));
    List<Integer> endJumps = new ArrayList<>();
    // Each branch compares the comparator with its left expression and, on equality, evaluates
    // middle as the result. Each path ends with one value on the stack.
    for (IAST branch = match.left; branch != null; branch = branch.next) {
      if (branch.left == null || branch.middle == null) {
        throw unsupported(branch, "Incomplete HYPR match branch");
      }
      emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, comparatorSlot));
      lowerExpression(branch.left);
      emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.EQUAL));
      int nextBranch = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
      lowerExpression(branch.middle);
      endJumps.add(emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0)));
      patchJump(nextBranch, instructions.size());
    }
    // With no default arm the expression yields a null constant.
    if (match.middle != null && match.middle.left != null) {
      lowerExpression(match.middle.left);
    } else {
      emit(HYPR.HYPRInstruction.constant(null));
    }
    int end = instructions.size();
    for (int jump : endJumps) {
      patchJump(jump, end);
    }
  }

  /** Loads a variable represented by a textual reference. */
  private void lowerVariableByName(String name) {
    // Unlike lowerVariable there is no $-prefixed fallback; a name found in neither map is loaded
    // with LOAD_CAPTURE.
    Integer argument = arguments.get(name);
    if (argument != null) {
      emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_ARGUMENT, argument));
      return;
    }
    Integer local = locals.get(name);
    if (local != null) {
      emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, local));
      return;
    }
    emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.LOAD_CAPTURE, name, 0));
  }

  /** Lowers print with all of its arguments on the stack. */
  private void lowerPrint(IAST print) throws HYPR.HYPRUnsupportedNodeException {
    // Arguments are pushed left to right, and PRINT gets their count, so print(a, b) becomes a, b,
    // PRINT 2.
    int argumentCount = 0;
    for (IAST argument = print.left; argument != null; argument = argument.next) {
      lowerExpression(argument);
      argumentCount++;
    }
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.PRINT, argumentCount));
  }

  /**
   * Lowers an expression that is guaranteed to leave one value on the stack.
   *
   * @param expression expression AST
   */
  private void lowerExpression(IAST expression) throws HYPR.HYPRUnsupportedNodeException {
    // The conditional form is checked before unwrapping, because unwrapExpression would step past
    // the wrapper into its value and lose the branches held in left.
    if ((expression.type == -9 || expression.type == -8)
        && expression.left != null && expression.left.type == 73
        && expression.value instanceof IAST) {
      // The condition is value, left.left is the true result and left.middle the false one, so a ?
      // b : c becomes a, JUMP_IF_FALSE, b, JUMP end, c.
      lowerExpression((IAST) expression.value);
      int falseJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
      lowerExpression(expression.left.left);
      int endJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0));
      patchJump(falseJump, instructions.size());
      lowerExpression(expression.left.middle);
      patchJump(endJump, instructions.size());
      return;
    }
    // Wrappers are removed so the switch sees the real expression node.
    IAST node = unwrapExpression(expression);
    if (node == null) {
      throw unsupported(expression, "Empty HYPR expression");
    }
    switch (node.type) {
      case 4, 87 -> lowerVariable(node);
      // Both numeric literal types are built from the node's value cast to Number.
      case 5, 6 -> {
        emit(HYPR.HYPRInstruction.constant(new ZPENumber((Number) node.value)));
      }
      case 8 ->
          emit(HYPR.HYPRInstruction.constant(new ZPEString(String.valueOf(node.value))));
      // Boolean literals are parsed from their text, so any text other than true, in any letter
      // case, gives false.
      case 7 -> {
        emit(HYPR.HYPRInstruction.constant(
            new ZPEBoolean(Boolean.parseBoolean(String.valueOf(node.value)))));
      }
      // A type expression evaluates its operand and calls the runtime function type with one
      // argument.
      case -15 -> {
        if (!(node.value instanceof IAST)) {
          throw unsupported(node, "Incomplete HYPR type expression");
        }
        lowerExpression((IAST) node.value);
        emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CALL, "type", 1));
      }
      case -3 -> {
        emit(HYPR.HYPRInstruction.constant(ZPE.UNDEFINED));
      }
      case -4 -> emit(HYPR.HYPRInstruction.constant(null));
      // this is read through the zero-argument runtime call $hypr_this.
      case 70 -> emit(HYPR.HYPRInstruction.named(
          HYPR.HYPROpcode.CALL, "$hypr_this", 0));
      // count and empty each evaluate one operand and call the runtime function of that name with
      // one argument.
      case 95 -> {
        if (node.left == null) {
          throw unsupported(node, "Incomplete HYPR count expression");
        }
        lowerExpression(node.left);
        emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CALL, "count", 1));
      }
      case 13 -> {
        if (node.left == null) {
          throw unsupported(node, "Incomplete HYPR empty expression");
        }
        lowerExpression(node.left);
        emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CALL, "empty", 1));
      }
      case 14 -> lowerIsSet(node);
      // A function reference becomes a zero-argument call whose name carries the function id.
      case 124 -> emit(HYPR.HYPRInstruction.named(
          HYPR.HYPROpcode.CALL, "$hypr_function_ref_" + node.id, 0));
      // Arithmetic, concatenation and comparison all go through lowerBinary. Types 34 and 40 both
      // give EQUAL, and types 35 and 41 both give NOT_EQUAL.
      case 55 -> lowerBinary(node, HYPR.HYPROpcode.ADD);
      case 57 -> lowerBinary(node, HYPR.HYPROpcode.SUBTRACT);
      case 56 -> lowerBinary(node, HYPR.HYPROpcode.MULTIPLY);
      case 58 -> lowerBinary(node, HYPR.HYPROpcode.DIVIDE);
      case 59 -> lowerBinary(node, HYPR.HYPROpcode.MODULO);
      case 60 -> lowerBinary(node, HYPR.HYPROpcode.POWER);
      case 77 -> lowerBinary(node, HYPR.HYPROpcode.CONCATENATE);
      case 34, 40 ->
          lowerBinary(node, HYPR.HYPROpcode.EQUAL);
      case 35, 41 ->
          lowerBinary(node, HYPR.HYPROpcode.NOT_EQUAL);
      case 36 -> lowerBinary(node, HYPR.HYPROpcode.GREATER_THAN);
      case 37 -> lowerBinary(node, HYPR.HYPROpcode.LESS_THAN);
      case 38 ->
          lowerBinary(node, HYPR.HYPROpcode.GREATER_THAN_OR_EQUAL);
      case 39 ->
          lowerBinary(node, HYPR.HYPROpcode.LESS_THAN_OR_EQUAL);
      case 91 -> lowerNegative(node);
      case 86 -> lowerNegation(node);
      // The boolean flag selects and (42) or or (43) in lowerLogical.
      case 42 -> lowerLogical(node, true);
      case 43 -> lowerLogical(node, false);
      case 18 -> {
        if (!(node.value instanceof IAST)) {
          throw unsupported(node, "Incomplete parenthesised HYPR expression");
        }
        lowerExpression((IAST) node.value);
      }
      case 3 -> lowerCall(node);
      case 113 -> lowerScopeResolution(node);
      case 101 -> lowerMatch(node);
      case 65 -> lowerNew(node);
      case 9 -> lowerObject(node);
      case 12 -> lowerClosure(node);
      case 71 -> lowerLambdaCall(node);
      case 10 -> lowerCollection(node, HYPR.HYPROpcode.CREATE_LIST);
      case 11 -> lowerCollection(node, HYPR.HYPROpcode.CREATE_MAP);
      case 90 -> lowerTuple(node);
      // A standalone index accessor pushes the collection and the index, and GET_INDEX replaces
      // them with the element.
      case 88 -> {
        if (node.left == null || !(node.value instanceof IAST)) {
          throw unsupported(node, "Incomplete HYPR index accessor");
        }
        lowerExpression(node.left);
        lowerExpression((IAST) node.value);
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.GET_INDEX));
      }
      case 67 -> lowerDot(node);
      case 66 -> lowerPropertyAccess(node);
      default -> throw unsupported(node, "Unsupported HYPR expression");
    }
  }

  /** Lowers an arrow function or closure into a creation opcode and capture values. */
  private void lowerClosure(IAST function) throws HYPR.HYPRUnsupportedNodeException {
    // The closure may capture any name visible here: the outer captures, the parameters and all
    // locals. Every body local is included, since collectLocals ran before lowering.
    Set<String> visibleVariables = new LinkedHashSet<String>(enclosingVariables);
    visibleVariables.addAll(arguments.keySet());
    visibleVariables.addAll(locals.keySet());
    // A fresh lowerer builds the closure's plan, so its slots, labels and jumps are independent of
    // this function's.
    HYPR.HYPRExecutionPlan closurePlan =
        new HYPRIASTLowerer(visibleVariables).lowerFunction(function);
    LinkedHashSet<String> captures = new LinkedHashSet<String>();
    // The capture list holds each name the closure loads or stores as a capture, without
    // duplicates, in order of first use. Only the top level of the plan is scanned; an inner
    // closure's captures appear there as LOAD_CAPTURE when that inner closure is built.
    for (HYPR.HYPRInstruction instruction : closurePlan.instructions()) {
      if (instruction.opcode() != HYPR.HYPROpcode.LOAD_CAPTURE
          && instruction.opcode() != HYPR.HYPROpcode.STORE_CAPTURE) {
        continue;
      }
      captures.add(instruction.name());
    }
    // Current values are pushed in capture-list order, the same order as the names registered with
    // the plan. A name this function does not own is itself loaded as a capture, which passes it
    // up another level.
    for (String capture : captures) {
      lowerVariableByName(capture);
    }
    // The registry id is the only operand of CREATE_CLOSURE; the plan and capture names are
    // reached through it.
    int definitionId = HYPRLambdaRegistry.register(
        closurePlan, new ArrayList<String>(captures));
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.CREATE_CLOSURE, definitionId));
  }

  /** Lowers a closure call, pushing the target before its arguments. */
  private void lowerLambdaCall(IAST call) throws HYPR.HYPRUnsupportedNodeException {
    if (call.left == null) {
      throw unsupported(call, "Incomplete HYPR lambda call");
    }
    // The callee is pushed before its arguments, and CALL_CLOSURE gets only the argument count, so
    // f(1, 2) becomes f, 1, 2, CALL_CLOSURE 2.
    lowerExpression(call.left);
    int argumentCount = 0;
    if (call.value instanceof IAST) {
      for (IAST argument = (IAST) call.value; argument != null; argument = argument.next) {
        // Type -6 entries are skipped and not counted.
        if (argument.type == -6) {
          continue;
        }
        lowerExpression(argument);
        argumentCount++;
      }
    }
    emit(HYPR.HYPRInstruction.withOperand(
        HYPR.HYPROpcode.CALL_CLOSURE, argumentCount));
  }

  /** Lowers an array or map literal after all child values are on the stack. */
  private void lowerCollection(IAST collection, HYPR.HYPROpcode opcode)
      throws HYPR.HYPRUnsupportedNodeException {
    int valueCount = 0;
    if (collection.value instanceof IAST) {
      for (IAST value = (IAST) collection.value; value != null; value = value.next) {
        IAST actual = unwrapExpression(value);
        // Entries of types 19, 20 and -1 are skipped and not counted, so the operand equals the
        // number of values pushed; three elements give CREATE_LIST 3.
        if (actual == null || actual.type == 19
            || actual.type == 20 || actual.type == -1) {
          continue;
        }
        lowerExpression(value);
        valueCount++;
      }
    }
    emit(HYPR.HYPRInstruction.withOperand(opcode, valueCount));
  }

  /** Lowers tuple construction or whole-tuple mutation. */
  private void lowerTuple(IAST tuple) throws HYPR.HYPRUnsupportedNodeException {
    // A tuple with a type list in left pushes no values. Its types are encoded one char per type
    // code, masked to 0 to 255 as for return types, and sent as the instruction name.
    if (tuple.left != null) {
      StringBuilder types = new StringBuilder();
      for (IAST type = tuple.left; type != null; type = type.next) {
        types.append((char) (type.type & 0xFF));
      }
      emit(HYPR.HYPRInstruction.named(
          HYPR.HYPROpcode.CREATE_TUPLE, types.toString(), 0));
      return;
    }
    // Without a type list, the node must name an existing tuple in id and carry new values in
    // middle.
    if (tuple.middle == null || tuple.id == null || tuple.id.isEmpty()) {
      throw unsupported(tuple, "Incomplete HYPR tuple expression");
    }
    // The tuple is loaded by name, then each new value from middle in order, and SET_TUPLE gets
    // the value count.
    lowerVariableByName(tuple.id);
    int valueCount = 0;
    for (IAST value = tuple.middle; value != null; value = value.next) {
      lowerExpression(value);
      valueCount++;
    }
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.SET_TUPLE, valueCount));
  }

  /** Lowers {@code is_set} for variables, captures, indexes, and properties. */
  private void lowerIsSet(IAST isSet) throws HYPR.HYPRUnsupportedNodeException {
    if (isSet.left == null) {
      throw unsupported(isSet, "Incomplete HYPR is_set expression");
    }
    IAST target = unwrapExpression(isSet.left);
    if (target == null) {
      throw unsupported(isSet, "Incomplete HYPR is_set target");
    }
    // A variable that is neither a parameter nor a local is tested with IS_CAPTURE_SET by name,
    // with no load. Otherwise its value is loaded and tested with IS_SET.
    if (target.type == 4 || target.type == 87) {
      if (!arguments.containsKey(target.id) && !locals.containsKey(target.id)) {
        emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.IS_CAPTURE_SET, target.id, 0));
      } else {
        lowerVariable(target);
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.IS_SET));
      }
      return;
    }
    // An index target pushes the collection and the index for IS_INDEX_SET instead of reading the
    // element.
    if (target.type == 88 && target.left != null
        && target.value instanceof IAST) {
      lowerExpression(target.left);
      lowerExpression((IAST) target.value);
      emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.IS_INDEX_SET));
      return;
    }
    // A property target evaluates the whole property chain and tests the resulting value with
    // IS_SET.
    if (target.type == 66) {
      lowerPropertyAccess(target);
      emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.IS_SET));
      return;
    }
    throw unsupported(target, "HYPR is_set requires a variable, index, or property");
  }

  /** Lowers {@code unset} for variables, captures, and indexed collections. */
  private void lowerUnset(IAST unset) throws HYPR.HYPRUnsupportedNodeException {
    IAST target = unset.left == null ? null : unwrapExpression(unset.left);
    if (target == null) {
      throw unsupported(unset, "Incomplete HYPR unset expression");
    }
    // Locals and parameters are unset by storing UNDEFINED into their slot, with locals tried
    // first.
    if (target.type == 4 || target.type == 87) {
      Integer local = locals.get(target.id);
      if (local != null) {
        emit(HYPR.HYPRInstruction.constant(ZPE.UNDEFINED));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, local));
        return;
      }
      Integer argument = arguments.get(target.id);
      if (argument != null) {
        emit(HYPR.HYPRInstruction.constant(ZPE.UNDEFINED));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_ARGUMENT, argument));
        return;
      }
      // Any other name is cleared in the enclosing scope through UNSET_CAPTURE.
      emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.UNSET_CAPTURE, target.id, 0));
      return;
    }
    if (target.type == 88 && target.left != null
        && target.value instanceof IAST) {
      lowerExpression(target.left);
      lowerExpression((IAST) target.value);
      // UNSET_INDEX takes the collection and index, and the POP discards the value it leaves.
      emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.UNSET_INDEX));
      emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
      return;
    }
    throw unsupported(target, "HYPR unset requires a variable or indexed collection");
  }

  /** Lowers logical negation. */
  private void lowerNegation(IAST negation) throws HYPR.HYPRUnsupportedNodeException {
    // The operand is value when that is a node, otherwise left. One leading -6 node is skipped.
    IAST value = negation.value instanceof IAST ? (IAST) negation.value : negation.left;
    if (value != null && value.type == -6) {
      value = value.next;
    }
    if (value == null) {
      throw unsupported(negation, "Incomplete HYPR negation");
    }
    lowerExpression(value);
    emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.LOGICAL_NOT));
  }

  /** Lowers and/or with short-circuit evaluation of the right side. */
  private void lowerLogical(IAST operation, boolean and) throws HYPR.HYPRUnsupportedNodeException {
    // The right operand is middle, or the sibling next when middle is absent.
    IAST right = operation.middle != null ? operation.middle : operation.next;
    if (operation.left == null || right == null) {
      throw unsupported(operation, "Incomplete HYPR logical expression");
    }
    lowerExpression(operation.left);
    // For a and b, a false a jumps to push FALSE without evaluating b; otherwise b is converted by
    // TO_BOOLEAN. For a or b, a true a pushes TRUE and jumps past b. Either way the result is a
    // boolean.
    int falseJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
    if (and) {
      lowerExpression(right);
      emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.TO_BOOLEAN));
      int endJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0));
      patchJump(falseJump, instructions.size());
      emit(HYPR.HYPRInstruction.constant(ZPEBoolean.FALSE()));
      patchJump(endJump, instructions.size());
    } else {
      emit(HYPR.HYPRInstruction.constant(ZPEBoolean.TRUE()));
      int endJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0));
      patchJump(falseJump, instructions.size());
      lowerExpression(right);
      emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.TO_BOOLEAN));
      patchJump(endJump, instructions.size());
    }
  }

  /**
   * Lowers numeric negation.
   *
   * @param negative negative expression
   */
  private void lowerNegative(IAST negative) throws HYPR.HYPRUnsupportedNodeException {
    // The operand is value when that is a node, otherwise left, and NEGATE is applied to it.
    IAST value = negative.value instanceof IAST ? (IAST) negative.value : negative.left;
    if (value == null) {
      throw unsupported(negative, "Incomplete HYPR numeric negation");
    }
    lowerExpression(value);
    emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.NEGATE));
  }

  /** Lowers an object literal by pushing each key and then its value. */
  private void lowerObject(IAST object) throws HYPR.HYPRUnsupportedNodeException {
    // Each property pushes its name as a string constant and then its value, and the count covers
    // both, so {a: 1, b: 2} pushes a, 1, b, 2 and emits CREATE_OBJECT 4.
    int valueCount = 0;
    if (object.value instanceof IAST) {
      for (IAST property = (IAST) object.value; property != null; property = property.next) {
        emit(HYPR.HYPRInstruction.constant(new ZPEString(property.id)));
        if (!(property.value instanceof IAST)) {
          throw unsupported(property, "HYPR object property has no value");
        }
        lowerExpression((IAST) property.value);
        valueCount += 2;
      }
    }
    emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.CREATE_OBJECT, valueCount));
  }

  /**
   * Lowers a function call, mapping {@code Class~method} names to static calls.
   *
   * @param call call expression
   */
  private void lowerCall(IAST call) throws HYPR.HYPRUnsupportedNodeException {
    // Arguments are pushed left to right before the name is resolved, and type -6 entries are
    // skipped.
    int argumentCount = 0;
    if (call.value instanceof IAST) {
      for (IAST argument = (IAST) call.value; argument != null; argument = argument.next) {
        if (argument.type == -6) {
          continue;
        }
        lowerExpression(argument);
        argumentCount++;
      }
    }
    String name = call.id;
    // A ~ after the first character marks a static call, so Math~max becomes
    // $hypr_static_Math::max. The last ~ is the split point, and a name with no ~ or only a
    // leading one is called unchanged.
    int staticSeparator = name == null ? -1 : name.lastIndexOf('~');
    if (staticSeparator > 0) {
      name = "$hypr_static_" + name.substring(0, staticSeparator) + "::"
          + name.substring(staticSeparator + 1);
    }
    emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CALL, name, argumentCount));
  }

  /** Lowers a literal {@code Class::static(args)} call. */
  private void lowerScopeResolution(IAST access) throws HYPR.HYPRUnsupportedNodeException {
    // The left node must be a call; its id is the method and access.id the class, so class Math
    // with method max gives $hypr_static_Math::max.
    if (access.left == null || access.left.type != 3) {
      throw unsupported(access, "HYPR static access requires a static method");
    }
    IAST method = access.left;
    int argumentCount = 0;
    if (method.value instanceof IAST) {
      for (IAST argument = (IAST) method.value; argument != null; argument = argument.next) {
        if (argument.type == -6) {
          continue;
        }
        lowerExpression(argument);
        argumentCount++;
      }
    }
    emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CALL,
        "$hypr_static_" + access.id + "::" + method.id, argumentCount));
  }

  /** Lowers {@code target.member} property access or {@code target.method(args)}. */
  private void lowerDot(IAST dot) throws HYPR.HYPRUnsupportedNodeException {
    // The target must be in left and the member node in value.
    if (dot.left == null || !(dot.value instanceof IAST)) {
      throw unsupported(dot, "Incomplete HYPR member call");
    }
    IAST member = (IAST) dot.value;
    // A plain member name is a property read on the evaluated target.
    if (member.type == 4) {
      lowerExpression(dot.left);
      emit(HYPR.HYPRInstruction.named(
          HYPR.HYPROpcode.GET_PROPERTY, propertyName(member), 0));
      return;
    }
    // An assignment member writes the property by pushing the target, then the value, then
    // SET_PROPERTY. The result stays for the caller, and lowerStatement pops it in statement
    // position.
    if (member.type == 16 && member.middle != null
        && member.middle.type == 4 && member.value instanceof IAST) {
      lowerExpression(dot.left);
      lowerExpression((IAST) member.value);
      emit(HYPR.HYPRInstruction.named(
          HYPR.HYPROpcode.SET_PROPERTY, propertyName(member.middle), 0));
      return;
    }
    if (member.type != 3) {
      throw unsupported(dot, "Unsupported HYPR dot member");
    }
    lowerExpression(dot.left);
    // The count starts at 1 because the target is passed as the first argument, so obj.f(1, 2)
    // becomes CALL $hypr_member_f with 3.
    int argumentCount = 1;
    if (member.value instanceof IAST) {
      for (IAST argument = (IAST) member.value; argument != null; argument = argument.next) {
        if (argument.type == -6) {
          continue;
        }
        lowerExpression(argument);
        argumentCount++;
      }
    }
    emit(HYPR.HYPRInstruction.named(
        HYPR.HYPROpcode.CALL, "$hypr_member_" + member.id, argumentCount));
  }

  /** Lowers a class construction expression. */
  private void lowerNew(IAST construct) throws HYPR.HYPRUnsupportedNodeException {
    // Constructor arguments are pushed in order, and the call name is $hypr_new_ followed by the
    // class id.
    int argumentCount = 0;
    if (construct.value instanceof IAST) {
      for (IAST argument = (IAST) construct.value; argument != null; argument = argument.next) {
        if (argument.type == -6) {
          continue;
        }
        lowerExpression(argument);
        argumentCount++;
      }
    }
    emit(HYPR.HYPRInstruction.named(
        HYPR.HYPROpcode.CALL, "$hypr_new_" + construct.id, argumentCount));
  }

  /** Lowers a property chain of property reads, method calls, and index reads. */
  private void lowerPropertyAccess(IAST access) throws HYPR.HYPRUnsupportedNodeException {
    if (access.middle == null || !(access.value instanceof IAST)) {
      throw unsupported(access, "Incomplete HYPR property access");
    }
    // The base object is in middle. Each node in the value chain then acts on the value left by
    // the step before it.
    lowerExpression(access.middle);
    for (IAST property = (IAST) access.value; property != null; property = property.next) {
      if (property.type == 4) {
        emit(HYPR.HYPRInstruction.named(
            HYPR.HYPROpcode.GET_PROPERTY, propertyName(property), 0));
      } else if (property.type == 3) {
        // The receiver is already on the stack and counts as the first argument.
        int argumentCount = 1;
        if (property.value instanceof IAST) {
          for (IAST argument = (IAST) property.value; argument != null; argument = argument.next) {
            if (argument.type == -6) {
              continue;
            }
            lowerExpression(argument);
            argumentCount++;
          }
        }
        emit(HYPR.HYPRInstruction.named(
            HYPR.HYPROpcode.CALL, "$hypr_member_" + property.id, argumentCount));
      } else if (property.type == 88 && property.value instanceof IAST) {
        if (property.left != null && property.left.type == 4) {
          emit(HYPR.HYPRInstruction.named(
              HYPR.HYPROpcode.GET_PROPERTY, propertyName(property.left), 0));
        } else if (property.left != null) {
          throw unsupported(property.left, "Unsupported indexed HYPR object property");
        }
        lowerExpression((IAST) property.value);
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.GET_INDEX));
      } else {
        throw unsupported(property, "Unsupported HYPR object-property chain");
      }
    }
  }

  /** Returns a property name with the parser's leading {@code $} removed. */
  private String propertyName(IAST property) {
    // Only one leading $ is removed, so $name becomes name and $$x becomes $x; a null id gives an
    // empty name.
    String name = property.id == null ? "" : property.id;
    return name.startsWith("$") ? name.substring(1) : name;
  }

  /** Loads an argument, local, or captured variable by name. */
  private void lowerVariable(IAST variable) throws HYPR.HYPRUnsupportedNodeException {
    // Lookup tries the exact name among parameters, then locals. For a name without a leading $,
    // it then tries the $-prefixed name among locals, then parameters. Anything left is a
    // LOAD_CAPTURE of the name as written.
    Integer argument = arguments.get(variable.id);
    if (argument != null) {
      emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_ARGUMENT, argument));
      return;
    }
    Integer local = locals.get(variable.id);
    if (local != null) {
      emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, local));
      return;
    }
    if (!variable.id.startsWith("$")) {
      local = locals.get("$" + variable.id);
      if (local != null) {
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, local));
        return;
      }
      argument = arguments.get("$" + variable.id);
      if (argument != null) {
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_ARGUMENT, argument));
        return;
      }
    }
    emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.LOAD_CAPTURE, variable.id, 0));
  }

  /**
   * Lowers a binary expression.
   *
   * @param operation binary operation
   * @param opcode bytecode operation
   */
  private void lowerBinary(IAST operation, HYPR.HYPROpcode opcode)
      throws HYPR.HYPRUnsupportedNodeException {
    // The right operand is middle, or the sibling next when the parser left the operators as a
    // flat chain.
    IAST right = operation.middle != null ? operation.middle : operation.next;
    if (operation.left == null || right == null) {
      throw unsupported(operation, "Incomplete binary expression");
    }
    // A right operand taken from next that is itself an operator in the same precedence group
    // marks a flat chain, which is folded left to right instead of nested to the right.
    if (operation.middle == null && samePrecedence(operation, right)) {
      lowerExpression(operation.left);
      IAST current = operation;
      HYPR.HYPROpcode currentOpcode = opcode;
      // For a - b + c, held as a node 57 with left a whose next is a node 55 with left b and next
      // c, this emits a, b, SUBTRACT, then c, ADD, giving (a - b) + c rather than a - (b + c).
      while (samePrecedence(current, current.next)) {
        IAST following = current.next;
        if (following.left == null) {
          throw unsupported(following, "Incomplete chained HYPR expression");
        }
        lowerExpression(following.left);
        emit(HYPR.HYPRInstruction.of(currentOpcode));
        current = following;
        // Each following node supplies the opcode for the next fold.
        currentOpcode = arithmeticOpcode(current);
      }
      // The chain must end with a plain operand in next.
      if (current.next == null) {
        throw unsupported(current, "Incomplete chained HYPR expression");
      }
      lowerExpression(current.next);
      emit(HYPR.HYPRInstruction.of(currentOpcode));
      return;
    }
    // Otherwise both operands are pushed in order and the opcode combines them.
    lowerExpression(operation.left);
    lowerExpression(right);
    emit(HYPR.HYPRInstruction.of(opcode));
  }

  /**
   * These are exactly the operator types that arithmeticOpcode maps.
   */
  private boolean isArithmeticOperation(IAST node) {
    return node != null && (node.type == 55 || node.type == 57
        || node.type == 56 || node.type == 58
        || node.type == 59 || node.type == 60
        || node.type == 77);
  }

  /**
   * Chains join only operators in the same precedence group; anything else returns false and the
   * nested path is used.
   */
  private boolean samePrecedence(IAST left, IAST right) {
    if (!isArithmeticOperation(left) || !isArithmeticOperation(right)) {
      return false;
    }
    return arithmeticPrecedence(left.type) == arithmeticPrecedence(right.type);
  }

  private int arithmeticPrecedence(byte type) {
    // Multiply, divide and modulo form group 2, add and subtract form group 1, and power and
    // concatenate share group 0, so a power next to a concatenation is folded as one chain.
    if (type == 56 || type == 58
        || type == 59) {
      return 2;
    }
    if (type == 55 || type == 57) {
      return 1;
    }
    return 0;
  }

  private HYPR.HYPROpcode arithmeticOpcode(IAST node)
      throws HYPR.HYPRUnsupportedNodeException {
    // Any other type throws, which lets callers pass a node they have not checked themselves.
    return switch (node.type) {
      case 55 -> HYPR.HYPROpcode.ADD;
      case 57 -> HYPR.HYPROpcode.SUBTRACT;
      case 56 -> HYPR.HYPROpcode.MULTIPLY;
      case 58 -> HYPR.HYPROpcode.DIVIDE;
      case 59 -> HYPR.HYPROpcode.MODULO;
      case 60 -> HYPR.HYPROpcode.POWER;
      case 77 -> HYPR.HYPROpcode.CONCATENATE;
      default -> throw unsupported(node, "Unsupported chained HYPR operation");
    };
  }

  /** Repeatedly skips parser wrappers to find the expression itself. */
  private IAST unwrapExpression(IAST node) {
    // Wrapper types -9 and -8 are skipped while their value is a node. A wrapper whose value is
    // not a node is returned as it is and reaches lowerExpression's default case.
    while (node != null && (node.type == -9
        || node.type == -8) && node.value instanceof IAST) {
      node = (IAST) node.value;
    }
    return node;
  }

  /** Appends one instruction and returns its offset. */
  private int emit(HYPR.HYPRInstruction instruction) {
    // The returned index is the absolute offset that jump operands use, and callers keep it to
    // patch the instruction later.
    instructions.add(instruction);
    return instructions.size() - 1;
  }

  /** Replaces a placeholder jump operand with the resolved target. */
  private void patchJump(int offset, int target) {
    // The instruction is replaced with a new one that keeps the opcode and carries the target, so
    // the same helper patches JUMP, JUMP_IF_FALSE and TRY_START placeholders.
    HYPR.HYPROpcode opcode = instructions.get(offset).opcode();
    instructions.set(offset, HYPR.HYPRInstruction.withOperand(opcode, target));
  }

  /** Creates an instructive unsupported-node exception. */
  private HYPR.HYPRUnsupportedNodeException unsupported(IAST node, String message) {
    // The detail names the node type through YASSByteCodes and adds the source offset, giving text
    // such as Unsupported HYPR statement: the symbol name at source offset 42.
    String detail = node == null ? "null"
        : new YASSByteCodes().symbolToString(node.type)
            + " at source offset " + node.programStart;
    // The exception is returned rather than thrown, so callers write throw unsupported(...) and
    // the compiler sees that path end, which the switch expression in arithmeticOpcode needs.
    return new HYPR.HYPRUnsupportedNodeException(message + ": " + detail + ".");
  }
}
