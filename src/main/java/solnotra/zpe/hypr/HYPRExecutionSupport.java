/*
 * Supplies the static helpers that compiled HYPR code calls for arithmetic, comparison,
 * truthiness, type checks, collection and property access, builtin dispatch and printing.
 * Per-thread state (the bound program, the method receiver, the local frame and a stack of capture
 * scopes) is set by the with* wrappers around an invocation and restored in finally blocks, so
 * nested calls see the innermost binding and the outer one returns afterwards. Most helpers read
 * CURRENT_PROGRAM to defer to user-defined classes and functions when a program is bound, and fall
 * back to plain ZPE behaviour or the runtime's predefined functions otherwise.
 */
package solnotra.zpe.hypr;

import solnotra.zpe.core.ExceptionObject;
import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.modules.MathModule;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPERecord;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.core.types.ZPETuple;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Runtime helpers for compiled HYPR code: operators, type checks, builtins and
 * thread-local program, receiver, frame and capture bindings.
 */
public final class HYPRExecutionSupport {

	/**
	 * Callback run while a thread-local binding is in place; it lets the with* wrappers take a
	 * lambda that may throw the runtime's halt exceptions.
	 */
	interface ProgramInvocation {
		ZPEType invoke() throws ExitHalt, BreakPointHalt;
	}

	/**
	 * Program whose functions, classes and methods are consulted by calls, property access,
	 * closures and string conversion; null means none is bound on this thread.
	 */
	private static final ThreadLocal<HYPRProgram> CURRENT_PROGRAM = new ThreadLocal<>();
	/**
	 * Object that $hypr_this returns inside a method body; set only through withReceiver.
	 */
	private static final ThreadLocal<ZPEObject> CURRENT_RECEIVER = new ThreadLocal<>();
	private static final ThreadLocal<HYPRFrame> CURRENT_FRAME = new ThreadLocal<>();
	/**
	 * Stack of captured-variable maps with the innermost scope at the head, because
	 * ArrayDeque.push adds at the front and iteration starts there; each thread lazily gets its
	 * own empty deque.
	 */
	private static final ThreadLocal<Deque<Map<String, ZPEType>>> CAPTURE_SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

	private HYPRExecutionSupport() {
	}

	/**
	 * Adds HYPR values, preserving numeric addition before string concatenation.
	 *
	 * @param left left-hand value
	 * @param right right-hand value
	 * @return sum or concatenated string
	 */
	public static ZPEType add(ZPEType left, ZPEType right) {
		// Two numbers stay integral only when both hold Byte, Short, Integer or Long, so 2 + 3
		// gives long 5 while 2 + 1.5 gives double 3.5; long addition wraps on overflow as in Java.
		if (left instanceof ZPENumber && right instanceof ZPENumber) {
			Number a = ((ZPENumber) left).currentValue();
			Number b = ((ZPENumber) right).currentValue();
			return isIntegral(a) && isIntegral(b)
					? new ZPENumber(a.longValue() + b.longValue())
					: new ZPENumber(a.doubleValue() + b.doubleValue());
		}
		// One string side is enough to concatenate, so "a" + 1 and 1 + "a" both work, while two
		// non-number, non-string values fall through to the error.
		if (left instanceof ZPEString || right instanceof ZPEString) {
			return new ZPEString(stringify(left) + stringify(right));
		}
		throw unsupported("add", left, right);
	}

	/**
	 * Subtracts two HYPR numeric values.
	 *
	 * @param left minuend
	 * @param right subtrahend
	 * @return numeric difference
	 */
	public static ZPEType subtract(ZPEType left, ZPEType right) {
		// numbers throws before any arithmetic when either side is not a ZPENumber, so a string
		// operand yields an error rather than a conversion.
		ZPENumber[] values = numbers("subtract", left, right);
		Number a = values[0].currentValue(), b = values[1].currentValue();
		return isIntegral(a) && isIntegral(b)
				? new ZPENumber(a.longValue() - b.longValue())
				: new ZPENumber(a.doubleValue() - b.doubleValue());
	}

	/**
	 * Multiplies two HYPR numeric values.
	 *
	 * @param left multiplicand
	 * @param right multiplier
	 * @return numeric product
	 */
	public static ZPEType multiply(ZPEType left, ZPEType right) {
		ZPENumber[] values = numbers("multiply", left, right);
		Number a = values[0].currentValue(), b = values[1].currentValue();
		// Integral products use long multiplication, so a result beyond the long range wraps as in
		// Java instead of switching to double.
		return isIntegral(a) && isIntegral(b)
				? new ZPENumber(a.longValue() * b.longValue())
				: new ZPENumber(a.doubleValue() * b.doubleValue());
	}

	/**
	 * Tests whether the left operand is numerically less than the right operand.
	 *
	 * @param left left-hand value
	 * @param right right-hand value
	 * @return boolean result
	 */
	public static ZPEBoolean lessThan(ZPEType left, ZPEType right) {
		// Comparison goes through double, so longs above 2^53 may compare equal when they differ.
		ZPENumber[] values = numbers("compare", left, right);
		return new ZPEBoolean(values[0].doubleValue() < values[1].doubleValue());
	}

