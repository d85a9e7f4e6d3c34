// Stand-in for Minecraft's DynamicTexture: the members the mod calls, not the real class.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

/** A texture drawn from pixels the caller writes; upload() copies them to the texture. */
public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        bind();
        // The game also uploads the starting pixels here; this one only allocates, so the pixels
        // show only after upload().
        GlStateManager._allocateTexture(pixels.getWidth(), pixels.getHeight());
    }

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this(new NativeImage(width, height, useCalloc));
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        bind();
        pixels.upload(0, 0, 0, 0, 0, pixels.getWidth(), pixels.getHeight(), false, false);
    }

    @Override
    public void close() {
        pixels.close();
        releaseId();
    }
}
