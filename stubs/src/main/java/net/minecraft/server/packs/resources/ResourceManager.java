// Stand-in for Minecraft's ResourceManager: the members the mod calls, not the real class.
package net.minecraft.server.packs.resources;

public interface ResourceManager extends ResourceProvider {
}