	/**
	 * Divides two HYPR numeric values.
	 *
	 * @param left numerator
	 * @param right denominator
	 * @return numeric quotient
	 */
	public static ZPEType divide(ZPEType left, ZPEType right) {
		ZPENumber[] values = numbers("divide", left, right);
		// The zero check compares as double, so 0, 0.0 and -0.0 all count as zero and are rejected
		// before dividing.
		if (values[1].doubleValue() == 0.0) {
			throw new ZPERuntimeException("HYPR cannot divide by zero.");
		}
		// The quotient is always a double, even for integral operands: 7 / 2 gives 3.5, not 3.
		return new ZPENumber(values[0].doubleValue() / values[1].doubleValue());
	}

	/**
	 * Calculates the remainder of two HYPR numeric values.
	 *
	 * @param left dividend
	 * @param right divisor
	 * @return numeric remainder
	 */
	public static ZPEType modulo(ZPEType left, ZPEType right) {
		ZPENumber[] values = numbers("calculate modulo for", left, right);
		if (values[1].doubleValue() == 0.0) {
			throw new ZPERuntimeException("HYPR cannot calculate modulo by zero.");
		}
		// Java's double remainder keeps the sign of the dividend, so -7 % 3 gives -1.0 and 7 % -3
		// gives 1.0.
		return new ZPENumber(values[0].doubleValue() % values[1].doubleValue());
	}

	/**
	 * Raises one HYPR number to another.
	 *
	 * @param left base
	 * @param right exponent
	 * @return numeric power
	 */
	public static ZPEType power(ZPEType left, ZPEType right) {
		ZPENumber[] values = numbers("raise to a power", left, right);
		// Math.pow always yields a double, so 2 ^ 3 gives 8.0 rather than an integral 8.
		return new ZPENumber(Math.pow(values[0].doubleValue(), values[1].doubleValue()));
	}

	/**
	 * Concatenates values using their standard string representation.
	 *
	 * @param left prefix
	 * @param right suffix
	 * @return concatenated string
	 */
	public static ZPEType concatenate(ZPEType left, ZPEType right) {
		return new ZPEString(stringify(left) + stringify(right));
	}

	/**
	 * Converts a value to text for concatenation; when a program is bound and the value is an
	 * object whose class defines _output, that method's result is used, otherwise String.valueOf,
	 * which renders null as "null".
	 */
	private static String stringify(ZPEType value) {
		HYPRProgram program = CURRENT_PROGRAM.get();
		if (program != null && value instanceof ZPEObject && program.hasMethod((ZPEObject) value, "_output")) {
			return String.valueOf(program.callMethod(null, (ZPEObject) value, "_output", new ZPEType[0]));
		}
		return String.valueOf(value);
	}

	/**
	 * Tests HYPR equality using numeric ordering only when both operands are numbers.
	 *
	 * @param left left-hand value
	 * @param right right-hand value
	 * @return boolean result
	 */
	public static ZPEBoolean equal(ZPEType left, ZPEType right) {
		if (left instanceof ZPENumber && right instanceof ZPENumber) {
			// Double.compare makes 1 and 1.0 equal, treats NaN as equal to NaN and treats 0.0 and
			// -0.0 as different, unlike the == used by the ordering helpers.
			return new ZPEBoolean(Double.compare(((ZPENumber) left).doubleValue(), ((ZPENumber) right).doubleValue()) == 0);
		}
		// Non-numeric pairs fall back to the values' own equals, with two nulls counting as equal.
		return new ZPEBoolean(Objects.equals(left, right));
	}

	public static ZPEBoolean notEqual(ZPEType left, ZPEType right) {
		return equal(left, right).invert();
	}

	public static ZPEBoolean lessThanOrEqual(ZPEType left, ZPEType right) {
		ZPENumber[] values = numbers("compare", left, right);
		return new ZPEBoolean(values[0].doubleValue() <= values[1].doubleValue());
	}

	public static ZPEBoolean greaterThan(ZPEType left, ZPEType right) {
		ZPENumber[] values = numbers("compare", left, right);
		return new ZPEBoolean(values[0].doubleValue() > values[1].doubleValue());
	}

	public static ZPEBoolean greaterThanOrEqual(ZPEType left, ZPEType right) {
		ZPENumber[] values = numbers("compare", left, right);
		return new ZPEBoolean(values[0].doubleValue() >= values[1].doubleValue());
	}

	/**
	 * Both operands are already evaluated by the caller, so the Java short-circuit here only skips
	 * the truthiness test, not the evaluation of the right side.
	 */
	public static ZPEBoolean logicalAnd(ZPEType left, ZPEType right) {
		return new ZPEBoolean(isTruthy(left) && isTruthy(right));
	}

	public static ZPEBoolean logicalOr(ZPEType left, ZPEType right) {
		return new ZPEBoolean(isTruthy(left) || isTruthy(right));
	}

	public static ZPEBoolean logicalNot(ZPEType value) {
		return new ZPEBoolean(!isTruthy(value));
	}

	public static ZPEBoolean toBoolean(ZPEType value) {
		return new ZPEBoolean(isTruthy(value));
	}

	public static ZPEType negate(ZPEType value) {
		if (!(value instanceof ZPENumber)) {
			throw new ZPERuntimeException("HYPR cannot negate " + typeName(value) + ".");
		}
		Number current = ((ZPENumber) value).currentValue();
		// Integral values stay integral when negated, so -(5) is long -5 and -(2.5) is double
		// -2.5.
		if (isIntegral(current)) {
			return new ZPENumber(-current.longValue());
		}
		return new ZPENumber(-current.doubleValue());
	}

