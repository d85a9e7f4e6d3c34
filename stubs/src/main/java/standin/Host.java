// Stand-in host machinery: one process holding the loaded mods, an integrated server and its player.
package standin;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * A flat world (stone below y=64, air above) with one player of permission level 2 standing at
 * 0.5, 64, 0.5, joined through a loopback connection.
 */
public final class Host {
    public final Loader loader;
    public final Client client;
    public final Path folder;
    public MinecraftServer server;
    public ServerPlayer player;
    public Loopback loopback;

    private Host(Path folder) {
        this.folder = folder;
        Configs.directory = folder.resolve("config");
        Minecraft minecraft = new Minecraft();
        minecraft.options.setFile(folder.resolve("options.txt"));
        client = new Client(minecraft);
        loader = Loader.load(Dist.CLIENT);
        loader.loadClient(minecraft);
        HostCommands.ticks = this::tick;
        startServer(folder.resolve("world"));
    }

    public static Host start(Path folder) {
        return new Host(folder);
    }

    /** Starts the integrated server on a world folder and joins the player. */
    public void startServer(Path world) {
        server = new MinecraftServer(world);
        ServerLevel level = server.overworld();
        player = new ServerPlayer(level, "Dev", 2);
        player.moveTo(0.5, 64, 0.5, 0, 0);
        loopback = new Loopback();
        player.connection = new ServerGamePacketListenerImpl(player, loopback);
        level.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        client.join(player, loopback);
    }

    /** The client leaves; the player logs out; the server saves and stops. */
    public void stopServer() {
        client.leave();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.serverLevel().removeEntity(player);
        server.stop();
    }

    /** Game ticks: the server's, then the client's, then a frame. */
    public void tick(int ticks) {
        // Server, client and frame run in turn on the calling thread, while the game runs its
        // integrated server on a thread of its own.
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            client.tick();
            client.frame(0);
        }
    }

    /** Runs a chat command as the player; returns what came back, errors included. */
    public List<String> command(String line) {
        String input = line.startsWith("/") ? line.substring(1) : line;
        List<String> out = new ArrayList<>();
        int seen = loopback.messages.size();
        CommandSourceStack source = new CommandSourceStack(player.serverLevel(), player.position(), player,
                player.getPermissionLevel(), message -> out.add(message.getString()));
        try {
            server.getDispatcher().execute(input, source);
        } catch (CommandSyntaxException e) {
            out.add(e.getMessage());
        }
        for (Loopback.Message m : loopback.messages.subList(seen, loopback.messages.size())) out.add(m.text().getString());
        return out;
    }
}
