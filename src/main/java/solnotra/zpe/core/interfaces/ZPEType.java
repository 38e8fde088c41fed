package solnotra.zpe.core.interfaces;

/**
 * Marker for every value a script can hold.
 */
public interface ZPEType {
}
