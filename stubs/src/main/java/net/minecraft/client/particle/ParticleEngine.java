// Stand-in for Minecraft's ParticleEngine: holds, ticks and draws the client's particles.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Added particles join on the next tick. Each sheet keeps at most MAX_PER_SHEET particles; past
 * that the oldest are dropped without remove(), as the game drops them.
 */
public class ParticleEngine {
    private static final int MAX_PER_SHEET = 16384;
    private final Map<ParticleRenderType, ArrayDeque<Particle>> particles = new LinkedHashMap<>();
    private final ArrayDeque<Particle> toAdd = new ArrayDeque<>();

    public void add(Particle particle) {
        toAdd.add(particle);
    }

    /** Ticks every particle, drops those no longer alive, then takes in the ones added since. */
    public void tick() {
        for (ArrayDeque<Particle> sheet : particles.values()) {
            for (Iterator<Particle> it = sheet.iterator(); it.hasNext(); ) {
                Particle particle = it.next();
                particle.tick();
                if (!particle.isAlive()) it.remove();
            }
        }
        Particle particle;
        while ((particle = toAdd.poll()) != null) {
            ArrayDeque<Particle> sheet = particles.computeIfAbsent(particle.getRenderType(), t -> new ArrayDeque<>());
            if (sheet.size() >= MAX_PER_SHEET) sheet.poll();
            sheet.add(particle);
        }
    }

    /** Draws each sheet's particles into its render type and ends that batch. */
    public void render(Camera camera, float partialTick, MultiBufferSource.BufferSource buffers) {
        for (Map.Entry<ParticleRenderType, ArrayDeque<Particle>> sheet : particles.entrySet()) {
            if (sheet.getValue().isEmpty()) continue;
            VertexConsumer out = buffers.getBuffer(sheet.getKey().renderType());
            for (Particle particle : sheet.getValue()) particle.render(out, camera, partialTick);
            buffers.endBatch(sheet.getKey().renderType());
        }
    }

    /** A new level: every particle is dropped, without remove(). */
    public void setLevel(ClientLevel level) {
        // The level argument is not kept in this stub; Minecraft's setLevel stores the new level
        // before clearing the particles.
        clearParticles();
    }

    public void clearParticles() {
        particles.clear();
        toAdd.clear();
    }

    /** The live particles, sheet by sheet. */
    public List<Particle> particles() {
        List<Particle> out = new ArrayList<>();
        particles.values().forEach(out::addAll);
        return out;
    }
}
