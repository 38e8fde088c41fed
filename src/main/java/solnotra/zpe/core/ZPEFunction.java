package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A script function. A definition holds the function node and the scope it was defined in; every
 * call runs in a fresh {@link ZPEFunctionInvocation} made by {@link #createInvocation()}, which
 * holds the call's parameters, locals and nested definitions. The runtime's global scope is a
 * ZPEFunction too.
 */
class ZPEFunction extends ZPEEntity {

    /** The function's name, "" for a closure. */
    String name;

    /** The function node (type 12 or 112): value is the parameter chain and left the body. */
    IAST code;

    boolean isAnAnonymousFunction;

    /** The declared return type codes, or null when none are declared. */
    byte[] returnTypes;

    /** The scope the function was defined in: names it cannot resolve itself are looked up there. */
    ZPEPropertyWrapper parent;

    /** The parameter names without their {@code $}, in order. */
    ArrayList<String> parameterNames = new ArrayList<>();

    /** The variables bound to the parameters of a call, one per name. */
    ZPEVariable[] parameterSlots = new ZPEVariable[0];

    /** Whether the last parameter is a {@code ...$rest} parameter. */
    boolean acceptInfiniteParams;

    boolean isTestFunction;

    String documentation = "";

    /**
     * Set by other code; the constructor never assigns it.
     */
    ZPEPropertyWrapper scopeOwner;

    /** By name: in a definition, each parameter with its declared type; in a call, the bound values. */
    HashMap<String, ZPEVariable> parameterMap = new HashMap<>();

    /** In a call, the definition's parameter map. */
    HashMap<String, ZPEVariable> parameterTemplateMap;

    /** The local variables. */
    Map<String, ZPEVariable> variableMap = new LinkedHashMap<>();

    /** The functions defined in this scope. */
    Map<String, ZPEFunction> functionMap = new HashMap<>();

    /** The access level of a structure method: 2 public, 1 private, 0 protected. */
    byte scope = 2;

    /** In a method call, the object the method was called on ({@code this}); null otherwise. */
    ZPEObject thisObject;

    ZPEFunction(ZPERuntimeEnvironment runtime, String name, IAST code, boolean isAnAnonymousFunction) {
        this.ownerRuntime = runtime;
        this.name = name;
        this.code = code;
        this.isAnAnonymousFunction = isAnAnonymousFunction;
        this.returnTypes = code.getReturnTypes();
        this.scope = code.getScope();
        // A parameter node is either a plain $x (mixed, 118), a typed one (-13: left names it and
        // middle's node type is the code, so "number $x" gives 120), or a rest parameter (-7,
        // always a list, 122).
        for (IAST parameter = code.value instanceof IAST ? (IAST) code.value : null; parameter != null; parameter = parameter.next) {
            byte type = 118;
            String id = parameter.id;
            if (parameter.type == -13) {
                id = parameter.left.id;
                type = parameter.middle.type;
            } else if (parameter.type == -7) {
                // This flag is set wherever the ... parameter stands in the chain.
                acceptInfiniteParams = true;
                type = 122;
            }
            String parameterName = ZPERuntimeEnvironment.variableName(id);
            parameterNames.add(parameterName);
            // Starts with a null value, which checkType accepts for any declared type.
            parameterMap.put(parameterName, new ZPEVariable(parameterName, null, (byte) 2, this, type));
        }
        // One slot per parameter, in the same order as parameterNames.
        this.parameterSlots = new ZPEVariable[parameterNames.size()];
    }

    /** Makes the scope of one call of this function. */
    public ZPEFunction createInvocation() {
        return new ZPEFunctionInvocation(this);
    }

    /** The definition this function was made from; a definition is its own. */
    public ZPEFunction copyOfMe() {
        return this;
    }

    @Override
    public ZPEType getVariable(String name) {
        ZPEVariable variable = getRawVariable(name);
        if (variable != null) {
            return variable.getValue();
        }
        // The lookup goes up the parent chain; null means no scope holds the name, which is
        // distinct from UNDEFINED.
        return parent == null ? null : parent.getVariable(name);
    }

    @Override
    public void setProperty(String name, ZPEType value) {
        ZPEVariable variable = getRawVariable(name);
        if (variable != null) {
            // An existing parameter or local of this scope is assigned in place. A new name
            // becomes a mixed local here, even when a parent scope already has it.
            variable.setValue(value);
        } else {
            variableMap.put(name, new ZPEVariable(name, value, (byte) 2, this, (byte) 118));
        }
    }

    @Override
    public void setProperty(String name, ZPEType value, byte type) {
        // Always replaces the local. A parameter of the same name still shadows it, as
        // getRawVariable checks parameters first.
        variableMap.put(name, ZPEHelperFunctions.createTypedVariable(name, value, 2, this, type));
    }

    @Override
    public void removeProperty(String name) {
        // Removes the name as both a parameter and a local.
        parameterMap.remove(name);
        variableMap.remove(name);
    }

    @Override
    public boolean hasVariable(String name) {
        return getRawVariable(name) != null;
    }

    /** A parameter or local of this scope only; the parents are not searched. */
    @Override
    public ZPEVariable getRawVariable(String name) {
        // Parameters shadow locals of the same name.
        ZPEVariable variable = parameterMap.get(name);
        return variable != null ? variable : variableMap.get(name);
    }

    @Override
    public ZPEPropertyWrapper getParent() {
        return parent;
    }

    @Override
    public String toString() {
        // A closure, named "", prints as "function".
        return name.isEmpty() ? "function" : name;
    }
}
