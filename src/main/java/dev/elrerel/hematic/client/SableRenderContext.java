/*
 * Holds a stack of the ragdoll parts now being drawn. push records a Part and current reads the
 * top one. Every push needs a matching pop, and clear empties the stack. Regions come from the
 * part's persistent data, but when the part is not frozen and the entity with the stored id has
 * the owner's UUID, that entity's live regions are used instead.
 */
package dev.elrerel.hematic.client;

import java.util.ArrayDeque;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

/// Render-time stack of the ragdoll parts being drawn, each with its blood
/// regions and the owner of its coat material.
public final class SableRenderContext {
    public record Part(EntityModel<?> model, ResourceLocation texture, UUID owner, UUID material,
                       byte[] regions, float width, float height, int region, boolean player) {
    }

    /**
     * Last in, first out, so nested parts restore the outer part when they pop.
     */
    private static final ArrayDeque<Part> STACK = new ArrayDeque<>();

    public static Part current() {
        return STACK.peek();
    }

    public static void push(BlockEntity blockEntity, EntityModel<?> model, ResourceLocation texture,
                            int region, boolean player, UUID actualOwner, UUID materialOwner) {
        ClientBlood.applyRagdoll(blockEntity, actualOwner, materialOwner);
        CompoundTag data = blockEntity.getPersistentData().getCompound("hematic_ragdoll");
        // With no stored owner, a UUID is built from the block position.
        UUID owner = data.hasUUID("owner") ? data.getUUID("owner") : new UUID(0, blockEntity.getBlockPos().asLong());
        byte[] regions = data.getByteArray("regions");
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level != null && !data.getBoolean("frozen")) {
            Entity entity = level.getEntity(data.getInt("entity"));
            // The UUID check keeps another entity that holds the same numeric id from lending its
            // regions.
            if (entity != null && entity.getUUID().equals(owner)) {
                byte[] live = ClientBlood.regions(entity);
                if (live != null) regions = live;
            }
        }
        // The material owner falls back to the owner, and width and height are floored at 0.1.
        STACK.push(new Part(model, texture, owner, materialOwner == null ? owner : materialOwner,
                regions, Math.max(.1F, data.getFloat("width")),
                Math.max(.1F, data.getFloat("height")), region, player));
    }

    public static void pop() {
        // A pop on an empty stack does nothing.
        if (!STACK.isEmpty()) STACK.pop();
    }

    public static void clear() {
        STACK.clear();
    }

    private SableRenderContext() {
    }
}
