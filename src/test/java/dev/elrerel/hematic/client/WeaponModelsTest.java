/*
 * Checks how blood shows on items. A bloodied sword's model gains quads whose sprite names its
 * stain stage and pigment, and a baked shield gains decal quads tinted with the pigment. A
 * custom-rendered shield's model comes back unchanged, and a modded shield draws its plate again
 * as one decal batch. Models are read through the client's item renderer and flattened into quads.
 * The two switches that hide stains, the item-stains config and ClientBlood.visible, are each
 * turned off and restored in finally.
 */
package dev.elrerel.hematic.client;

import static dev.elrerel.hematic.TestHost.HOST;
import static dev.elrerel.hematic.TestHost.client;
import static dev.elrerel.hematic.TestHost.freshWorld;
import static dev.elrerel.hematic.TestHost.playerAttack;
import static dev.elrerel.hematic.TestHost.spawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.elrerel.hematic.Hematic;
import dev.elrerel.hematic.HematicConfig;
import dev.elrerel.hematic.WeaponBlood;
import dev.elrerel.hematic.core.FluidPalette;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import plateshields.PlateShields;
import standin.Draws;

class WeaponModelsTest {
    private static BakedModel resolve(ItemStack stack) {
        // Asks the item renderer for the stack's model with no entity and seed 0, so any swap it
        // makes for a stained stack shows up here.
        return HOST.client.minecraft.getItemRenderer().getModel(stack, HOST.client.minecraft.level, null, 0);
    }

    private static List<BakedQuad> quads(BakedModel model) {
        // Gathers the unculled quads and those of each of the six faces. Every call gets a fresh
        // random seeded 42, so the same model always yields the same quads.
        List<BakedQuad> all = new ArrayList<>(model.getQuads(null, null, RandomSource.create(42)));
        for (Direction d : Direction.values()) all.addAll(model.getQuads(null, d, RandomSource.create(42)));
        return all;
    }

    private static List<String> bloodSprites(BakedModel model) {
        // One entry per blood quad, so the size counts blood quads and distinct() gives the
        // sprites used.
        return quads(model).stream().map(q -> q.getSprite().contents().name().getPath()).filter(p -> p.contains("weapon_blood")).toList();
    }

    @Test
    void aBloodiedSwordShowsItsStageInThePigmentOfTheBlood() {
        freshWorld();
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        BakedModel clean = resolve(sword);
        assertTrue(bloodSprites(clean).isEmpty());
        HOST.player.setItemInHand(InteractionHand.MAIN_HAND, sword);
        // Hitting a slime with the sword in hand bloodies the sword with slime pigment, at a stage
        // from 1 to 3.
        spawn(EntityType.SLIME, 0.5, 64, 3.5).hurt(playerAttack(), 15);
        int stage = WeaponBlood.stage(sword);
        assertTrue(stage >= 1 && stage <= 3);
        BakedModel stained = resolve(sword);
        // The stained model is the clean one with blood quads added and nothing taken away.
        assertEquals(quads(clean).size() + bloodSprites(stained).size(), quads(stained).size(), "the base quads and the hull's blood");
        // Every blood quad uses one sprite; for stage 2 that is item/weapon_blood/sword_2_fluid
        // followed by the SLIME ordinal.
        assertEquals(List.of("item/weapon_blood/sword_" + stage + "_fluid" + FluidPalette.SLIME.ordinal()), bloodSprites(stained).stream().distinct().toList());

        boolean stains = HematicConfig.ITEM_STAINS.get();
        try {
            // With item stains off, the same bloodied stack resolves to a model with no blood
            // sprites.
            HematicConfig.ITEM_STAINS.set(false);
            assertTrue(bloodSprites(resolve(sword)).isEmpty(), "item stains off");
        } finally {
            HematicConfig.ITEM_STAINS.set(stains);
        }
        // Hiding blood with the toggle key also strips it from item models; finally turns it back
        // on for later tests.
        ClientBlood.visible = false;
        try {
            assertTrue(bloodSprites(resolve(sword)).isEmpty(), "blood hidden with the toggle key");
        } finally {
            ClientBlood.visible = true;
        }
    }

