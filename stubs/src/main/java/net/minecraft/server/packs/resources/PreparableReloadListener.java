// Stand-in for Minecraft's PreparableReloadListener: the members the mod calls, not the real class.
package net.minecraft.server.packs.resources;

/** The host calls reload on every registered listener when resources are (re)loaded, in one step. */
public interface PreparableReloadListener {
    /**
     * One plain call here, unlike Minecraft's reload, which takes a preparation barrier and
     * executors and returns a CompletableFuture.
     */
    void reload(ResourceManager manager);
}
