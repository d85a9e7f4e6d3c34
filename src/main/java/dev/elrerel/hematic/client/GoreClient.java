/*
 * Turns a received gore packet into chunk particles: it filters the packet, expands it with
 * GorePattern.emit, and adds one GoreParticle per chunk while the live count stays under the cap.
 */
package dev.elrerel.hematic.client;

import dev.elrerel.hematic.BloodNetwork;
import dev.elrerel.hematic.Hematic;
import dev.elrerel.hematic.HematicConfig;
import dev.elrerel.hematic.core.GorePattern;

import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.inventory.InventoryMenu;

/** Client-side gore spray burst. */
public final class GoreClient {

    public static void receive(BloodNetwork.Gore gore) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !mc.level.dimension().location().equals(gore.dimension())
                || !HematicConfig.GORE.get() || !HematicConfig.VISIBLE.get()) return;
        // Ignored when the local player is more than 64 blocks away, a squared distance above
        // 4096.
        if (mc.player != null && mc.player.position().distanceToSqr(gore.origin()) > 64 * 64) return;

        // The packet's kind is clamped to the first two stencils, so 5 maps to index 1 and -3 to
        // index 0.
        GorePattern.Kind stencil = GorePattern.Kind.values()[Math.max(0, Math.min(1, gore.kind()))];
        List<GorePattern.Chunk> chunks = GorePattern.emit(stencil, gore.origin(), gore.direction(),
                gore.strength(), gore.scale(), gore.pigment(), gore.seed());
        TextureAtlasSprite sprite = mc.getModelManager().getAtlas(InventoryMenu.BLOCK_ATLAS)
                .getSprite(Hematic.id("block/gore"));
        // Seeded from the packet seed, so the same packet gives every client the same spin axes
        // and UV windows.
        Random rand = new Random(gore.seed() ^ 0x5F3759DFL);
        for (GorePattern.Chunk c : chunks) {
            if (GoreParticle.alive() >= GoreParticle.MAX_ALIVE) break;
            mc.particleEngine.add(new GoreParticle(mc.level, c, sprite, rand, BloodGlow.level(gore.pigment())));
        }
    }

    private GoreClient() {}
}
