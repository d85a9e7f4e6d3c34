/*
 * Defines the brush item, keeping its scrubbing load, wear remainder and collected fluid in the
 * stack's custom data. Using the brush starts a continuous use action whose server ticks drive
 * BrushController, while sneak-using it at water empties the load at once. The static helpers read
 * and update that data: load clamps the stored value, absorb adds scrubbed amounts and turns
 * accumulated work into durability damage, rinse reduces the load, and tint derives a colour from
 * the load and fluid.
 */
package dev.elrerel.hematic;

import dev.elrerel.hematic.core.BrushScrub;
import dev.elrerel.hematic.core.FluidPalette;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class BrushItem extends Item {
    public static final double REACH = 3.5;

    public BrushItem() {
        super(new Properties().durability(384));
    }

    public static float load(ItemStack stack) {
        CustomData d = stack.get(DataComponents.CUSTOM_DATA);
        if (d == null || !d.contains("hematic_brush_load")) return 0;
        float v = d.getUnsafe().getFloat("hematic_brush_load");
        // A missing, NaN or infinite value reads as 0; any other value is held to the range 0 to
        // CAPACITY.
        return (Float.isFinite(v)) ? Math.clamp(v, 0.0F, BrushScrub.CAPACITY) : 0;
    }

    public static void absorb(ItemStack stack, float amount, Player player, int pigment) {
        // The fluid is recorded before the load grows, and only when the new amount exceeds 35% of
        // the current load; with a load of 2, picking up 1 (over 0.7) switches the fluid, and an
        // empty brush takes the fluid of any positive amount.
        if (amount > load(stack) * 0.35f) CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putByte("hematic_brush_fluid", (byte) pigment));
        absorb(stack, amount, player);
    }

    public static void absorb(ItemStack stack, float amount, Player player) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Every 0.25 of absorbed amount costs one durability point, and the remainder carries
        // over: a stored 0.1 plus 0.6 gives 0.7, so two points of damage with 0.2 kept.
        float work = tag.getFloat("hematic_brush_wear") + amount;
        int wear = (int)(work / 0.25f);
        // The new load is capped at CAPACITY, so any excess is dropped, though it still counted
        // toward wear above.
        float updated = Math.min(BrushScrub.CAPACITY, load(stack) + amount);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> { t.putFloat("hematic_brush_load", updated); t.putFloat("hematic_brush_wear", work - wear * 0.25f); });
        // Damage goes to the slot of the hand the player is using the item with.
        if (wear > 0) stack.hurtAndBreak(wear, player, player.getUsedItemHand() == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /**
     * Returns 0 when no fluid has been recorded.
     */
    public static int pigment(ItemStack stack) { return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getByte("hematic_brush_fluid"); }

    public static float rinse(ItemStack stack, boolean submerged) {
        float current = load(stack); if (current <= 0) return 0;
        // Returns the amount removed: from a load of 1, a submerged rinse keeps 0.2 and returns
        // 0.8, while a dry one keeps 0.8 and returns 0.2; anything kept below 0.05 becomes 0.
        float retained = submerged ? current * 0.4f - 0.2f : current * 0.85f - 0.05f;
        if (retained < 0.05f) retained = 0;
        float next = retained; CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putFloat("hematic_brush_load", next));
        return current - retained;
    }

    public static int tint(ItemStack stack) {
        float load = load(stack) / BrushScrub.CAPACITY;
        int fluid = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getByte("hematic_brush_fluid");
        if (fluid != 0) {
            int rgb = FluidPalette.of(fluid).rgb;
            // Shifts 0, 8 and 16 cover blue, green and red; with a load of 0.5, a channel value of
            // 55 becomes 255 + (55 − 255) × 0.5 = 155.
            int color = 0xff000000;
            // Blend each channel from white towards the fluid colour by the load fraction.
            for (int shift = 0; shift <= 16; shift += 8) color |= (int)(255.0f + (((rgb >>> shift) & 255) - 255) * load) << shift;
            return color;
        }
        // With no recorded fluid, the colour runs from white at no load to red 135, green 33, blue
        // 43 at full load.
        return 0xff000000 | (int)(255 - 120 * load) << 16 | (int)(255 - 222 * load) << 8 | (int)(255 - 212 * load);
    }

    private InteractionResultHolder<ItemStack> start(Level level, Player p, InteractionHand hand) {
        // Spectators cannot start using the brush.
        ItemStack stack = p.getItemInHand(hand); if (p.isSpectator()) return InteractionResultHolder.fail(stack);
        if (p.isShiftKeyDown()) {
            Vec3 eye = p.getEyePosition();
            // Clipping with Fluid.ANY lets the ray stop at a fluid surface, so looking at water
            // within reach counts even when the player is not standing in it.
            BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(p.getLookAngle().scale(REACH)), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
            if (p.isInWater() || level.getFluidState(hit.getBlockPos()).is(FluidTags.WATER)) {
                // Only the server clears the load, ends the stroke and shows the message; the
                // client just reports success.
                if (!level.isClientSide) { CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putFloat("hematic_brush_load", 0)); BrushController.stop(p.getUUID()); p.displayClientMessage(Component.translatable("brush.hematic.rinsed"), true); }
                return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
            }
        }
        // Otherwise use starts and lasts until release, with each server tick passed on through
        // onUseTick.
        p.startUsingItem(hand); return InteractionResultHolder.consume(stack);
    }

    @Override public InteractionResult useOn(UseOnContext c) { return c.getPlayer() == null ? InteractionResult.PASS : start(c.getLevel(), c.getPlayer(), c.getHand()).getResult(); }
    @Override public InteractionResultHolder<ItemStack> use(Level l, Player p, InteractionHand hand) { return start(l, p, hand); }
    /**
     * The very long duration keeps the use action running for as long as the button is held.
     */
    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72000; }
    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }
    @Override public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) { if (entity instanceof ServerPlayer player) BrushController.tick(player, stack); }
    /**
     * Changes to the brush's own data while scrubbing do not replay the equip animation; only a
     * slot change or a different item does.
     */
    @Override public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) { return slotChanged || oldStack.getItem() != newStack.getItem(); }
    @Override public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) { BrushController.stop(entity.getUUID()); }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flags) {
        lines.add(Component.translatable("brush.hematic.controls").withStyle(ChatFormatting.GRAY));
        // Shows the load as a whole-number percentage of capacity.
        lines.add(Component.translatable("brush.hematic.dirt", Math.round(load(stack) / BrushScrub.CAPACITY * 100.0F)).withStyle(ChatFormatting.DARK_RED));
        lines.add(Component.translatable("brush.hematic.rinse").withStyle(ChatFormatting.DARK_GRAY));
    }
}
