/*
 * Builds an index of a parsed program's functions, structures, records and per-structure methods
 * by walking the tree once at construction. Each callable is compiled lazily through the supplied
 * compiler and cached by name. Free-function calls, object and static method calls, and structure
 * or record construction all go through that cache, and inherited members are found by following
 * parent links with a visited set so a cyclic chain ends. Objects built here are remembered weakly
 * with their structure name and per-field visibility. A thread-local access owner records which
 * structure's code is running, so private and protected checks can compare against it.
 */
package solnotra.zpe.hypr;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPERecord;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.hypr.HYPR.HYPRCallTarget;
import solnotra.zpe.hypr.HYPR.HYPRTargetCompiler;
import solnotra.zpe.hypr.HYPR.HYPRUnsupportedNodeException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Resolves source-level function calls and caches compiled specialist targets.
 */
public final class HYPRProgram {
  /**
   * Function nodes by identifier, including those nested inside function bodies; a later node with
   * the same id replaces an earlier one.
   */
  private final Map<String, IAST> functions = new LinkedHashMap<>();
  /**
   * Keys are the resolved name for free functions, "Owner::method" for instance methods and
   * "Owner::static::method" for static ones, so the three kinds do not collide in one map.
   */
  private final Map<String, HYPRCallTarget> targets =
      Collections.synchronizedMap(new LinkedHashMap<>());
  /**
   * Structure nodes by id; a structure's parent name is read from its middle child by parentName.
   */
  private final Map<String, IAST> structures = new LinkedHashMap<>();
  private final Map<String, IAST> records = new LinkedHashMap<>();
  /**
   * Only the methods a structure declares directly; inherited ones are found at lookup time by
   * walking parents.
   */
  private final Map<String, Map<String, IAST>> methods = new LinkedHashMap<>();
  private final Map<String, Map<String, IAST>> staticMethods = new LinkedHashMap<>();
  // Objects are keyed by identity, as ZPEObject keeps Object's equals, and are held weakly, so an
  // object the script no longer reaches is not kept alive by these maps.
  private final Map<ZPEObject, String> receiverTypes =
      Collections.synchronizedMap(new WeakHashMap<>());
  /**
   * For each constructed object, the declaring structure and scope of every field set by
   * initialiseFields, keyed by property name without a leading "$".
   */
  private final Map<ZPEObject, Map<String, MemberVisibility>> fieldVisibility =
      Collections.synchronizedMap(new WeakHashMap<>());
  /**
   * Structure whose method is running on this thread, or null outside any method;
   * enforceVisibility compares it with a member's owner.
   */
  private final ThreadLocal<String> accessOwner = new ThreadLocal<>();
  private final HYPRTargetCompiler compiler;

  public HYPRProgram(IAST program, HYPRTargetCompiler compiler) {
    this(program, compiler, null);
  }

  public HYPRProgram(
      IAST program, HYPRTargetCompiler compiler, Map<String, HYPRCallTarget> precompiledTargets) {
    this.compiler = compiler;
    collectProgramFunctions(program);
    // Seeded targets are returned by target() as they are, so a function named here is never
    // compiled from its tree.
    if (precompiledTargets != null) {
      this.targets.putAll(precompiledTargets);
    }
  }

  /**
   * Follows the sibling chain and descends through left, middle and an IAST value, except for
   * nodes of type 12, 64 and 110, which are handed off whole and whose children are not searched
   * here.
   */
  private void collectProgramFunctions(IAST nodes) {
    for (IAST node = nodes; node != null; node = node.next) {
      if (node.type == 12) {
        collectFunction(node);
      } else if (node.type == 64) {
        collectStructure(node);
      } else if (node.type == 110) {
        this.records.put(node.id, node);
      } else {
        collectProgramFunctions(node.left);
        collectProgramFunctions(node.middle);
        if (node.value instanceof IAST) {
          collectProgramFunctions((IAST) node.value);
        }
      }
    }
  }

