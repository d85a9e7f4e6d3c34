/*
 * Draws a Sable mob ragdoll part's blood coat. It reads 24 region bytes and the owner from the
 * part's persistent data and builds a coat material. It then re-emits each of the part's vertices
 * in block space: centred on the parts' bounding box, scaled by 1/16, with X and Y mirrored,
 * nudged along the quad normal, and rotated about the block centre by the inverted render
 * quaternion.
 */
package dev.elrerel.hematic.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.leo.sableplayerragdoll.mob.block.entity.MobRagdollPartBlockEntity;
import dev.elrerel.hematic.HematicConfig;
import dev.elrerel.hematic.compat.SableBlood;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;

import org.joml.Quaternionf;

/// Draws the blood coating over a Sable mob ragdoll part by re-emitting the
/// part's quads, centred and rotated like the part, with the coat material.
public final class SableQuadBlood {
    public static void render(Object blockEntity, PoseStack pose, MultiBufferSource buffers, int light) {
        if (!ClientBlood.visible || !HematicConfig.VISIBLE.get() || !HematicConfig.COATINGS.get()) return;
        if (!(blockEntity instanceof MobRagdollPartBlockEntity be) || be.quads().isEmpty()) return;
        // Runs before the persistent tag is read below.
        ClientBlood.applyRagdoll(be, SableBlood.owner(be), SableBlood.identity(be));
        CompoundTag loaded = be.getPersistentData().getCompound("hematic_ragdoll");
        byte[] stored = loaded.getByteArray("regions");
        // Anything other than exactly 24 region bytes, or all-empty regions, draws nothing.
        if (stored.length != 24 || BloodLayer.empty(stored)) return;
        // With no stored owner, a UUID is built from the block position.
        UUID owner = loaded.hasUUID("owner") ? loaded.getUUID("owner") : new UUID(0L, be.getBlockPos().asLong());
        UUID stable = SableBlood.identity(be);
        // The material is keyed by the stable identity when there is one, otherwise by the owner.
        // Width and height are floored at 0.1.
        BloodMaterials.Material material = BloodMaterials.coat(stable == null ? owner : stable, owner,
                stored, loaded.getBoolean("humanoid"), CoatMasks.of(List.of(be.texture())),
                Math.max(.1F, loaded.getFloat("width")), Math.max(.1F, loaded.getFloat("height")));

        float minX = Float.POSITIVE_INFINITY;
        float minY = minX;
        float minZ = minX;
        float maxX = -minX;
        float maxY = -minX;
        float maxZ = -minX;
        for (MobRagdollPartBlockEntity.Quad quad : be.quads())
            for (MobRagdollPartBlockEntity.Vertex vertex : quad.vertices()) {
                minX = Math.min(minX, vertex.x());
                maxX = Math.max(maxX, vertex.x());
                minY = Math.min(minY, vertex.y());
                maxY = Math.max(maxY, vertex.y());
                minZ = Math.min(minZ, vertex.z());
                maxZ = Math.max(maxZ, vertex.z());
            }
        // If no vertex updated the bounds, infinities stay and their sum is not finite, so nothing
        // is drawn.
        if (!Float.isFinite(minX + minY + minZ + maxX + maxY + maxZ)) return;
        Quaternionf rotation = new Quaternionf(-be.renderQx(), -be.renderQy(),
                be.renderQz(), be.renderQw());
        // A zero or non-finite quaternion falls back to identity. Otherwise it is normalised and
        // inverted, with X and Y negated first.
        if (!Float.isFinite(rotation.lengthSquared()) || rotation.lengthSquared() < 1.0E-6F) rotation.identity();
        else rotation.normalize().invert();

        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(material.baseId));
        pose.pushPose();
        try {
            // Translating out and back makes the rotation turn about the block centre.
            pose.translate(0.5, 0.5, 0.5);
            pose.mulPose(rotation);
            pose.translate(-0.5, -0.5, -0.5);
            for (MobRagdollPartBlockEntity.Quad quad : be.quads())
                for (MobRagdollPartBlockEntity.Vertex v : quad.vertices()) {
                    // For a box spanning X 4 to 12, a vertex at 12 lands at 0.5 − 4/16 = 0.25.
                    // Each vertex is also lifted 0.0007 along the normal, and the normal's Y is
                    // negated to match the mirrored Y.
                    float x = .5F - (v.x() - (minX + maxX) * .5F) / 16F + quad.normalX() * 0.0007F;
                    float y = .5F - (v.y() - (minY + maxY) * .5F) / 16F - quad.normalY() * 0.0007F;
                    float z = .5F + (v.z() - (minZ + maxZ) * .5F) / 16F + quad.normalZ() * 0.0007F;
                    out.addVertex(pose.last(), x, y, z).setColor(0xFFFFFFFF).setUv(v.u(), v.v())
                            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                            .setNormal(pose.last(), quad.normalX(), -quad.normalY(), quad.normalZ());
                }
        } finally {
            // Pops the pose even if emitting a vertex throws.
            pose.popPose();
        }
    }

    private SableQuadBlood() {
    }
}
