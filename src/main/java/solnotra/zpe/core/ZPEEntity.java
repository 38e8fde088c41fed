package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEFunctionInterface;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPERecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The ZPE entity class is the base level for all ZPE objects
 */
abstract class ZPEEntity implements ZPEPropertyWrapper, ZPEType {

    /**
     * A static array of hashmaps that contain all of the methods in the loaded module space
     */
    static final ArrayList<HashMap<String, ZPEFunctionInterface>> methods = new ArrayList<>();

    /**
     * The runtime that this object belongs to
     *
     */
    protected ZPERuntimeEnvironment ownerRuntime;

    /**
     * A map of the structures for this entity
     */
    Map<String, ZPEStructure> structureMap = new HashMap<>();

    /**
     * A map of the records for this entity
     */
    Map<String, ZPERecord> recordMap = new HashMap<>();

    /**
     * A map of the abstract models for structures
     */
    Map<String, AbstractStructure> abstractStructureMap = new HashMap<>();

    /**
     * A map of the abstract models for records
     */
    Map<String, AbstractRecord> abstractRecordMap = new HashMap<>();

    /**
     * Returns the structure model whose name is the key
     *
     * @param id The name of the model
     * @return The model, null if it is not found
     */
    public AbstractStructure getAbstractStructure(String id) {
        // Walks outward from this entity through its parents. The first entity that declares the
        // name wins, so an inner definition hides an outer one of the same name.
        ZPEEntity current = this;

        while (current != null) {

            if (current.hasStructure(id)) {
                return current.abstractStructureMap.get(id);
            }

            ZPEPropertyWrapper parent = current.getParent();
            // The walk stops at the first parent that is not a ZPEEntity. Any ancestors beyond it
            // are never searched, and the result is null.
            current = (parent instanceof ZPEEntity) ? (ZPEEntity) parent : null;
        }

        return null;
    }

    /**
     * Gets the runtime that this object belongs to
     *
     * @return The runtime
     */
    protected ZPERuntimeEnvironment getRuntime() {
        return ownerRuntime;
    }

    /**
     * Gets the AbstractRecord registered under the given name, or null if none exists.
     *
     * @param id the name of the record definition
     * @return the AbstractRecord, or null
     */
    public AbstractRecord getAbstractRecord(String id) {
        // Same outward search as getAbstractStructure, but over record models. The nearest
        // declaring entity wins.
        ZPEEntity current = this;

        while (current != null) {
            if (current.hasRecord(id)) {
                return current.abstractRecordMap.get(id);
            }
            ZPEPropertyWrapper parent = current.getParent();
            current = (parent instanceof ZPEEntity) ? (ZPEEntity) parent : null;
        }
        return null;
    }

    /**
     * Converts the abstract model of the given name into an object which can be utilised in the script
     *
     * @param id     The name of thing
     * @param caller The object that is making this call
     * @param owner  The entity that owns the model
     * @return A structure, or null
     * @throws ZPEException           Thrown if there is a semantic error in the script
     * @throws ExitHalt               Thrown if the halt instruction is called
     * @throws BreakPointHalt         A part of the debug class
     * @throws solnotra.zpe.core.exceptions.InternalException Thrown if there is a problem internally
     */
    static ZPEObject abstractModelToObject(String id, ZPEEntity caller, ZPEEntity owner) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        //We need to find the right structure.
        ZPEStructure newStructure = new ZPEStructure(owner.ownerRuntime, owner, id);

        // The owner must itself declare the id. getStructure guarantees this by passing the entity
        // where the search stopped.
        AbstractStructure struct = owner.abstractStructureMap.get(id);

        //Access levels: 2 is public, 1 is private, 0 is protected
        newStructure.scope = struct.access;

        // Public structures skip the check. Private ones need a caller beneath the owner. Protected
        // ones also accept callers beneath the runtime's global function.
        if (newStructure.scope != 2) {
            if (newStructure.scope == 1 && !caller.isDescendantOf(owner)) {
                // An access failure prints an error and returns null rather than throwing.
                // generateStructure then reports the structure as not found.
                ZPE.printError("The structure " + id + " is private and cannot be accessed.");
                return null;
            }

            if (newStructure.scope == 0 && !caller.isDescendantOf(owner) && !caller.isDescendantOf(owner.ownerRuntime.globalFunction)) {
                ZPE.printError("The structure " + id + " is private and cannot be accessed.");
                return null;
            }
        }

        // This is a throwaway scope that collects the definitions in the structure body. Only its
        // maps are used afterwards, and they are copied into the new structure.
        ZPEFunction definitionScope = new ZPEFunction(owner.ownerRuntime, "Structure " + id, new IAST(), true);

