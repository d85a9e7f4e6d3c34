// Stand-in for Minecraft's MinecraftServer: the worlds, the command dispatcher and the server thread, not the real class.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Commands commands = new Commands();
    private final Thread thread = Thread.currentThread();
    private int tickCount;

    /** Makes the overworld and the nether under the world folder and lets mods register commands. */
    public MinecraftServer(Path worldFolder) {
        // Only the overworld and the nether are created, so getLevel gives null for the end,
        // unlike Minecraft, which also loads the end.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldFolder));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, worldFolder.resolve("DIM-1")));
        for (ServerLevel level : levels.values()) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        standin.HostCommands.register(commands.getDispatcher(), this);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return commands.getDispatcher();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** One server tick: every world in turn. */
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
    }

    public void saveAll() {
        for (ServerLevel level : levels.values()) level.save();
    }

    /** Saves, unloads the worlds and tells mods the server stopped. */
    public void stop() {
        saveAll();
        for (ServerLevel level : levels.values()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