  /**
   * Only direct members of type 12 and 112 are recorded; field members are read later by
   * initialiseFields. Both maps are stored even when empty, so every collected structure has
   * entries.
   */
  private void collectStructure(IAST structure) {
    this.structures.put(structure.id, structure);
    Map<String, IAST> structureMethods = new LinkedHashMap<>();
    Map<String, IAST> structureStaticMethods = new LinkedHashMap<>();
    for (IAST member = structureMembers(structure); member != null; member = member.next) {
      if (member.type == 12) {
        structureMethods.put(member.id, member);
      } else if (member.type == 112) {
        structureStaticMethods.put(member.id, member);
      }
    }
    this.methods.put(structure.id, structureMethods);
    this.staticMethods.put(structure.id, structureStaticMethods);
  }

  private void collectFunction(IAST function) {
    this.functions.put(function.id, function);
    // Nested functions go into the same global map under their own id, so an inner function can be
    // called by name like a top-level one.
    collectNestedFunctions(function.left);
  }

  /**
   * Only function.left is searched for nested functions, and a nested function's own body is
   * searched in turn through collectFunction.
   */
  private void collectNestedFunctions(IAST node) {
    for (IAST current = node; current != null; current = current.next) {
      if (current.type == 12) {
        collectFunction(current);
      } else {
        collectNestedFunctions(current.left);
        collectNestedFunctions(current.middle);
        if (current.value instanceof IAST) {
          collectNestedFunctions((IAST) current.value);
        }
      }
    }
  }

  /**
   * Resolving the target first makes a missing or unsupported function fail here instead of on the
   * first call; the returned target runs call inside withProgram for this program.
   */
  public HYPRCallTarget entry(String name) throws HYPRUnsupportedNodeException {
    target(name);
    return (runtime, arguments) ->
        HYPRExecutionSupport.withProgram(this, () -> call(runtime, name, arguments));
  }

  /**
   * Looks up the function by the same resolved name that target() caches under. If any parameter
   * has type -7, all arguments are packed into a single list argument: calling f(1, 2, 3) passes
   * one list [1, 2, 3]. Compile failures surface as ZPERuntimeException.
   */
  ZPEType call(ZPERuntimeEnvironment runtime, String name, ZPEType[] arguments)
      throws ExitHalt, BreakPointHalt {
    try {
      HYPRCallTarget callTarget = target(name);
      IAST function = this.functions.get(resolveName(name));
      ZPEType[] invocationArguments = isVariadic(function) ? packVariadic(arguments) : arguments;
      return HYPRExecutionSupport.withCaptureScope(
          () -> callTarget.invoke(runtime, invocationArguments));
    } catch (HYPRUnsupportedNodeException exception) {
      throw new ZPERuntimeException(exception.getMessage());
    }
  }

  ZPEType construct(ZPERuntimeEnvironment runtime, String requestedName, ZPEType[] arguments)
      throws ExitHalt, BreakPointHalt {
    String structureName = resolveStructureName(requestedName);
    // The record check uses the name as requested, not the resolved one, and runs before the
    // structure lookup, so a record wins over a structure of the same name.
    if (this.records.containsKey(requestedName)) {
      return constructRecord(runtime, requestedName, arguments);
    }
    IAST structure = this.structures.get(structureName);
    if (structure == null) {
      throw new ZPERuntimeException("HYPR could not find structure `" + requestedName + "`.");
    }
    ZPEObject object = new ZPEObject("");
    // This entry must exist before initialiseFields runs, because that method fetches it without a
    // null check.
    this.fieldVisibility.put(object, new HashMap<>());
    initialiseFields(object, structureName);
    // The type is recorded before _construct runs, so callMethod resolves the constructor and its
    // calls through this structure rather than scanning every structure.
    this.receiverTypes.put(object, structureName);
    // _construct is searched along the parent chain, so an inherited constructor also runs; with
    // no constructor the arguments are ignored.
    if (resolveMethod(structureName, "_construct") != null) {
      callMethod(runtime, object, "_construct", arguments);
    }
    return object;
  }

