/*
 * Requests standalone bloodied models for every sword and axe material, for stain stages 1 to 3
 * and every pigment, and wraps shield inventory models once baking is done. Each vanilla sword and
 * axe inventory model is then replaced by a wrapper whose item overrides pick a model from a
 * pigment-by-stage table. Column 0 of the table is the untouched base model, and columns 1 to 3
 * hold the stage hulls combined with the base. The table is built once per bake and captured by
 * the overrides, so choosing a model at render time is only an index lookup.
 */
package dev.elrerel.hematic.client;

import dev.elrerel.hematic.Hematic;
import dev.elrerel.hematic.HematicConfig;
import dev.elrerel.hematic.WeaponBlood;
import dev.elrerel.hematic.core.FluidPalette;

import java.util.ArrayList;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

/**
 * Registers the bloodied sword and axe models and swaps them in by pigment and stain stage,
 * each combined with the base item model through {@link BloodOverlayModel}. Shield models are
 * wrapped as well.
 */
@EventBusSubscriber(modid = "hematic", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class WeaponModels {

    /**
     * These two arrays combine as "material_tool", for example "iron_sword", which is also looked
     * up as an item id in the default namespace.
     */
    public static final String[] MATERIALS = {"wooden", "stone", "iron", "golden", "diamond", "netherite"};
    public static final String[] TOOLS = {"sword", "axe"};

    private WeaponModels() {}

    public static ModelResourceLocation variant(String item, int stage) {
        // For example, variant("iron_sword", 2) names item/bloodied/iron_sword_2 with the
        // "standalone" variant.
        return new ModelResourceLocation(Hematic.id("item/bloodied/" + item + "_" + stage), "standalone");
    }

    /** Pigment 0 uses the plain model; every other pigment has its own. */
    public static ModelResourceLocation variant(String item, int stage, int pigment) {
        // For example, pigment 3 at stage 2 gives item/bloodied/iron_sword_2_fluid3.
        return pigment == 0 ? variant(item, stage)
                : new ModelResourceLocation(Hematic.id("item/bloodied/" + item + "_" + stage + "_fluid" + pigment),
                        "standalone");
    }

    @SubscribeEvent
    public static void additional(ModelEvent.RegisterAdditional event) {
        for (var material : MATERIALS) {
            for (var tool : TOOLS) {
                // No stage 0 model is requested, because stage 0 is served by the base model.
                for (int stage = 1; stage <= 3; stage++) {
                    for (int pigment = 0; pigment < FluidPalette.COUNT; pigment++) {
                        event.register(variant(material + "_" + tool, stage, pigment));
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void baked(ModelEvent.ModifyBakingResult event) {
        Map<ModelResourceLocation, BakedModel> models = event.getModels();

        // Wrap every shield's inventory model.
        for (var entry : new ArrayList<>(models.entrySet())) {
            var id = entry.getKey();
            if (!"inventory".equals(id.variant())) continue;
            // Only inventory models whose id resolves to a ShieldItem are wrapped.
            if (!(BuiltInRegistries.ITEM.get(id.id()) instanceof ShieldItem)) continue;
            models.put(id, ShieldBloodModel.wrap(entry.getValue()));
        }

        for (var material : MATERIALS) {
            for (var tool : TOOLS) {
                var item = material + "_" + tool;
                // The base is the vanilla inventory model, for example
                // minecraft:iron_sword#inventory.
                var key = new ModelResourceLocation(ResourceLocation.withDefaultNamespace(item), "inventory");
                var base = models.get(key);
                // Missing or custom-rendered bases are left alone.
                if (base == null || base.isCustomRenderer()) continue;

                // Rows are pigments indexed by palette ordinal, and the four columns are stain
                // stages, with 0 meaning clean.
                var stages = new BakedModel[FluidPalette.COUNT][4];
                for (int pigment = 0; pigment < FluidPalette.COUNT; pigment++) {
                    // Column 0 stays the base and is never combined, so a clean item renders
                    // exactly as before.
                    stages[pigment][0] = base;
                }
                for (int pigment = 0; pigment < FluidPalette.COUNT; pigment++) {
                    for (int stage = 1; stage <= 3; stage++) {
                        stages[pigment][stage] = models.get(variant(item, stage, pigment));
                    }
                }
                // Without all three plain hulls the tool stays unwrapped.
                if (stages[0][1] == null || stages[0][2] == null || stages[0][3] == null) continue;
                // A pigment missing a hull falls back to the plain hull of that stage.
                for (int pigment = 1; pigment < FluidPalette.COUNT; pigment++) {
                    for (int stage = 1; stage <= 3; stage++) {
                        if (stages[pigment][stage] == null) stages[pigment][stage] = stages[0][stage];
                    }
                }
                // Combine every hull with the base model.
                for (int pigment = 0; pigment < FluidPalette.COUNT; pigment++) {
                    for (int stage = 1; stage <= 3; stage++) {
                        // Only columns 1 to 3 are combined with the base, so each bloodied model
                        // draws the base together with its hull.
                        stages[pigment][stage] = BloodOverlayModel.of(base, stages[pigment][stage]);
                    }
                }
                // The wrapper delegates everything to the base except getOverrides.
                models.put(key, new BakedModelWrapper<BakedModel>(base) {
                    private final ItemOverrides overrides = new ItemOverrides() {
                        // The row comes from the stack's pigment through
                        // FluidPalette.of(...).ordinal(). The column is the stack's stain stage
                        // when blood, item stains and client visibility are all on, and 0
                        // otherwise, which falls back to the plain base.
                        @Override
                        public BakedModel resolve(BakedModel model, ItemStack stack, ClientLevel level,
                                LivingEntity entity, int seed) {
                            // The base model's own overrides take precedence.
                            var override = base.getOverrides().resolve(base, stack, level, entity, seed);
                            // An override that returns null or the base itself counts as no
                            // override, and the blood table is used instead.
                            if (override != null && override != base) return override;
                            // Otherwise pick by pigment, and by stain stage when stains are shown.
                            return stages[FluidPalette.of(WeaponBlood.pigment(stack)).ordinal()][
                                    ClientBlood.visible && HematicConfig.VISIBLE.get()
                                            && HematicConfig.ITEM_STAINS.get()
                                            ? WeaponBlood.stage(stack) : 0];
                        }
                    };

                    @Override
                    public ItemOverrides getOverrides() {
                        // Returning these overrides is what swaps in the bloodied models, since
                        // the item renderer resolves its model through them.
                        return overrides;
                    }
                });
            }
        }
    }
}