	public static ZPEType checkType(ZPEType value, int declaredType, String objectType) {
		boolean compatible = ZPEHelperFunctions.checkType(value, (byte) declaredType);
		// Type code 124 also accepts HYPR closures and function references, which the shared ZPE
		// check is not relied on to recognise.
		if (declaredType == 124 && (value instanceof HYPRClosure || value instanceof HYPRFunctionReference)) {
			compatible = true;
		}
		if (!compatible) {
			// A non-empty objectType names the expected type in the error; otherwise the byte code
			// is turned back into its symbol text.
			String expected = objectType != null && !objectType.isEmpty()
				? objectType
				: new YASSByteCodes().symbolToString((byte) declaredType);
			throw new ZPERuntimeException("HYPR declaration expected " + expected
				+ " but received " + typeName(value) + ".");
		}
		return value;
	}

	public static ZPEType checkParameterType(
		ZPEType value, int declaredType, String encoded
	) {
		// The encoded descriptor holds function name, parameter name and object type separated by
		// NUL characters; the -1 limit keeps trailing empty fields, and missing fields default to
		// empty strings.
		String[] parts = encoded.split("\0", -1);
		String functionName = parts.length > 0 ? parts[0] : "";
		String parameterName = parts.length > 1 ? parts[1] : "";
		String objectType = parts.length > 2 ? parts[2] : "";
		try {
			ZPEType checked = checkType(value, declaredType, objectType);
			// For code 125 with a named object type, the value must also be an object that the
			// bound program reports as an instance of that type; with no program bound this always
			// fails.
			if (declaredType == 125 && !objectType.isEmpty()) {
				HYPRProgram program = CURRENT_PROGRAM.get();
				if (!(value instanceof ZPEObject) || program == null
					|| !program.isInstanceOf((ZPEObject) value, objectType)) {
					throw new ZPERuntimeException("HYPR parameter object type does not match.");
				}
			}
			return checked;
		} catch (ZPERuntimeException exception) {
			String target = functionName.isEmpty()
				? "anonymous function"
				: "function `" + functionName + "`";
			throw new ZPERuntimeException("Incorrect type passed for parameter `"
				+ parameterName + "` in " + target);
		}
	}

	public static ZPEType checkReturnType(ZPEType value, String encoded) {
		// The descriptor is the function name, a NUL, then one char per accepted type code;
		// without a NUL the whole string is read as type codes and the name is empty.
		int separator = encoded.indexOf('\0');
		String functionName = separator < 0 ? "" : encoded.substring(0, separator);
		String types = separator < 0 ? encoded : encoded.substring(separator + 1);
		// The value passes as soon as any listed code accepts it, so "f\0" followed by two codes
		// tries each in order; an empty type list always ends in the error.
		for (int index = 0; index < types.length(); index++) {
			int type = types.charAt(index);
			// Codes 124 and 12 accept closures and function references before the general check
			// runs.
			if ((type == 124 || type == 12)
				&& (value instanceof HYPRClosure || value instanceof HYPRFunctionReference)) {
				return value;
			}
			if (ZPEHelperFunctions.checkType(value, (byte) type)) {
				return value;
			}
		}
		throw new ZPERuntimeException("Runtime exception occurred in '"
			+ functionName + "' => \"Incorrect data type " + typeName(value)
			+ " returned.\"");
	}

	public static void assertValue(
		ZPERuntimeEnvironment runtime,
		ZPEType condition,
		String message,
		int line
	) throws ExitHalt {
		// Without a runtime, assertions and breakpoints are silently skipped rather than failing.
		if (runtime != null) {
			runtime.handleHYPRAssertion(isTruthy(condition), message, line);
		}
	}

	public static void breakpoint(ZPERuntimeEnvironment runtime)
			throws ExitHalt {
		if (runtime != null) {
			runtime.handleHYPRBreakpoint();
		}
	}

	public static ZPEType createList(ZPEType[] values) {
		ZPEList list = new ZPEList();
		for (ZPEType value : values) {
			list.add(value);
		}
		return list;
	}

	public static ZPEType createMap(ZPEType[] entries) {
		// Entries alternate key then value, so [k1, v1, k2, v2] builds two pairs; an odd count
		// means the last key has no value and is rejected.
		if ((entries.length & 1) != 0) {
			throw new ZPERuntimeException("HYPR map literal has an unmatched key.");
		}
		ZPEMap map = new ZPEMap();
		for (int index = 0; index < entries.length; index += 2) {
			map.put(entries[index], entries[index + 1]);
		}
		return map;
	}

	public static ZPEType createObject(ZPEType[] entries) {
		if ((entries.length & 1) != 0) {
			throw new ZPERuntimeException("HYPR object literal has an unmatched property name.");
		}
		// Object literals get an empty class name; each property name is the key's toString, so a
		// number key 1 becomes property "1".
		ZPEObject object = new ZPEObject("");
		for (int index = 0; index < entries.length; index += 2) {
			object.setProperty(entries[index].toString(), entries[index + 1],
				(byte) 2, (byte) 'v');
		}
		return object;
	}

	public static ZPEType createTuple(String types) {
		byte[] typeBytes = new byte[types.length()];
		for (int index = 0; index < typeBytes.length; index++) {
			// Each char of the descriptor becomes one type byte, in order, fixing the tuple's
			// positions and their types.
			typeBytes[index] = (byte) types.charAt(index);
		}
		return new ZPETuple(typeBytes);
	}

