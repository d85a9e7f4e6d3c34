// Stand-in for Minecraft's Registry: the members the mod calls, not the real interface.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The id of a registered value, or null. */
    ResourceLocation getKey(T value);

    /** The value under the id, or null. */
    T get(ResourceLocation id);

    Optional<ResourceKey<T>> getResourceKey(T value);

    Holder.Reference<T> wrapAsHolder(T value);

    boolean containsKey(ResourceLocation id);
}
