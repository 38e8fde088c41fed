package solnotra.zpe.hypr;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide table of nodes that HYPR hands back to the classic runtime. The lowerer registers
 * a runtime block and stores only the id in RUNTIME_BLOCK.
 */
public final class HYPRRuntimeBridge {
    /**
     * Ids are indexes into this list; nothing is removed, so an id keeps naming the same node.
     */
    private static final List<IAST> NODES = new ArrayList<>();

    private HYPRRuntimeBridge() {
    }

    static synchronized int register(IAST node) {
        NODES.add(node);
        // The first node registered gets 0. The node itself is stored, so later changes to it show
        // when the block runs.
        return NODES.size() - 1;
    }

    private static synchronized IAST node(int id) {
        return id >= 0 && id < NODES.size() ? NODES.get(id) : null;
    }

    /**
     * Runs the registered node's statements (its left chain) through the classic runtime and
     * returns the value a return among them gives. Public because JVM-compiled targets call it
     * from their own class loader.
     */
    public static ZPEType runBlock(ZPERuntimeEnvironment runtime, int id) throws ExitHalt, BreakPointHalt {
        IAST node = node(id);
        if (node == null) {
            throw new ZPERuntimeException("HYPR runtime block " + id + " is unavailable.");
        }
        // Checked after the id, so an unknown id is reported even when runtime is also null.
        if (runtime == null) {
            throw new ZPERuntimeException("HYPR runtime blocks require a ZPERuntimeEnvironment.");
        }
        return runtime.runStatements(node.left);
    }
}
