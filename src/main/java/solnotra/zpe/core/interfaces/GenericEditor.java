package solnotra.zpe.core.interfaces;

/**
 * An editor window that owns interpreter consoles. The console needs nothing from its owner, so
 * this only marks the type.
 */
public interface GenericEditor {
}