  /**
   * Fields are created in declaration order with their evaluated default, or null when none is
   * given, and positional arguments then overwrite the leading fields. For fields a, b, c and
   * arguments (1, 2): a = 1, b = 2, and c keeps its default. Four arguments throw before anything
   * is set.
   */
  private ZPERecord constructRecord(
      ZPERuntimeEnvironment runtime, String name, ZPEType[] arguments)
      throws ExitHalt, BreakPointHalt {
    IAST definition = this.records.get(name);
    ZPERecord record = new ZPERecord(null, name);
    int fieldCount = 0;
    for (IAST field = definition.value instanceof IAST ? (IAST) definition.value : null;
        field != null;
        field = field.next) {
      ZPEType defaultValue =
          field.value instanceof IAST ? evaluateRecordDefault(runtime, name, field) : null;
      record.addField(
          field.id,
          ZPEHelperFunctions.createTypedVariable(
              field.id, defaultValue, 2, null, field.type));
      fieldCount++;
    }
    if (arguments.length > fieldCount) {
      throw new ZPERuntimeException(
          "Record `"
              + name
              + "` expected at most "
              + fieldCount
              + " arguments but received "
              + arguments.length
              + ".");
    }
    int index = 0;
    for (IAST field = definition.value instanceof IAST ? (IAST) definition.value : null;
        field != null && index < arguments.length;
        field = field.next) {
      record.setField(field.id, arguments[index++]);
    }
    // Locking comes after the positional values are written, since setField is used to apply them.
    record.lock();
    return record;
  }

  /**
   * The default expression is copied so lowering and compiling leave the record definition
   * untouched. Nothing is cached, so each construction compiles and evaluates every default again,
   * giving each record fresh default values.
   */
  private ZPEType evaluateRecordDefault(
      ZPERuntimeEnvironment runtime, String recordName, IAST field)
      throws ExitHalt, BreakPointHalt {
    // Wraps the default expression in a synthetic function that returns it
    IAST syntheticFunction = new IAST();
    syntheticFunction.type = 12;
    syntheticFunction.id = "$hypr_record_default_" + recordName + "_" + field.id;
    IAST returnNode = new IAST();
    returnNode.type = 84;
    returnNode.left = IAST.copy((IAST) field.value);
    syntheticFunction.left = returnNode;
    try {
      HYPRCallTarget target = this.compiler.compile(HYPR.lower(syntheticFunction));
      return HYPRExecutionSupport.withCaptureScope(() -> target.invoke(runtime, new ZPEType[0]));
    } catch (HYPRUnsupportedNodeException exception) {
      throw new ZPERuntimeException(exception.getMessage());
    }
  }

  /**
   * Parents are initialised first, so a field redeclared in a subclass is overwritten with the
   * subclass value and visibility. An unknown structure returns quietly, which ends the chain at
   * an unresolved parent name. Only members of type 16 with a type-4 middle child and an IAST
   * value count as fields, and each value must reduce to a literal through constantValue.
   */
  private void initialiseFields(ZPEObject object, String structureName) {
    IAST structure = this.structures.get(structureName);
    if (structure == null) {
      return;
    }
    String parent = parentName(structure);
    if (parent != null) {
      initialiseFields(object, resolveStructureName(parent));
    }
    for (IAST member = structureMembers(structure); member != null; member = member.next) {
      if (member.type == 16
          && member.middle != null
          && member.middle.type == 4
          && member.value instanceof IAST) {
        object.setProperty(
            propertyName(member.middle.id),
            constantValue((IAST) member.value),
            member.getScope(),
            (byte) 118);
        this.fieldVisibility
            .get(object)
            .put(
                propertyName(member.middle.id),
                new MemberVisibility(structureName, member.getScope()));
      }
    }
  }

  /**
   * Members are read from value when it holds a node, otherwise from left.
   */
  private IAST structureMembers(IAST structure) {
    return structure.value instanceof IAST ? (IAST) structure.value : structure.left;
  }

