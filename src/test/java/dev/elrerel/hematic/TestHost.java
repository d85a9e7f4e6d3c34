/*
 * Starts one Host for the whole test process, in a temporary folder, when the class first loads,
 * and gives tests helpers over it. freshWorld stops the running server and starts it again on a
 * new world folder inside the host's folder, so a test that calls it first begins on an empty
 * overworld. The other helpers read the server that is running at the moment, so they belong after
 * freshWorld. spawn, playerAttack, received and massNear all work on the overworld and on the
 * host's single player.
 */
package dev.elrerel.hematic;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import standin.Host;
import standin.Network;

/** The one host every test shares: mods load once per process, as in the game. */
public final class TestHost {
    /**
     * A static initializer, so it runs once when TestHost is first touched, and every test class
     * that imports HOST gets the same instance.
     */
    public static final Host HOST = start();

    private static Host start() {
        try {
            // The IOException is wrapped in an unchecked one because a static field initializer
            // cannot throw a checked exception.
            return Host.start(Files.createTempDirectory("hematic-test"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The world folder the server runs on. */
    public static Path world;

    /** Restarts the server on a new, empty world folder and returns its overworld. */
    public static ServerLevel freshWorld() {
        try {
            // The folder is created before the server stops, so if creation fails the old server
            // is left running.
            world = Files.createTempDirectory(HOST.folder, "world");
            HOST.stopServer();
            HOST.startServer(world);
            return HOST.server.overworld();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T extends LivingEntity> T spawn(EntityType<T> type, double x, double y, double z) {
        T e = type.create(HOST.server.overworld());
        // Yaw 180 with pitch 0 faces north, toward negative z. From the spawn points the tests
        // use, that turns the mob toward the player near the origin.
        e.moveTo(x, y, z, 180, 0);
        HOST.server.overworld().addFreshEntity(e);
        return e;
    }

    /** A hit by the host's player, as its melee attack deals it. */
    public static DamageSource playerAttack() {
        // The player is both the direct and the causing entity, as with a hand-to-hand hit.
        return new DamageSource(DamageTypes.holder(DamageTypes.PLAYER_ATTACK), HOST.player, HOST.player);
    }

    /** The payloads of the given path sent to the player's client, decoded as the client would. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> List<T> received(String path) {
        // Every packet in the loopback's client-bound list whose id matches Hematic.id(path) is
        // returned, not only recent ones. The cast is unchecked, so a wrong T only fails where an
        // element is used.
        return HOST.loopback.sentToClient.stream().filter(p -> p.id().equals(Hematic.id(path))).map(p -> (T) Network.decode(p)).toList();
    }

    /** Mass of the films on blocks within the radius of a point. */
    public static float massNear(Vec3 at, double radius) {
        float total = 0;
        // Squared distances are compared, so a radius of 3 accepts keys whose block centre lies
        // within 9 squared units of the point.
        for (var e : BloodWorld.get(HOST.server.overworld()).store.films.entrySet())
            if (e.getKey().pos().distToCenterSqr(at) <= radius * radius) total += e.getValue().total();
        return total;
    }

    public static net.minecraft.client.Minecraft client() {
        return HOST.client.minecraft;
    }

    private TestHost() {
    }
}
