// Stand-in host machinery: the registered payloads, coded through their StreamCodecs as a connection would.
package standin;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class Network {
    private static final Map<ResourceLocation, Registration<?>> REGISTRATIONS = new ConcurrentHashMap<>();

    private Network() {
    }

    /** One payload type: its codec, its handler, and whether it goes to the client. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toClient, String version) {
    }

    /** A payload on the wire: its id and its bytes. */
    public record Packet(ResourceLocation id, byte[] bytes) {
    }

    public static void register(Registration<?> registration) {
        if (REGISTRATIONS.putIfAbsent(registration.type().id(), registration) != null)
            throw new IllegalStateException("Payload registered twice: " + registration.type().id());
    }

    public static boolean isRegistered(ResourceLocation id) {
        return REGISTRATIONS.containsKey(id);
    }

    /** Encodes a payload for the given direction; an unregistered payload or a wrong direction is an error. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> Packet encode(T payload, boolean toClient) {
        ResourceLocation id = payload.type().id();
        Registration<T> r = (Registration<T>) REGISTRATIONS.get(id);
        if (r == null) throw new IllegalStateException("Unregistered payload " + id);
        if (r.toClient() != toClient) throw new IllegalStateException("Payload " + id + " may not be sent " + (toClient ? "to the client" : "to the server"));
        ByteBuf buf = Unpooled.buffer();
        r.codec().encode(new RegistryFriendlyByteBuf(buf), payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return new Packet(id, bytes);
    }

    /** Decodes a packet with its codec (all its bytes must be read) and runs its handler. */
    public static <T extends CustomPacketPayload> T decode(Packet packet) {
        Registration<T> r = registration(packet.id());
        ByteBuf buf = Unpooled.wrappedBuffer(packet.bytes());
        T payload = r.codec().decode(new RegistryFriendlyByteBuf(buf));
        if (buf.isReadable()) throw new IllegalStateException("Payload " + packet.id() + " left " + buf.readableBytes() + " bytes unread");
        return payload;
    }

    public static <T extends CustomPacketPayload> void handle(Packet packet, IPayloadContext context) {
        Registration<T> r = registration(packet.id());
        r.handler().handle(decode(packet), context);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Registration<T> registration(ResourceLocation id) {
        Registration<T> r = (Registration<T>) REGISTRATIONS.get(id);
        if (r == null) throw new IllegalStateException("Unregistered payload " + id);
        return r;
    }
}
