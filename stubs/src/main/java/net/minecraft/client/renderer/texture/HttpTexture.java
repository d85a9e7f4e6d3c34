// Stand-in for Minecraft's HttpTexture: the members the mod calls, not the real class.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/**
 * A player skin that the game downloads. There is no network here: it loads the resource it is
 * given, as SimpleTexture does, and is registered under the skin's own location.
 */
public class HttpTexture extends SimpleTexture {
    public HttpTexture(ResourceLocation source) {
        super(source);
    }
}