  /**
   * Methods are looked up from the receiver's recorded structure up its parents. If the receiver
   * has no recorded type, every structure's own methods are scanned. One match adopts that
   * structure for the receiver's later calls, and two matches are rejected as ambiguous. If no
   * method is found, a native method property is tried; its arguments are bound by parameter name
   * and their count must match exactly.
   */
  ZPEType callMethod(
      ZPERuntimeEnvironment runtime, ZPEObject receiver, String name, ZPEType[] arguments) {
    String structureName = this.receiverTypes.get(receiver);
    ResolvedMember resolved = resolveMethodMember(structureName, name);
    IAST method = resolved == null ? null : resolved.node;
    if (method == null && structureName == null) {
      for (Map.Entry<String, Map<String, IAST>> entry : this.methods.entrySet()) {
        IAST candidate = entry.getValue().get(name);
        if (candidate != null) {
          if (method != null) {
            throw new ZPERuntimeException(
                "HYPR object method `" + name + "` is ambiguous without a receiver type.");
          }
          method = candidate;
          structureName = entry.getKey();
          resolved = new ResolvedMember(structureName, candidate);
        }
      }
      if (method != null) {
        this.receiverTypes.put(receiver, structureName);
      }
    }
    if (method == null) {
      ZPEType nativeValue = receiver.getProperty(name);
      if (nativeValue instanceof ZPEObjectNativeMethod) {
        ZPEObjectNativeMethod nativeMethod = (ZPEObjectNativeMethod) nativeValue;
        String[] parameterNames = nativeMethod.getParameterNames();
        if (arguments.length != parameterNames.length) {
          throw new ZPERuntimeException(
              "HYPR object method `"
                  + name
                  + "` expected "
                  + parameterNames.length
                  + " arguments but received "
                  + arguments.length
                  + ".");
        }
        HashMap<String, ZPEType> parameters = new HashMap<>();
        for (int index = 0; index < parameterNames.length; index++) {
          parameters.put(parameterNames[index], arguments[index]);
        }
        try {
          return nativeMethod.run(parameters, receiver);
        } catch (ExitHalt halt) {
          throw new ZPERuntimeException(halt.getMessage());
        }
      }
      throw new ZPERuntimeException("HYPR could not resolve object method `" + name + "`.");
    }
    // Visibility is checked against the declaring structure in resolved.owner, which may be an
    // ancestor of the receiver's type.
    enforceVisibility(resolved.owner, name, resolved.node.getScope(), true);
    String targetName = resolved.owner + "::" + name;
    try {
      HYPRCallTarget target = this.targets.get(targetName);
      if (target == null) {
        target = this.compiler.compile(HYPR.lower(method));
        this.targets.put(targetName, target);
      }
      HYPRCallTarget resolvedTarget = target;
      // The access owner is set to the declaring structure for the duration, so code in the method
      // can reach that structure's private members. Halts become runtime exceptions because this
      // method declares no checked exceptions.
      return withAccessOwner(
          resolved.owner,
          () ->
              HYPRExecutionSupport.withReceiver(
                  receiver,
                  () ->
                      HYPRExecutionSupport.withCaptureScope(
                          () -> resolvedTarget.invoke(runtime, arguments))));
    } catch (HYPRUnsupportedNodeException exception) {
      throw new ZPERuntimeException(exception.getMessage());
    } catch (ExitHalt | BreakPointHalt halt) {
      throw new ZPERuntimeException(halt.getMessage());
    }
  }

  /**
   * Works like callMethod but through the static-method maps, with no receiver installed and no
   * native fallback; an unresolved name throws at once.
   */
  ZPEType callStatic(
      ZPERuntimeEnvironment runtime, String requestedStructure, String name, ZPEType[] arguments) {
    String structureName = resolveStructureName(requestedStructure);
    ResolvedMember resolved = resolveStaticMethodMember(structureName, name);
    if (resolved == null) {
      throw new ZPERuntimeException(
          "No static function " + requestedStructure + "::" + name + " defined ");
    }
    enforceVisibility(resolved.owner, name, resolved.node.getScope(), true);
    String targetName = resolved.owner + "::static::" + name;
    try {
      HYPRCallTarget target = this.targets.get(targetName);
      if (target == null) {
        target = this.compiler.compile(HYPR.lower(resolved.node));
        this.targets.put(targetName, target);
      }
      HYPRCallTarget resolvedTarget = target;
      return withAccessOwner(
          resolved.owner,
          () ->
              HYPRExecutionSupport.withCaptureScope(() -> resolvedTarget.invoke(runtime, arguments)));
    } catch (HYPRUnsupportedNodeException exception) {
      throw new ZPERuntimeException(exception.getMessage());
    } catch (ExitHalt | BreakPointHalt halt) {
      throw new ZPERuntimeException(halt.getMessage());
    }
  }

  boolean hasStaticMethod(String requestedStructure, String name) {
    return resolveStaticMethod(resolveStructureName(requestedStructure), name) != null;
  }

