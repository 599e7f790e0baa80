// Stand-in for the host's net.minecraft.nbt.CompoundTag (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

// A map of typed values. Getters give 0, "", false or an empty value when the key is absent
// or holds another type. Booleans are kept as bytes, as the host does.
public class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public Set<String> getAllKeys() {
        return Collections.unmodifiableSet(values.keySet());
    }

    public int size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public void remove(String key) {
        values.remove(key);
    }

    // Raw access for serializers: the stored value (Number, String, array or CompoundTag), or null.
    public Object get(String key) {
        return values.get(key);
    }

    public void putByte(String key, byte value) {
        values.put(key, value);
    }

    public void putShort(String key, short value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public void putString(String key, String value) {
        values.put(key, Objects.requireNonNull(value));
    }

    public void putIntArray(String key, int[] value) {
        // Stores a copy, as putLongArray does; the host wraps the caller's array itself, so its
        // later edits show in the tag.
        values.put(key, value.clone());
    }

    public void putLongArray(String key, long[] value) {
        values.put(key, value.clone());
    }

    public void put(String key, CompoundTag value) {
        values.put(key, Objects.requireNonNull(value));
    }

    private Number number(String key) {
        return values.get(key) instanceof Number n ? n : 0;
    }

    public byte getByte(String key) {
        return number(key).byteValue();
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    public float getFloat(String key) {
        return number(key).floatValue();
    }

    public double getDouble(String key) {
        return number(key).doubleValue();
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public String getString(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    public long[] getLongArray(String key) {
        // Returns a copy; the host returns the stored array itself.
        return values.get(key) instanceof long[] a ? a.clone() : new long[0];
    }

    // The stored compound (live, as in the host), or a new empty one when absent.
    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((k, v) -> copy.values.put(k, copyValue(v)));
        return copy;
    }

    private static Object copyValue(Object v) {
        if (v instanceof CompoundTag c) return c.copy();
        if (v instanceof int[] a) return a.clone();
        if (v instanceof long[] a) return a.clone();
        return v;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompoundTag other) || !values.keySet().equals(other.values.keySet())) {
            return false;
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!Objects.deepEquals(e.getValue(), other.values.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the keys alone here, while the host's hash covers the values too; equal tags
        // still hash alike.
        return values.keySet().hashCode();
    }

    @Override
    public String toString() {
        // Simpler than the host's SNBT: numbers get no type suffix such as b or L, and arrays no
        // prefix such as I;.
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            Object v = e.getValue();
            String text = v instanceof int[] a ? Arrays.toString(a) : v instanceof long[] a ? Arrays.toString(a)
                    : v instanceof String s ? '"' + s + '"' : String.valueOf(v);
            sb.append(e.getKey()).append(':').append(text);
        }
        return sb.append('}').toString();
    }
}
