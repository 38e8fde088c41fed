package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object: named properties (fields and methods) with their access levels. Object literals are
 * plain ZPEObjects; structures, built-in objects included, are {@link ZPEStructure}s.
 */
public class ZPEObject extends ZPEEntity {

    /** The properties by name, in the order they were added. */
    Map<String, ZPEVariable> properties = new LinkedHashMap<>();

    /** The structure name, "" for an object literal. */
    String name;

    /** The access level of the structure: 2 public, 1 private, 0 protected. */
    byte scope = 2;

    /** The scope the object was made in. */
    ZPEPropertyWrapper parent;

    /**
     * This constructor sets neither ownerRuntime nor parent. The caller must set ownerRuntime
     * before construct() runs, as evaluate does for object literals. With no parent, getVariable
     * stops at this object.
     */
    public ZPEObject(String name) {
        this.name = name;
    }

    ZPEObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, String name) {
        this.ownerRuntime = runtime;
        this.parent = parent;
        this.name = name;
    }

    /** The value of a property, or null when there is none. */
    public ZPEType getProperty(String name) {
        ZPEVariable variable = properties.get(name);
        return variable == null ? null : variable.getValue();
    }

    /** Adds or replaces a property with an access level and a type code. */
    public void setProperty(String name, ZPEType value, byte scope, byte type) {
        // Replaces the ZPEVariable itself. Anything that holds the old variable keeps the old
        // value, and an heir sharing it loses the link. The two-argument setProperty writes into
        // the existing variable instead.
        properties.put(name, ZPEHelperFunctions.createTypedVariable(name, value, scope, this, type));
    }

    /** Runs the object's {@code _construct}, if it has one, with the arguments the node lists. */
    public void construct(IAST arguments) throws ExitHalt, BreakPointHalt {
        // The arguments are evaluated in the scope of this thread's running new, or in the global
        // scope when no new is running.
        ownerRuntime.callConstructor(this, ownerRuntime.generateArguments(arguments));
    }

    @Override
    public ZPEType getVariable(String name) {
        ZPEVariable variable = properties.get(name);
        if (variable != null) {
            return variable.getValue();
        }
        // Only this name lookup falls back to the enclosing scopes. hasVariable and getRawVariable
        // look at this object alone.
        return parent == null ? null : parent.getVariable(name);
    }

    @Override
    public void setProperty(String name, ZPEType value) {
        // An existing property keeps its access level and type code; only its value changes.
        ZPEVariable variable = properties.get(name);
        if (variable != null) {
            variable.setValue(value);
        } else {
            // A property that did not exist becomes public (2) with type code 118.
            properties.put(name, new ZPEVariable(name, value, (byte) 2, this, (byte) 118));
        }
    }

    @Override
    public void setProperty(String name, ZPEType value, byte type) {
        setProperty(name, value, (byte) 2, type);
    }

    @Override
    public void removeProperty(String name) {
        properties.remove(name);
    }

    @Override
    public boolean hasVariable(String name) {
        return properties.containsKey(name);
    }

    /** A property of this object only; the parents are not searched. */
    @Override
    public ZPEVariable getRawVariable(String name) {
        return properties.get(name);
    }

    @Override
    public ZPEPropertyWrapper getParent() {
        return parent;
    }

    /** The fields as {@code {x : 1, y : 2}}; methods are left out. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        String separator = "";
        for (Map.Entry<String, ZPEVariable> property : properties.entrySet()) {
            ZPEType value = property.getValue().getValue();
            // A property that holds a function is skipped like a method. An object with nothing
            // else prints as {}.
            if (value instanceof ZPEFunction || value instanceof ZPEObjectNativeMethod) {
                continue;
            }
            text.append(separator).append(property.getKey()).append(" : ").append(value);
            separator = ", ";
        }
        return text.append('}').toString();
    }
}
