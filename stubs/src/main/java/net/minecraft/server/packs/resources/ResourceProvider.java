// Stand-in for Minecraft's ResourceProvider: the members the mod calls, not the real class.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Finds assets/<namespace>/<path>; empty where there is none. */
@FunctionalInterface
public interface ResourceProvider {
    Optional<Resource> getResource(ResourceLocation location);
}
