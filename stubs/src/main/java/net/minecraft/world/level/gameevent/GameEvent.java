// Stand-in for Minecraft's GameEvent: the events the mod tells apart, held as registered holders.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record GameEvent(int notificationRadius) {
    /**
     * Events register in this private registry, not in BuiltInRegistries.GAME_EVENT, where the
     * game registers them.
     */
    private static final MappedRegistry<GameEvent> REGISTRY =
            new MappedRegistry<>(ResourceKey.<GameEvent>createRegistryKey(ResourceLocation.withDefaultNamespace("game_event")));
    public static final Holder.Reference<GameEvent> BLOCK_OPEN = register("block_open");
    public static final Holder.Reference<GameEvent> BLOCK_CLOSE = register("block_close");
    public static final Holder.Reference<GameEvent> BLOCK_CHANGE = register("block_change");
    public static final Holder.Reference<GameEvent> BLOCK_DESTROY = register("block_destroy");
    public static final Holder.Reference<GameEvent> BLOCK_PLACE = register("block_place");

    private static Holder.Reference<GameEvent> register(String name) {
        GameEvent e = REGISTRY.register(ResourceLocation.withDefaultNamespace(name), new GameEvent(16));
        return REGISTRY.wrapAsHolder(e);
    }

    /** Who or what caused a game event. */
    public record Context(net.minecraft.world.entity.Entity sourceEntity, net.minecraft.world.level.block.state.BlockState affectedState) {
        public static Context of(net.minecraft.world.entity.Entity entity) {
            return new Context(entity, null);
        }
    }
}
