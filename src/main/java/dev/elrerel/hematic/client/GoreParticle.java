/*
 * Simulates and draws one gore chunk as a tinted, textured box particle. The constructor takes
 * position, velocity, size, colour, orientation and lifetime from a GorePattern.Chunk. tick
 * applies gravity and drag, moves through step for block collision, bounces with a throttled
 * squish on first landing, and spins the box about a random axis. render blends position and
 * rotation between ticks and shrinks the box over its last 20 ticks, while a static counter lets
 * GoreClient stop at MAX_ALIVE.
 */
package dev.elrerel.hematic.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.elrerel.hematic.core.GorePattern;

import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** One gore chunk. */
public final class GoreParticle extends Particle {
    public static final int MAX_ALIVE = 160;
    /**
     * Shared by every instance: incremented in the constructor and decremented in remove.
     */
    private static int alive;
    /**
     * soundTick and soundsThisTick together limit squish sounds from all particles to three per
     * game tick.
     */
    private static int soundTick;
    private static int soundsThisTick;

    /** Unit-cube faces + their outward normals (column order: x,y,z = bit 0,1,2). */
    private static final int[][] FACES = {
            {1, 3, 7, 5}, {0, 4, 6, 2}, {2, 6, 7, 3},
            {0, 1, 5, 4}, {4, 5, 7, 6}, {0, 2, 3, 1}};
    /**
     * Row f matches FACES row f; corner index bits are x, y, z, so face 0, {1, 3, 7, 5}, holds the
     * corners with the x bit set and faces +X.
     */
    private static final float[][] NORMALS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    private final float sx, sy, sz;
    private final float r, g, b;
    private final float u0, v0, u1, v1;
    private final Quaternionf rotation = new Quaternionf();
    private final Quaternionf previous = new Quaternionf();
    private final Vector3f axis;
    private float spin;
    private boolean landed;

    private final int glow;

    public static int alive() {
        return alive;
    }

    GoreParticle(ClientLevel level, GorePattern.Chunk c, TextureAtlasSprite sprite,
                 Random rand, int glow) {
        super(level, c.x(), c.y(), c.z());
        this.glow = glow;
        this.xd = c.vx();
        this.yd = c.vy();
        this.zd = c.vz();
        this.sx = c.sx();
        this.sy = c.sy();
        this.sz = c.sz();
        this.lifetime = c.life();
        this.gravity = 1f;
        this.friction = 0.98f;
        this.hasPhysics = true;
        // The larger horizontal extent sets the collision width, with 0.02 as the minimum for
        // width and height.
        setSize(Math.max(0.02f, Math.max(sx, sz)), Math.max(0.02f, sy));
        // Unpacks 0xRRGGBB, so 0x804020 gives r ≈ 0.502, g ≈ 0.251 and b ≈ 0.125.
        this.r = ((c.rgb() >> 16) & 0xFF) / 255f;
        this.g = ((c.rgb() >> 8) & 0xFF) / 255f;
        this.b = (c.rgb() & 0xFF) / 255f;
        rotation.rotationYXZ(c.yaw(), c.pitch(), 0);
        previous.set(rotation);
        axis = new Vector3f((float) rand.nextGaussian(), (float) rand.nextGaussian(), (float) rand.nextGaussian());
        // A near-zero random vector falls back to +Y so normalize has a direction to keep.
        if (axis.lengthSquared() < 1.0E-6f) axis.set(0, 1, 0);
        axis.normalize();
        spin = c.spin();

        // random quarter-size UV window on the gore sprite
        float au = rand.nextInt(13) / 16f;
        // Offsets are multiples of 1/16 from 0 to 12/16, so each 0.25-wide window ends at most at
        // 1.0 and stays inside the sprite.
        float av = rand.nextInt(13) / 16f;
        this.u0 = Mth.lerp(au, sprite.getU0(), sprite.getU1());
        this.u1 = Mth.lerp(au + 0.25f, sprite.getU0(), sprite.getU1());
        this.v0 = Mth.lerp(av, sprite.getV0(), sprite.getV1());
        this.v1 = Mth.lerp(av + 0.25f, sprite.getV0(), sprite.getV1());
        alive++;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.TERRAIN_SHEET;
    }

    @Override
    public void remove() {
        // Counts down only while still alive, so a second remove call does not decrement twice.
        if (isAlive()) alive--;
        super.remove();
    }

    @Override
    public void tick() {
        this.xo = x;
        this.yo = y;
        this.zo = z;
        // Saved before moving and rotating so render can blend from the previous tick's
        // orientation.
        previous.set(rotation);
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        boolean airborne = !onGround;
        double fall = yd;
        step(xd, yd, zd);
        if (onGround) {
            // A landing bounces only when falling faster than 0.08 per tick: a fall of 0.5
            // rebounds at 0.12 and squishes at full strength, min(1, 1.5).
            if (airborne && fall < -0.08) {
                // small rebound, squish sound on the first landing only
                yd = -fall * 0.24;
                if (!landed) squish((float) Math.min(1, -fall * 3));
                landed = true;
            }
            // On the ground, horizontal speed and spin lose 45% per tick; in the air, all three
            // axes keep 98%.
            xd *= 0.55;
            zd *= 0.55;
            spin *= 0.55;
        } else {
            xd *= friction;
            yd *= friction;
            zd *= friction;
        }
        if (Math.abs(spin) > 0.002f)
            rotation.premul(new Quaternionf().rotationAxis(spin, axis));
    }

