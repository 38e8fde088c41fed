package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A per-call invocation instance of a {@link ZPEFunction}. It shares the definition's
 * code, return types, documentation and scope owner, and allocates its own parameter
 * slots and maps.
 */
final class ZPEFunctionInvocation extends ZPEFunction {

    /**
     * The definition this invocation was created from.
     */
    private final ZPEFunction definition;

    /**
     * Shares read-only parts of the definition and allocates fresh per-call parameter storage.
     * Concurrent or recursive calls therefore do not overwrite each other's arguments.
     */
    ZPEFunctionInvocation(ZPEFunction definition) {
        super(definition.ownerRuntime, definition.name, definition.code, definition.isAnAnonymousFunction);
        this.definition = definition;

        // Share the definition's state.
        this.returnTypes = definition.returnTypes;
        this.parent = definition.parent;
        // Names are copied so this invocation's list can change without touching the definition's.
        // Slots start empty, one per name.
        this.parameterNames = new ArrayList<>(definition.parameterNames);
        this.parameterSlots = new ZPEVariable[parameterNames.size()];
        this.acceptInfiniteParams = definition.acceptInfiniteParams;
        this.isTestFunction = definition.isTestFunction;
        this.documentation = definition.documentation;
        this.scopeOwner = definition.scopeOwner;

        // Without parameters there is no template; otherwise the definition's parameter map
        // serves as the template and this invocation gets its own map.
        if (definition.parameterMap.isEmpty()) {
            this.parameterMap = new HashMap<>(0);
            this.parameterTemplateMap = null;
        } else {
            // Roughly one and a half times the parameter count, at least 4
            int cap = Math.max(4, definition.parameterMap.size() + (definition.parameterMap.size() >> 1));
            this.parameterMap = new HashMap<>(cap);
            this.parameterTemplateMap = definition.parameterMap;
        }

        // A fresh map per call, so locals from one call are never visible to another.
        this.variableMap = new HashMap<>(0);
    }

    /** {@inheritDoc} Builds from the definition (the shared blueprint), not the invocation. */
    @Override
    public ZPEFunction createInvocation() throws ZPERuntimeException {
        // Building from the definition keeps every invocation one step from the blueprint instead
        // of chaining invocations of invocations.
        return new ZPEFunctionInvocation(definition);
    }

    /**
     * Returns the definition this invocation was created from.
     */
    @Override
    public ZPEFunction copyOfMe() {
        // This returns the definition itself, not a new copy.
        return definition;
    }

}
