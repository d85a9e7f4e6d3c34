// Stand-in for Minecraft's number, string and array tags, folded into one class: not the real classes.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** One tag holding a number, a string or an array, with the id of its NBT type. */
final class ValueTag implements Tag {
    final byte id;
    final Object value;

    ValueTag(byte id, Object value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public Tag copy() {
        return switch (value) {
            case byte[] a -> new ValueTag(id, a.clone());
            case int[] a -> new ValueTag(id, a.clone());
            case long[] a -> new ValueTag(id, a.clone());
            default -> this;
        };
    }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (value) {
            case Byte v -> out.writeByte(v);
            case Short v -> out.writeShort(v);
            case Integer v -> out.writeInt(v);
            case Long v -> out.writeLong(v);
            case Float v -> out.writeFloat(v);
            case Double v -> out.writeDouble(v);
            case String v -> out.writeUTF(v);
            case byte[] a -> {
                out.writeInt(a.length);
                out.write(a);
            }
            case int[] a -> {
                out.writeInt(a.length);
                for (int v : a) out.writeInt(v);
            }
            case long[] a -> {
                out.writeInt(a.length);
                for (long v : a) out.writeLong(v);
            }
            default -> throw new IOException("Unknown tag value " + value);
        }
    }

    static ValueTag readBody(byte id, DataInput in) throws IOException {
        Object value = switch (id) {
            case TAG_BYTE -> in.readByte();
            case TAG_SHORT -> in.readShort();
            case TAG_INT -> in.readInt();
            case TAG_LONG -> in.readLong();
            case TAG_FLOAT -> in.readFloat();
            case TAG_DOUBLE -> in.readDouble();
            case TAG_STRING -> in.readUTF();
            case TAG_BYTE_ARRAY -> {
                // The length read is allocated as is, with none of the NbtAccounter size limit
                // Minecraft applies while reading.
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                yield a;
            }
            case TAG_INT_ARRAY -> {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                yield a;
            }
            case TAG_LONG_ARRAY -> {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                yield a;
            }
            default -> throw new IOException("Unknown tag id " + id);
        };
        return new ValueTag(id, value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValueTag t && t.id == id && java.util.Objects.deepEquals(t.value, value);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.deepHashCode(new Object[] {value});
    }

    @Override
    public String toString() {
        // Prints bare values, as 1 or [1, 2], where Minecraft's tags add type marks such as 1b or
        // 2L.
        return switch (value) {
            case byte[] a -> java.util.Arrays.toString(a);
            case int[] a -> java.util.Arrays.toString(a);
            case long[] a -> java.util.Arrays.toString(a);
            case String s -> '"' + s + '"';
            default -> String.valueOf(value);
        };
    }
}
