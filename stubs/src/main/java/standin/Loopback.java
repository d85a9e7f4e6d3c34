// Stand-in host machinery: the in-process connection between the host's server and its client.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.network.chat.Component;

public final class Loopback {
    /** Encoded payloads on their way to the client, in order. */
    public final ConcurrentLinkedQueue<Network.Packet> toClient = new ConcurrentLinkedQueue<>();
    /** Every payload sent to the client, kept after the client took it, until cleared. */
    public final List<Network.Packet> sentToClient = new ArrayList<>();
    /** Encoded payloads on their way to the server, in order. */
    public final ConcurrentLinkedQueue<Network.Packet> toServer = new ConcurrentLinkedQueue<>();
    /** Every payload sent to the server, kept after the server took it, until cleared. */
    public final List<Network.Packet> sentToServer = new ArrayList<>();
    /** Messages the server showed the player: chat, or the action bar. */
    public final List<Message> messages = new ArrayList<>();

    public void sendToClient(Network.Packet packet) {
        toClient.add(packet);
        sentToClient.add(packet);
    }

    public void sendToServer(Network.Packet packet) {
        toServer.add(packet);
        sentToServer.add(packet);
    }

    public record Message(Component text, boolean actionBar) {
    }
}
