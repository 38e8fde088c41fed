package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A script number. Integers and reals are kept apart: an integer is held as a Long and a real as
 * a Double, and a real with no fraction prints without ".0".
 */
public class ZPENumber implements ZPEType {

    private final Number value;

    public ZPENumber(double value) {
        this.value = value;
    }

    public ZPENumber(long value) {
        this.value = value;
    }

    public ZPENumber(Number value) {
        // Byte, Short, Integer and Long are integers; every other Number is a real.
        if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) {
            // An Integer 7 is stored as the Long 7.
            this.value = value.longValue();
        } else {
            // A Float or BigDecimal becomes a Double and may lose precision.
            this.value = value.doubleValue();
        }
    }

    /** The value, a Long for an integer and a Double for a real. */
    public Number currentValue() {
        return value;
    }

    public double doubleValue() {
        return value.doubleValue();
    }

    /**
     * Truncates a real and narrows to int: 3.9 gives 3.
     */
    public int intValue() {
        return value.intValue();
    }

    @Override
    public boolean equals(Object other) {
        // Compares as doubles, so 2 equals 2.0; Double.compare makes NaN equal NaN and keeps 0.0
        // apart from -0.0.
        return other instanceof ZPENumber && Double.compare(doubleValue(), ((ZPENumber) other).doubleValue()) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes the same double equals uses, so 2 and 2.0 share a hash.
        return Double.hashCode(doubleValue());
    }

    @Override
    public String toString() {
        if (value instanceof Double) {
            double d = value.doubleValue();
            // 3.0 prints as "3"; NaN, infinities and values of 1e15 or more keep Double.toString,
            // e.g. "1.0E15".
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
                return Long.toString((long) d);
            }
        }
        return value.toString();
    }
}