    @Test
    void aStainedShieldWithABakedModelGetsTintedDecals() {
        freshWorld();
        ItemStack plate = new ItemStack(PlateShields.PLATE.get());
        // The clean plate's quad count is taken before staining so the added decal quads can be
        // counted.
        int plain = quads(resolve(plate)).size();
        WeaponBlood.stain(plate, 3, FluidPalette.ENDER.ordinal());
        List<BakedQuad> stained = quads(resolve(plate));
        // Packs the pigment's 0xRRGGBB into an ABGR vertex colour with full alpha; for example
        // 0x112233 becomes 0xFF332211.
        int rgb = FluidPalette.ENDER.rgb, abgr = 255 << 24 | rgb >> 16 & 255 | rgb & 0xFF00 | (rgb & 255) << 16;
        // Element 3 of a quad's vertex data is the first vertex's colour in the block vertex
        // layout, so only quads tinted with the pigment match.
        long tinted = stained.stream().filter(q -> q.getVertices()[3] == abgr).count();
        assertTrue(stained.size() > plain, "decal patches");
        assertEquals(stained.size() - plain, tinted, "each in the pigment's colour");

        ItemStack shield = new ItemStack(Items.SHIELD);
        BakedModel custom = resolve(shield);
        // The vanilla shield's model hands drawing to a custom renderer, so staining must not
        // replace it, and the very same model object comes back.
        assertTrue(custom.isCustomRenderer());
        WeaponBlood.stain(shield, 3, FluidPalette.ENDER.ordinal());
        assertSame(custom, resolve(shield), "a custom-rendered shield passes through");
    }

    @Test
    @Tag("mods")
    void aStainedEpicKnightsShieldDrawsItsPlateAgainAsADecal() {
        freshWorld();
        ItemStack shield = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("magistuarmory", "heater_shield")));
        assertTrue(decals(shield).isEmpty(), "a clean shield");
        Zombie guard = spawn(EntityType.ZOMBIE, 0.5, 64, 2.5);
        // The zombie raises the shield and holds it for six ticks so it is blocking when the demo
        // command's spray arrives; the twenty ticks after let the spray land.
        guard.setItemInHand(InteractionHand.OFF_HAND, shield);
        guard.startUsingItem(InteractionHand.OFF_HAND);
        HOST.tick(6);
        HOST.command("hematic demo");
        HOST.tick(20);
        int stage = WeaponBlood.stage(shield);
        assertTrue(stage > 0, "the raised shield caught the spray");
        List<Draws.Draw> decals = decals(shield);
        assertEquals(1, decals.size());
        // Shows how the decal texture name is formed: stage 2 with a pigment whose palette ordinal
        // is 4 gives textures/item/shield_blood/stain_2_4.png.
        assertEquals(Hematic.id("textures/item/shield_blood/stain_" + stage + "_" + FluidPalette.of(WeaponBlood.pigment(shield)).ordinal() + ".png"),
                decals.getFirst().textures()[0]);
        // 24 vertices are six faces of four each, the plate's box alone.
        assertEquals(24, decals.getFirst().vertices().size(), "the plate's six faces, not the handle");

        boolean stains = HematicConfig.ITEM_STAINS.get();
        try {
            HematicConfig.ITEM_STAINS.set(false);
            assertTrue(decals(shield).isEmpty(), "item stains off");
        } finally {
            HematicConfig.ITEM_STAINS.set(stains);
        }
    }

    /** The decal batches of the stack drawn by the host's item renderer. */
    private static List<Draws.Draw> decals(ItemStack stack) {
        // Renders the stack in the FIXED context at full brightness with a fresh pose, then ends
        // the batch so its draws are recorded, and keeps only those named entity_decal.
        Draws.clear();
        MultiBufferSource.BufferSource buffers = client().renderBuffers().bufferSource();
        client().getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED, 0xF000F0, OverlayTexture.NO_OVERLAY, new PoseStack(), buffers,
                client().level, 0);
        buffers.endBatch();
        return Draws.named("entity_decal");
    }
}