    /** Lightweight block collision; blocked horizontal motion bounces back. */
    private void step(double dx, double dy, double dz) {
        Vec3 movement = new Vec3(dx, dy, dz);
        Vec3 allowed = movement;
        // Moves of length 10 or more skip collision and are applied whole.
        if (movement.lengthSqr() < 100.0) // avoid pathological long sweeps
            allowed = Entity.collideBoundingBox(null, movement, getBoundingBox(), level, List.of());
        if (allowed.lengthSqr() > 0) {
            setBoundingBox(getBoundingBox().move(allowed));
            setLocationFromBoundingbox();
        }
        boolean blockedY = Math.abs(allowed.y - dy) > 1.0E-7;
        // A blocked vertical move counts as ground only when moving down; hitting a ceiling just
        // clears vertical speed.
        onGround = blockedY && dy < 0;
        if (blockedY) yd = 0;
        // A blocked horizontal axis reverses at 20% speed and flips the spin at 60% strength.
        if (Math.abs(allowed.x - dx) > 1.0E-7) {
            xd = -xd * 0.2;
            spin *= -0.6f;
        }
        if (Math.abs(allowed.z - dz) > 1.0E-7) {
            zd = -zd * 0.2;
            spin *= -0.6f;
        }
    }

    private void squish(float hit) {
        int tick = (int) level.getGameTime();
        if (tick != soundTick) {
            soundTick = tick;
            soundsThisTick = 0;
        }
        // Quiet hits are skipped, and once three sounds have played in a game tick the rest are
        // dropped.
        if (hit < 0.2f || soundsThisTick >= 3) return;
        soundsThisTick++;
        // Volume grows from 0.12 to 0.30 with hit; pitch is randomised between 1.25 and 1.70.
        level.playLocalSound(x, y, z, SoundEvents.SLIME_SQUISH_SMALL,
                SoundSource.NEUTRAL, 0.12f + 0.18f * hit,
                1.25f + level.random.nextFloat() * 0.45f, false);
    }

    @Override
    public void render(VertexConsumer buf, Camera camera, float pt) {
        Vec3 cam = camera.getPosition();
        // Scale for the final 20 ticks: with 10 ticks left at pt 0 it is 0.5, so each half-extent
        // is a quarter of the full size.
        float lt = Mth.clamp((lifetime - age - pt) / 20f, 0, 1);
        if (lt <= 0) return;
        float half = 0.5f * lt;
        float pcx = (float) (Mth.lerp(pt, xo, x) - cam.x);
        // Raised by half the height so the box bottom sits at the particle's y; all positions are
        // relative to the camera.
        float pcy = (float) (Mth.lerp(pt, yo, y) - cam.y + sy * 0.5f);
        float pcz = (float) (Mth.lerp(pt, zo, z) - cam.z);

        Quaternionf q = new Quaternionf(previous).slerp(rotation, pt);
        Vector3f[] c = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            float ox = ((i & 1) * 2 - 1) * sx * half;
            float oy = (((i >> 1) & 1) * 2 - 1) * sy * half;
            float oz = (((i >> 2) & 1) * 2 - 1) * sz * half;
            c[i] = q.transform(new Vector3f(ox, oy, oz)).add(pcx, pcy, pcz);
        }
        int light = BloodGlow.apply(getLightColor(pt), glow);
        for (int f = 0; f < 6; f++) {
            Vector3f n = q.transform(new Vector3f(NORMALS[f][0], NORMALS[f][1], NORMALS[f][2]));
            // Faces pointing up get full brightness, faces pointing down 0.44 and sideways faces
            // 0.72.
            float shade = 0.72f + 0.28f * n.y;
            int cr = (int) (r * shade * 255), cg = (int) (g * shade * 255), cb = (int) (b * shade * 255);
            int[] fi = FACES[f];
            // Every face uses the same UV window, applied in the corner order of its FACES row.
            vertex(buf, c[fi[0]], u0, v0, cr, cg, cb, light);
            vertex(buf, c[fi[1]], u0, v1, cr, cg, cb, light);
            vertex(buf, c[fi[2]], u1, v1, cr, cg, cb, light);
            vertex(buf, c[fi[3]], u1, v0, cr, cg, cb, light);
        }
    }

    private static void vertex(VertexConsumer buf, Vector3f p, float u, float v,
                               int cr, int cg, int cb, int light) {
        buf.addVertex(p.x, p.y, p.z).setUv(u, v).setColor(cr, cg, cb, 0xFF).setLight(light);
    }
}