	public static ZPEType setTuple(ZPEType tuple, ZPEType[] values) {
		if (!(tuple instanceof ZPETuple)) {
			throw new ZPERuntimeException("HYPR tuple assignment requires a tuple.");
		}
		ZPETuple target = (ZPETuple) tuple;
		// Values fill positions 0 upward; positions past the end of values keep their previous
		// contents.
		for (int index = 0; index < values.length; index++) {
			target.setValue(values[index], index);
		}
		return target;
	}

	/**
	 * Collects the iterable's elements in order and returns the first count of them, so extra
	 * elements are ignored: three elements with count 2 gives the first two.
	 */
	public static ZPEType[] unpack(ZPEType source, int count) {
		if (!(source instanceof Iterable)) {
			throw new ZPERuntimeException("HYPR destructuring requires an iterable value.");
		}
		ArrayList<ZPEType> values = new ArrayList<>();
		for (Object value : (Iterable<?>) source) {
			if (!(value instanceof ZPEType)) {
				throw new ZPERuntimeException("HYPR destructuring encountered a non-ZPE value.");
			}
			ZPEType element = (ZPEType) value;
			// Each element of a map is used as a key and wrapped in a single-entry map with its
			// value, so destructuring a map yields key/value pairs rather than bare keys.
			if (source instanceof ZPEMap) {
				ZPEMap pair = new ZPEMap();
				pair.put(element, ((ZPEMap) source).get(element));
				values.add(pair);
			} else {
				values.add(element);
			}
		}
		if (values.size() < count) {
			throw new ZPERuntimeException("Not enough elements in HYPR destructuring assignment.");
		}
		return values.subList(0, count).toArray(new ZPEType[0]);
	}

	public static ZPEBoolean isSet(ZPEType value) {
		return new ZPEBoolean(value != null && value != ZPE.UNDEFINED);
	}

	/**
	 * An unresolvable name counts as not set instead of raising the lookup error.
	 */
	public static ZPEBoolean isCapturedSet(String name) {
		try {
			return isSet(getCaptured(name));
		} catch (ZPERuntimeException exception) {
			return ZPEBoolean.FALSE();
		}
	}

	public static ZPEBoolean isIndexSet(ZPEType collection, ZPEType index) {
		if (collection instanceof ZPEList && index instanceof ZPENumber) {
			// List bounds are checked against the raw index, with no negative wrap-around or
			// base-1 adjustment that setIndex applies.
			int position = ((ZPENumber) index).intValue();
			return new ZPEBoolean(position >= 0 && position < ((ZPEList) collection).size());
		}
		if (collection instanceof ZPEMap) {
			return new ZPEBoolean(((ZPEMap) collection).containsKey(index));
		}
		if (collection instanceof ZPETuple && index instanceof ZPENumber) {
			int position = ((ZPENumber) index).intValue();
			try {
				// A tuple index past the end surfaces as IndexOutOfBoundsException, which is
				// reported as not set; a stored null also counts as not set.
				return new ZPEBoolean(position >= 0 && ((ZPETuple) collection).getIndex((ZPENumber) index) != null);
			} catch (IndexOutOfBoundsException exception) {
				return ZPEBoolean.FALSE();
			}
		}
		if (collection instanceof ZPEString && index instanceof ZPENumber) {
			int position = ((ZPENumber) index).intValue();
			return new ZPEBoolean(position >= 0 && position < collection.toString().length());
		}
		return ZPEBoolean.FALSE();
	}

	/**
	 * Marks the name UNDEFINED in the innermost scope that already holds it, so isSet later
	 * reports false; if no scope holds it, the innermost scope gets an UNDEFINED entry, and with
	 * no scopes at all nothing happens.
	 */
	public static void unsetCaptured(String name) {
		for (Map<String, ZPEType> scope : CAPTURE_SCOPES.get()) {
			if (scope.containsKey(name)) {
				scope.put(name, ZPE.UNDEFINED);
				return;
			}
		}
		Deque<Map<String, ZPEType>> scopes = CAPTURE_SCOPES.get();
		if (!scopes.isEmpty()) {
			scopes.peek().put(name, ZPE.UNDEFINED);
		}
	}

	/**
	 * Returns TRUE for lists and maps and FALSE for anything else, including a list with a
	 * non-number index.
	 */
	public static ZPEBoolean unsetIndex(ZPEType collection, ZPEType index) {
		if (collection instanceof ZPEList && index instanceof ZPENumber) {
			((ZPEList) collection).removeAt((ZPENumber) index);
			return ZPEBoolean.TRUE();
		}
		if (collection instanceof ZPEMap) {
			((ZPEMap) collection).remove(index);
			return ZPEBoolean.TRUE();
		}
		return ZPEBoolean.FALSE();
	}

	/**
	 * Dispatches on collection type; string indexing returns a one-character string, and any other
	 * combination raises an "index" error naming both types.
	 */
	public static ZPEType getIndex(ZPEType collection, ZPEType index) {
		if (collection instanceof ZPEList && index instanceof ZPENumber) {
			return ((ZPEList) collection).get((ZPENumber) index);
		}
		if (collection instanceof ZPEMap) {
			return ((ZPEMap) collection).get(index);
		}
		if (collection instanceof ZPETuple && index instanceof ZPENumber) {
			return (ZPEType) ((ZPETuple) collection).getIndex((ZPENumber) index);
		}
		if (collection instanceof ZPEString && index instanceof ZPENumber) {
			return new ZPEString(((ZPEString) collection).charAt((ZPENumber) index));
		}
		throw unsupported("index", collection, index);
	}

