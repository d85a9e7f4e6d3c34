// Stand-in for Minecraft's HolderLookup: only the Provider type the saved-data calls pass on.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
