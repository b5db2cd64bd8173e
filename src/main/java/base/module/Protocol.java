/*
 * Holds one message as a name plus a map of fields, which the typed setters fill and the typed
 * getters read back. Number getters read through Number and then narrow, so a field stored as a
 * short or byte still reads as an int. A missing field reads as 0, false or null. getArray creates
 * and stores an empty Vector on first use, so addToArray can append with no setup.
 */
package base.module;

import base.event.IEventToken;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * One message between client and server: a name and typed fields. Arrays are Vectors of
 * Protocols or boxed numbers.
 */
public class Protocol implements IEventToken, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final Map<String, Object> fields = new HashMap<>();

    public Protocol(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isType(String type) {
        return name.equals(type);
    }

    public Object getObject(String key) {
        return fields.get(key);
    }

    public String getString(String key) {
        Object value = fields.get(key);
        return value == null ? null : value.toString();
    }

    public int getInt(String key) {
        Object value = fields.get(key);
        // A non-Number value here throws ClassCastException.
        return value == null ? 0 : ((Number) value).intValue();
    }

    public short getShort(String key) {
        // Narrowing keeps the low 16 bits, so a stored 70000 reads back as 4464.
        return (short) getInt(key);
    }

    public byte getByte(String key) {
        return (byte) getInt(key);
    }

    /** A constant sent as its ordinal. */
    public byte getConstAsOrdinal(String key) {
        return getByte(key);
    }

    public boolean getBoolean(String key) {
        // Only a stored Boolean true counts, and any other value reads as false.
        return Boolean.TRUE.equals(fields.get(key));
    }

    public Protocol get(String key) {
        return (Protocol) fields.get(key);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public Vector getArray(String key) {
        // A plain read also stores the empty Vector, so the key then shows in toString as key=[].
        return (Vector) fields.computeIfAbsent(key, k -> new Vector());
    }

    public void set(String key, Object value) {
        fields.put(key, value);
    }

    public void setInt(String key, int value) {
        fields.put(key, value);
    }

    public void setShort(String key, int value) {
        fields.put(key, (short) value);
    }

    public void setByte(String key, int value) {
        fields.put(key, (byte) value);
    }

    public void setString(String key, String value) {
        fields.put(key, value);
    }

    public void setBoolean(String key, boolean value) {
        fields.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public void addToArray(String key, Object value) {
        getArray(key).add(value);
    }

    @Override
    public String toString() {
        return name + fields;
    }
}
