// Stand-in for Minecraft's QuadrupedModel: a body on four legs with a head, used here for every non-humanoid mob.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public class QuadrupedModel<T extends Entity> extends EntityModel<T> {
    protected final ModelPart head;
    protected final ModelPart body;
    protected final ModelPart rightHindLeg;
    protected final ModelPart leftHindLeg;
    protected final ModelPart rightFrontLeg;
    protected final ModelPart leftFrontLeg;

    public QuadrupedModel(ModelPart root) {
        head = root.getChild("head");
        body = root.getChild("body");
        rightHindLeg = root.getChild("right_hind_leg");
        leftHindLeg = root.getChild("left_hind_leg");
        rightFrontLeg = root.getChild("right_front_leg");
        leftFrontLeg = root.getChild("left_front_leg");
    }

    /**
     * A mob of width × height pixels standing on the ground (y = 24): legs of legHeight under a
     * square body, and a head half the body's width at its front top. No legs when legHeight is 0.
     */
    public static Map<String, ModelPart> createBody(int width, int height, int legHeight) {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        int top = 24 - height;
        int headSize = Math.max(2, width / 2);
        parts.put("body", part(width, height - legHeight, width, -width / 2.0F, top, -width / 2.0F, 0, 0, 0));
        parts.put("head", part(headSize, headSize, headSize, -headSize / 2.0F, -headSize, -headSize, 0, top + headSize, -width / 2.0F));
        int leg = Math.max(1, width / 4);
        float side = (width - leg) / 2.0F;
        parts.put("right_hind_leg", leg(leg, legHeight, -side, side));
        parts.put("left_hind_leg", leg(leg, legHeight, side, side));
        parts.put("right_front_leg", leg(leg, legHeight, -side, -side));
        parts.put("left_front_leg", leg(leg, legHeight, side, -side));
        return parts;
    }

    private static ModelPart leg(int size, int height, float x, float z) {
        if (height == 0) return new ModelPart(List.of(), Map.of());
        return part(size, height, size, -size / 2.0F, 0, -size / 2.0F, x, 24 - height, z);
    }

    private static ModelPart part(float w, float h, float d, float bx, float by, float bz, float px, float py, float pz) {
        ModelPart part = new ModelPart(List.of(new ModelPart.Cube(0, 0, bx, by, bz, w, h, d, 0, false, 64, 64)), Map.of());
        part.setPos(px, py, pz);
        return part;
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.setRotation(headPitch * Mth.DEG_TO_RAD, netHeadYaw * Mth.DEG_TO_RAD, 0);
        // Legs swing by cos(limbSwing × 0.6) × limbSwingAmount here, while the game's quadruped
        // uses 0.6662 and 1.4 times the amount, with the same pairing of legs.
        float swing = Mth.cos(limbSwing * 0.6F) * limbSwingAmount;
        rightHindLeg.xRot = swing;
        leftHindLeg.xRot = -swing;
        rightFrontLeg.xRot = -swing;
        leftFrontLeg.xRot = swing;
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
        // All parts draw at full size here whatever young says; the game's quadruped scales a
        // young model.
        for (ModelPart part : List.of(head, body, rightHindLeg, leftHindLeg, rightFrontLeg, leftFrontLeg))
            part.render(pose, out, light, overlay, color);
    }
}
