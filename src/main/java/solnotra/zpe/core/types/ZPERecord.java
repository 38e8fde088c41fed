/*
 * Keeps a record's named fields in a LinkedHashMap, so they list and print in the order they were
 * first added. Fields may be added freely until lock() is called. After that, setField only
 * updates existing fields, and addField and setField both refuse new names with a
 * ZPERuntimeException. getField fails the same way for an unknown name, locked or not.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A record: named fields in declaration order. After lock() the set of fields is fixed, so an
 * existing field can still be set but an unknown one is refused.
 */
public class ZPERecord implements ZPEType {

    private final ZPEPropertyWrapper owner;
    private final String name;
    /**
     * Keeps insertion order, and a repeated name keeps its first position while its variable is
     * replaced.
     */
    private final Map<String, ZPEVariable> fields = new LinkedHashMap<>();
    /**
     * Nothing resets this once lock() sets it.
     */
    private boolean locked = false;

    public ZPERecord(ZPEPropertyWrapper owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public void addField(String fieldName, ZPEVariable variable) {
        if (locked) {
            throw new ZPERuntimeException("The record " + name + " is locked and cannot get the field " + fieldName + ".");
        }
        fields.put(fieldName, variable);
    }

    public void setField(String fieldName, ZPEType value) {
        ZPEVariable variable = fields.get(fieldName);
        if (variable == null) {
            if (locked) {
                throw new ZPERuntimeException("The record " + name + " has no field " + fieldName + ".");
            }
            // An unlocked record grows on demand: the new field is public (scope 2), typed 118
            // (any value) and owned by the record's owner.
            fields.put(fieldName, new ZPEVariable(fieldName, value, (byte) 2, owner, (byte) 118));
        } else {
            // An existing field keeps its variable object, so its scope, type and context stay as
            // they were first set.
            variable.setValue(value);
        }
    }

    public ZPEType getField(String fieldName) {
        ZPEVariable variable = fields.get(fieldName);
        if (variable == null) {
            throw new ZPERuntimeException("The record " + name + " has no field " + fieldName + ".");
        }
        return variable.getValue();
    }

    public void lock() {
        locked = true;
    }

    public List<String> getFieldNames() {
        // A copy, so changing the list does not change the record's fields.
        return new ArrayList<>(fields.keySet());
    }

    @Override
    public String toString() {
        // Prints Point{x : 1, y : 2} for fields x=1 and y=2, and Point{} when there are no fields.
        StringBuilder text = new StringBuilder(name).append('{');
        String separator = "";
        for (Map.Entry<String, ZPEVariable> field : fields.entrySet()) {
            text.append(separator).append(field.getKey()).append(" : ").append(field.getValue().getValue());
            separator = ", ";
        }
        return text.append('}').toString();
    }
}
