// Stand-in for Minecraft's CompoundTag: the members the mod calls, not the real class.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /** True when the key holds a tag of that id; 99 matches any number. */
    public boolean contains(String key, int id) {
        Tag t = tags.get(key);
        return t != null && (t.getId() == id || id == 99 && t instanceof ValueTag v && v.value instanceof Number);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    private Number number(String key) {
        return tags.get(key) instanceof ValueTag v && v.value instanceof Number n ? n : 0;
    }

    private Object value(String key, Class<?> type) {
        return tags.get(key) instanceof ValueTag v && type.isInstance(v.value) ? v.value : null;
    }

    public void putByte(String key, byte v) {
        tags.put(key, new ValueTag(TAG_BYTE, v));
    }

    public void putInt(String key, int v) {
        tags.put(key, new ValueTag(TAG_INT, v));
    }

    public void putLong(String key, long v) {
        tags.put(key, new ValueTag(TAG_LONG, v));
    }

    public void putFloat(String key, float v) {
        tags.put(key, new ValueTag(TAG_FLOAT, v));
    }

    public void putDouble(String key, double v) {
        tags.put(key, new ValueTag(TAG_DOUBLE, v));
    }

    public void putString(String key, String v) {
        tags.put(key, new ValueTag(TAG_STRING, v));
    }

    public void putBoolean(String key, boolean v) {
        putByte(key, (byte) (v ? 1 : 0));
    }

    public void putByteArray(String key, byte[] v) {
        tags.put(key, new ValueTag(TAG_BYTE_ARRAY, v));
    }

    public void putIntArray(String key, int[] v) {
        tags.put(key, new ValueTag(TAG_INT_ARRAY, v));
    }

    /** Stored as four ints, most significant first. */
    public void putUUID(String key, UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        putIntArray(key, new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }

    public boolean hasUUID(String key) {
        return value(key, int[].class) instanceof int[] a && a.length == 4;
    }

    public UUID getUUID(String key) {
        int[] a = (int[]) value(key, int[].class);
        if (a == null || a.length != 4) throw new IllegalArgumentException("No UUID under " + key);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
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
        return value(key, String.class) instanceof String s ? s : "";
    }

    public byte[] getByteArray(String key) {
        return value(key, byte[].class) instanceof byte[] a ? a : new byte[0];
    }

    public int[] getIntArray(String key) {
        return value(key, int[].class) instanceof int[] a ? a : new int[0];
    }

    /** The compound under the key, or a new empty one that is not attached. */
    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The list under the key if its elements have that id, or a new empty one. */
    public ListTag getList(String key, int elementId) {
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == elementId) ? l : new ListTag();
    }

    public CompoundTag merge(CompoundTag other) {
        other.tags.forEach((k, v) -> tags.put(k, v instanceof CompoundTag c && tags.get(k) instanceof CompoundTag mine
                ? mine.merge(c) : v.copy()));
        return this;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    /**
     * No NbtAccounter is used, so unlike Minecraft's CompoundTag this sets no nesting depth or
     * size limit while reading.
     */
    static CompoundTag readBody(DataInput in) throws IOException {
        CompoundTag c = new CompoundTag();
        for (byte id; (id = in.readByte()) != 0; ) {
            String key = in.readUTF();
            c.tags.put(key, Tag.read(id, in));
        }
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Prints the map form, as {a=1}, not the SNBT text Minecraft gives, so logged or compared
        // text differs.
        return tags.toString();
    }
}