	public static ZPEType setIndex(ZPEType collection, ZPEType index, ZPEType value) {
		if (collection instanceof ZPEList && index instanceof ZPENumber) {
			ZPEList list = (ZPEList) collection;
			int resolvedIndex = ((ZPENumber) index).intValue();
			// With the base-1 option on, index 1 addresses the first element.
			if (ZPEInstance.getOptionBase1Property()) {
				resolvedIndex--;
			}
			// With index safety on, any negative index is clamped to 0; otherwise it counts back
			// from the end, so -2 on a five-element list becomes 3 and -7 becomes -2 and then 3.
			if (ZPEInstance.getIndexSafetyProperty() && resolvedIndex < 0) {
				resolvedIndex = 0;
			} else {
				// Negative indices wrap around from the end of the list
				while (resolvedIndex < 0 && !list.isEmpty()) {
					resolvedIndex = list.size() - Math.abs(resolvedIndex);
				}
			}
			list.set(resolvedIndex, value);
			return collection;
		}
		// Maps accept any key type and insert or overwrite; the map itself is returned so the
		// compiled code can reassign it.
		if (collection instanceof ZPEMap) {
			((ZPEMap) collection).put(index, value);
			return collection;
		}
		if (collection instanceof ZPETuple && index instanceof ZPENumber) {
			((ZPETuple) collection).setValue(value, (ZPENumber) index);
			return collection;
		}
		throw unsupported("assign an index in", collection, index);
	}

	public static ZPEType getProperty(ZPEType object, String name) {
		// Records are read by field name; other objects go through the bound program so
		// class-defined property access applies, and plain getProperty is used only when no
		// program is bound.
		if (object instanceof ZPERecord) {
			return ((ZPERecord) object).getField(name);
		}
		if (!(object instanceof ZPEObject)) {
			throw new ZPERuntimeException("HYPR property access requires an object.");
		}
		ZPEObject instance = (ZPEObject) object;
		HYPRProgram program = CURRENT_PROGRAM.get();
		return program == null ? instance.getProperty(name) : program.getProperty(instance, name);
	}

	public static ZPEType setProperty(ZPEType object, String name, ZPEType value) {
		if (object instanceof ZPERecord) {
			((ZPERecord) object).setField(name, value);
			return object;
		}
		if (!(object instanceof ZPEObject)) {
			throw new ZPERuntimeException("HYPR property assignment requires an object.");
		}
		HYPRProgram program = CURRENT_PROGRAM.get();
		if (program != null) {
			// With a program bound, its setProperty decides the result, which is returned instead
			// of the object itself.
			return program.setProperty((ZPEObject) object, name, value);
		}
		((ZPEObject) object).setProperty(name, value, (byte) 2, (byte) 'v');
		return object;
	}

	/**
	 * Calls a user-defined HYPR function first, then falls back to builtin and predefined functions.
	 *
	 * @param runtime current runtime environment
	 * @param functionName target function
	 * @param args invocation arguments
	 * @return returned HYPR value
	 */
	public static ZPEType call(ZPERuntimeEnvironment runtime, String functionName, ZPEType[] args) throws ExitHalt, BreakPointHalt {
		// User functions take priority, so a program defining a function named like a builtin (for
		// example floor) shadows the builtin.
		HYPRProgram program = CURRENT_PROGRAM.get();
		if (program != null && program.hasFunction(functionName)) {
			return program.call(runtime, functionName, args);
		}
		return callImmediateBuiltin(runtime, functionName, args);
	}