  boolean hasStructure(String requestedStructure) {
    return this.structures.containsKey(resolveStructureName(requestedStructure));
  }

  /**
   * A receiver with no recorded type gives false, because no scan across structures happens here
   * as it does in callMethod.
   */
  boolean hasMethod(ZPEObject receiver, String name) {
    String structureName = this.receiverTypes.get(receiver);
    return resolveMethod(structureName, name) != null;
  }

  /**
   * Walks from the receiver's structure through its parents, with a visited set so a cycle ends.
   * For C extends B extends A, checking c against "A" visits C, B, A and returns true. A receiver
   * with no recorded type returns false.
   */
  boolean isInstanceOf(ZPEObject receiver, String requestedType) {
    String expected = resolveStructureName(requestedType);
    String current = this.receiverTypes.get(receiver);
    Set<String> visited = new HashSet<>();
    while (current != null && visited.add(current)) {
      if (current.equals(expected)) {
        return true;
      }
      IAST structure = this.structures.get(current);
      current = structure == null ? null : parentName(structure);
      if (current != null) {
        current = resolveStructureName(current);
      }
    }
    return false;
  }

  private IAST resolveMethod(String structureName, String methodName) {
    ResolvedMember member = resolveMethodMember(structureName, methodName);
    return member == null ? null : member.node;
  }

  /**
   * The first structure on the chain that declares the name wins, so a subclass method shadows its
   * parent's. A cyclic parent chain ends with null instead of looping.
   */
  private ResolvedMember resolveMethodMember(String structureName, String methodName) {
    Set<String> visited = new HashSet<>();
    String current = structureName;
    while (current != null && visited.add(current)) {
      Map<String, IAST> structureMethods = this.methods.get(current);
      if (structureMethods != null && structureMethods.containsKey(methodName)) {
        return new ResolvedMember(current, structureMethods.get(methodName));
      }
      IAST structure = this.structures.get(current);
      current = structure == null ? null : parentName(structure);
      if (current != null) {
        current = resolveStructureName(current);
      }
    }
    return null;
  }

  private IAST resolveStaticMethod(String structureName, String methodName) {
    ResolvedMember member = resolveStaticMethodMember(structureName, methodName);
    return member == null ? null : member.node;
  }

  private ResolvedMember resolveStaticMethodMember(String structureName, String methodName) {
    Set<String> visited = new HashSet<>();
    String current = structureName;
    while (current != null && visited.add(current)) {
      Map<String, IAST> members = this.staticMethods.get(current);
      if (members != null && members.containsKey(methodName)) {
        return new ResolvedMember(current, members.get(methodName));
      }
      IAST structure = this.structures.get(current);
      current = structure == null ? null : parentName(structure);
      if (current != null) {
        current = resolveStructureName(current);
      }
    }
    return null;
  }

  /**
   * A missing property yields ZPE.UNDEFINED rather than null. Only fields recorded in
   * fieldVisibility are checked, so properties added later by setProperty are unrestricted.
   */
  ZPEType getProperty(ZPEObject receiver, String name) {
    enforceFieldVisibility(receiver, name);
    ZPEVariable variable = receiver.getRawVariable(name);
    return variable == null ? ZPE.UNDEFINED : variable.getValue();
  }

  /**
   * An existing variable is updated in place and keeps its scope; a new property gets scope 2,
   * which enforceVisibility lets through. The receiver is returned rather than the value.
   */
  ZPEType setProperty(ZPEObject receiver, String name, ZPEType value) {
    enforceFieldVisibility(receiver, name);
    ZPEVariable variable = receiver.getRawVariable(name);
    if (variable != null) {
      variable.setValue(value);
    } else {
      receiver.setProperty(name, value, (byte) 2, (byte) 118);
    }
    return receiver;
  }

  private void enforceFieldVisibility(ZPEObject receiver, String name) {
    Map<String, MemberVisibility> fields = this.fieldVisibility.get(receiver);
    MemberVisibility visibility = fields == null ? null : fields.get(name);
    if (visibility != null) {
      enforceVisibility(visibility.owner, name, visibility.scope, false);
    }
  }

