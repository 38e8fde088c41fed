package solnotra.zpe.hypr;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * The arguments and the locals of one HYPR invocation. It is public because JVM-compiled targets,
 * which live in their own class loader, create it and bind it through
 * {@link HYPRExecutionSupport#bindFrame(HYPRFrame)}.
 */
public final class HYPRFrame {
    private final ZPEType[] arguments;
    private final ZPEType[] locals;

    public HYPRFrame(ZPEType[] arguments, int localCount) {
        // The caller's array is kept, not copied, because STORE_ARGUMENT writes into it in place.
        this.arguments = arguments;
        // One slot per plan local, each null until a STORE_LOCAL or CATCH writes it.
        this.locals = new ZPEType[localCount];
    }

    /**
     * Returns the caller's array, so argument stores made while running show through it.
     */
    public ZPEType[] arguments() {
        return arguments;
    }

    /**
     * The locals array itself; targets read and write its slots in place.
     */
    public ZPEType[] locals() {
        return locals;
    }
}