        if (struct.code != null) {

            //First add the functions
            owner.ownerRuntime.traverseDefinitions(struct.code, definitionScope, new HashMap<>());
            // Each function is rebound to the new structure, so its name lookups resolve against
            // this instance rather than the collecting scope.
            for (String str : definitionScope.functionMap.keySet()) {
                ZPEFunction func = definitionScope.functionMap.get(str);
                func.parent = newStructure;
                func.ownerRuntime = newStructure.getRuntime();
                newStructure.putPropertyVariable(str, new ZPEVariable(str, func, func.scope, newStructure, (byte) 124));
            }

            //Now add the variables
            for (String str : definitionScope.variableMap.keySet()) {
                ZPEVariable v = definitionScope.variableMap.get(str);
                // Variables are re-created with the new structure as their context, keeping their
                // declared scope and type.
                newStructure.putPropertyVariable(str, owner.createGeneralVariable(str, v.getValue(), v.scope, newStructure, v.type));
            }

            //Add the submodels
            for (String str : definitionScope.abstractStructureMap.keySet()) {
                // Nested structure models are put in as the same AbstractStructure objects. They
                // are not rebuilt per instance.
                AbstractStructure model = definitionScope.abstractStructureMap.get(str);
                newStructure.abstractStructureMap.put(str, model);
            }

            //Finally inherited
            if (!struct.inherits.isEmpty()) {
                //Get the parent structure
                ZPEObject inherit = owner.getStructure(struct.inherits, caller);
                if (inherit == null) {
                    throw new ZPERuntimeException("Structure '" + struct.inherits + "' not found.");
                }
                //Add the inherited properties
                for (String name : inherit.properties.keySet()) {
                    //A variable that already exists trumps a variable that is being inherited with the same name.
                    if (!newStructure.properties.containsKey(name)) {
                        // Own members are added before inherited ones, and that order is what lets
                        // a local definition win over an inherited one.
                        newStructure.putPropertyVariable(name, inherit.properties.get(name));
                    }
                }
            }

        } else {
            // A model with no code cannot produce an object, so this always throws rather than
            // returning an empty structure.
            throw new ZPERuntimeException("Empty structure was created.");
        }

        //Override the parent so that scopes are correctly maintained
        newStructure.parent = caller;

