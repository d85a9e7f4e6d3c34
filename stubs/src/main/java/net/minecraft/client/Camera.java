// Stand-in for Minecraft's Camera: the eye the world is drawn from.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;

    /** Puts the camera at the entity's eyes, between the last tick and this one. */
    public void setup(Entity entity, float partialTick) {
        // In this stub the camera always sits at the entity's eyes with its view angles. Vanilla's
        // setup also takes the level and the detached and mirrored flags, and pulls the camera
        // back for third person.
        this.entity = entity;
        position = entity.getEyePosition(partialTick);
        xRot = entity.getViewXRot(partialTick);
        yRot = entity.getViewYRot(partialTick);
    }

    public Entity getEntity() {
        return entity;
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Vector3f getLookVector() {
        return Vec3.directionFromRotation(xRot, yRot).toVector3f();
    }
}
