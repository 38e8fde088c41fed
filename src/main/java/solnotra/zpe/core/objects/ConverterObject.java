/*
 * Gives scripts unit conversion through a structure named Converter, whose fourteen methods each
 * return one shared converter object for distance, mass, temperature, area, speed, volume, energy,
 * time, data size, pressure, power, angle, frequency or fuel economy. A script calls set_value on
 * that object with a number and a unit name. The unit is normalised to a short canonical code and
 * stored with the number in state held per thread. A to_ method then reads the state back,
 * converts it into the category's base unit and, unless the target is the base, on into the
 * requested unit. The category objects are static: the first Converter constructed creates them,
 * and every later Converter returns the same instances.
 */
package solnotra.zpe.core.objects;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;

import java.util.HashMap;
import java.util.Map;

/**
 * Script-facing root object named Converter. It holds no state of its own. Its constructor makes
 * sure the shared category converters exist, and its native methods hand those shared objects
 * back, so a script can go on to call set_value and a to_ method on them.
 */
public class ConverterObject extends ZPEStructure {

    /**
     * Maps each script-visible method name to the command that serves it, with the arguments given
     * as name, command pairs. Each of these fourteen commands takes no arguments and returns one
     * of the static converter fields below. A new category therefore needs a field, a line in
     * initialiseConverters, an accessor command class and a pair here.
     */
    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createStaticNativeMethods(
            "distance",
            new distance_Command(),
            "mass",
            new mass_Command(),
            "temperature",
            new temperature_Command(),
            "area",
            new area_Command(),
            "speed",
            new speed_Command(),
            "volume",
            new volume_Command(),
            "energy",
            new energy_Command(),
            "time",
            new time_Command(),
            "data_size",
            new data_size_Command(),
            "pressure",
            new pressure_Command(),
            "power",
            new power_Command(),
            "angle",
            new angle_Command(),
            "frequency",
            new frequency_Command(),
            "fuel",
            new fuel_Command()

    );

    /**
     * One converter per category, held in static fields so that every Converter object in the
     * process hands out the same instances. The fields stay null until initialiseConverters runs.
     * volatile makes the references written under that method's lock visible to threads that later
     * read them, without locking, through the accessor commands.
     */
    private static volatile DistanceConverterObject distance_converter;
    private static volatile MassConverterObject mass_converter;
    private static volatile TemperatureConverterObject temperature_converter;
    private static volatile AreaConverterObject area_converter;
    private static volatile SpeedConverterObject speed_converter;
    private static volatile VolumeConverterObject volume_converter;
    private static volatile EnergyConverterObject energy_converter;
    private static volatile TimeConverterObject time_converter;
    private static volatile DataSizeConverterObject data_size_converter;
    private static volatile PressureConverterObject pressure_converter;
    private static volatile PowerConverterObject power_converter;
    private static volatile AngleConverterObject angle_converter;
    /**
     * The frequency and fuel economy converters extend ZPEStructure directly rather than
     * AbstractUnitConverter, so they carry their own thread-local state and conversion code.
     */
    private static volatile FrequencyConverterObject frequency_converter;
    private static volatile FuelEconomyConverterObject fuel_converter;