  /**
   * Code of the declaring structure is always allowed, and protected members are also reachable
   * from subclasses. With no running method (caller null), every non-public access fails. Any
   * scope other than 2 or 0 gets the same-owner rule only, and any scope other than 1 is reported
   * as protected.
   */
  private void enforceVisibility(
      String declaringOwner, String memberName, byte scope, boolean isFunction) {
    // Scope 2 is public, 1 private, 0 protected
    if (scope == 2) {
      return;
    }
    String caller = this.accessOwner.get();
    boolean allowed = declaringOwner != null && declaringOwner.equals(caller);
    if (!allowed && scope == 0 && caller != null) {
      allowed = isSubclassOf(caller, declaringOwner);
    }
    if (!allowed) {
      String visibility = scope == 1 ? "private" : "protected";
      // Variables are shown with a leading "$" to match how they appear in source.
      String displayedName = isFunction || memberName.startsWith("$") ? memberName : "$" + memberName;
      throw new ZPERuntimeException(
          "The "
              + (isFunction ? "function " : "variable ")
              + displayedName
              + " is "
              + visibility
              + " and cannot be accessed.");
    }
  }

  /**
   * A structure counts as its own subclass, since the candidate is compared before its parent is
   * read. The ancestor name is compared as given, without resolution.
   */
  private boolean isSubclassOf(String candidate, String ancestor) {
    String current = resolveStructureName(candidate);
    Set<String> visited = new HashSet<>();
    while (current != null && visited.add(current)) {
      if (current.equals(ancestor)) {
        return true;
      }
      IAST structure = this.structures.get(current);
      current = structure == null ? null : parentName(structure);
      if (current != null) {
        current = resolveStructureName(current);
      }
    }
    return false;
  }

  /**
   * The previous owner is restored in finally even when the call throws, so nested method calls
   * leave the outer owner intact. It is removed when there was none, so the thread keeps no stale
   * value.
   */
  private ZPEType withAccessOwner(String owner, HYPRExecutionSupport.ProgramInvocation invocation)
      throws ExitHalt, BreakPointHalt {
    String previous = this.accessOwner.get();
    this.accessOwner.set(owner);
    try {
      return invocation.invoke();
    } finally {
      if (previous == null) {
        this.accessOwner.remove();
      } else {
        this.accessOwner.set(previous);
      }
    }
  }

  /**
   * Pairs a member node with the structure that declares it. That owner drives both the cache key
   * and the visibility check.
   */
  private static final class ResolvedMember {
    final String owner;
    final IAST node;

    ResolvedMember(String owner, IAST node) {
      this.owner = owner;
      this.node = node;
    }
  }

  private static final class MemberVisibility {
    final String owner;
    final byte scope;

    MemberVisibility(String owner, byte scope) {
      this.owner = owner;
      this.scope = scope;
    }
  }

  /**
   * A structure has a parent only when its middle child has type 94; otherwise null ends
   * inheritance walks.
   */
  private String parentName(IAST structure) {
    return structure.middle != null && structure.middle.type == 94
        ? structure.middle.id
        : null;
  }

  /**
   * An exact name is tried first, then the text after the first "::"; "lib::Point" becomes "Point"
   * when Point was collected. If neither is known, the input comes back unchanged, so the caller's
   * map lookup misses.
   */
  private String resolveStructureName(String requestedName) {
    if (this.structures.containsKey(requestedName)) {
      return requestedName;
    }
    int separator = requestedName.indexOf("::");
    String unqualified = separator < 0 ? requestedName : requestedName.substring(separator + 2);
    return this.structures.containsKey(unqualified) ? unqualified : requestedName;
  }

  private String propertyName(String identifier) {
    return identifier.startsWith("$") ? identifier.substring(1) : identifier;
  }

  /**
   * Field defaults must reduce to literals. A null node or type -4 gives null, and types 10 and 11
   * always give a new empty list or map whatever the node holds, so no two objects share one. Any
   * other type throws.
   */
  private ZPEType constantValue(IAST expression) {
    IAST node = expression;
    // Unwrap nested expression nodes down to the literal
    while (node != null && node.type == -9 && node.value instanceof IAST) {
      node = (IAST) node.value;
    }
    if (node == null || node.type == -4) {
      return null;
    }
    switch (node.type) {
      case -3:
        return ZPE.UNDEFINED;
      case 5:
      case 6:
        return new ZPENumber((Number) node.value);
      case 7:
        // Parsed from the value's string form, so anything but "true" in any letter case gives
        // false.
        return new ZPEBoolean(Boolean.parseBoolean(String.valueOf(node.value)));
      case 8:
        return new ZPEString(String.valueOf(node.value));
      case 10:
        return new ZPEList();
      case 11:
        return new ZPEMap();
      default:
        throw new ZPERuntimeException("HYPR structure field requires runtime initialisation.");
    }
  }