	/**
	 * Resolves HYPR bridge names and builtins such as {@code Math~random_number},
	 * falling back to the runtime's predefined functions.
	 */
	private static ZPEType callImmediateBuiltin(ZPERuntimeEnvironment runtime,
			String functionName, ZPEType[] args)
			throws ExitHalt, BreakPointHalt {
		// Resolves the compiler's $hypr_ prefixes first, then fixed builtins, then the runtime's
		// predefined functions; the order matters because the prefixed names would otherwise reach
		// the runtime unresolved.
		HYPRProgram program = CURRENT_PROGRAM.get();
		if (program != null && functionName.startsWith("$hypr_function_ref_")) {
			return program.functionReference(
					functionName.substring("$hypr_function_ref_".length()));
		}
		if (program != null && functionName.startsWith("$hypr_static_")) {
			String reference = functionName.substring("$hypr_static_".length());
			// The last :: splits the reference, so $hypr_static_A::B::c gives target A::B and
			// member c; a program structure of that name wins, otherwise the runtime's module
			// function is invoked.
			int separator = reference.lastIndexOf("::");
			if (separator < 0) {
				throw new ZPERuntimeException("Invalid HYPR static member reference `"
					+ reference + "`.");
			}
			String target = reference.substring(0, separator);
			String member = reference.substring(separator + 2);
			if (program.hasStructure(target)) {
				return program.callStatic(runtime, target, member, args);
			}
			if (runtime != null) {
				return runtime.invokeModuleFunction(target, member, args);
			}
			throw new ZPERuntimeException("HYPR cannot resolve runtime static method `"
				+ target + "::" + member + "` without a runtime.");
		}
		if (program != null && functionName.startsWith("$hypr_new_")) {
			return program.construct(runtime, functionName.substring("$hypr_new_".length()), args);
		}
		// Member calls on an object go to the program's method lookup with the receiver removed
		// from the arguments, so the list, record and map member cases below are reached only when
		// the first argument is not such an object or no program is bound.
		if (program != null && functionName.startsWith("$hypr_member_")
				&& args.length > 0 && args[0] instanceof ZPEObject) {
			ZPEType[] memberArgs = new ZPEType[args.length - 1];
			System.arraycopy(args, 1, memberArgs, 0, memberArgs.length);
			return program.callMethod(runtime, (ZPEObject) args[0],
				functionName.substring("$hypr_member_".length()), memberArgs);
		}
		// $hypr_member_put has two forms told apart by arity and receiver: appending to a list
		// with one value, or putting a key and value into a map.
		if ("$hypr_member_put".equals(functionName) && args.length == 2
				&& args[0] instanceof ZPEList) {
			((ZPEList) args[0]).add(args[1]);
			return args[0];
		}
		if ("$hypr_member_get".equals(functionName) && args.length == 2
				&& args[0] instanceof ZPERecord) {
			return ((ZPERecord) args[0]).getField(args[1].toString());
		}
		if ("$hypr_member_set".equals(functionName) && args.length == 3
				&& args[0] instanceof ZPERecord) {
			((ZPERecord) args[0]).setField(args[1].toString(), args[2]);
			return args[0];
		}
		if ("$hypr_member_put".equals(functionName) && args.length == 3
				&& args[0] instanceof ZPEMap) {
			((ZPEMap) args[0]).put(args[1], args[2]);
			return args[0];
		}
		switch (functionName) {
			case "Math~random_number":
				requireArguments(functionName, args, 2);
				return new MathModule.random_number_Command().call(args, runtime);
			case "time": {
				requireArguments(functionName, args, 0);
				// nanoTime is converted to whole milliseconds; it measures elapsed time from an
				// arbitrary origin, not the wall clock.
				long milliseconds = Math.round(System.nanoTime() / 1000000.0);
				return new ZPENumber(Math.floor(milliseconds * 100) / 100);
			}
			case "type":
				requireArguments(functionName, args, 1);
				// The type name is upper-cased, so results are compared in upper case.
				return new ZPEString(ZPEHelperFunctions.getTypeString(args[0]).toUpperCase());
			case "list_get_length":
			case "count":
			case "$hypr_member_length":
				requireArguments(functionName, args, 1);
				if (args[0] instanceof ZPEList) {
					return new ZPENumber(((ZPEList) args[0]).size());
				}
				if (args[0] instanceof ZPEMap) {
					return new ZPENumber(((ZPEMap) args[0]).size());
				}
				if (args[0] instanceof ZPEString) {
					return new ZPENumber(args[0].toString().length());
				}
				throw new ZPERuntimeException("HYPR " + functionName
					+ " requires a list, map, or string.");
			case "empty":
				requireArguments(functionName, args, 1);
				if (args[0] instanceof ZPEList) {
					return new ZPEBoolean(((ZPEList) args[0]).isEmpty());
				}
				if (args[0] instanceof ZPEMap) {
					return new ZPEBoolean(((ZPEMap) args[0]).isEmpty());
				}
				// Values other than lists and maps are empty when null or when their text is
				// empty, so an empty string counts as empty.
				return new ZPEBoolean(args[0] == null || args[0].toString().isEmpty());
			case "floor":
				requireArguments(functionName, args, 1);
				if (!(args[0] instanceof ZPENumber)) {
					throw new ZPERuntimeException("HYPR floor requires a number.");
				}
				return new ZPENumber(Math.floor(((ZPENumber) args[0]).doubleValue()));
			case "string_compare":
				requireArguments(functionName, args, 2);
				// signum reduces the String.compareTo distance to -1, 0 or 1, so "apple" against
				// "banana" gives -1.
				return new ZPENumber(Integer.signum(args[0].toString().compareTo(args[1].toString())));
			case "list_set_at_index":
				requireArguments(functionName, args, 3);
				// Delegates to setIndex, so the base-1, index-safety and negative-index rules
				// apply here too.
				return setIndex(args[0], args[1], args[2]);
			case "list_add_element":
				requireArguments(functionName, args, 2);
				if (!(args[0] instanceof ZPEList)) {
					throw new ZPERuntimeException("HYPR list_add_element requires a list.");
				}
				((ZPEList) args[0]).add(args[1]);
				return args[0];
			case "list_slice":
				if (args.length < 2 || args.length > 3 || !(args[0] instanceof ZPEList)
						|| !(args[1] instanceof ZPENumber)) {
					throw new ZPERuntimeException("HYPR list_slice requires a list, offset, and optional length.");
				}
				ZPEList source = (ZPEList) args[0];
				int start = ((ZPENumber) args[1]).intValue();
				// Without a length the slice runs to the end: on a five-element list, start 2
				// gives length 3, taking indices 2, 3 and 4.
				int length = args.length == 3 ? ((ZPENumber) args[2]).intValue() : source.size() - start;
				ZPEList slice = new ZPEList();
				for (int index = start; index < start + length; index++) {
					slice.add(source.get(index));
				}
				return slice;
			case "list_swap_elements":
				requireArguments(functionName, args, 3);
				if (!(args[0] instanceof ZPEList)
						|| !(args[1] instanceof ZPENumber)
						|| !(args[2] instanceof ZPENumber)) {
					throw new ZPERuntimeException("HYPR list_swap_elements requires a list and two indices.");
				}
				ZPEList list = (ZPEList) args[0];
				int first = ((ZPENumber) args[1]).intValue();
				int second = ((ZPENumber) args[2]).intValue();
				// The first element is held aside before overwriting so the two positions exchange
				// values.
				ZPEType temporary = list.get(first);
				list.set(first, list.get(second));
				list.set(second, temporary);
				return list;
			case "$hypr_iterable_values":
				requireArguments(functionName, args, 1);
				if (args[0] instanceof ZPEList) {
					return args[0];
				}
				if (args[0] instanceof ZPEMap) {
					// For-each over a map walks a new list of its keys, so changing the map inside
					// the loop does not alter the sequence being iterated.
					ZPEList keys = new ZPEList();
					keys.addAll(((ZPEMap) args[0]).keySet());
					return keys;
				}
				if (args[0] instanceof ZPEString) {
					return args[0];
				}
				throw new ZPERuntimeException("HYPR for-each requires a list, map, or string.");
			case "$hypr_this": {
				ZPEObject receiver = CURRENT_RECEIVER.get();
				if (receiver == null) {
					throw new ZPERuntimeException("HYPR object method has no bound receiver.");
				}
				return receiver;
			}
			default:
				break;
		}
		// Names no step above handles go to the runtime; with no runtime they fail with an error
		// naming the function.
		if (runtime != null) {
			return runtime.invokePredefinedFunction(functionName, args);
		}
		throw new ZPERuntimeException("HYPR cannot currently resolve runtime function `"
			+ functionName + "`.");
	}

