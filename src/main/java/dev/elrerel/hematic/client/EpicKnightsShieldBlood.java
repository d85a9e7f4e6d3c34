package dev.elrerel.hematic.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.elrerel.hematic.Hematic;
import dev.elrerel.hematic.HematicConfig;
import dev.elrerel.hematic.WeaponBlood;
import dev.elrerel.hematic.core.FluidPalette;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Epic Knights shield stain painter.
 *
 * <p>All access to the shield renderer and model goes through reflection, resolved
 * at most once per class, and every reflective call sits behind a broad guard. If
 * the lookup fails, the item simply renders without stains.
 */
public final class EpicKnightsShieldBlood {

    /**
     * Indexed [stage - 1][palette ordinal]; stages 1..3 map to stain_1..stain_3.
     */
    private static final ResourceLocation[][] MASKS = new ResourceLocation[3][FluidPalette.COUNT];
    static {
        for (int s = 0; s < 3; s++) for (int p = 0; p < FluidPalette.COUNT; p++)
            MASKS[s][p] = Hematic.id("textures/item/shield_blood/stain_" + (s + 1) + "_" + p + ".png");
    }

    /** Cached reflective handles: the renderer's `model` field, then that model's
     *  `plate()` method. Resolved once per renderer class, never per frame. Either
     *  edge failing leaves the handle absent and stains are skipped — the item
     *  still renders. ClassValue computes lazily on first access per class. */
    private static final ClassValue<Optional<Field>> MODEL = new ClassValue<>() {
        @Override protected Optional<Field> computeValue(Class<?> type) {
            try {
                Field f = type.getDeclaredField("model");
                // A field that is not a Model, or that cannot be made accessible, resolves to
                // empty, so get() never runs on it.
                return Model.class.isAssignableFrom(f.getType()) && f.trySetAccessible()
                        ? Optional.of(f) : Optional.empty();
            } catch (ReflectiveOperationException | RuntimeException e) {
                return Optional.empty();
            }
        }
    };

    private static final ClassValue<Optional<Method>> PLATE = new ClassValue<>() {
        @Override protected Optional<Method> computeValue(Class<?> type) {
            try {
                Method m = type.getMethod("plate");
                // getMethod finds only public methods, inherited ones included; the return type
                // must be exactly ModelPart[].
                return m.getReturnType() == ModelPart[].class ? Optional.of(m) : Optional.empty();
            } catch (ReflectiveOperationException | RuntimeException e) {
                return Optional.empty();
            }
        }
    };

    /** Paints the shield's plate parts again, this time with a decal mask bound. */
    public static void render(Object renderer, ItemStack stack, PoseStack pose,
                              MultiBufferSource buffers, int light, int overlay) {
        if (!ClientBlood.visible || !HematicConfig.VISIBLE.get()
                || !HematicConfig.ITEM_STAINS.get()) return;
        int stage = WeaponBlood.stage(stack);
        if (stage == 0) return;
        try {
            // The field is looked up by the renderer's runtime class and plate() by the model's
            // runtime class, so each cache entry belongs to its own class.
            Field modelField = MODEL.get(renderer.getClass()).orElse(null);
            if (modelField == null) return;
            Object model = modelField.get(renderer);
            if (model == null) return;
            Method plate = PLATE.get(model.getClass()).orElse(null);
            if (plate == null) return;
            Object parts = plate.invoke(model);
            // Rejects any other result type and arrays of more than 8 parts.
            if (!(parts instanceof ModelPart[] plateParts) || plateParts.length > 8) return;
            // Draws the same plate geometry a second time through a decal layer, so the stain sits
            // on top of the base shield.
            VertexConsumer out = buffers.getBuffer(RenderType.entityDecal(
                    MASKS[stage - 1][FluidPalette.of(WeaponBlood.pigment(stack)).ordinal()]));
            for (ModelPart part : plateParts)
                if (part != null) part.render(pose, out, light, overlay, -1);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            // absent, obfuscated, or untouchable: Epic Knights stains just skip
        }
    }

    private EpicKnightsShieldBlood() {}
}
