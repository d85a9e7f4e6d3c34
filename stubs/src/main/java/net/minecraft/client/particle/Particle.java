// Stand-in for Minecraft's Particle: a short-lived client-side effect with motion and block collision, not the real class.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Particle {
    protected final ClientLevel level;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected int age;
    /**
     * Lifetime starts at a fixed 60 ticks here; the game's particle draws a random lifetime when
     * it is made.
     */
    protected int lifetime = 60;
    protected float gravity;
    protected float friction = 0.98F;
    protected float bbWidth;
    protected float bbHeight;
    private AABB bb;
    private boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setSize(0.2F, 0.2F);
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
    }

    public abstract ParticleRenderType getRenderType();

    /** Writes the particle's quads, camera-relative, for the frame between the last tick and this one. */
    public abstract void render(VertexConsumer buffer, Camera camera, float partialTick);

    /** One tick: remembers the position, ages out at the lifetime, falls by gravity and moves with drag. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
        // Ground drag here is 0.6 a tick, while the game's particle uses 0.7.
        if (onGround) {
            xd *= 0.6;
            zd *= 0.6;
        }
    }

    /** Moves the box, stopped by block collision shapes when the particle has physics; a blocked axis loses its speed. */
    public void move(double dx, double dy, double dz) {
        // The game's particle also skips collision for very fast moves and stops moving for good
        // once a vertical move is fully blocked; neither happens here.
        Vec3 allowed = new Vec3(dx, dy, dz);
        if (hasPhysics && (dx != 0 || dy != 0 || dz != 0))
            allowed = Entity.collideBoundingBox(null, allowed, getBoundingBox(), level, List.of());
        if (allowed.x != 0 || allowed.y != 0 || allowed.z != 0) {
            setBoundingBox(getBoundingBox().move(allowed));
            setLocationFromBoundingbox();
        }
        onGround = dy != allowed.y && dy < 0;
        if (dy != allowed.y) yd = 0;
        if (dx != allowed.x) xd = 0;
        if (dz != allowed.z) zd = 0;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        float w = bbWidth / 2.0F;
        bb = new AABB(x - w, y, z - w, x + w, y + bbHeight, z + w);
    }

    /** Resizes the box about the particle's feet. */
    protected void setSize(float width, float height) {
        bbWidth = width;
        bbHeight = height;
        if (bb != null) setPos(x, y, z);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB box) {
        bb = box;
    }

    /** Puts the particle at the bottom centre of its box. */
    protected void setLocationFromBoundingbox() {
        x = (bb.minX + bb.maxX) / 2.0;
        y = bb.minY;
        z = (bb.minZ + bb.maxZ) / 2.0;
    }

    /** The packed light at the particle's block. */
    protected int getLightColor(float partialTick) {
        BlockPos pos = BlockPos.containing(x, y, z);
        return level.hasChunkAt(pos) ? LevelRenderer.getLightColor(level, pos) : 0;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void remove() {
        removed = true;
    }

    public Vec3 getPos() {
        return new Vec3(x, y, z);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + x + ", " + y + ", " + z + ", age " + age + "]";
    }
}