	/**
	 * Exact-count check for builtins; its message says builtin, whereas validateArgumentCount says
	 * function.
	 */
	private static void requireArguments(String functionName, ZPEType[] args, int expected) {
		if (args.length != expected) {
			throw new ZPERuntimeException("HYPR builtin `" + functionName
				+ "` expected " + expected + " arguments but received " + args.length + ".");
		}
	}

	/**
	 * Binds a compiled program for the duration of function evaluation.
	 */
	static ZPEType withProgram(HYPRProgram program, ProgramInvocation invocation)
			throws ExitHalt, BreakPointHalt {
		// Saves the outer program so nested invocations restore it; when there was none the
		// thread-local entry is removed rather than set to null.
		HYPRProgram previous = CURRENT_PROGRAM.get();
		CURRENT_PROGRAM.set(program);
		try {
			return invocation.invoke();
		} finally {
			if (previous == null) {
				CURRENT_PROGRAM.remove();
			} else {
				CURRENT_PROGRAM.set(previous);
			}
		}
	}

	/**
	 * Binds the current method receiver for {@code this}.
	 */
	static ZPEType withReceiver(ZPEObject receiver, ProgramInvocation invocation)
			throws ExitHalt, BreakPointHalt {
		// Saves and restores the outer receiver the same way, so $hypr_this inside a nested method
		// sees only its own object.
		ZPEObject previous = CURRENT_RECEIVER.get();
		CURRENT_RECEIVER.set(receiver);
		try {
			return invocation.invoke();
		} finally {
			if (previous == null) {
				CURRENT_RECEIVER.remove();
			} else {
				CURRENT_RECEIVER.set(previous);
			}
		}
	}

	/**
	 * Binds a local frame for the duration of an invocation.
	 */
	static ZPEType withFrame(HYPRFrame frame, ProgramInvocation invocation)
			throws ExitHalt, BreakPointHalt {
		// Uses the same bind/restore pair that compiled code can call directly.
		HYPRFrame previous = bindFrame(frame);
		try {
			return invocation.invoke();
		} finally {
			restoreFrame(previous);
		}
	}

	/**
	 * Returns the frame it replaced, which the caller must pass to restoreFrame, normally in a
	 * finally block, to unwind correctly.
	 */
	public static HYPRFrame bindFrame(HYPRFrame frame) {
		HYPRFrame previous = CURRENT_FRAME.get();
		CURRENT_FRAME.set(frame);
		return previous;
	}

	/**
	 * A null argument means no frame was bound before, so the entry is removed.
	 */
	public static void restoreFrame(HYPRFrame frame) {
		if (frame == null) {
			CURRENT_FRAME.remove();
		} else {
			CURRENT_FRAME.set(frame);
		}
	}

	public static HYPRFrame currentFrame() {
		return CURRENT_FRAME.get();
	}

	public static ZPEType createException(
		Throwable exception,
		ZPERuntimeEnvironment runtime
	) {
		// Throwables without a message are described by their simple class name, so the exception
		// object always carries text.
		String message = exception.getMessage();
		if (message == null || message.isEmpty()) {
			message = exception.getClass().getSimpleName();
		}
		return new ExceptionObject(runtime, null, message);
	}

	static ZPEType withCaptureScope(ProgramInvocation invocation)
			throws ExitHalt, BreakPointHalt {
		return withCaptureScope(new HashMap<>(), invocation);
	}

	static ZPEType withCaptureScope(Map<String, ZPEType> values, ProgramInvocation invocation)
			throws ExitHalt, BreakPointHalt {
		// The values are copied, so writes inside the scope do not reach the caller's map.
		return pushCaptureScope(new HashMap<>(values), invocation);
	}

	static ZPEType withMutableCaptureScope(Map<String, ZPEType> values,
			ProgramInvocation invocation)
			throws ExitHalt, BreakPointHalt {
		// The caller's map itself is pushed, so changes made inside the scope remain visible to
		// the caller afterwards.
		return pushCaptureScope(values, invocation);
	}

