// Stand-in for Minecraft's BlockEntityType: a type name for block entities, and how to make one.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockEntityType<T extends BlockEntity> {
    private final String name;
    private final BlockEntitySupplier<? extends T> factory;

    public BlockEntityType(String name) {
        this(name, null);
    }

    public BlockEntityType(String name, BlockEntitySupplier<? extends T> factory) {
        this.name = name;
        this.factory = factory;
    }

    /** A new block entity of this type, as a client makes one from a chunk's data; null for a type with no factory. */
    public T create(BlockPos pos, BlockState state) {
        // A type built without a factory gives null here. The game's create always calls its
        // factory.
        return factory == null ? null : factory.create(pos, state);
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    @Override
    public String toString() {
        return name;
    }
}
