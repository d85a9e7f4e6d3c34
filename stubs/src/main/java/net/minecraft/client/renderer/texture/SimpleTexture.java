// Stand-in for Minecraft's SimpleTexture: the members the mod calls, not the real class.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** A PNG read from the resources under its location and uploaded. */
public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;

    public SimpleTexture(ResourceLocation location) {
        this.location = location;
    }

    @Override
    public void load(ResourceManager manager) throws IOException {
        var resource = manager.getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
        // The game also reads the texture's metadata for blur and clamping and applies it; this
        // one ignores it.
        try (InputStream in = resource.open(); NativeImage image = NativeImage.read(in)) {
            bind();
            GlStateManager._allocateTexture(image.getWidth(), image.getHeight());
            image.upload(0, 0, 0, 0, 0, image.getWidth(), image.getHeight(), false, false);
        }
    }
}