	private static ZPEType pushCaptureScope(Map<String, ZPEType> values,
			ProgramInvocation invocation)
			throws ExitHalt, BreakPointHalt {
		Deque<Map<String, ZPEType>> scopes = CAPTURE_SCOPES.get();
		scopes.push(values);
		try {
			return invocation.invoke();
		} finally {
			// Pops in finally so a throwing invocation still unwinds its scope; once the stack is
			// empty the thread-local is removed and the next get creates a fresh deque.
			scopes.pop();
			if (scopes.isEmpty()) {
				CAPTURE_SCOPES.remove();
			}
		}
	}

	public static ZPEType createClosure(int closureId, ZPEType[] captures) {
		HYPRProgram program = CURRENT_PROGRAM.get();
		if (program == null) {
			throw new ZPERuntimeException("HYPR cannot create a closure outside a compiled program.");
		}
		// Closure creation needs the bound program, which looks up the compiled body by id and
		// pairs it with the captured values.
		return program.createClosure(closureId, captures);
	}

	public static ZPEType callClosure(ZPERuntimeEnvironment runtime, ZPEType closure, ZPEType[] args)
			throws ExitHalt, BreakPointHalt {
		// Function references and closures are the only callables; any other value is rejected.
		if (closure instanceof HYPRFunctionReference) {
			return ((HYPRFunctionReference) closure).invoke(runtime, args);
		}
		if (!(closure instanceof HYPRClosure)) {
			throw new ZPERuntimeException("HYPR callable invocation requires a function.");
		}
		return ((HYPRClosure) closure).invoke(runtime, args);
	}

	/**
	 * Writes only to the innermost scope, even when an outer scope already holds the name, and
	 * does nothing when no scope is active.
	 */
	public static void setCaptured(String name, ZPEType value) {
		Deque<Map<String, ZPEType>> scopes = CAPTURE_SCOPES.get();
		if (!scopes.isEmpty()) {
			scopes.peek().put(name, value);
		}
	}

	public static ZPEType getCaptured(String name) {
		// Searches from innermost to outermost, so an inner binding hides an outer one of the same
		// name.
		for (Map<String, ZPEType> scope : CAPTURE_SCOPES.get()) {
			if (scope.containsKey(name)) {
				return scope.get(name);
			}
		}
		throw new ZPERuntimeException("HYPR could not resolve captured variable `" + name + "`.");
	}

	/**
	 * Returns the map that owns the name, so callers can read and write it directly; a missing
	 * name is first added to the innermost scope with the default value.
	 */
	static Map<String, ZPEType> captureOwner(String name, ZPEType defaultValue) {
		Deque<Map<String, ZPEType>> scopes = CAPTURE_SCOPES.get();
		for (Map<String, ZPEType> scope : scopes) {
			if (scope.containsKey(name)) {
				return scope;
			}
		}
		if (scopes.isEmpty()) {
			throw new ZPERuntimeException("HYPR cannot bind captured variable `" + name + "`.");
		}
		scopes.peek().put(name, defaultValue);
		return scopes.peek();
	}

	/**
	 * Same innermost-first search as getCaptured, but returns the fallback instead of throwing
	 * when the name is not found.
	 */
	public static ZPEType capturedOr(String name, ZPEType fallback) {
		for (Map<String, ZPEType> scope : CAPTURE_SCOPES.get()) {
			if (scope.containsKey(name)) {
				return scope.get(name);
			}
		}
		return fallback;
	}

	public static boolean isTruthy(ZPEType value) {
		return ZPEHelperFunctions.ToBoolean(value);
	}

	public static void validateArgumentCount(String functionName, int expected, ZPEType[] args) {
		if (args.length != expected) {
			throw new ZPERuntimeException("HYPR function `" + functionName
				+ "` expected " + expected + " arguments but received " + args.length + ".");
		}
	}

	/**
	 * Printing needs a runtime; ZPE and internal exceptions from printing are rethrown as runtime
	 * exceptions carrying the same message.
	 */
	public static void print(ZPERuntimeEnvironment runtime, ZPEType[] values)
			throws ExitHalt, BreakPointHalt {
		if (runtime == null) {
			throw new ZPERuntimeException("HYPR PRINT requires a ZPERuntimeEnvironment.");
		}
		try {
			runtime.printValues(values);
		} catch (ZPEException | InternalException e) {
			throw new ZPERuntimeException(e.getMessage());
		}
	}

	/**
	 * Returns both operands cast to numbers, or an error built from the action verb, for example
	 * "HYPR cannot subtract values of type ZPEString and ZPENumber."
	 */
	private static ZPENumber[] numbers(String action, ZPEType left, ZPEType right) {
		if (left instanceof ZPENumber && right instanceof ZPENumber) {
			return new ZPENumber[]{(ZPENumber) left, (ZPENumber) right};
		}
		throw unsupported(action, left, right);
	}

	/**
	 * Only Java's integral boxes count; Float, Double and any other Number subtype send arithmetic
	 * down the double path.
	 */
	private static boolean isIntegral(Number value) {
		return value instanceof Byte || value instanceof Short
			|| value instanceof Integer || value instanceof Long;
	}

	private static ZPERuntimeException unsupported(String action, ZPEType left, ZPEType right) {
		return new ZPERuntimeException("HYPR cannot " + action
			+ " values of type " + typeName(left) + " and " + typeName(right) + ".");
	}

	private static String typeName(ZPEType value) {
		// Uses the Java class simple name, for example ZPEString, and the text "null" for a
		// missing value.
		return value == null ? "null" : value.getClass().getSimpleName();
	}
}
