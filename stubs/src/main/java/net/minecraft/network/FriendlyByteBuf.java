// Stand-in for Minecraft's FriendlyByteBuf: the read/write pairs the mod calls, over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Wraps the ByteBuf instead of extending it as Minecraft's FriendlyByteBuf does, so netty methods
 * not listed here are not reachable.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeBoolean(boolean v) {
        source.writeBoolean(v);
        return this;
    }

    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    public byte readByte() {
        return source.readByte();
    }

    public FriendlyByteBuf writeByte(int v) {
        source.writeByte(v);
        return this;
    }

    public int readUnsignedShort() {
        return source.readUnsignedShort();
    }

    public FriendlyByteBuf writeShort(int v) {
        source.writeShort(v);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeInt(int v) {
        source.writeInt(v);
        return this;
    }

    public long readLong() {
        return source.readLong();
    }

    public FriendlyByteBuf writeLong(long v) {
        source.writeLong(v);
        return this;
    }

    public float readFloat() {
        return source.readFloat();
    }

    public FriendlyByteBuf writeFloat(float v) {
        source.writeFloat(v);
        return this;
    }

    public double readDouble() {
        return source.readDouble();
    }

    public FriendlyByteBuf writeDouble(double v) {
        source.writeDouble(v);
        return this;
    }

    /** Seven bits a byte, low first, the high bit saying more follow; at most five bytes. */
    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            source.writeByte(v & 0x7F | 0x80);
            v >>>= 7;
        }
        source.writeByte(v);
        return this;
    }

    /** A length-prefixed array; a length above max is refused before anything is allocated. */
    public byte[] readByteArray(int max) {
        int length = readVarInt();
        // Throws IllegalArgumentException here, where Minecraft's FriendlyByteBuf throws netty's
        // DecoderException.
        if (length < 0 || length > max)
            throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + max);
        byte[] out = new byte[length];
        source.readBytes(out);
        return out;
    }

    public byte[] readByteArray() {
        return readByteArray(source.readableBytes());
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        // Checks only the byte length, up to 32767 * 3; Minecraft's readUtf also refuses a decoded
        // string over 32767 characters.
        return new String(readByteArray(32767 * 3), StandardCharsets.UTF_8);
    }

    public FriendlyByteBuf writeUtf(String s) {
        // Writes a string of any length; Minecraft's writeUtf throws on more than 32767
        // characters.
        return writeByteArray(s.getBytes(StandardCharsets.UTF_8));
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf());
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return writeUtf(id.toString());
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        return writeLong(pos.asLong());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        return writeLong(id.getLeastSignificantBits());
    }
}
