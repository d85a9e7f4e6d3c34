// Stand-in for Minecraft's SpriteContents: the members the mod calls, not the real class.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.ResourceLocation;

/** A sprite's own pixels. Sprites aren't animated here: every frame is the whole image. */
public class SpriteContents {
    private final ResourceLocation name;
    private final NativeImage image;

    SpriteContents(ResourceLocation name, NativeImage image) {
        this.name = name;
        this.image = image;
    }

    public ResourceLocation name() {
        return name;
    }

    public int width() {
        return image.getWidth();
    }

    public int height() {
        return image.getHeight();
    }

    public boolean isTransparent(int frame, int x, int y) {
        // The frame argument is ignored; Minecraft reads the pixel from that animation frame.
        return image.getPixelRGBA(x, y) >>> 24 == 0;
    }
}
