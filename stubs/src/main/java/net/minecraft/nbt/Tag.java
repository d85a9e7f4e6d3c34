// Stand-in for Minecraft's NBT Tag: the members the mod calls, not the real interface.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;

    byte getId();

    Tag copy();

    void write(DataOutput out) throws IOException;

    /** Reads the body of a tag whose id was already read. */
    static Tag read(byte id, DataInput in) throws IOException {
        return switch (id) {
            case TAG_COMPOUND -> CompoundTag.readBody(in);
            case TAG_LIST -> ListTag.readBody(in);
            default -> ValueTag.readBody(id, in);
        };
    }
}