    /**
     * Registers the structure under the name Converter, then ensures the shared category objects
     * exist. After the first construction, this costs only the lock and one null check.
     */
    public ConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
        super(z, parent, "Converter");
        initialiseConverters(z);
    }

    /**
     * Creates the fourteen category converters once. Being static and synchronized, it serialises
     * concurrent Converter constructors, so two threads cannot build two different sets. The
     * converters are built with the runtime passed by the first caller. Later calls return before
     * using their runtime argument.
     */
    private static synchronized void initialiseConverters(ZPERuntimeEnvironment runtime) throws ZPERuntimeException {
        // Only distance_converter is tested, so it stands as the flag for the whole set. It is
        // also the first field assigned below.
        if (distance_converter != null) {
            return;
        }

        // Each converter is created with a null parent wrapper, so it is not nested under this
        // Converter or under any other property.
        distance_converter = new DistanceConverterObject(runtime, null);
        mass_converter = new MassConverterObject(runtime, null);
        temperature_converter = new TemperatureConverterObject(runtime, null);
        area_converter = new AreaConverterObject(runtime, null);
        speed_converter = new SpeedConverterObject(runtime, null);
        volume_converter = new VolumeConverterObject(runtime, null);
        energy_converter = new EnergyConverterObject(runtime, null);
        time_converter = new TimeConverterObject(runtime, null);
        data_size_converter = new DataSizeConverterObject(runtime, null);
        pressure_converter = new PressureConverterObject(runtime, null);
        power_converter = new PowerConverterObject(runtime, null);
        angle_converter = new AngleConverterObject(runtime, null);
        frequency_converter = new FrequencyConverterObject(runtime, null);
        fuel_converter = new FuelEconomyConverterObject(runtime, null);
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
        // Returns the single static map, so all Converter instances expose the same fourteen
        // methods.
        return STATIC_NATIVE_METHODS;
    }

    /**
     * Shared defaults for the to_ commands and for the set_value commands of the frequency and
     * fuel converters: two parameters named value and type, typed number and string, and
     * permission level 0. Subclasses override run and getName. Most to_ commands also override
     * both parameter arrays with empty ones, because they read the stored state rather than their
     * arguments.
     */
    private static class baseCommand implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            // These names are the keys that the frequency and fuel set_value commands read from
            // the parameter map, so renaming them here changes what those commands look up.
            return new String[]{"value", "type"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "string"};
        }

        /**
         * Every subclass in this file replaces this body, so none of them reaches this null
         * result.
         */
        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
            return null;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "";
        }

        @Override
        public byte[] returnTypes() {
            // No subclass in this file overrides this method, so every command derived from
            // baseCommand reports this same return-type code.
            return new byte[]{120};
        }
    }

    /**
     * Common machinery for the twelve categories that convert through a single base unit. A
     * subclass supplies getType, which turns free text into a canonical unit code, plus toBaseUnit
     * and fromBaseUnit for those codes. This class keeps the value and unit for each thread and
     * provides set_value. A conversion goes from the stored state to the base unit and, unless the
     * target is the base, on to the target.
     */
    public static abstract class AbstractUnitConverter extends ZPEStructure {
        private static final long serialVersionUID = 1L;

        /**
         * Value and canonical unit code for one thread. The type starts empty, and every
         * subclass's toBaseUnit returns 0.0 for an empty code. A to_ call made on a thread before
         * any set_value therefore starts from a base value of 0.
         */
        private static final class ConversionState {
            private double value;
            private String type = "";
        }

        /**
         * Thread-local because each converter object is a static singleton reached from every
         * Converter. Threads that call set_value cannot overwrite each other's pending value.
         * Calls on the same thread do share it, so a value set by any caller on that thread stays
         * visible to later to_ calls until it is replaced. withInitial creates a fresh empty state
         * the first time a thread reads it.
         */
        private final ThreadLocal<ConversionState> state = ThreadLocal.withInitial(ConversionState::new);

        public AbstractUnitConverter(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent, String objectName)
                throws ZPERuntimeException {
            super(z, parent, objectName);
        }

        /**
         * Maps user-supplied unit text to this category's canonical code, or to the empty string
         * when the text is not recognised. set_value stores the result, so toBaseUnit and
         * fromBaseUnit receive canonical codes or the empty string, never raw text.
         */
        protected abstract String getType(String input);

        /**
         * Converts a value in the given canonical unit into the category's base unit. The
         * implementations here return 0.0 for an empty or unknown code.
         */
        protected abstract double toBaseUnit(String type, double value);

        /**
         * Inverse of toBaseUnit: converts an amount in the base unit into the given canonical
         * unit. The implementations here return 0.0 for an empty or unknown code.
         */
        protected abstract double fromBaseUnit(String type, double baseValue);

        /**
         * Reads the calling thread's state and converts it to the base unit. The to_ command for
         * each category's base unit returns this directly and skips the identity step in
         * fromBaseUnit.
         */
        protected double currentToBase() {
            ConversionState current = state.get();
            return toBaseUnit(current.type, current.value);
        }

        /**
         * Two-step conversion through the base unit. For a distance state of 5 and km,
         * currentToBase gives 5000 metres, and convertTo("mi") gives 5000 / 1609.344 ≈ 3.107.
         * targetUnit must already be a canonical code, because it goes straight to fromBaseUnit
         * without passing through getType.
         */
        protected double convertTo(String targetUnit) {
            return fromBaseUnit(targetUnit, currentToBase());
        }

        /**
         * Converts a script value to a double through its string form, so the value argument is
         * handled by its text whatever its ZPEType is.
         */
        protected double parseNumber(ZPEType t) {
            return HelperFunctions.stringToDouble(t.toString());
        }

        protected boolean isValidUnit(String unit) {
            return unit != null && !unit.isEmpty();
        }

        /**
         * The set_value implementation shared by the twelve AbstractUnitConverter categories; each
         * category's map holds its own instance. It acts on the parent object it is invoked on, so
         * one class serves every category, and the category's getType decides which unit names are
         * accepted.
         */
        protected static final class set_value_Command implements ZPEObjectNativeMethod {
            @Override
            public String[] getParameterNames() {
                return new String[]{"value", "type"};
            }

            @Override
            public String[] getParameterTypes() {
                return new String[]{"number", "string"};
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                AbstractUnitConverter converter = (AbstractUnitConverter) parent;
                ConversionState current = converter.state.get();
                // The number is parsed before the unit is normalised. Both writes go to the
                // calling thread's own state object, so no lock is needed.
                current.value = converter.parseNumber(parameters.get("value"));
                // Stores the canonical code, not the raw text. An unrecognised unit leaves an
                // empty code, and this thread's conversions then start from a base value of 0
                // until set_value is called again with a known unit.
                current.type = converter.getType(parameters.get("type").toString());
                // Returning the converter itself lets a script call a to_ method directly on the
                // result of set_value.
                return converter;
            }

            @Override
            public int getRequiredPermissionLevel() {
                return 0;
            }

            @Override
            public String getName() {
                return "set_value";
            }

            @Override
            public byte[] returnTypes() {
                // Same return-type code as the category accessor commands, which also return a
                // converter object.
                return new byte[]{9};
            }
        }
    }

    /**
     * Length conversions with metres as the base unit. Metric units scale by powers of ten.
     * Imperial and nautical units use the metres-per-unit constants below: toBaseUnit multiplies
     * by them and fromBaseUnit divides by them.
     */
    public static class DistanceConverterObject extends AbstractUnitConverter {

        /**
         * Script method table for lengths: the shared set_value plus one to_ command per unit.
         * Script names are taken verbatim from these strings, so to_picometers is spelled with
         * -ers while the other metric names end in -res.
         */
        private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createStaticNativeMethods(
                "set_value",
                new AbstractUnitConverter.set_value_Command(),
                "to_kilometres",
                new to_kilometres_Command(),
                "to_metres",
                new to_metres_Command(),
                "to_miles",
                new to_miles_Command(),
                "to_yards",
                new to_yards_Command(),
                "to_feet",
                new to_feet_Command(),
                "to_centimetres",
                new to_centimetres_Command(),
                "to_millimetres",
                new to_millimetres_Command(),
                "to_micrometres",
                new to_micrometres_Command(),
                "to_nanometres",
                new to_nanometres_Command(),
                "to_picometers",
                new to_picometers_Command(),
                "to_inches",
                new to_inches_Command(),
                "to_nautical_miles",
                new to_nautical_miles_Command()
        );

        private static final long serialVersionUID = -6254945662973500054L;
        /**
         * Metres per one unit. Multiplying converts into metres and dividing converts back. For
         * example, 3 ft becomes 3 × 0.3048 = 0.9144 m, the same as one yard under YARDS_TO_METRES.
         */
        private static final double MILES_TO_METRES = 1609.344;
        private static final double YARDS_TO_METRES = 0.9144;
        private static final double FEET_TO_METRES = 0.3048;
        private static final double INCHES_TO_METRES = 0.0254;
        private static final double NAUTICAL_MILES_TO_METRES = 1852.0;

        public DistanceConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
            super(z, parent, "DistanceConverter");
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return STATIC_NATIVE_METHODS;
        }

        /**
         * Trims and lowercases the text, then maps singular, plural, British and American
         * spellings and symbols to a short code. Matching is exact after that. "nm" means
         * nanometres, so nautical miles need "nmi", "nmile" or a spelled-out name. Inner spaces
         * are not collapsed, so "nautical  miles" with two spaces is not recognised.
         */
        @Override
        protected String getType(String p) {
            if (p == null) {
                return "";
            }
            p = p.trim().toLowerCase();

            return switch (p) {
                case "yards", "yard", "yd", "yr" -> "yd";
                case "miles", "mile", "mi" -> "mi";
                case "nauticalmiles", "nautical miles", "nauticalmile", "nautical mile", "nmi", "nmile" -> "nmi";
                case "feet", "foot", "ft" -> "ft";
                case "inches", "inch", "in" -> "in";
                case "kilometers", "kilometres", "kilometer", "kilometre", "km" -> "km";
                case "meters", "metres", "meter", "metre", "m" -> "m";
                case "centimeters", "centimetres", "centimeter", "centimetre", "cm" -> "cm";
                case "millimeters", "millimetres", "millimeter", "millimetre", "mm" -> "mm";
                // The last alias uses the micro sign, U+00B5. Both it and the ASCII "um" map to
                // micrometres.
                case "micrometers", "micrometres", "micrometer", "micrometre", "um", "\u00b5m" -> "um";
                case "nanometers", "nanometres", "nanometer", "nanometre", "nm" -> "nm";
                case "picometers", "picometres", "picometer", "picometre", "pm" -> "pm";
                default -> "";
            };
        }

        /**
         * Returns metres. 5 km gives 5 × 1000.0 = 5000.0, and 12 in gives 12 × 0.0254 = 0.3048. An
         * empty code returns 0.0 before the switch, and any code not listed falls to the default
         * of 0.
         */
        @Override
        protected double toBaseUnit(String type, double value) {
            if (type == null || type.isEmpty()) {
                return 0.0;
            }
            return switch (type) {
                case "m" -> value;
                case "km" -> value * 1000.0;
                case "cm" -> value / 100.0;
                case "mm" -> value / 1000.0;
                // Math.pow with integer arguments returns the exact power when it is
                // representable, so 10^6, 10^9 and 10^12 here equal the literals 1e6, 1e9 and
                // 1e12.
                case "um" -> value / Math.pow(10, 6);
                case "nm" -> value / Math.pow(10, 9);
                case "pm" -> value / Math.pow(10, 12);
                case "mi" -> value * MILES_TO_METRES;
                case "yd" -> value * YARDS_TO_METRES;
                case "ft" -> value * FEET_TO_METRES;
                case "in" -> value * INCHES_TO_METRES;
                case "nmi" -> value * NAUTICAL_MILES_TO_METRES;
                default -> 0;
            };
        }

        /**
         * Inverse of toBaseUnit: metres are divided by the same constants that toBaseUnit
         * multiplies by, and the metric prefixes are applied the other way round. 1000 m gives
         * 1000 / 1609.344 ≈ 0.621371 mi, or 1.0 km.
         */
        @Override
        protected double fromBaseUnit(String type, double metres) {
            if (type == null || type.isEmpty()) {
                return 0.0;
            }
            return switch (type) {
                case "m" -> metres;
                case "km" -> metres / 1000.0;
                case "cm" -> metres * 100.0;
                case "mm" -> metres * 1000.0;
                case "um" -> metres * Math.pow(10, 6);
                case "nm" -> metres * Math.pow(10, 9);
                case "pm" -> metres * Math.pow(10, 12);
                case "mi" -> metres / MILES_TO_METRES;
                case "yd" -> metres / YARDS_TO_METRES;
                case "ft" -> metres / FEET_TO_METRES;
                case "in" -> metres / INCHES_TO_METRES;
                case "nmi" -> metres / NAUTICAL_MILES_TO_METRES;
                default -> 0;
            };
        }

        /**
         * Reports the stored length in kilometres through convertTo, so 2500 m set with set_value
         * gives 2.5.
         */
        private static final class to_kilometres_Command extends baseCommand {
            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("km"));
            }

            @Override
            public String getName() {
                return "to_kilometres";
            }
        }

        /**
         * Metres are the base unit, so this returns currentToBase directly and never calls
         * fromBaseUnit.
         */
        private static final class to_metres_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).currentToBase());
            }

            @Override
            public String getName() {
                return "to_metres";
            }
        }

        /**
         * A stored 10 km becomes 10000 m, then 10000 / 1609.344 ≈ 6.214 mi.
         */
        private static final class to_miles_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("mi"));
            }

            @Override
            public String getName() {
                return "to_miles";
            }
        }

        /**
         * A stored 100 m gives 100 / 0.9144 ≈ 109.36 yards.
         */
        private static final class to_yards_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("yd"));
            }

            @Override
            public String getName() {
                return "to_yards";
            }
        }

        /**
         * A stored 1 mi gives 1609.344 / 0.3048, which is 5280 ft up to floating-point rounding.
         */
        private static final class to_feet_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("ft"));
            }

            @Override
            public String getName() {
                return "to_feet";
            }
        }

        /**
         * A stored 1.5 m gives 150 cm. The value passes through metres even when the input is
         * already metric.
         */
        private static final class to_centimetres_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("cm"));
            }

            @Override
            public String getName() {
                return "to_centimetres";
            }
        }

        /**
         * A stored 2 in gives 0.0508 m, then 50.8 mm.
         */
        private static final class to_millimetres_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("mm"));
            }

            @Override
            public String getName() {
                return "to_millimetres";
            }
        }

        /**
         * A stored 0.002 mm becomes 0.000002 m and then 2 µm.
         */
        private static final class to_micrometres_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("um"));
            }

            @Override
            public String getName() {
                return "to_micrometres";
            }
        }

        /**
         * A stored 1 µm gives 1e-6 m and then 1000 nm.
         */
        private static final class to_nanometres_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("nm"));
            }

            @Override
            public String getName() {
                return "to_nanometres";
            }
        }

        /**
         * A stored 1 nm becomes 1e-9 m and then 1000 pm.
         */
        private static final class to_picometers_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("pm"));
            }

            @Override
            public String getName() {
                return "to_picometers";
            }
        }

        /**
         * A stored 1 ft gives 0.3048 / 0.0254 = 12 inches, up to rounding.
         */
        private static final class to_inches_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("in"));
            }

            @Override
            public String getName() {
                return "to_inches";
            }
        }

        /**
         * A stored 3704 m gives 3704 / 1852 = 2 nautical miles.
         */
        private static final class to_nautical_miles_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("nmi"));
            }

            @Override
            public String getName() {
                return "to_nautical_miles";
            }
        }

    }

    /**
     * Mass conversions with kilograms as the base unit. Each constant is the number of kilograms
     * in one of its unit. toBaseUnit multiplies by that constant and fromBaseUnit divides by it.
     */
    public static class MassConverterObject extends AbstractUnitConverter {

        /**
         * Script method table for masses: set_value plus one to_ command per unit. US and UK tons
         * are separate targets because their constants differ.
         */
        private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createStaticNativeMethods(
                "set_value",
                new AbstractUnitConverter.set_value_Command(),
                "to_kilograms",
                new to_kilograms_Command(),
                "to_grams",
                new to_grams_Command(),
                "to_milligrams",
                new to_milligrams_Command(),
                "to_micrograms",
                new to_micrograms_Command(),
                "to_pounds",
                new to_pounds_Command(),
                "to_ounces",
                new to_ounces_Command(),
                "to_stone",
                new to_stone_Command(),
                "to_tonnes",
                new to_tonnes_Command(),
                "to_us_tons",
                new to_us_tons_Command(),
                "to_uk_tons",
                new to_uk_tons_Command()
        );

        private static final long serialVersionUID = -6254945662973500054L;
        /**
         * Kilograms per one unit. The metric fractions are written as 1.0 divided by a power of
         * ten, so fromBaseUnit divides by a small fraction: for grams, 0.5 kg / (1/1000) gives 500
         * g.
         */
        private static final double GRAMS_TO_KG = 1.0 / 1000.0;
        private static final double MILLIGRAMS_TO_KG = 1.0 / 1_000_000.0;
        private static final double MICROGRAMS_TO_KG = 1.0 / 1_000_000_000.0;
        /**
         * The avoirdupois constants agree with each other: 0.45359237 / 16 = 0.028349523125 per
         * ounce, 14 × 0.45359237 = 6.35029318 per stone, and 2000 and 2240 pounds give 907.18474
         * and 1016.0469088.
         */
        private static final double POUNDS_TO_KG = 0.45359237;
        private static final double OUNCES_TO_KG = 0.028349523125;
        private static final double STONE_TO_KG = 6.35029318;
        private static final double TONNE_TO_KG = 1000.0;
        private static final double US_TON_TO_KG = 907.18474;
        private static final double UK_TON_TO_KG = 1016.0469088;

        public MassConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
            super(z, parent, "MassConverter");
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return STATIC_NATIVE_METHODS;
        }

        /**
         * Trims and lowercases, then maps names and symbols to a code. Spaces are kept, so "metric
         * ton" and "us ton" match only with one inner space. "ton" and "tons" alone are not listed
         * and map to the empty code, while "t" means the metric tonne.
         */
        @Override
        protected String getType(String p) {
            if (p == null) {
                return "";
            }
            p = p.trim().toLowerCase();
            return switch (p) {
                case "kg", "kilogram", "kilograms", "kilogramme", "kilogrammes" -> "kg";
                case "g", "gram", "grams", "gramme", "grammes" -> "g";
                case "mg", "milligram", "milligrams", "milligramme", "milligrammes" -> "mg";
                // Both the ASCII "ug" and the micro-sign form map to micrograms.
                case "ug", "\u00b5g", "microgram", "micrograms", "microgramme", "microgrammes" -> "ug";
                case "lb", "lbs", "pound", "pounds" -> "lb";
                case "oz", "ounce", "ounces" -> "oz";
                case "st", "stone", "stones" -> "st";
                case "t", "tonne", "tonnes", "metric ton", "metric tons", "metric tonne", "metric tonnes" -> "t";
                case "us ton", "us tons", "short ton", "short tons", "ton_us", "uston", "ustons" -> "ton_us";
                case "uk ton", "uk tons", "long ton", "long tons", "imperial ton", "imperial tons", "ton_uk", "ukton", "uktons" -> "ton_uk";
                default -> "";
            };
        }

        /**
         * Returns kilograms. 2 lb gives 2 × 0.45359237 = 0.90718474 kg, and 3 st gives 19.05087954
         * kg. Empty and unknown codes return 0.0.
         */
        @Override
        protected double toBaseUnit(String type, double value) {
            if (type == null || type.isEmpty()) {
                return 0.0;
            }
            return switch (type) {
                case "kg" -> value;
                case "g" -> value * GRAMS_TO_KG;
                case "mg" -> value * MILLIGRAMS_TO_KG;
                case "ug" -> value * MICROGRAMS_TO_KG;
                case "lb" -> value * POUNDS_TO_KG;
                case "oz" -> value * OUNCES_TO_KG;
                case "st" -> value * STONE_TO_KG;
                case "t" -> value * TONNE_TO_KG;
                case "ton_us" -> value * US_TON_TO_KG;
                case "ton_uk" -> value * UK_TON_TO_KG;
                default -> 0.0;
            };
        }

        /**
         * Divides kilograms by the same factor that toBaseUnit multiplied by, so a round trip
         * through one unit returns the input up to rounding. 1 kg gives 1 / 0.45359237 ≈ 2.2046
         * lb.
         */
        @Override
        protected double fromBaseUnit(String type, double kilograms) {
            if (type == null || type.isEmpty()) {
                return 0.0;
            }
            return switch (type) {
                case "kg" -> kilograms;
                case "g" -> kilograms / GRAMS_TO_KG;
                case "mg" -> kilograms / MILLIGRAMS_TO_KG;
                case "ug" -> kilograms / MICROGRAMS_TO_KG;
                case "lb" -> kilograms / POUNDS_TO_KG;
                case "oz" -> kilograms / OUNCES_TO_KG;
                case "st" -> kilograms / STONE_TO_KG;
                case "t" -> kilograms / TONNE_TO_KG;
                case "ton_us" -> kilograms / US_TON_TO_KG;
                case "ton_uk" -> kilograms / UK_TON_TO_KG;
                default -> 0.0;
            };
        }

        /**
         * Kilograms are the base unit, so the result is currentToBase without a second step.
         */
        private static final class to_kilograms_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).currentToBase());
            }

            @Override
            public String getName() {
                return "to_kilograms";
            }
        }

        /**
         * A stored 2 lb gives 0.90718474 kg and then 907.18474 g.
         */
        private static final class to_grams_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("g"));
            }

            @Override
            public String getName() {
                return "to_grams";
            }
        }

        /**
         * A stored 1 g gives 0.001 kg, then 1000 mg after dividing by one-millionth.
         */
        private static final class to_milligrams_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("mg"));
            }

            @Override
            public String getName() {
                return "to_milligrams";
            }
        }

        /**
         * A stored 1 mg gives 1e-6 kg and then 1000 µg.
         */
        private static final class to_micrograms_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("ug"));
            }

            @Override
            public String getName() {
                return "to_micrograms";
            }
        }

        /**
         * A stored 1 st gives 6.35029318 / 0.45359237 = 14 lb, up to rounding.
         */
        private static final class to_pounds_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("lb"));
            }

            @Override
            public String getName() {
                return "to_pounds";
            }
        }

        /**
         * A stored 1 lb gives 16 oz, since OUNCES_TO_KG is one-sixteenth of POUNDS_TO_KG.
         */
        private static final class to_ounces_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("oz"));
            }

            @Override
            public String getName() {
                return "to_ounces";
            }
        }

        /**
         * A stored 100 kg gives 100 / 6.35029318 ≈ 15.747 st.
         */
        private static final class to_stone_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("st"));
            }

            @Override
            public String getName() {
                return "to_stone";
            }
        }

        /**
         * A stored 2500 kg gives 2.5 t.
         */
        private static final class to_tonnes_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("t"));
            }

            @Override
            public String getName() {
                return "to_tonnes";
            }
        }

        /**
         * A stored 1 UK ton gives 1016.0469088 kg, then 1016.0469088 / 907.18474 = 1.12 US tons.
         */
        private static final class to_us_tons_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("ton_us"));
            }

            @Override
            public String getName() {
                return "to_us_tons";
            }
        }

        /**
         * A stored 1 t gives 1000 / 1016.0469088 ≈ 0.9842 UK tons.
         */
        private static final class to_uk_tons_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String getName() {
                return "to_uk_tons";
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("ton_uk"));
            }
        }

    }

    /**
     * Temperature conversions with kelvin as the base unit. The Celsius and Fahrenheit scales have
     * offsets, so toBaseUnit and fromBaseUnit use explicit formulas rather than one factor per
     * unit.
     */
    public static class TemperatureConverterObject extends AbstractUnitConverter {

        /**
         * Three targets, Celsius, Fahrenheit and kelvin, next to the shared set_value.
         */
        private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createStaticNativeMethods(
                "set_value",
                new AbstractUnitConverter.set_value_Command(),
                "to_celsius",
                new to_celsius_Command(),
                "to_fahrenheit",
                new to_fahrenheit_Command(),
                "to_kelvin",
                new to_kelvin_Command()
        );

        private static final long serialVersionUID = -6254945662973500054L;

        public TemperatureConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
            super(z, parent, "TemperatureConverter");
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return STATIC_NATIVE_METHODS;
        }

        @Override
        protected String getType(String p) {
            if (p == null) {
                return "";
            }

            p = p.trim().toLowerCase();
            // Removes the degree sign and every space after lowercasing, so "°C", "° F" and
            // "Kelvin" normalise to c, f and k. Forms such as "deg c" or "degrees celsius" are not
            // listed and map to the empty code.
            p = p.replace("\u00b0", "").replace(" ", "");

            return switch (p) {
                case "c", "celsius" -> "c";
                case "f", "fahrenheit" -> "f";
                case "k", "kelvin" -> "k";
                default -> "";
            };
        }

        /**
         * Returns kelvin. 100 °C gives 373.15 K, and 77 °F gives (77 − 32) × 5/9 + 273.15 = 298.15
         * K. An empty or unknown code returns 0.0, which is absolute zero, so to_celsius then
         * reports about −273.15 and to_fahrenheit about −459.67 instead of 0.
         */
        @Override
        protected double toBaseUnit(String type, double value) {
            if (type == null || type.isEmpty()) {
                return 0.0;
            }
            return switch (type) {
                case "k" -> value;
                case "c" -> value + 273.15;
                case "f" -> (value - 32.0) * (5.0 / 9.0) + 273.15;
                default -> 0.0;
            };
        }

        /**
         * Inverse of toBaseUnit. 373.15 K gives 100 °C and (373.15 − 273.15) × 9/5 + 32 = 212 °F.
         * The ratios are written as 9.0 / 5.0 and 5.0 / 9.0 so that they are computed in double
         * arithmetic rather than truncated by integer division.
         */
        @Override
        protected double fromBaseUnit(String type, double kelvin) {
            if (type == null || type.isEmpty()) {
                return 0.0;
            }
            return switch (type) {
                case "k" -> kelvin;
                case "c" -> kelvin - 273.15;
                case "f" -> (kelvin - 273.15) * (9.0 / 5.0) + 32.0;
                default -> 0.0;
            };
        }

        /**
         * A stored 212 °F becomes 373.15 K and then 100 °C, up to rounding.
         */
        private static final class to_celsius_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("c"));
            }

            @Override
            public String getName() {
                return "to_celsius";
            }
        }

        /**
         * A stored 0 K gives (0 − 273.15) × 1.8 + 32 ≈ −459.67 °F.
         */
        private static final class to_fahrenheit_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("f"));
            }

            @Override
            public String getName() {
                return "to_fahrenheit";
            }
        }

        /**
         * Kelvin is the base unit, so currentToBase is returned directly; a stored −40 °C gives
         * 233.15.
         */
        private static final class to_kelvin_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).currentToBase());
            }

            @Override
            public String getName() {
                return "to_kelvin";
            }
        }

    }

    /**
     * Area conversions with square metres as the base unit. Each unit's factor comes from
     * unitToM2, so toBaseUnit and fromBaseUnit share one table.
     */
    public static class AreaConverterObject extends AbstractUnitConverter {

        /**
         * Eleven area targets next to the shared set_value.
         */
        private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createStaticNativeMethods(
                "set_value",
                new AbstractUnitConverter.set_value_Command(),
                "to_square_metres",
                new to_square_metres_Command(),
                "to_square_kilometres",
                new to_square_kilometres_Command(),
                "to_square_centimetres",
                new to_square_centimetres_Command(),
                "to_square_millimetres",
                new to_square_millimetres_Command(),
                "to_hectares",
                new to_hectares_Command(),
                "to_ares",
                new to_ares_Command(),
                "to_square_inches",
                new to_square_inches_Command(),
                "to_square_feet",
                new to_square_feet_Command(),
                "to_square_yards",
                new to_square_yards_Command(),
                "to_acres",
                new to_acres_Command(),
                "to_square_miles",
                new to_square_miles_Command()
        );

        private static final long serialVersionUID = -6254945662973500054L;
        /**
         * Square metres per one unit. The imperial factors are squares of the length factors used
         * by the distance converter: 0.0254² = 6.4516e-4, 0.3048² = 0.09290304, 0.9144² =
         * 0.83612736 and 1609.344² = 2589988.110336.
         */
        private static final double M2_PER_CM2 = 1.0 / 10_000.0;
        private static final double M2_PER_MM2 = 1.0 / 1_000_000.0;
        private static final double M2_PER_KM2 = 1_000_000.0;
        private static final double M2_PER_HA = 10_000.0;
        private static final double M2_PER_ARE = 100.0;
        private static final double M2_PER_IN2 = 6.4516e-4;
        private static final double M2_PER_FT2 = 9.290304e-2;
        private static final double M2_PER_YD2 = 0.83612736;
        /**
         * An acre is 4840 square yards, so 4840 × 0.83612736 = 4046.8564224, and 640 acres make
         * the square-mile value below.
         */
        private static final double M2_PER_ACRE = 4046.8564224;
        private static final double M2_PER_MI2 = 2589988.110336;

        public AreaConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
            super(z, parent, "AreaConverter");
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return STATIC_NATIVE_METHODS;
        }

        /**
         * Returns square metres per unit for a canonical code. A return of 0.0 means the code is
         * empty or unknown, and both conversion directions test for exactly that value, so no real
         * unit here can have a factor of 0.
         */
        private double unitToM2(String type) {
            if (type == null || type.isEmpty()) {
                return 0.0;
            }
            return switch (type) {
                case "m2" -> 1.0;
                case "cm2" -> M2_PER_CM2;
                case "mm2" -> M2_PER_MM2;
                case "km2" -> M2_PER_KM2;
                case "ha" -> M2_PER_HA;
                case "a" -> M2_PER_ARE;
                case "in2" -> M2_PER_IN2;
                case "ft2" -> M2_PER_FT2;
                case "yd2" -> M2_PER_YD2;
                case "acre" -> M2_PER_ACRE;
                case "mi2" -> M2_PER_MI2;
                default -> 0.0;
            };
        }


        /**
         * A bare "a" is claimed by ares, so that single letter has no other meaning in this
         * category.
         */
        @Override
        protected String getType(String p) {
            if (p == null) {
                return "";
            }

            p = p.trim().toLowerCase();
            // After lowercasing, the superscript-two sign and the caret form "^2" both become a
            // plain 2, and all spaces are removed. "m²", "m^2", "M 2" and "Square Metres"
            // therefore all normalise, which is why the switch lists spelled-out names without
            // spaces.
            p = p.replace("\u00b2", "2").replace("^2", "2").replace(" ", "");

            return switch (p) {
                case "m2", "squaremetre", "squaremetres", "squaremeter", "squaremeters" -> "m2";
                case "cm2", "squarecentimetre", "squarecentimetres", "squarecentimeter", "squarecentimeters" -> "cm2";
                case "mm2", "squaremillimetre", "squaremillimetres", "squaremillimeter", "squaremillimeters" -> "mm2";
                case "km2", "squarekilometre", "squarekilometres", "squarekilometer", "squarekilometers" -> "km2";
                case "ha", "hectare", "hectares" -> "ha";
                case "a", "are", "ares" -> "a";
                case "in2", "squareinch", "squareinches" -> "in2";
                case "ft2", "squarefoot", "squarefeet" -> "ft2";
                case "yd2", "squareyard", "squareyards" -> "yd2";
                case "acre", "acres" -> "acre";
                case "mi2", "squaremile", "squaremiles" -> "mi2";
                default -> "";
            };
        }

        /**
         * Multiplies by the unit's factor: 2 ha gives 2 × 10000 = 20000 m². The zero check returns
         * 0.0 directly. Without it, a NaN or infinite value multiplied by the 0.0 default would
         * give NaN.
         */
        @Override
        protected double toBaseUnit(String type, double value) {
            double f = unitToM2(type);
            if (f == 0.0) {
                return 0.0;
            }
            return value * f;
        }

        /**
         * Divides by the factor, and here the zero check keeps an unknown code from dividing by
         * 0.0 and producing infinity or NaN. 4046.8564224 m² gives 1 acre.
         */
        @Override
        protected double fromBaseUnit(String type, double squareMetres) {
            double f = unitToM2(type);
            if (f == 0.0) {
                return 0.0;
            }
            return squareMetres / f;
        }

        /**
         * Square metres are the base unit, so currentToBase is returned without a second lookup.
         */
        private static final class to_square_metres_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).currentToBase());
            }

            @Override
            public String getName() {
                return "to_square_metres";
            }
        }

        /**
         * A stored 2500000 m² gives 2.5 km².
         */
        private static final class to_square_kilometres_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("km2"));
            }

            @Override
            public String getName() {
                return "to_square_kilometres";
            }
        }

        /**
         * A stored 1 m² gives 1 / (1/10000) = 10000 cm², up to rounding of the fractional factor.
         */
        private static final class to_square_centimetres_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("cm2"));
            }

            @Override
            public String getName() {
                return "to_square_centimetres";
            }
        }

        /**
         * A stored 1 cm² gives 0.0001 m² and then 100 mm².
         */
        private static final class to_square_millimetres_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("mm2"));
            }

            @Override
            public String getName() {
                return "to_square_millimetres";
            }
        }

        /**
         * A stored 1 acre gives 4046.8564224 m² and then about 0.4047 ha.
         */
        private static final class to_hectares_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("ha"));
            }

            @Override
            public String getName() {
                return "to_hectares";
            }
        }

        /**
         * A stored 1 ha gives 10000 m² and then 100 ares.
         */
        private static final class to_ares_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("a"));
            }

            @Override
            public String getName() {
                return "to_ares";
            }
        }

        /**
         * A stored 1 ft² gives 0.09290304 / 0.00064516 = 144 square inches, up to rounding.
         */
        private static final class to_square_inches_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("in2"));
            }

            @Override
            public String getName() {
                return "to_square_inches";
            }
        }

        /**
         * A stored 1 m² gives 1 / 0.09290304 ≈ 10.764 ft².
         */
        private static final class to_square_feet_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("ft2"));
            }

            @Override
            public String getName() {
                return "to_square_feet";
            }
        }

        /**
         * A stored 1 acre gives 4840 square yards, up to rounding.
         */
        private static final class to_square_yards_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("yd2"));
            }

            @Override
            public String getName() {
                return "to_square_yards";
            }
        }

        /**
         * A stored 1 mi² gives 2589988.110336 / 4046.8564224 = 640 acres, up to rounding.
         */
        private static final class to_acres_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("acre"));
            }

            @Override
            public String getName() {
                return "to_acres";
            }
        }

        /**
         * A stored 1 km² gives 1000000 / 2589988.110336 ≈ 0.3861 mi².
         */
        private static final class to_square_miles_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("mi2"));
            }

            @Override
            public String getName() {
                return "to_square_miles";
            }
        }

    }

    /**
     * Speed conversions through metres per second. Each unit's factor comes from unitToMps, which
     * both directions share.
     */
    public static class SpeedConverterObject extends AbstractUnitConverter {

        /**
         * Five targets: metres per second, kilometres per hour, miles per hour, knots and feet per
         * second.
         */
        private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createStaticNativeMethods(
                "set_value",
                new AbstractUnitConverter.set_value_Command(),
                "to_metres_per_second",
                new to_metres_per_second_Command(),
                "to_kilometres_per_hour",
                new to_kilometres_per_hour_Command(),
                "to_miles_per_hour",
                new to_miles_per_hour_Command(),
                "to_knots",
                new to_knots_Command(),
                "to_feet_per_second",
                new to_feet_per_second_Command()
        );

        private static final long serialVersionUID = -6254945662973500054L;
        /**
         * Metres per second in one unit: 1000 m over 3600 s for km/h, 1609.344 m over 3600 s for
         * mph, 1852 m over 3600 s for a knot, and 0.3048 m/s for ft/s. The repeating quotients are
         * written as decimal literals.
         */
        private static final double MPS_PER_KPH = 0.2777777777777778;
        private static final double MPS_PER_MPH = 0.44704;
        private static final double MPS_PER_KNOT = 0.5144444444444445;
        private static final double MPS_PER_FPS = 0.3048;

        public SpeedConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
            super(z, parent, "SpeedConverter");
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return STATIC_NATIVE_METHODS;
        }

        // Base unit is metres per second (m/s)
        private double unitToMps(String type) {
            // A return of 0.0 marks an empty or unknown code. toBaseUnit and fromBaseUnit test for
            // it before using the factor.
            if (type == null || type.isEmpty()) {
                return 0.0;
            }
            return switch (type) {
                case "mps" -> 1.0;
                case "kph" -> MPS_PER_KPH;
                case "mph" -> MPS_PER_MPH;
                case "kt" -> MPS_PER_KNOT;
                case "fps" -> MPS_PER_FPS;
                default -> 0.0;
            };
        }

        /**
         * Lowercases and removes every space, so "km / h" and "Miles Per Hour" normalise. Plain
         * "ms" is not a speed code here; metres per second need "mps", "m/s", "ms-1" or a
         * spelled-out form.
         */
        @Override
        protected String getType(String p) {
            if (p == null) {
                return "";
            }
            p = p.trim().toLowerCase();
            p = p.replace(" ", "");

            return switch (p) {
                // mps
                case "mps", "m/s", "ms-1", "ms^-1", "metrespersecond", "meterspersecond" -> "mps";
                // kph
                case "kph", "kmh", "km/h", "kilometresperhour", "kilometersperhour" -> "kph";
                // mph
                case "mph", "mi/h", "milesperhour" -> "mph";
                // knots
                case "kt", "knot", "knots" -> "kt";
                // fps
                case "fps", "ft/s", "feetpersecond", "footpersecond" -> "fps";
                default -> "";
            };
        }

        /**
         * 100 km/h gives 100 × 0.2777… ≈ 27.778 m/s, and 10 kt gives about 5.144 m/s. An unknown
         * code returns 0.0 before any multiplication.
         */
        @Override
        protected double toBaseUnit(String type, double value) {
            double f = unitToMps(type);
            if (f == 0.0) {
                return 0.0;
            }
            return value * f;
        }

        /**
         * 27.778 m/s gives 27.778 / 0.44704 ≈ 62.137 mph. An unknown target returns 0.0 rather
         * than dividing by the 0.0 default.
         */
        @Override
        protected double fromBaseUnit(String type, double mps) {
            double f = unitToMps(type);
            if (f == 0.0) {
                return 0.0;
            }
            return mps / f;
        }

        /**
         * Metres per second are the base unit, so currentToBase is returned directly.
         */
        private static final class to_metres_per_second_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).currentToBase());
            }

            @Override
            public String getName() {
                return "to_metres_per_second";
            }
        }

        /**
         * A stored 10 m/s gives 10 / 0.2777… = 36 km/h, up to rounding.
         */
        private static final class to_kilometres_per_hour_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("kph"));
            }

            @Override
            public String getName() {
                return "to_kilometres_per_hour";
            }
        }

        /**
         * A stored 100 km/h gives about 27.778 m/s and then about 62.137 mph.
         */
        private static final class to_miles_per_hour_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("mph"));
            }

            @Override
            public String getName() {
                return "to_miles_per_hour";
            }
        }

        /**
         * A stored 100 km/h gives 27.778 / 0.5144… ≈ 53.996 kt.
         */
        private static final class to_knots_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("kt"));
            }

            @Override
            public String getName() {
                return "to_knots";
            }
        }

        /**
         * A stored 60 mph gives 26.8224 m/s and then 88 ft/s, up to rounding.
         */
        private static final class to_feet_per_second_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("fps"));
            }

            @Override
            public String getName() {
                return "to_feet_per_second";
            }
        }

    }

    /**
     * Volume conversions with litres as the base unit. Both directions take their factor from
     * unitToL. The US and UK customary units have separate codes because their sizes differ.
     */
    public static class VolumeConverterObject extends AbstractUnitConverter {

        /**
         * Thirteen targets. US and UK variants are named separately for gallons, pints and fluid
         * ounces, while quarts and cups exist only in US form.
         */
        private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createStaticNativeMethods(
                "set_value",
                new AbstractUnitConverter.set_value_Command(),
                "to_litres",
                new to_litres_Command(),
                "to_millilitres",
                new to_millilitres_Command(),
                "to_microlitres",
                new to_microlitres_Command(),
                "to_cubic_metres",
                new to_cubic_metres_Command(),
                "to_cubic_centimetres",
                new to_cubic_centimetres_Command(),
                "to_us_gallons",
                new to_us_gallons_Command(),
                "to_uk_gallons",
                new to_uk_gallons_Command(),
                "to_us_quarts",
                new to_us_quarts_Command(),
                "to_us_pints",
                new to_us_pints_Command(),
                "to_uk_pints",
                new to_uk_pints_Command(),
                "to_us_cups",
                new to_us_cups_Command(),
                "to_us_fluid_ounces",
                new to_us_fluid_ounces_Command(),
                "to_uk_fluid_ounces",
                new to_uk_fluid_ounces_Command()
        );

        private static final long serialVersionUID = -6254945662973500054L;
        /**
         * Litres per one unit. A cubic centimetre equals a millilitre, so L_PER_CM3 and L_PER_ML
         * hold the same value and 5 cc converts exactly as 5 ml does.
         */
        private static final double L_PER_ML = 1.0 / 1000.0;
        private static final double L_PER_UL = 1.0 / 1_000_000.0;
        private static final double L_PER_M3 = 1000.0;
        private static final double L_PER_CM3 = 1.0 / 1000.0;

        /**
         * The US factors are fractions of the US gallon: a quarter for the quart, an eighth for
         * the pint, a sixteenth for the cup and 1/128 for the fluid ounce, so 3.785411784 / 128 =
         * 0.0295735295625.
         */
        private static final double L_PER_US_GAL = 3.785411784;
        private static final double L_PER_US_QUART = 0.946352946;
        private static final double L_PER_US_PINT = 0.473176473;
        private static final double L_PER_US_CUP = 0.2365882365;
        private static final double L_PER_US_FLOZ = 0.0295735295625;
        /**
         * The UK factors follow the imperial gallon: 4.54609 / 8 = 0.56826125 per pint and 4.54609
         * / 160 = 0.0284130625 per fluid ounce.
         */
        private static final double L_PER_UK_GAL = 4.54609;
        private static final double L_PER_UK_PINT = 0.56826125;
        private static final double L_PER_UK_FLOZ = 0.0284130625;

        public VolumeConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
            super(z, parent, "VolumeConverter");
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return STATIC_NATIVE_METHODS;
        }

        /**
         * Returns litres per unit for a canonical code, or 0.0 for an empty or unknown one. The
         * zero serves as the not-found marker for both conversion directions.
         */
        private double unitToL(String type) {
            if (type == null || type.isEmpty()) {
                return 0.0;
            }
            return switch (type) {
                case "l" -> 1.0;
                case "ml" -> L_PER_ML;
                case "ul" -> L_PER_UL;
                case "m3" -> L_PER_M3;
                case "cm3" -> L_PER_CM3;
                case "usgal" -> L_PER_US_GAL;
                case "ukgal" -> L_PER_UK_GAL;
                case "usqt" -> L_PER_US_QUART;
                case "uspt" -> L_PER_US_PINT;
                case "ukpt" -> L_PER_UK_PINT;
                case "uscup" -> L_PER_US_CUP;
                case "usfloz" -> L_PER_US_FLOZ;
                case "ukfloz" -> L_PER_UK_FLOZ;
                default -> 0.0;
            };
        }

        @Override
        protected String getType(String p) {
            if (p == null) {
                return "";
            }
            // Lowercases and removes every space before matching, which is why the cases list
            // forms such as "usgallon" and "gallon(us)" without gaps. Plain "gallon" is not
            // listed, so it maps to the empty code.
            p = p.trim().toLowerCase().replace(" ", "");

            return switch (p) {
                // canonical US gallon
                case "usgal", "usgallon", "usgallons", "gallon(us)", "gallonus" -> "usgal";
                // canonical UK gallon
                case "ukgal", "impgal", "imperialgallon", "imperialgallons", "gallon(uk)", "gallonimp" -> "ukgal";
                // canonical litre
                case "l", "litre", "litres", "liter", "liters" -> "l";
                // canonical millilitre
                case "ml", "millilitre", "millilitres", "milliliter", "milliliters" -> "ml";
                // canonical microlitre
                case "ul", "\u00b5l", "microlitre", "microlitres", "microliter", "microliters" -> "ul";
                // canonical cubic metre
                case "m3", "m^3", "m\u00b3", "cubicmetre", "cubicmetres", "cubicmeter", "cubicmeters" -> "m3";
                // canonical cubic centimetre
                case "cm3", "cm^3", "cm\u00b3", "cubiccentimetre", "cubiccentimetres", "cubiccentimeter", "cubiccentimeters" -> "cm3";
                // cubic centimetre synonym
                case "cc" -> "cm3";
                // canonical US quart
                case "quart", "quarts", "usquart", "usquarts", "qt", "usqt" -> "usqt";
                // canonical US pint
                case "uspint", "uspints", "pt(us)", "uspt" -> "uspt";
                // ambiguous pint/pt — defaulting to UK pint
                case "pint", "pints", "ukpint", "ukpints", "pt", "ukpt" -> "ukpt";
                // canonical US cup
                case "cup", "cups", "uscup" -> "uscup";
                // canonical US fluid ounce
                case "usfloz", "floz(us)", "usfluidounce", "usfluidounces" -> "usfloz";
                // ambiguous floz/fluid ounce — defaulting to UK fluid ounce
                case "ukfloz", "impoz", "floz", "fluidounce", "fluidounces", "imperialfluidounce", "imperialfluidounces" -> "ukfloz";
                default -> "";
            };
        }

        /**
         * 2 US gal gives 2 × 3.785411784 = 7.570823568 L, and 250 ml gives 0.25 L.
         */
        @Override
        protected double toBaseUnit(String type, double value) {
            double f = unitToL(type);
            if (f == 0.0) {
                return 0.0;
            }
            return value * f;
        }

        /**
         * 7.570823568 L in UK gallons is 7.570823568 / 4.54609 ≈ 1.6653. Unknown targets return
         * 0.0 rather than dividing by zero.
         */
        @Override
        protected double fromBaseUnit(String type, double litres) {
            double f = unitToL(type);
            if (f == 0.0) {
                return 0.0;
            }
            return litres / f;
        }

        /**
         * Litres are the base unit, so currentToBase is returned directly.
         */
        private static final class to_litres_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).currentToBase());
            }

            @Override
            public String getName() {
                return "to_litres";
            }
        }

        /**
         * A stored 0.5 L gives 500 ml.
         */
        private static final class to_millilitres_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("ml"));
            }

            @Override
            public String getName() {
                return "to_millilitres";
            }
        }

        /**
         * A stored 1 ml gives 0.001 L and then 1000 µl.
         */
        private static final class to_microlitres_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("ul"));
            }

            @Override
            public String getName() {
                return "to_microlitres";
            }
        }

        /**
         * A stored 1000 L gives 1 m³.
         */
        private static final class to_cubic_metres_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("m3"));
            }

            @Override
            public String getName() {
                return "to_cubic_metres";
            }
        }

        /**
         * A stored 1 m³ gives 1000 L and then 1000000 cm³.
         */
        private static final class to_cubic_centimetres_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("cm3"));
            }

            @Override
            public String getName() {
                return "to_cubic_centimetres";
            }
        }

        /**
         * A stored 1 UK gal gives 4.54609 / 3.785411784 ≈ 1.2009 US gal.
         */
        private static final class to_us_gallons_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("usgal"));
            }

            @Override
            public String getName() {
                return "to_us_gallons";
            }
        }

        /**
         * A stored 1 US gal gives 3.785411784 / 4.54609 ≈ 0.8327 UK gal.
         */
        private static final class to_uk_gallons_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("ukgal"));
            }

            @Override
            public String getName() {
                return "to_uk_gallons";
            }
        }

        /**
         * A stored 1 US gal gives 4 quarts, up to rounding. The aliases "quart" and "qt" passed to
         * set_value also mean the US quart.
         */
        private static final class to_us_quarts_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("usqt"));
            }

            @Override
            public String getName() {
                return "to_us_quarts";
            }
        }

        /**
         * A stored 1 US quart gives 2 US pints.
         */
        private static final class to_us_pints_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("uspt"));
            }

            @Override
            public String getName() {
                return "to_us_pints";
            }
        }

        /**
         * The aliases "pint" and "pt" also resolve to this unit. A stored 1 US gal gives
         * 3.785411784 / 0.56826125 ≈ 6.661 UK pints.
         */
        private static final class to_uk_pints_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("ukpt"));
            }

            @Override
            public String getName() {
                return "to_uk_pints";
            }
        }

        /**
         * A stored 1 US pint gives 2 cups.
         */
        private static final class to_us_cups_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("uscup"));
            }

            @Override
            public String getName() {
                return "to_us_cups";
            }
        }

        /**
         * A stored 1 US cup gives 8 US fluid ounces.
         */
        private static final class to_us_fluid_ounces_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("usfloz"));
            }

            @Override
            public String getName() {
                return "to_us_fluid_ounces";
            }
        }

        /**
         * The aliases "floz" and "fluid ounce" passed to set_value also resolve to this unit. A
         * stored 1 UK pint gives 20 UK fluid ounces.
         */
        private static final class to_uk_fluid_ounces_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("ukfloz"));
            }

            @Override
            public String getName() {
                return "to_uk_fluid_ounces";
            }
        }

    }

    /**
     * Energy conversions with joules as the base unit, using one factor table for both directions.
     */
    public static class EnergyConverterObject extends AbstractUnitConverter {

        /**
         * Eight targets, from joules to electron volts.
         */
        private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createStaticNativeMethods(
                "set_value",
                new AbstractUnitConverter.set_value_Command(),
                "to_joules",
                new to_joules_Command(),
                "to_kilojoules",
                new to_kilojoules_Command(),
                "to_megajoules",
                new to_megajoules_Command(),
                "to_watt_hours",
                new to_watt_hours_Command(),
                "to_kilowatt_hours",
                new to_kilowatt_hours_Command(),
                "to_calories",
                new to_calories_Command(),
                "to_kilocalories",
                new to_kilocalories_Command(),
                "to_electron_volts",
                new to_electron_volts_Command()
        );

        private static final long serialVersionUID = -6254945662973500054L;
        /**
         * Joules per one unit. A watt-hour is 3600 J because a watt is one joule per second, and
         * the kilocalorie is 1000 times J_PER_CAL.
         */
        private static final double J_PER_KJ = 1_000.0;
        private static final double J_PER_MJ = 1_000_000.0;
        private static final double J_PER_WH = 3_600.0;
        private static final double J_PER_KWH = 3_600_000.0;
        private static final double J_PER_CAL = 4.184;
        private static final double J_PER_KCAL = 4184.0;
        /**
         * The electron-volt factor is tiny, so fromBaseUnit divides by about 1.6e-19: 1 J gives
         * roughly 6.24e18 eV, well inside the double range.
         */
        private static final double J_PER_EV = 1.602176634e-19;

        public EnergyConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
            super(z, parent, "EnergyConverter");
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return STATIC_NATIVE_METHODS;
        }

        /**
         * Returns joules per unit, or 0.0 for an empty or unknown code; both conversion directions
         * check for that zero.
         */
        private double unitToJ(String type) {
            if (type == null || type.isEmpty()) {
                return 0.0;
            }
            return switch (type) {
                case "j" -> 1.0;
                case "kj" -> J_PER_KJ;
                case "mj" -> J_PER_MJ;
                case "wh" -> J_PER_WH;
                case "kwh" -> J_PER_KWH;
                case "cal" -> J_PER_CAL;
                case "kcal" -> J_PER_KCAL;
                case "ev" -> J_PER_EV;
                default -> 0.0;
            };
        }

        @Override
        protected String getType(String p) {
            if (p == null) {
                return "";
            }
            // Lowercases and removes spaces before matching. Case is dropped, so "MJ" and "mJ"
            // both become megajoules; there is no millijoule code.
            p = p.trim().toLowerCase().replace(" ", "");

            return switch (p) {
                // Joules
                case "j", "joule", "joules" -> "j";
                case "kj", "kilojoule", "kilojoules" -> "kj";
                case "mj", "megajoule", "megajoules" -> "mj";
                // Watt hours
                case "wh", "watthour", "watthours", "watt-hour", "watt-hours" -> "wh";
                case "kwh", "kilowatthour", "kilowatthours", "kilowatt-hour", "kilowatt-hours" -> "kwh";
                // Calories
                case "cal", "calorie", "calories" -> "cal";
                // large Calories / food Calories
                case "kcal", "kilocalorie", "kilocalories", "calorie(large)", "foodcalorie" -> "kcal";
                // Electron volts
                case "ev", "electronvolt", "electronvolts" -> "ev";
                default -> "";
            };
        }

        /**
         * 1 kWh gives 3600000 J, and 2000 kcal gives 8368000 J.
         */
        @Override
        protected double toBaseUnit(String type, double value) {
            double f = unitToJ(type);
            if (f == 0.0) {
                return 0.0;
            }
            return value * f;
        }

        /**
         * 3600000 J in kilocalories is 3600000 / 4184 ≈ 860.42. An unknown target gives 0.0.
         */
        @Override
        protected double fromBaseUnit(String type, double joules) {
            double f = unitToJ(type);
            if (f == 0.0) {
                return 0.0;
            }
            return joules / f;
        }

        /**
         * Joules are the base unit, so currentToBase is returned directly.
         */
        private static final class to_joules_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).currentToBase());
            }

            @Override
            public String getName() {
                return "to_joules";
            }
        }

        /**
         * A stored 2.5 MJ gives 2500000 J and then 2500 kJ.
         */
        private static final class to_kilojoules_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("kj"));
            }

            @Override
            public String getName() {
                return "to_kilojoules";
            }
        }

        /**
         * A stored 3600000 J gives 3.6 MJ.
         */
        private static final class to_megajoules_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("mj"));
            }

            @Override
            public String getName() {
                return "to_megajoules";
            }
        }

        /**
         * A stored 1 kWh gives 1000 Wh.
         */
        private static final class to_watt_hours_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("wh"));
            }

            @Override
            public String getName() {
                return "to_watt_hours";
            }
        }

        /**
         * A stored 7200 kJ gives 7200000 J and then 2 kWh.
         */
        private static final class to_kilowatt_hours_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("kwh"));
            }

            @Override
            public String getName() {
                return "to_kilowatt_hours";
            }
        }

        /**
         * A stored 1 kcal gives 4184 J and then 1000 cal.
         */
        private static final class to_calories_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("cal"));
            }

            @Override
            public String getName() {
                return "to_calories";
            }
        }

        /**
         * A stored 1 kJ gives 1000 / 4184 ≈ 0.239 kcal.
         */
        private static final class to_kilocalories_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("kcal"));
            }

            @Override
            public String getName() {
                return "to_kilocalories";
            }
        }

        /**
         * A stored 1 J gives about 6.2415e18 eV.
         */
        private static final class to_electron_volts_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("ev"));
            }

            @Override
            public String getName() {
                return "to_electron_volts";
            }
        }

    }

    /**
     * Duration conversions with seconds as the base unit; factors come from unitToSeconds. Days
     * and weeks are fixed at 86400 and 604800 seconds, and there are no month or year units.
     */
    public static class TimeConverterObject extends AbstractUnitConverter {

        /**
         * Eight targets, from nanoseconds to weeks.
         */
        private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createStaticNativeMethods(
                "set_value",
                new AbstractUnitConverter.set_value_Command(),
                "to_seconds",
                new to_seconds_Command(),
                "to_milliseconds",
                new to_milliseconds_Command(),
                "to_microseconds",
                new to_microseconds_Command(),
                "to_nanoseconds",
                new to_nanoseconds_Command(),
                "to_minutes",
                new to_minutes_Command(),
                "to_hours",
                new to_hours_Command(),
                "to_days",
                new to_days_Command(),
                "to_weeks",
                new to_weeks_Command()
        );

        private static final long serialVersionUID = -6254945662973500054L;
        /**
         * Seconds per one unit. The sub-second factors are fractions, so fromBaseUnit divides by
         * them: 2 s / (1/1000) gives 2000 ms.
         */
        private static final double S_PER_MS = 1.0 / 1_000.0;
        private static final double S_PER_US = 1.0 / 1_000_000.0;
        private static final double S_PER_NS = 1.0 / 1_000_000_000.0;
        private static final double S_PER_MIN = 60.0;
        private static final double S_PER_HOUR = 3_600.0;
        private static final double S_PER_DAY = 86_400.0;
        private static final double S_PER_WEEK = 604_800.0;

        public TimeConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
            super(z, parent, "TimeConverter");
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return STATIC_NATIVE_METHODS;
        }

        /**
         * Returns seconds per unit, or 0.0 for an empty or unknown code, which both directions
         * treat as a conversion result of 0.
         */
        private double unitToSeconds(String type) {
            if (type == null || type.isEmpty()) {
                return 0.0;
            }
            return switch (type) {
                case "s" -> 1.0;
                case "ms" -> S_PER_MS;
                case "us" -> S_PER_US;
                case "ns" -> S_PER_NS;
                case "min" -> S_PER_MIN;
                case "h" -> S_PER_HOUR;
                case "d" -> S_PER_DAY;
                case "w" -> S_PER_WEEK;
                default -> 0.0;
            };
        }

        @Override
        protected String getType(String p) {
            if (p == null) {
                return "";
            }
            // Lowercases and removes spaces. "MS" therefore becomes milliseconds, and a bare "M"
            // is not recognised; minutes need "min" or a longer form.
            p = p.trim().toLowerCase().replace(" ", "");

            return switch (p) {
                // seconds
                case "s", "sec", "secs", "second", "seconds" -> "s";
                // milliseconds
                case "ms", "millisecond", "milliseconds" -> "ms";
                // microseconds (ASCII "us" plus the micro sign)
                case "us", "\u00b5s", "microsecond", "microseconds" -> "us";
                // nanoseconds
                case "ns", "nanosecond", "nanoseconds" -> "ns";
                // minutes
                case "min", "mins", "minute", "minutes" -> "min";
                // hours
                case "h", "hr", "hrs", "hour", "hours" -> "h";
                // days
                case "d", "day", "days" -> "d";
                // weeks
                case "w", "wk", "wks", "week", "weeks" -> "w";
                default -> "";
            };
        }

        /**
         * 90 min gives 90 × 60 = 5400 s, and 2 w gives 1209600 s.
         */
        @Override
        protected double toBaseUnit(String type, double value) {
            double f = unitToSeconds(type);
            if (f == 0.0) {
                return 0.0;
            }
            return value * f;
        }

        /**
         * 5400 s in hours is 5400 / 3600 = 1.5. Unknown targets give 0.0.
         */
        @Override
        protected double fromBaseUnit(String type, double seconds) {
            double f = unitToSeconds(type);
            if (f == 0.0) {
                return 0.0;
            }
            return seconds / f;
        }

        /**
         * Seconds are the base unit, so currentToBase is returned directly.
         */
        private static final class to_seconds_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).currentToBase());
            }

            @Override
            public String getName() {
                return "to_seconds";
            }
        }

        /**
         * A stored 1.5 s gives 1500 ms.
         */
        private static final class to_milliseconds_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("ms"));
            }

            @Override
            public String getName() {
                return "to_milliseconds";
            }
        }

        /**
         * A stored 1 ms gives 1000 µs.
         */
        private static final class to_microseconds_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("us"));
            }

            @Override
            public String getName() {
                return "to_microseconds";
            }
        }

        /**
         * A stored 1 µs gives 1000 ns.
         */
        private static final class to_nanoseconds_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("ns"));
            }

            @Override
            public String getName() {
                return "to_nanoseconds";
            }
        }

        /**
         * A stored 1 h gives 3600 s and then 60 minutes.
         */
        private static final class to_minutes_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("min"));
            }

            @Override
            public String getName() {
                return "to_minutes";
            }
        }

        /**
         * A stored 90 min gives 1.5 h.
         */
        private static final class to_hours_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("h"));
            }

            @Override
            public String getName() {
                return "to_hours";
            }
        }

        /**
         * A stored 36 h gives 129600 s and then 1.5 days.
         */
        private static final class to_days_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("d"));
            }

            @Override
            public String getName() {
                return "to_days";
            }
        }

        /**
         * A stored 10.5 days gives 907200 s and then 1.5 weeks.
         */
        private static final class to_weeks_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("w"));
            }

            @Override
            public String getName() {
                return "to_weeks";
            }
        }

    }

    /**
     * Data size conversions with bytes as the base unit. Decimal multiples from kilo to tera sit
     * side by side with binary multiples from kibi to tebi.
     */
    public static class DataSizeConverterObject extends AbstractUnitConverter {

        /**
         * Nine targets: bytes, four decimal multiples and four binary multiples.
         */
        private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createStaticNativeMethods(
                "set_value",
                new AbstractUnitConverter.set_value_Command(),
                "to_bytes",
                new to_bytes_Command(),
                "to_kilobytes",
                new to_kilobytes_Command(),
                "to_megabytes",
                new to_megabytes_Command(),
                "to_gigabytes",
                new to_gigabytes_Command(),
                "to_terabytes",
                new to_terabytes_Command(),
                "to_kibibytes",
                new to_kibibytes_Command(),
                "to_mebibytes",
                new to_mebibytes_Command(),
                "to_gibibytes",
                new to_gibibytes_Command(),
                "to_tebibytes",
                new to_tebibytes_Command()
        );

        private static final long serialVersionUID = -6254945662973500054L;
        /**
         * Bytes per one unit. Decimal units step by 1000 and binary units by 1024, so 1 TiB is
         * 1024⁴ = 1099511627776 bytes. Every factor is an integer below 2^53, so the doubles hold
         * them exactly.
         */
        private static final double B_PER_B = 1.0;
        private static final double B_PER_KB = 1_000.0;
        private static final double B_PER_MB = 1_000_000.0;
        private static final double B_PER_GB = 1_000_000_000.0;
        private static final double B_PER_TB = 1_000_000_000_000.0;
        private static final double B_PER_KIB = 1_024.0;
        private static final double B_PER_MIB = 1_048_576.0;
        private static final double B_PER_GIB = 1_073_741_824.0;
        private static final double B_PER_TIB = 1_099_511_627_776.0;

        public DataSizeConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
            super(z, parent, "DataSizeConverter");
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return STATIC_NATIVE_METHODS;
        }

        /**
         * Returns bytes per unit, or 0.0 for an empty or unknown code.
         */
        private double unitToB(String type) {
            if (type == null || type.isEmpty()) {
                return 0.0;
            }
            return switch (type) {
                case "b" -> B_PER_B;
                case "kb" -> B_PER_KB;
                case "mb" -> B_PER_MB;
                case "gb" -> B_PER_GB;
                case "tb" -> B_PER_TB;
                case "kib" -> B_PER_KIB;
                case "mib" -> B_PER_MIB;
                case "gib" -> B_PER_GIB;
                case "tib" -> B_PER_TIB;
                default -> 0.0;
            };
        }

        @Override
        protected String getType(String p) {
            if (p == null) {
                return "";
            }
            // Lowercases and removes spaces before matching. Because case is dropped, "MB", "Mb"
            // and "mb" all become megabytes, and "b" means bytes; there are no bit units.
            p = p.trim().toLowerCase().replace(" ", "");
            return switch (p) {
                // base byte
                case "b", "byte", "bytes" -> "b";
                // kilobyte (decimal, 10^3)
                case "kb", "kilobyte", "kilobytes" -> "kb";
                // megabyte (decimal, 10^6)
                case "mb", "megabyte", "megabytes" -> "mb";
                // gigabyte (decimal, 10^9)
                case "gb", "gigabyte", "gigabytes" -> "gb";
                // terabyte (decimal, 10^12)
                case "tb", "terabyte", "terabytes" -> "tb";
                // kibibyte (binary, 1024)
                case "kib", "kibibyte", "kibibytes" -> "kib";
                // mebibyte (binary, 1024²)
                case "mib", "mebibyte", "mebibytes" -> "mib";
                // gibibyte (binary, 1024³)
                case "gib", "gibibyte", "gibibytes" -> "gib";
                // tebibyte (binary, 1024⁴)
                case "tib", "tebibyte", "tebibytes" -> "tib";
                default -> "";
            };
        }

        /**
         * 1 GiB gives 1073741824 bytes, and 1.5 kB gives 1500.
         */
        @Override
        protected double toBaseUnit(String type, double value) {
            double f = unitToB(type);
            if (f == 0.0) {
                return 0.0;
            }
            return value * f;
        }

        /**
         * 1073741824 bytes in gigabytes is 1.073741824, and in mebibytes 1024.
         */
        @Override
        protected double fromBaseUnit(String type, double bytes) {
            double f = unitToB(type);
            if (f == 0.0) {
                return 0.0;
            }
            return bytes / f;
        }

        /**
         * Bytes are the base unit, so currentToBase is returned directly.
         */
        private static final class to_bytes_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).currentToBase());
            }

            @Override
            public String getName() {
                return "to_bytes";
            }
        }

        /**
         * A stored 1 KiB gives 1024 bytes and then 1.024 kB.
         */
        private static final class to_kilobytes_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("kb"));
            }

            @Override
            public String getName() {
                return "to_kilobytes";
            }
        }

        /**
         * A stored 1 MiB gives 1048576 bytes and then 1.048576 MB.
         */
        private static final class to_megabytes_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("mb"));
            }

            @Override
            public String getName() {
                return "to_megabytes";
            }
        }

        /**
         * A stored 1 GiB gives 1.073741824 GB.
         */
        private static final class to_gigabytes_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("gb"));
            }

            @Override
            public String getName() {
                return "to_gigabytes";
            }
        }

        /**
         * A stored 1 TiB gives about 1.0995 TB.
         */
        private static final class to_terabytes_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("tb"));
            }

            @Override
            public String getName() {
                return "to_terabytes";
            }
        }

        /**
         * A stored 1 MB gives 1000000 / 1024 = 976.5625 KiB.
         */
        private static final class to_kibibytes_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("kib"));
            }

            @Override
            public String getName() {
                return "to_kibibytes";
            }
        }

        /**
         * A stored 1 GB gives 1000000000 / 1048576 ≈ 953.674 MiB.
         */
        private static final class to_mebibytes_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("mib"));
            }

            @Override
            public String getName() {
                return "to_mebibytes";
            }
        }

        /**
         * A stored 500 GB gives about 465.66 GiB.
         */
        private static final class to_gibibytes_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("gib"));
            }

            @Override
            public String getName() {
                return "to_gibibytes";
            }
        }

        /**
         * A stored 2 TB gives about 1.819 TiB.
         */
        private static final class to_tebibytes_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("tib"));
            }

            @Override
            public String getName() {
                return "to_tebibytes";
            }
        }

    }

    /**
     * Pressure conversions with pascals as the base unit, using one factor table for both
     * directions.
     */
    public static class PressureConverterObject extends AbstractUnitConverter {

        /**
         * Eight targets, from pascals to torr.
         */
        private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createStaticNativeMethods(
                "set_value",
                new AbstractUnitConverter.set_value_Command(),
                "to_pascals",
                new to_pascals_Command(),
                "to_kilopascals",
                new to_kilopascals_Command(),
                "to_megapascals",
                new to_megapascals_Command(),
                "to_bar",
                new to_bar_Command(),
                "to_millibar",
                new to_millibar_Command(),
                "to_psi",
                new to_psi_Command(),
                "to_atmospheres",
                new to_atmospheres_Command(),
                "to_torr",
                new to_torr_Command()
        );

        private static final long serialVersionUID = -6254945662973500054L;
        /**
         * Pascals per one unit. The torr factor equals 101325 / 760, so one standard atmosphere
         * converts to 760 torr.
         */
        private static final double PA_PER_KPA = 1_000.0;
        private static final double PA_PER_MPA = 1_000_000.0;
        private static final double PA_PER_BAR = 100_000.0;
        private static final double PA_PER_MBAR = 100.0;
        private static final double PA_PER_PSI = 6894.757293168361;
        private static final double PA_PER_ATM = 101_325.0;
        private static final double PA_PER_TORR = 133.32236842105263;

        public PressureConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
            super(z, parent, "PressureConverter");
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return STATIC_NATIVE_METHODS;
        }

        /**
         * Returns pascals per unit, or 0.0 for an empty or unknown code.
         */
        private double unitToPa(String type) {
            if (type == null || type.isEmpty()) {
                return 0.0;
            }
            return switch (type) {
                case "pa"   -> 1.0;
                case "kpa"  -> PA_PER_KPA;
                case "mpa"  -> PA_PER_MPA;
                case "bar"  -> PA_PER_BAR;
                case "mbar" -> PA_PER_MBAR;
                case "psi"  -> PA_PER_PSI;
                case "atm"  -> PA_PER_ATM;
                case "torr" -> PA_PER_TORR;
                default     -> 0.0;
            };
        }

        @Override
        protected String getType(String p) {
            if (p == null) {
                return "";
            }
            // Lowercases and removes spaces before matching, so "MPa" and "mPa" both become
            // megapascals and "k Pa" becomes kilopascals.
            p = p.trim().toLowerCase().replace(" ", "");
            return switch (p) {
                // pascal
                case "pa", "pascal", "pascals"                       -> "pa";
                // kilopascal
                case "kpa", "kilopascal", "kilopascals"              -> "kpa";
                // megapascal
                case "mpa", "megapascal", "megapascals"              -> "mpa";
                // bar
                case "bar", "bars"                                   -> "bar";
                // millibar (also accepts hPa as alternate notation)
                case "mbar", "millibar", "millibars", "hpa"          -> "mbar";
                // psi
                case "psi"                                           -> "psi";
                // standard atmosphere
                case "atm", "atmosphere", "atmospheres"              -> "atm";
                // torr (also accepts mmHg)
                case "torr", "mmhg"                                  -> "torr";
                default                                              -> "";
            };
        }

        /**
         * 1 atm gives 101325 Pa, and 30 psi gives 30 × 6894.757… ≈ 206842.7 Pa.
         */
        @Override
        protected double toBaseUnit(String type, double value) {
            double f = unitToPa(type);
            if (f == 0.0) {
                return 0.0;
            }
            return value * f;
        }

        /**
         * 101325 Pa in psi is 101325 / 6894.757293168361 ≈ 14.696. An unknown target gives 0.0.
         */
        @Override
        protected double fromBaseUnit(String type, double pascals) {
            double f = unitToPa(type);
            if (f == 0.0) {
                return 0.0;
            }
            return pascals / f;
        }

        /**
         * Pascals are the base unit, so currentToBase is returned directly.
         */
        private static final class to_pascals_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).currentToBase());
            }

            @Override
            public String getName() {
                return "to_pascals";
            }
        }

        /**
         * A stored 1 bar gives 100000 Pa and then 100 kPa.
         */
        private static final class to_kilopascals_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("kpa"));
            }

            @Override
            public String getName() {
                return "to_kilopascals";
            }
        }

        /**
         * A stored 250 bar gives 25000000 Pa and then 25 MPa.
         */
        private static final class to_megapascals_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("mpa"));
            }

            @Override
            public String getName() {
                return "to_megapascals";
            }
        }

        /**
         * A stored 1 atm gives 1.01325 bar.
         */
        private static final class to_bar_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("bar"));
            }

            @Override
            public String getName() {
                return "to_bar";
            }
        }

        /**
         * A stored 1 atm gives 1013.25 mbar; an hPa input converts the same way because it shares
         * the mbar code.
         */
        private static final class to_millibar_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("mbar"));
            }

            @Override
            public String getName() {
                return "to_millibar";
            }
        }

        /**
         * A stored 2 bar gives 200000 / 6894.757… ≈ 29.008 psi.
         */
        private static final class to_psi_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("psi"));
            }

            @Override
            public String getName() {
                return "to_psi";
            }
        }

        /**
         * A stored 760 torr gives 101325 Pa and then 1 atm, up to rounding.
         */
        private static final class to_atmospheres_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("atm"));
            }

            @Override
            public String getName() {
                return "to_atmospheres";
            }
        }

        /**
         * A stored 1 kPa gives 1000 / 133.322… ≈ 7.5006 torr.
         */
        private static final class to_torr_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("torr"));
            }

            @Override
            public String getName() {
                return "to_torr";
            }
        }

    }

    /**
     * Power conversions with watts as the base unit. Mechanical horsepower (code hp) and metric
     * horsepower (code ps) are kept apart.
     */
    public static class PowerConverterObject extends AbstractUnitConverter {

        /**
         * Five targets: watts, kilowatts, megawatts and the two horsepower kinds.
         */
        private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createStaticNativeMethods(
                "set_value",
                new AbstractUnitConverter.set_value_Command(),
                "to_watts",
                new to_watts_Command(),
                "to_kilowatts",
                new to_kilowatts_Command(),
                "to_megawatts",
                new to_megawatts_Command(),
                "to_horsepower",
                new to_horsepower_Command(),
                "to_metric_horsepower",
                new to_metric_horsepower_Command()
        );

        private static final long serialVersionUID = -6254945662973500054L;
        // base unit is watt
        private static final double W_PER_KW = 1_000.0;
        private static final double W_PER_MW = 1_000_000.0;
        // mechanical and metric horsepower
        private static final double W_PER_HP_MECH = 745.6998715822702;
        private static final double W_PER_HP_METRIC = 735.49875;

        public PowerConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
            super(z, parent, "PowerConverter");
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return STATIC_NATIVE_METHODS;
        }

        /**
         * Returns watts per unit, or 0.0 for an empty or unknown code.
         */
        private double unitToW(String type) {
            if (type == null || type.isEmpty()) {
                return 0.0;
            }
            return switch (type) {
                case "w" -> 1.0;
                case "kw" -> W_PER_KW;
                case "mw" -> W_PER_MW;
                case "hp" -> W_PER_HP_MECH;
                case "ps" -> W_PER_HP_METRIC;
                default -> 0.0;
            };
        }

        @Override
        protected String getType(String p) {
            if (p == null) {
                return "";
            }
            // Lowercases and removes spaces, so "MW" and "mW" both become megawatts. The metric
            // kind needs "ps" or one of its spelled-out forms, because "hp" always maps to the
            // mechanical unit.
            p = p.trim().toLowerCase().replace(" ", "");

            return switch (p) {
                // watts
                case "w", "watt", "watts" -> "w";
                // kilowatts
                case "kw", "kilowatt", "kilowatts" -> "kw";
                // megawatts
                case "mw", "megawatt", "megawatts" -> "mw";
                // mechanical horsepower (default)
                case "hp", "horsepower" -> "hp";
                // metric horsepower / PS / Pferdestärke
                case "ps", "metric_hp", "metrichorsepower", "pferdestarke" -> "ps";
                default -> "";
            };
        }

        /**
         * 2 kW gives 2000 W, and 100 hp gives about 74569.99 W.
         */
        @Override
        protected double toBaseUnit(String type, double value) {
            double f = unitToW(type);
            if (f == 0.0) {
                return 0.0;
            }
            return value * f;
        }

        /**
         * 74569.99 W in metric horsepower is about 101.39, so 100 hp is roughly 101.4 ps. An
         * unknown target gives 0.0.
         */
        @Override
        protected double fromBaseUnit(String type, double watts) {
            double f = unitToW(type);
            if (f == 0.0) {
                return 0.0;
            }
            return watts / f;
        }

        /**
         * Watts are the base unit, so currentToBase is returned directly.
         */
        private static final class to_watts_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).currentToBase());
            }

            @Override
            public String getName() {
                return "to_watts";
            }
        }

        /**
         * A stored 1500 W gives 1.5 kW.
         */
        private static final class to_kilowatts_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("kw"));
            }

            @Override
            public String getName() {
                return "to_kilowatts";
            }
        }

        /**
         * A stored 2500 kW gives 2500000 W and then 2.5 MW.
         */
        private static final class to_megawatts_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("mw"));
            }

            @Override
            public String getName() {
                return "to_megawatts";
            }
        }

        /**
         * A stored 1 kW gives 1000 / 745.6998715822702 ≈ 1.341 hp.
         */
        private static final class to_horsepower_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("hp"));
            }

            @Override
            public String getName() {
                return "to_horsepower";
            }
        }

        /**
         * A stored 1 kW gives 1000 / 735.49875 ≈ 1.360 ps.
         */
        private static final class to_metric_horsepower_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("ps"));
            }

            @Override
            public String getName() {
                return "to_metric_horsepower";
            }
        }

    }

    /**
     * Angle conversions with radians as the base unit, using one factor table for both directions.
     */
    public static class AngleConverterObject extends AbstractUnitConverter {

        /**
         * Three targets: radians, degrees and revolutions.
         */
        private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createStaticNativeMethods(
                "set_value",
                new AbstractUnitConverter.set_value_Command(),
                "to_radians",
                new to_radians_Command(),
                "to_degrees",
                new to_degrees_Command(),
                "to_revolutions",
                new to_revolutions_Command()
        );

        private static final long serialVersionUID = -6254945662973500054L;
        /**
         * Radians per one unit: π / 180 per degree and 2π per revolution. FrequencyConverterObject
         * reuses RAD_PER_REV for its rad/s unit. It can reach this private field because both
         * classes are nested in the same top-level class.
         */
        private static final double RAD_PER_DEG = Math.PI / 180.0;
        private static final double RAD_PER_REV = 2.0 * Math.PI;

        public AngleConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
            super(z, parent, "AngleConverter");
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return STATIC_NATIVE_METHODS;
        }

        /**
         * Returns radians per unit, or 0.0 for an empty or unknown code.
         */
        private double unitToRad(String type) {
            if (type == null || type.isEmpty()) {
                return 0.0;
            }
            return switch (type) {
                case "rad" -> 1.0;
                case "deg" -> RAD_PER_DEG;
                case "rev" -> RAD_PER_REV;
                default -> 0.0;
            };
        }

        @Override
        protected String getType(String p) {
            if (p == null) {
                return "";
            }
            p = p.trim().toLowerCase().replace(" ", "");
            // Runs after space removal and turns the degree sign into "deg", so a bare "°"
            // normalises to degrees. Any other text around the sign stays, so "90°" becomes
            // "90deg", which is not recognised.
            p = p.replace("\u00b0", "deg");
            return switch (p) {
                // radian
                case "rad", "radian", "radians" -> "rad";
                // degree
                case "deg", "degree", "degrees" -> "deg";
                // revolution
                case "rev", "revolution", "revolutions",
                     "turn", "turns" -> "rev";
                default -> "";
            };
        }

        /**
         * 180 deg gives 180 × π/180 = π rad, and 0.25 rev gives π/2.
         */
        @Override
        protected double toBaseUnit(String type, double value) {
            double f = unitToRad(type);
            if (f == 0.0) {
                return 0.0;
            }
            return value * f;
        }

        /**
         * π rad gives 180 deg, or 0.5 rev.
         */
        @Override
        protected double fromBaseUnit(String type, double radians) {
            double f = unitToRad(type);
            if (f == 0.0) {
                return 0.0;
            }
            return radians / f;
        }

        /**
         * Radians are the base unit, so currentToBase is returned directly.
         */
        private static final class to_radians_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).currentToBase());
            }

            @Override
            public String getName() {
                return "to_radians";
            }
        }

        /**
         * A stored 1 rad gives 1 / (π/180) ≈ 57.2958 deg.
         */
        private static final class to_degrees_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("deg"));
            }

            @Override
            public String getName() {
                return "to_degrees";
            }
        }

        /**
         * A stored 720 deg gives 4π rad and then 2 revolutions.
         */
        private static final class to_revolutions_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return new ZPENumber(((AbstractUnitConverter) parent).convertTo("rev"));
            }

            @Override
            public String getName() {
                return "to_revolutions";
            }
        }

    }

    /**
     * Frequency conversions with hertz as the base unit. The class is built directly on
     * ZPEStructure rather than on AbstractUnitConverter, so it keeps its own thread-local state,
     * unit parser and set_value command. Besides the SI multiples, it treats revolutions per
     * minute and radians per second as frequencies, using the time and angle constants.
     */
    public static class FrequencyConverterObject extends ZPEStructure {

        /**
         * Seven targets. set_value here is this class's own nested command, not the shared
         * AbstractUnitConverter one.
         */
        private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createStaticNativeMethods(
                "set_value",
                new set_value_Command(),
                "to_hz",
                new to_hz_Command(),
                "to_khz",
                new to_khz_Command(),
                "to_mhz",
                new to_mhz_Command(),
                "to_ghz",
                new to_ghz_Command(),
                "to_thz",
                new to_thz_Command(),
                "to_rpm",
                new to_rpm_Command(),
                "to_rad_per_sec",
                new to_rad_per_sec_Command()
        );

        private static final long serialVersionUID = -6254945662973500054L;
        // Base unit is hertz (Hz)

        private static final class FrequencyState {
            /**
             * Value and canonical code for one thread, starting at 0 and an empty code, so an out
             * call before set_value yields 0.
             */
            private double value;
            private String type = "";
        }

        /**
         * Thread-local for the same reason as in AbstractUnitConverter: this instance is a static
         * singleton, and the thread-local keeps the pending values of concurrent threads apart.
         */
        private final ThreadLocal<FrequencyState> state = ThreadLocal.withInitial(FrequencyState::new);

        public FrequencyConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
            super(z, parent, "FrequencyConverter");
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return STATIC_NATIVE_METHODS;
        }

        /**
         * Converts to hertz. 5 kHz gives 5000 Hz, 120 rpm gives 120 / 60 = 2 Hz, and 2π rad/s
         * gives 1 Hz. Empty and unknown codes give 0.0.
         */
        private double toHz(String type, double value) {
            if (type == null || type.isEmpty()) {
                return 0.0;
            }
            return switch (type) {
                case "hz"  -> value;
                case "khz" -> value * 1_000.0;
                case "mhz" -> value * 1_000_000.0;
                case "ghz" -> value * 1_000_000_000.0;
                case "thz" -> value * 1_000_000_000_000.0;
                // Borrows the seconds-per-minute constant from TimeConverterObject, so rpm and the
                // time converter agree on 60.
                case "rpm" -> value / TimeConverterObject.S_PER_MIN;
                case "rad" -> value / AngleConverterObject.RAD_PER_REV;
                default    -> 0.0;
            };
        }

        /**
         * Inverse of toHz. 2 Hz gives 120 rpm, or about 12.566 rad/s. An unknown target gives 0.0.
         */
        private double fromHz(String type, double hz) {
            if (type == null || type.isEmpty()) {
                return 0.0;
            }
            return switch (type) {
                case "hz"  -> hz;
                case "khz" -> hz / 1_000.0;
                case "mhz" -> hz / 1_000_000.0;
                case "ghz" -> hz / 1_000_000_000.0;
                case "thz" -> hz / 1_000_000_000_000.0;
                case "rpm" -> hz * TimeConverterObject.S_PER_MIN;
                case "rad" -> hz * AngleConverterObject.RAD_PER_REV;
                default    -> 0.0;
            };
        }

        private String getType(String p) {
            if (p == null) {
                return "";
            }
            // Lowercases and removes spaces, so "MHz" and "mHz" both become megahertz. Radians per
            // second are stored under the short code "rad", which toHz and fromHz expect.
            p = p.trim().toLowerCase();
            p = p.replace(" ", "");

            return switch (p) {
                // hertz
                case "hz", "hertz" -> "hz";
                // kilohertz
                case "khz", "kilohz", "kilohertz" -> "khz";
                // megahertz
                case "mhz", "megahz", "megahertz" -> "mhz";
                // gigahertz
                case "ghz", "gigahz", "gigahertz" -> "ghz";
                // terahertz
                case "thz", "terahz", "terahertz" -> "thz";
                // revolutions per minute
                case "rpm", "rev/min", "revs/min",
                     "revpermin", "revolutionsperminute" -> "rpm";
                // radians per second (rad/s)
                case "rad/s", "rads", "radianspersecond",
                     "radpersec" -> "rad";
                default -> "";
            };
        }

        /**
         * Converts this thread's stored value to hertz, then to the target code. The "hz" shortcut
         * skips fromHz, whose "hz" branch would return the same number anyway.
         */
        private ZPENumber out(String target) {
            FrequencyState current = state.get();
            double hz = toHz(current.type, current.value);
            return new ZPENumber("hz".equals(target) ? hz : fromHz(target, hz));
        }

        /**
         * Reads the value and type keys from the parameter map, which match the parameter names
         * inherited from baseCommand. Like the shared set_value, it parses the number first,
         * normalises the unit through this class's getType, and returns the converter so a to_
         * call can follow.
         */
        private static final class set_value_Command extends baseCommand {
            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                FrequencyConverterObject converter = (FrequencyConverterObject) parent;
                FrequencyState current = converter.state.get();
                current.value = HelperFunctions.stringToDouble(parameters.get("value").toString());
                current.type = converter.getType(parameters.get("type").toString());
                return parent;
            }

            @Override
            public String getName() {
                return "set_value";
            }
        }

        /**
         * A stored 2.4 GHz gives 2400000000 Hz.
         */
        private static final class to_hz_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return ((FrequencyConverterObject) parent).out("hz");
            }

            @Override
            public String getName() {
                return "to_hz";
            }
        }

        /**
         * A stored 440 Hz gives 0.44 kHz.
         */
        private static final class to_khz_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return ((FrequencyConverterObject) parent).out("khz");
            }

            @Override
            public String getName() {
                return "to_khz";
            }
        }

        /**
         * A stored 2400 kHz gives 2400000 Hz and then 2.4 MHz.
         */
        private static final class to_mhz_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return ((FrequencyConverterObject) parent).out("mhz");
            }

            @Override
            public String getName() {
                return "to_mhz";
            }
        }

        /**
         * A stored 2400 MHz gives 2.4 GHz.
         */
        private static final class to_ghz_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return ((FrequencyConverterObject) parent).out("ghz");
            }

            @Override
            public String getName() {
                return "to_ghz";
            }
        }

        /**
         * A stored 1 THz passes through 1e12 Hz and comes back as 1.
         */
        private static final class to_thz_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return ((FrequencyConverterObject) parent).out("thz");
            }

            @Override
            public String getName() {
                return "to_thz";
            }
        }

        /**
         * A stored 50 Hz gives 50 × 60 = 3000 rpm.
         */
        private static final class to_rpm_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return ((FrequencyConverterObject) parent).out("rpm");
            }

            @Override
            public String getName() {
                return "to_rpm";
            }
        }

        /**
         * Targets the "rad" code: a stored 60 rpm gives 1 Hz and then 2π ≈ 6.283 rad/s.
         */
        private static final class to_rad_per_sec_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return ((FrequencyConverterObject) parent).out("rad");
            }

            @Override
            public String getName() {
                return "to_rad_per_sec";
            }
        }

    }

    /**
     * Fuel economy conversions with litres per 100 km as the base unit. Consumption (litres per
     * distance) and economy (distance per litre or gallon) are reciprocals, so most branches
     * divide a constant by the value instead of multiplying, and a stored 0 converts to 0 rather
     * than to an infinite result.
     */
    public static class FuelEconomyConverterObject extends ZPEStructure {

        /**
         * Five targets. set_value is this class's own nested command.
         */
        private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createStaticNativeMethods(
                "set_value",
                new set_value_Command(),
                "to_l_per_100km",
                new to_l_per_100km_Command(),
                "to_km_per_litre",
                new to_km_per_litre_Command(),
                "to_miles_per_litre",
                new to_miles_per_litre_Command(),
                "to_mpg_uk",
                new to_mpg_uk_Command(),
                "to_mpg_us",
                new to_mpg_us_Command()
        );

        private static final long serialVersionUID = -6254945662973500054L;
        // base unit is litres per 100km
        private static final double KM_PER_MILE = 1.609344;
        /**
         * Litres per imperial and per US gallon, the same values as the volume converter's
         * L_PER_UK_GAL and L_PER_US_GAL, declared again here.
         */
        private static final double L_PER_IMP_GAL = 4.54609;
        private static final double L_PER_US_GAL = 3.785411784;

        private static final class FuelState {
            /**
             * Value and canonical code for one thread. Before set_value, the empty code gives a
             * base of 0, and every target then returns 0.
             */
            private double value;
            private String type = "";
        }

        /**
         * Thread-local because this converter is a static singleton shared by every Converter;
         * calls on the same thread share the stored value.
         */
        private final ThreadLocal<FuelState> state = ThreadLocal.withInitial(FuelState::new);

        public FuelEconomyConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
            super(z, parent, "FuelEconomyConverter");
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return STATIC_NATIVE_METHODS;
        }

        /**
         * Converts to litres per 100 km. 20 km/l gives 100 / 20 = 5, 10 mi/l gives 100 / 16.09344
         * ≈ 6.214, and 40 UK mpg gives 454.609 / 64.37376 ≈ 7.062. Each reciprocal branch returns
         * 0.0 for a zero input, where 100.0 / 0 would otherwise evaluate to infinity.
         */
        private double toLPer100Km(String type, double value) {
            if (type == null || type.isEmpty()) {
                return 0.0;
            }
            return switch (type) {
                case "l/100km" -> value;
                case "km/l"    -> value == 0.0 ? 0.0 : 100.0 / value;
                case "mi/l"    -> {
                    if (value == 0.0) {
                        yield 0.0;
                    }
                    double kmPerL = value * KM_PER_MILE;
                    yield 100.0 / kmPerL;
                }
                case "mpg_uk"  -> {
                    if (value == 0.0) {
                        yield 0.0;
                    }
                    double kmPerGal = value * KM_PER_MILE;
                    // Litres in 100 gallons divided by kilometres per gallon gives litres per 100
                    // km: (4.54609 × 100) / (value × 1.609344).
                    double litresPer100Gallons = L_PER_IMP_GAL * 100.0;
                    yield litresPer100Gallons / kmPerGal;
                }
                case "mpg_us"  -> {
                    if (value == 0.0) {
                        yield 0.0;
                    }
                    // The formula matches the imperial branch with the US gallon size. For
                    // example, 30 mpg_us gives 378.5411784 / 48.28032 ≈ 7.840 L/100km.
                    double litresPer100Gallons = L_PER_US_GAL * 100.0;
                    yield litresPer100Gallons / (value * KM_PER_MILE);
                }
                default -> 0.0;
            };
        }

        /**
         * Inverse of toLPer100Km. The reciprocal formulas have the same shape in both directions,
         * so 7.062 L/100km gives 454.609 / (7.062 × 1.609344) ≈ 40 UK mpg, and 5 L/100km gives 20
         * km/l. A zero input again maps to 0.0.
         */
        private double fromLPer100Km(String type, double lPer100Km) {
            if (type == null || type.isEmpty()) {
                return 0.0;
            }
            return switch (type) {
                case "l/100km" -> lPer100Km;
                case "km/l"    -> lPer100Km == 0.0 ? 0.0 : 100.0 / lPer100Km;
                case "mi/l"    -> {
                    if (lPer100Km == 0.0) {
                        yield 0.0;
                    }
                    // Kilometres per litre first, then miles: 6.214 L/100km gives about 16.093
                    // km/l and then about 10 mi/l.
                    double kmPerL = 100.0 / lPer100Km;
                    yield kmPerL / KM_PER_MILE;
                }
                case "mpg_uk"  -> {
                    if (lPer100Km == 0.0) {
                        yield 0.0;
                    }
                    double litresPer100Gallons = L_PER_IMP_GAL * 100.0;
                    yield litresPer100Gallons / (lPer100Km * KM_PER_MILE);
                }
                case "mpg_us"  -> {
                    if (lPer100Km == 0.0) {
                        yield 0.0;
                    }
                    // 7.840 L/100km gives 378.5411784 / (7.840 × 1.609344) ≈ 30 US mpg, the
                    // inverse of the toLPer100Km example.
                    double litresPer100Gallons = L_PER_US_GAL * 100.0;
                    yield litresPer100Gallons / (lPer100Km * KM_PER_MILE);
                }
                default -> 0.0;
            };
        }

        private String getType(String p) {
            if (p == null) {
                return "";
            }
            p = p.trim().toLowerCase();
            // Lowercases and removes spaces, so "L/100 km" becomes "l/100km" and "MPG UK" becomes
            // "mpguk". A plain "mpg" is not listed and maps to the empty code.
            p = p.replace(" ", "");

            return switch (p) {
                // canonical L/100km
                case "l/100km", "lper100km", "litresper100km", "litersper100km" -> "l/100km";
                // canonical km per litre
                case "km/l", "kmperlitre", "kmperliter", "kpl" -> "km/l";
                // canonical miles per litre
                case "mi/l", "milesperlitre", "milesperliter", "mpl" -> "mi/l";
                // canonical UK miles per gallon
                case "mpguk", "mpg_uk", "ukmpg", "mpg(uk)", "imperialmpg" -> "mpg_uk";
                // canonical US miles per gallon
                case "mpgus", "mpg_us", "usmpg", "mpg(us)", "usmpgallon" -> "mpg_us";
                default -> "";
            };
        }

        /**
         * Always runs both steps, even for the base target; the l/100km branch of fromLPer100Km
         * returns its input unchanged.
         */
        private ZPENumber out(String target) {
            FuelState current = state.get();
            return new ZPENumber(fromLPer100Km(target, toLPer100Km(current.type, current.value)));
        }

        /**
         * Reads the value and type keys inherited as parameter names from baseCommand, parses the
         * number, stores the normalised code in this thread's FuelState, and returns the converter
         * so a to_ call can follow.
         */
        private static final class set_value_Command extends baseCommand {
            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                FuelEconomyConverterObject converter = (FuelEconomyConverterObject) parent;
                FuelState current = converter.state.get();
                current.value = HelperFunctions.stringToDouble(parameters.get("value").toString());
                current.type = converter.getType(parameters.get("type").toString());
                return parent;
            }

            @Override
            public String getName() {
                return "set_value";
            }
        }

        /**
         * A stored 20 km/l gives 100 / 20 = 5 L/100km.
         */
        private static final class to_l_per_100km_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return ((FuelEconomyConverterObject) parent).out("l/100km");
            }

            @Override
            public String getName() {
                return "to_l_per_100km";
            }
        }

        /**
         * A stored 5 L/100km gives 20 km/l; a stored 0 gives 0.
         */
        private static final class to_km_per_litre_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return ((FuelEconomyConverterObject) parent).out("km/l");
            }

            @Override
            public String getName() {
                return "to_km_per_litre";
            }
        }

        /**
         * A stored 20 km/l gives 5 L/100km and then 20 / 1.609344 ≈ 12.427 mi/l.
         */
        private static final class to_miles_per_litre_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return ((FuelEconomyConverterObject) parent).out("mi/l");
            }

            @Override
            public String getName() {
                return "to_miles_per_litre";
            }
        }

        /**
         * A stored 30 US mpg gives about 7.840 L/100km and then 454.609 / (7.840 × 1.609344) ≈
         * 36.03 UK mpg.
         */
        private static final class to_mpg_uk_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return ((FuelEconomyConverterObject) parent).out("mpg_uk");
            }

            @Override
            public String getName() {
                return "to_mpg_uk";
            }
        }

        /**
         * A stored 40 UK mpg gives about 7.062 L/100km and then about 33.31 US mpg.
         */
        private static final class to_mpg_us_Command extends baseCommand {
            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return ((FuelEconomyConverterObject) parent).out("mpg_us");
            }

            @Override
            public String getName() {
                return "to_mpg_us";
            }
        }

    }

    /**
     * Script method mass. It ignores its arguments and parent and returns the shared mass
     * converter, or whatever the static field holds at call time, which is set once
     * initialiseConverters has run.
     */
    private static final class mass_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
            // Every Converter returns this same object, so its per-thread state is shared by all
            // callers on one thread.
            return mass_converter;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "mass";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{9};
        }
    }

    /**
     * Script method distance: returns the shared length converter, on which a script calls
     * set_value and then a to_ method.
     */
    private static final class distance_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            // No parameters, because the unit is chosen later through set_value on the returned
            // object.
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
            // Reads the volatile field without locking; the reference written inside
            // initialiseConverters is visible here.
            return distance_converter;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "distance";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{9};
        }
    }

    /**
     * Script method temperature: returns the shared kelvin-based converter. An unset value there
     * reports about −273.15 from to_celsius, because its base starts at 0 K.
     */
    private static final class temperature_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
            return temperature_converter;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "temperature";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{9};
        }
    }

    /**
     * Script method area: returns the shared square-metre converter instance.
     */
    private static final class area_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
            return area_converter;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "area";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{9};
        }
    }

    /**
     * Script method speed: returns the shared metres-per-second converter instance.
     */
    private static final class speed_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
            return speed_converter;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "speed";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{9};
        }
    }

    /**
     * Script method volume: returns the shared litre-based converter instance.
     */
    private static final class volume_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
            return volume_converter;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "volume";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{9};
        }
    }

    /**
     * Script method energy: returns the shared joule-based converter instance.
     */
    private static final class energy_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
            return energy_converter;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "energy";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{9};
        }
    }

    /**
     * Script method time: returns the shared seconds-based converter instance.
     */
    private static final class time_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
            return time_converter;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "time";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{9};
        }
    }

    /**
     * Script method data_size: returns the shared byte-based converter instance; the script name
     * uses an underscore, matching the key in the method table.
     */
    private static final class data_size_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
            return data_size_converter;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "data_size";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{9};
        }
    }

    /**
     * Script method pressure: returns the shared pascal-based converter instance.
     */
    private static final class pressure_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
            return pressure_converter;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "pressure";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{9};
        }
    }

    /**
     * Script method power: returns the shared watt-based converter instance.
     */
    private static final class power_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
            return power_converter;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "power";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{9};
        }
    }

    /**
     * Script method angle: returns the shared radian-based converter instance.
     */
    private static final class angle_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
            return angle_converter;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "angle";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{9};
        }
    }

    /**
     * Script method frequency: returns the shared hertz-based converter. It is a
     * FrequencyConverterObject rather than an AbstractUnitConverter, with its own set_value and
     * state.
     */
    private static final class frequency_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
            return frequency_converter;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "frequency";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{9};
        }
    }

    /**
     * Script method fuel: returns the shared fuel economy converter, which keeps its own state in
     * litres per 100 km.
     */
    private static final class fuel_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
            // Returns the static field directly; the parent Converter and the parameter map are
            // not consulted.
            return fuel_converter;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "fuel";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{9};
        }
    }

}