        return newStructure;
    }

    /**
     * Generates a record from a description of it from the name of an identifier, this function checks if it exists
     * and if it does it duplicates the tree
     *
     * @param id The name of the record
     *
     * @return A ZPERecord object
     * @throws ZPEException           Thrown if there is a semantic error in the script
     * @throws ExitHalt               Thrown if the halt instruction is called
     * @throws BreakPointHalt         A part of the debug class
     * @throws solnotra.zpe.core.exceptions.InternalException Thrown if there is a problem internally
     */
    public ZPERecord getZPERecord(String id) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        AbstractRecord prototype = getAbstractRecord(id);
        if (prototype == null) {
            return null;
        }
        IAST current = prototype.code;
        ZPERecord newRecord = new ZPERecord(this, id);

        // Each node in the chain is one field. Field order follows the chain, and generateRecord
        // relies on that order for positional arguments.
        while (current != null) {
            String identifier = current.id;
            byte type = current.type;
            ZPEType value = null;

            // A field with no default keeps a null value.
            if (current.value != null) {
                IAST expression = (IAST) current.value;
                if (ownerRuntime.isExpression(expression.type)) {
                    // Defaults are evaluated in this entity's scope each time a record is made, so
                    // every record gets freshly evaluated values.
                    value = ownerRuntime.evaluateExpression(expression, this);
                } else {
                    //Wrap the value so it can be evaluated as an expression
                    IAST wrapper = new IAST();
                    wrapper.type = -9;
                    wrapper.value = expression;
                    value = ownerRuntime.evaluateExpression(wrapper, this);
                }
            }

            // Fields made here get scope 0 and no context, since they go through the
            // three-argument overload.
            newRecord.addField(identifier, createGeneralVariable(identifier, value, type));
            current = current.next;
        }

        newRecord.lock();
        return newRecord;
    }

    /**
     * Gets a structure that is described by the parse tree
     *
     * @param id     The name of the structure
     * @param caller The scope from which the structure is being called
     * @return A ZPEObject if the structure exists
     * @throws ZPEException           Thrown if there is a semantic error in the script
     * @throws ExitHalt               Thrown if the halt instruction is called
     * @throws BreakPointHalt         A part of the debug class
     * @throws solnotra.zpe.core.exceptions.InternalException Thrown if there is a problem internally
     */
    public ZPEObject getStructure(String id, ZPEEntity caller) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        ZPEEntity current = this;

        // Finds the nearest entity that declares the structure. The model is built from that
        // entity, while access is checked against the caller.
        while (current != null && !current.hasStructure(id)) {
            ZPEPropertyWrapper parent = current.getParent();
            current = (parent instanceof ZPEEntity) ? (ZPEEntity) parent : null;
        }

        // "object" never resolves to a declared structure. It returns null even if some entity
        // declares it.
        if (!id.equals("object") && current != null) {
            return abstractModelToObject(id, caller, current);
        }

        return null;
    }

    /**
     * Checks if the entity has got a record
     *
     * @param key The name of the record
     * @return true if it exists, otherwise false
     */
    public boolean hasRecord(String key) {
        return abstractRecordMap.containsKey(key);
    }

    /**
     * Checks if this Entity has a structure
     *
     * @param key The name of the structure
     * @return True if the structure exists, otherwise false
     */
    public boolean hasStructure(String key) {
        return abstractStructureMap.containsKey(key);
    }

    @Override
    public ZPEPropertyWrapper getParentObject() {
        // Climbs through non-object parents until it reaches a ZPEObject, or returns null at the
        // top of the chain.
        if (getParent() != null) {
            if (getParent() instanceof ZPEObject) {
                return getParent();
            }
            return getParent().getParentObject();
        }
        return null;
    }

    @Override
    public abstract ZPEType getVariable(String name);

    @Override
    public abstract void setProperty(String name, ZPEType value) throws ZPERuntimeException;

    @Override
    public abstract void setProperty(String name, ZPEType value, byte type) throws ZPERuntimeException;

    @Override
    public abstract void removeProperty(String name);

    @Override
    public abstract boolean hasVariable(String name);

    @Override
    public abstract ZPEVariable getRawVariable(String name);

    @Override
    public abstract ZPEPropertyWrapper getParent();

    /**
     * Generates a structure that is described by the parse tree
     *
     * @param structure_tree The parse tree for the structure that should be generated
     * @return A ZPEObject if the structure exists
     * @throws ZPEException           Thrown if there is a semantic error in the script
     * @throws ExitHalt               Thrown if the halt instruction is called
     * @throws BreakPointHalt         A part of the debug class
     * @throws solnotra.zpe.core.exceptions.InternalException Thrown if there is a problem internally
     */
    public ZPEObject generateStructure(IAST structure_tree, ZPEEntity caller) throws ZPEException, ExitHalt, BreakPointHalt,
            InternalException {
        // A null result covers a missing structure, an access failure, and the name "object".
        ZPEObject out = getStructure(structure_tree.id, caller);

        if (out == null) {
            throw new ZPERuntimeException("Structure '" + structure_tree.id + "' not found.");
        }

        // Exceptions from construct are logged and passed on, so no half-built object is returned.
        try {
            out.construct((IAST) structure_tree.value);
        } catch (Exception e) {
            ZPE.log(e.getMessage());
            throw e;
        }

        return out;
    }

    /**
     * Generates a record from a description of it from the name of an identifier
     *
     * @param record_tree The parse tree for the record that should be generated
     * @param caller      The function instance which will be the scope owner
     *
     * @return A ZPERecord object
     * @throws ZPEException           Thrown if there is a semantic error in the script
     * @throws ExitHalt               Thrown if the halt instruction is called
     * @throws BreakPointHalt         A part of the debug class
     * @throws solnotra.zpe.core.exceptions.InternalException Thrown if there is a problem internally
     */
    public ZPERecord generateRecord(IAST record_tree, ZPEFunction caller) throws ZPEException, ExitHalt, BreakPointHalt,
            InternalException {
        ZPERecord out = getZPERecord(record_tree.id);

        if (out == null) {
            return null;
        }

        // Arguments fill fields by position, in declaration order. With fewer arguments than
        // fields, the remaining fields keep their defaults.
        ZPEType[] params = ownerRuntime.generateArguments((IAST) record_tree.value);
        if (params.length > out.getFieldNames().size()) {
            throw new ZPERuntimeException("Too many arguments for the record " + record_tree.id + ".");
        }

        int i = 0;
        for (ZPEType o : params) {
            //Set the parameters to the values
            String field = out.getFieldNames().get(i);
            out.setField(field, o);
            i++;
        }

        return out;
    }

    /**
     * Checks if this object is a descendant of a particular object
     *
     * @param o The object to check against
     * @return true if this object is a descendant
     */
    public boolean isDescendantOf(ZPEPropertyWrapper o) {
        // The check starts at this object, so an object counts as its own descendant. Comparison
        // is by reference.
        ZPEPropertyWrapper cur = this;
        while (cur != null) {
            if (cur == o) {
                return true;
            } else {
                cur = cur.getParent();
            }
        }
        return false;
    }

    /**
     * Creates a general variable
     *
     * @param id    The name of the variable
     * @param value The value of the variable
     * @param type  The variable type
     *
     * @return The new variable
     */
    public ZPEVariable createGeneralVariable(String id, ZPEType value, byte type) throws ZPERuntimeException {
        // Uses scope 0 and no owning context.
        return createGeneralVariable(id, value, 0, null, type);
    }

    /**
     * Creates a general variable
     *
     * @param id      The name of the variable
     * @param value   The value of the variable
     * @param scope   The scope level
     * @param type    The declared type code (a YASSByteCodes code, 118 for any value)
     * @param context The owner of this variable
     *
     * @return The new variable
     */
    public ZPEVariable createGeneralVariable(String id, ZPEType value, int scope, ZPEPropertyWrapper context, byte type) throws ZPERuntimeException {
        return ZPEHelperFunctions.createTypedVariable(id, value, scope, context, type);
    }
}
