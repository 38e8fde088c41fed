package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An instance of a structure. A user structure gets its members from ZPEEntity; a built-in object
 * (a subclass) gets its native methods from {@link #getStaticNativeMethods()} as properties.
 */
public class ZPEStructure extends ZPEObject {

    /**
     * Calls the overridable getStaticNativeMethods before any subclass field is set, so an
     * override must return a static table, not an instance field.
     */
    protected ZPEStructure(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, String name) {
        super(runtime, parent, name);
        // Each object gets its own variables for the shared commands, so that nothing written to
        // one object's property reaches another's.
        for (Map.Entry<String, ZPEVariable> method : getStaticNativeMethods().entrySet()) {
            ZPEVariable shared = method.getValue();
            // A new slot owned by this object holds the shared command; only the slot is per
            // object, the command value is the same one.
            putPropertyVariable(method.getKey(), new ZPEVariable(method.getKey(), shared.getValue(), shared.scope, this, shared.type));
        }
    }

    /**
     * Builds a subclass's table of native methods.
     *
     * @param nameCommandPairs a method name, then its ZPEObjectNativeMethod, and so on
     */
    protected static Map<String, ZPEVariable> createStaticNativeMethods(Object... nameCommandPairs) {
        Map<String, ZPEVariable> methods = new LinkedHashMap<>();
        // A trailing name with no command after it is skipped; a wrong type in either position
        // throws ClassCastException.
        for (int i = 0; i + 1 < nameCommandPairs.length; i += 2) {
            String name = (String) nameCommandPairs[i];
            // Scope 2 makes every native method public.
            methods.put(name, new ZPEVariable(name, (ZPEObjectNativeMethod) nameCommandPairs[i + 1], (byte) 2, null, (byte) 124));
        }
        // Read-only, because one table is shared by every object of the subclass.
        return Collections.unmodifiableMap(methods);
    }

    /** The native methods of this kind of object; a user structure has none. */
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
        return Collections.emptyMap();
    }

    /**
     * A slot with the same name is replaced.
     */
    void putPropertyVariable(String name, ZPEVariable variable) {
        properties.put(name, variable);
    }
}
