// Stand-in for Minecraft's PlayerModel: the humanoid with the skin's outer layer (jacket, sleeves, pants).
package net.minecraft.client.model;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    public final ModelPart jacket;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
        leftSleeve = root.getChild("left_sleeve");
        rightSleeve = root.getChild("right_sleeve");
        leftPants = root.getChild("left_pants");
        rightPants = root.getChild("right_pants");
        jacket = root.getChild("jacket");
    }

    /**
     * The humanoid on the 64×64 skin layout, with slim arms 3 pixels wide, and the outer layer
     * grown by a quarter pixel over body, arms and legs.
     */
    public static Map<String, ModelPart> createMesh(float inflate, boolean slim) {
        Map<String, ModelPart> parts = HumanoidModel.createMesh(inflate, 64);
        float outer = inflate + 0.25F;
        int arm = slim ? 3 : 4;
        // Slim arms keep a pivot height of 2 here; the game's slim player arms hang half a pixel
        // lower.
        float rightX = slim ? -2 : -3;
        parts.put("right_arm", part(box(40, 16, rightX, -2, -2, arm, 12, 4, inflate, false, 64), -5, 2));
        parts.put("left_arm", part(box(32, 48, -1, -2, -2, arm, 12, 4, inflate, false, 64), 5, 2));
        parts.put("right_sleeve", part(box(40, 32, rightX, -2, -2, arm, 12, 4, outer, false, 64), -5, 2));
        parts.put("left_sleeve", part(box(48, 48, -1, -2, -2, arm, 12, 4, outer, false, 64), 5, 2));
        parts.put("right_pants", part(box(0, 32, -2, 0, -2, 4, 12, 4, outer, false, 64), -2, 12));
        parts.put("left_pants", part(box(0, 48, -2, 0, -2, 4, 12, 4, outer, false, 64), 2, 12));
        parts.put("jacket", part(box(16, 32, -4, 0, -2, 8, 12, 4, outer, false, 64), 0, 0));
        return parts;
    }

    public boolean slim() {
        return slim;
    }

    /** As the humanoid, with each outer-layer piece following the part under it. */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        leftSleeve.copyFrom(leftArm);
        rightSleeve.copyFrom(rightArm);
        leftPants.copyFrom(leftLeg);
        rightPants.copyFrom(rightLeg);
        jacket.copyFrom(body);
    }

    @Override
    protected List<ModelPart> parts() {
        // There are no ear or cloak parts here, though the game's player model has both.
        return List.of(head, hat, body, rightArm, leftArm, rightLeg, leftLeg, leftSleeve, rightSleeve, leftPants, rightPants, jacket);
    }
}
