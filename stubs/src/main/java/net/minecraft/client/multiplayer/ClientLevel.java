// Stand-in for Minecraft's ClientLevel: the client's copy of a world, reading the blocks the server holds.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, Map<BlockPos, BlockState> blocks) {
        super(dimension, true, blocks);
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }

    /** The sun's angle in radians: 0 at noon, as a fraction of the day turned. */
    public float getSunAngle(float partialTick) {
        // The fraction grows linearly here and partialTick moves it, whereas the game's level
        // ignores partialTick and eases the fraction with a cosine term before turning it into an
        // angle.
        double day = ((getDayTime() + partialTick) / 24000.0 - 0.25) % 1.0;
        return (float) ((day < 0 ? day + 1 : day) * Math.PI * 2);
    }

    public float getRainLevel(float partialTick) {
        // Rain here jumps straight between 0 and 1, while the game's level fades it in and out
        // between ticks.
        return isRaining() ? 1 : 0;
    }

    /** The host's nights all have a full moon. */
    public float getMoonBrightness() {
        return 1;
    }

    public DimensionType dimensionType() {
        return new DimensionType(dimension() == Level.OVERWORLD);
    }

    /** Plays a sound at a place, for this client only. */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
        // distanceDelay is ignored and the sound plays at once; the game's level delays a far
        // sound by its distance.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, x, y, z, false));
    }

    /** Follows the server's clock and weather, as the game's time and weather packets keep it. */
    public void follow(Level server) {
        gameTime = server.getGameTime();
        dayTime = server.getDayTime();
        raining = server.isRaining();
    }

    @Override
    protected void tickEntity(Entity entity) {
        entity.tick();
    }
}
