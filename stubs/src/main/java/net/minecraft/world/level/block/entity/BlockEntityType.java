// Stand-in for Minecraft's BlockEntityType: a type name for block entities.
package net.minecraft.world.level.block.entity;

public final class BlockEntityType<T extends BlockEntity> {
    private final String name;

    public BlockEntityType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