  boolean hasFunction(String name) {
    return this.functions.containsKey(resolveName(name));
  }

  ZPEType functionReference(String name) {
    if (!hasFunction(name)) {
      throw new ZPERuntimeException("Function `" + name + "` is not defined.");
    }
    // The reference holds the resolved name, so "a::f" and "f" refer to the same function.
    return new HYPRFunctionReference(this, resolveName(name));
  }

  /**
   * Capture values are matched to the definition's capture names by position, so the count must
   * match exactly. Each closure compiles the definition's plan afresh, with no cache.
   */
  ZPEType createClosure(int definitionId, ZPEType[] captureValues) {
    HYPRLambdaRegistry.LambdaDefinition definition = HYPRLambdaRegistry.get(definitionId);
    if (definition == null) {
      throw new ZPERuntimeException("HYPR closure definition is unavailable.");
    }
    if (captureValues.length != definition.captures.size()) {
      throw new ZPERuntimeException(
          "HYPR closure capture count does not match its definition.");
    }
    Map<String, ZPEType> captures = new LinkedHashMap<>();
    Map<String, Map<String, ZPEType>> captureOwners = new LinkedHashMap<>();
    for (int index = 0; index < captureValues.length; index++) {
      String name = definition.captures.get(index);
      captures.put(name, captureValues[index]);
      captureOwners.put(name, HYPRExecutionSupport.captureOwner(name, captureValues[index]));
    }
    return new HYPRClosure(this, this.compiler.compile(definition.plan), captures, captureOwners);
  }

  /**
   * This is synchronized so concurrent first calls compile a function once; the target map is
   * itself synchronized, so the method and static caches elsewhere may compile a target twice but
   * do not corrupt the map.
   */
  private synchronized HYPRCallTarget target(String name) throws HYPRUnsupportedNodeException {
    // Caching by resolved name makes "mod::f" and "f" share one compiled target. A miss throws
    // HYPRUnsupportedNodeException, which callers turn into runtime exceptions.
    String resolvedName = resolveName(name);
    HYPRCallTarget existing = this.targets.get(resolvedName);
    if (existing != null) {
      return existing;
    }
    IAST function = this.functions.get(resolvedName);
    if (function == null) {
      throw new HYPRUnsupportedNodeException(
          "HYPR could not find function `" + name + "`.");
    }
    HYPRCallTarget compiled = this.compiler.compile(HYPR.lower(function));
    this.targets.put(resolvedName, compiled);
    return compiled;
  }

  /**
   * An exact match is returned first. Otherwise the text after the last "::" is used ("a::b::f"
   * gives "f"), else the text after the last '~' ("x~f" gives "f"). The result is returned even
   * when no such function exists.
   */
  private String resolveName(String name) {
    if (this.functions.containsKey(name)) {
      return name;
    }
    int separator = name.lastIndexOf("::");
    if (separator >= 0) {
      return name.substring(separator + 2);
    }
    separator = name.lastIndexOf('~');
    return separator < 0 ? name : name.substring(separator + 1);
  }

  /**
   * A function is variadic when any node in its parameter chain, held in value, has type -7.
   */
  private boolean isVariadic(IAST function) {
    if (function == null || !(function.value instanceof IAST)) {
      return false;
    }
    for (IAST parameter = (IAST) function.value; parameter != null; parameter = parameter.next) {
      if (parameter.type == -7) {
        return true;
      }
    }
    return false;
  }

  /**
   * Every argument goes into one list in order; no arguments give a single empty list.
   */
  private ZPEType[] packVariadic(ZPEType[] arguments) {
    ZPEList packed = new ZPEList();
    Collections.addAll(packed, arguments);
    return new ZPEType[] {packed};
  }
}
