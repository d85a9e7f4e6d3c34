// Stand-in for NeoForge's IClientItemExtensions: an item's client-side hooks.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    /** The renderer of an item whose model is built-in (the game's own when not replaced). */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // This stub returns null. NeoForge's default returns the game's own
        // block-entity-without-level renderer.
        return null;
    }
}
