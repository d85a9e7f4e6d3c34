// Stand-in for Minecraft's BlockEntity with NeoForge's extension: the members the mod calls, not the real class.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    private final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    private boolean remove;
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
    }

    /**
     * Does nothing here. The game's setChanged marks the chunk for saving and updates comparators
     * beside the block.
     */
    public void setChanged() {
    }

    /** NeoForge: runs once the block entity is placed in a loaded level. */
    public void onLoad() {
    }

    /**
     * What the game's chunk and block entity updates send a client of this block entity; nothing
     * unless a block entity says. NeoForge's persistent data is not part of it.
     */
    public CompoundTag getUpdateTag() {
        return new CompoundTag();
    }

    /** NeoForge: a client's copy reads the update tag. */
    public void handleUpdateTag(CompoundTag tag) {
    }

    /** NeoForge: data kept with the block entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
}
