/*
 * Defines the client-bound blood-effect payloads and registers a stream codec and handler for each
 * one. Every decode reads fields in exactly the order its encode writes them. It checks counts,
 * array sizes, finiteness and numeric ranges, and throws IllegalArgumentException on any value
 * outside them. Each handler passes the decoded record to the matching static Consumer field.
 * Every payload starts with a dimension ResourceLocation, and the list-carrying payloads cap their
 * element counts so a hostile length cannot size an allocation.
 */
package dev.elrerel.hematic;

import dev.elrerel.hematic.core.Ballistics;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class BloodNetwork {
    /**
     * Public mutable hooks that client code replaces. Each handler lambda reads the field at call
     * time, so a reassignment applies to the next packet. Until a field is assigned, packets of
     * that type are decoded and then dropped by the no-op.
     */
    public static Consumer<Films> filmReceiver = p -> {};
    public static Consumer<Drops> dropReceiver = p -> {};
    public static Consumer<Coat> coatReceiver = p -> {};
    public static Consumer<Dissolves> dissolveReceiver = p -> {};
    public static Consumer<RagdollCoat> ragdollReceiver = p -> {};
    public static Consumer<Gore> goreReceiver = p -> {};

    /**
     * The owner is an entity id sent as a varint. detachedOwner is nullable and travels behind a
     * presence flag. followOwner is the last field on the wire.
     */
    public record Drops(ResourceLocation dimension, int owner, List<Ballistics.Drop> drops,
                        UUID detachedOwner, boolean followOwner) implements CustomPacketPayload {
        /**
         * Convenience form with no detached owner, so followOwner is true.
         */
        public Drops(ResourceLocation dimension, int owner, List<Ballistics.Drop> drops) {
            this(dimension, owner, drops, null, true);
        }

        public Drops(ResourceLocation dimension, int owner, List<Ballistics.Drop> drops, UUID detachedOwner) {
            // Derives followOwner from detachedOwner: null gives true, and any UUID gives false.
            // The canonical constructor lets a caller set the two independently.
            this(dimension, owner, drops, detachedOwner, detachedOwner == null);
        }

        public static final Type<Drops> TYPE = new Type<>(Hematic.id("drops"));
        @Override public Type<Drops> type() { return TYPE; }
    }

    /**
     * Upper bound applied when a Dissolves list is decoded. A sender with more hits than this
     * produces a packet the receiver rejects.
     */
    public static final int MAX_WATER_HITS = 6;
    /**
     * Momentum is narrowed to floats on the wire, and pigment must be 0 to 6 to decode.
     */
    public record WaterHit(Vec3 position, Vec3 momentum, float amount,
                           long seed, boolean surface, byte pigment) {
        /**
         * Shorthand that fixes pigment at 0.
         */
        public WaterHit(Vec3 p, Vec3 v, float a, long s, boolean surface) {
            this(p, v, a, s, surface, (byte) 0);
        }
    }
    public record Dissolves(ResourceLocation dimension, List<WaterHit> hits)
            implements CustomPacketPayload {
        public static final Type<Dissolves> TYPE =
                new Type<>(Hematic.id("dissolves"));
        @Override public Type<Dissolves> type() { return TYPE; }
    }

    /**
     * The regions array must be exactly 24 bytes, because decode rejects any other length.
     */
    public record Coat(ResourceLocation dimension, int entity, byte[] regions)
            implements CustomPacketPayload {
        public static final Type<Coat> TYPE = new Type<>(Hematic.id("coat"));
        @Override public Type<Coat> type() { return TYPE; }
    }

    /**
     * Cells must be either empty or exactly 1728 bytes to pass decode.
     */
    public record FilmData(SurfaceKey key, byte[] cells) {
    }

    /**
     * Carries at most 128 films per packet, keyed by a packed long chunk value and a reset flag
     * that are passed through unchanged.
     */
    public record Films(ResourceLocation dimension, boolean reset,
                        long chunk, List<FilmData> films) implements CustomPacketPayload {
        public static final Type<Films> TYPE = new Type<>(Hematic.id("films"));
        @Override public Type<Films> type() { return TYPE; }
    }

    /**
     * The regions array has the same 24-byte rule as Coat. Width and height must each lie in 0.05
     * to 128, and frozen and humanoid are sent last in that order.
     */
    public record RagdollCoat(ResourceLocation dimension, BlockPos block, UUID body,
                              UUID owner, int entity, byte[] regions,
                              float width, float height,
                              boolean frozen, boolean humanoid) implements CustomPacketPayload {
        public static final Type<RagdollCoat> TYPE = new Type<>(Hematic.id("ragdoll_coat"));
        @Override public Type<RagdollCoat> type() { return TYPE; }
    }

    /**
     * Decode accepts kind 0 or 1, pigment 0 to 6, strength 0 to 1 and scale 0.5 to 1.8. It also
     * requires a direction whose squared length is at most 4, meaning a length of at most 2.
     */
    public record Gore(ResourceLocation dimension, byte kind, Vec3 origin,
                       Vec3 direction, float strength, float scale,
                       long seed, byte pigment) implements CustomPacketPayload {
        public static final Type<Gore> TYPE = new Type<>(Hematic.id("gore"));
        @Override public Type<Gore> type() { return TYPE; }
    }

    public static void register(final RegisterPayloadHandlersEvent event) {
        // Both sides carry this registrar version string, so a change to any wire order below has
        // to stay consistent across them.
        PayloadRegistrar r = event.registrar("13");
        // RAGDOLL_CODEC is declared further down, but static initialisation finishes before this
        // method can run, so the field is already set here.
        r.playToClient(RagdollCoat.TYPE, RAGDOLL_CODEC,
                (p, c) -> ragdollReceiver.accept(p));
        r.playToClient(Films.TYPE, new StreamCodec<>() {
            public Films decode(RegistryFriendlyByteBuf b) {
                ResourceLocation dim = b.readResourceLocation();
                boolean reset = b.readBoolean();
                long chunk = b.readLong();
                // The count is checked before the list is allocated, so a huge varint fails fast
                // instead of sizing the ArrayList.
                int count = bounded(b.readVarInt(), 0, 128);
                List<FilmData> list = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    BlockPos pos = b.readBlockPos();
                    // Face 0 to 5 maps through Direction.from3DDataValue, and plane is read
                    // unsigned with a cap of 256.
                    int face = bounded(b.readUnsignedByte(), 0, 5);
                    int plane = bounded(b.readUnsignedShort(), 0, 256);
                    // readByteArray caps the length at 1728, and the next check narrows it further
                    // to empty or full.
                    byte[] cells = b.readByteArray(1728);
                    if (cells.length != 0 && cells.length != 1728)
                        throw new IllegalArgumentException("Invalid film size");
                    list.add(new FilmData(new SurfaceKey(pos,
                            Direction.from3DDataValue(face), plane), cells));
                }
                return new Films(dim, reset, chunk, list);
            }

            public void encode(RegistryFriendlyByteBuf b, Films p) {
                b.writeResourceLocation(p.dimension);
                b.writeBoolean(p.reset);
                b.writeLong(p.chunk);
                b.writeVarInt(p.films.size());
                for (FilmData f : p.films) {
                    b.writeBlockPos(f.key.pos());
                    // Face and plane are written as a byte and a short, and decode reads both
                    // unsigned. Plane 256 therefore survives the short.
                    b.writeByte(f.key.face().get3DDataValue());
                    b.writeShort(f.key.plane());
                    b.writeByteArray(f.cells);
                }
            }
        }, (p, c) -> filmReceiver.accept(p));
        r.playToClient(Drops.TYPE, DROP_CODEC, (p, c) -> dropReceiver.accept(p));
        r.playToClient(Gore.TYPE, new StreamCodec<>() {
            public Gore decode(RegistryFriendlyByteBuf b) {
                ResourceLocation dim = b.readResourceLocation();
                int kind = b.readUnsignedByte();
                Vec3 point = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
                Vec3 direction = new Vec3(b.readFloat(), b.readFloat(), b.readFloat());
                float strength = b.readFloat();
                float scale = b.readFloat();
                long seed = b.readLong();
                int pigment = b.readUnsignedByte();
                // Negated comparisons so that NaN strength or scale is rejected
                if (kind > 1 || pigment > 6 || !Double.isFinite(point.lengthSqr())
                        || !Double.isFinite(direction.lengthSqr())
                        || direction.lengthSqr() > 4
                        || !(strength >= 0)
                        || !(strength <= 1)
                        || !(scale >= .5f)
                        || !(scale <= 1.8f))
                    throw new IllegalArgumentException("Invalid gore payload");
                return new Gore(dim, (byte) kind, point, direction,
                        strength, scale, seed, (byte) pigment);
            }

            public void encode(RegistryFriendlyByteBuf b, Gore p) {
                b.writeResourceLocation(p.dimension);
                // Kind goes out as a signed byte and is read back unsigned. A negative kind such
                // as -1 arrives as 255 and fails the kind > 1 check.
                b.writeByte(p.kind);
                b.writeDouble(p.origin.x);
                b.writeDouble(p.origin.y);
                b.writeDouble(p.origin.z);
                // Direction components are narrowed to float, so the client sees a slightly
                // rounded vector while the origin keeps full double precision.
                b.writeFloat((float) p.direction.x);
                b.writeFloat((float) p.direction.y);
                b.writeFloat((float) p.direction.z);
                b.writeFloat(p.strength);
                b.writeFloat(p.scale);
                b.writeLong(p.seed);
                b.writeByte(p.pigment);
            }
        }, (p, c) -> goreReceiver.accept(p));
        r.playToClient(Coat.TYPE, new StreamCodec<>() {
            public Coat decode(RegistryFriendlyByteBuf b) {
                ResourceLocation dim = b.readResourceLocation();
                int entity = b.readVarInt();
                // The read is capped at 24 bytes, and the following check also rejects shorter
                // arrays.
                byte[] regions = b.readByteArray(24);
                if (regions.length != 24)
                    throw new IllegalArgumentException("Invalid coating size");
                return new Coat(dim, entity, regions);
            }

            public void encode(RegistryFriendlyByteBuf b, Coat p) {
                b.writeResourceLocation(p.dimension);
                b.writeVarInt(p.entity);
                b.writeByteArray(p.regions);
            }
        }, (p, c) -> coatReceiver.accept(p));
        r.playToClient(Dissolves.TYPE, new StreamCodec<>() {
            public Dissolves decode(RegistryFriendlyByteBuf b) {
                ResourceLocation dimension = b.readResourceLocation();
                // The cap is MAX_WATER_HITS, so a packet with 7 hits fails here.
                int count = bounded(b.readVarInt(), 0, MAX_WATER_HITS);
                List<WaterHit> hits = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    Vec3 position = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
                    Vec3 motion = new Vec3(b.readFloat(), b.readFloat(), b.readFloat());
                    float amount = b.readFloat();
                    long seed = b.readLong();
                    boolean surface = b.readBoolean();
                    // Pigment is range-checked as an int before the cast, so only 0 to 6 ever
                    // reach the byte.
                    byte pigment = (byte) bounded(b.readUnsignedByte(), 0, 6);
                    // A squared motion above 16 means a speed above 4. Amount must lie in the
                    // range 0 (exclusive) to 128, and NaN is caught by isFinite before the
                    // comparisons.
                    if (!Double.isFinite(position.lengthSqr())
                            || !Double.isFinite(motion.lengthSqr())
                            || motion.lengthSqr() > 16
                            || !Float.isFinite(amount)
                            || amount <= 0
                            || amount > 128)
                        throw new IllegalArgumentException("Invalid dissolved blood hit");
                    hits.add(new WaterHit(position, motion, amount, seed, surface, pigment));
                }
                return new Dissolves(dimension, hits);
            }

            public void encode(RegistryFriendlyByteBuf b, Dissolves p) {
                b.writeResourceLocation(p.dimension);
                b.writeVarInt(p.hits.size());
                for (WaterHit r : p.hits) {
                    b.writeDouble(r.position.x);
                    b.writeDouble(r.position.y);
                    b.writeDouble(r.position.z);
                    b.writeFloat((float) r.momentum.x);
                    b.writeFloat((float) r.momentum.y);
                    b.writeFloat((float) r.momentum.z);
                    b.writeFloat(r.amount);
                    b.writeLong(r.seed);
                    b.writeBoolean(r.surface);
                    b.writeByte(r.pigment);
                }
            }
        }, (p, c) -> dissolveReceiver.accept(p));
    }

    /**
     * Wire order is: dimension, owner varint, an optional detached UUID behind a flag, then a
     * count of at most 128 drops. Each drop is three doubles, four floats, a jet long, a link
     * varint, a delay float and a pigment byte. A trailing followOwner boolean ends the packet.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Drops> DROP_CODEC =
            new StreamCodec<>() {
                public Drops decode(RegistryFriendlyByteBuf b) {
                    ResourceLocation dim = b.readResourceLocation();
                    int owner = b.readVarInt();
                    // The presence flag comes first, so the UUID is read only when the encoder
                    // wrote one.
                    UUID detached = b.readBoolean() ? b.readUUID() : null;
                    int count = bounded(b.readVarInt(), 0, 128);
                    List<Ballistics.Drop> list = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        // Java evaluates arguments left to right, so these reads consume x, y, z,
                        // vx, vy, vz and volume in the same order encode writes them.
                        Ballistics.Drop d = new Ballistics.Drop(b.readDouble(), b.readDouble(),
                                b.readDouble(), b.readFloat(), b.readFloat(), b.readFloat(),
                                b.readFloat());
                        d.jet = b.readLong();
                        // Link is sent shifted up by one so that -1 can travel as an unsigned
                        // varint. For example, link -1 writes 0 and decodes back to -1, and link 5
                        // writes 6 and decodes to 5. The bound keeps decoded links between -1 and
                        // 999999.
                        d.link = bounded(b.readVarInt(),
                                0, 1000000) - 1;
                        d.delay = b.readFloat();
                        d.pigment = (byte) bounded(b.readUnsignedByte(), 0, 6);
                        // Delay must be finite and between 0 and 20 inclusive.
                        if (!Float.isFinite(d.delay) || d.delay < 0
                                || d.delay > 20.0F)
                            throw new IllegalArgumentException("Invalid stream delay");
                        // Together with d.finite(), this requires a finite volume above 0 and at
                        // most 1024.
                        if (!d.finite()
                                || !Float.isFinite(d.volume)
                                || d.volume <= 0
                                || d.volume > 1024.0F)
                            throw new IllegalArgumentException("Invalid droplet");
                        list.add(d);
                    }
                    // followOwner is read after the whole list, matching encode, and goes through
                    // the canonical constructor. It is therefore not re-derived from detached.
                    return new Drops(dim, owner, list, detached, b.readBoolean());
                }

                public void encode(RegistryFriendlyByteBuf b, Drops p) {
                    b.writeResourceLocation(p.dimension);
                    b.writeVarInt(p.owner);
                    b.writeBoolean(p.detachedOwner != null);
                    if (p.detachedOwner != null)
                        b.writeUUID(p.detachedOwner);
                    b.writeVarInt(p.drops.size());
                    for (Ballistics.Drop d : p.drops) {
                        b.writeDouble(d.x);
                        b.writeDouble(d.y);
                        b.writeDouble(d.z);
                        b.writeFloat((float) d.vx);
                        b.writeFloat((float) d.vy);
                        b.writeFloat((float) d.vz);
                        b.writeFloat(d.volume);
                        b.writeLong(d.jet);
                        // Any link below -1 is clamped so the varint is never negative, and such
                        // links decode as -1.
                        b.writeVarInt(Math.max(0, d.link + 1));
                        b.writeFloat(d.delay);
                        b.writeByte(d.pigment);
                    }
                    b.writeBoolean(p.followOwner);
                }
            };

    /**
     * Inclusive range check that returns n unchanged, so callers can use it inline. For example,
     * bounded(6, 0, 6) returns 6 and bounded(7, 0, 6) throws.
     */
    private static int bounded(final int n, final int min, final int max) {
        if (n < min || n > max)
            throw new IllegalArgumentException("Invalid blood payload count");
        return n;
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, RagdollCoat> RAGDOLL_CODEC =
            new StreamCodec<>() {
                public RagdollCoat decode(RegistryFriendlyByteBuf b) {
                    ResourceLocation dim = b.readResourceLocation();
                    BlockPos pos = b.readBlockPos();
                    UUID body = b.readUUID();
                    UUID owner = b.readUUID();
                    int entity = b.readVarInt();
                    byte[] regions = b.readByteArray(24);
                    float width = b.readFloat();
                    float height = b.readFloat();
                    // readByteArray(24) only caps the length, so shorter arrays are rejected here.
                    // Both sizes must be finite and within 0.05 to 128.
                    if (regions.length != 24 || !Float.isFinite(width) || !Float.isFinite(height)
                            || width < .05 || width > 128.0F
                            || height < .05 || height > 128.0F)
                        throw new IllegalArgumentException("Invalid ragdoll coat");
                    // The two booleans are read in argument order, frozen then humanoid, matching
                    // encode.
                    return new RagdollCoat(dim, pos, body, owner, entity, regions, width, height,
                            b.readBoolean(), b.readBoolean());
                }

                public void encode(RegistryFriendlyByteBuf b, RagdollCoat p) {
                    b.writeResourceLocation(p.dimension);
                    b.writeBlockPos(p.block);
                    b.writeUUID(p.body);
                    b.writeUUID(p.owner);
                    b.writeVarInt(p.entity);
                    b.writeByteArray(p.regions);
                    b.writeFloat(p.width);
                    b.writeFloat(p.height);
                    b.writeBoolean(p.frozen);
                    b.writeBoolean(p.humanoid);
                }
            };

    /**
     * Holds only static members, so it is never instantiated.
     */
    private BloodNetwork() {}
}
