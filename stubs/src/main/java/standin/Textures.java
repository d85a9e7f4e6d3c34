// Stand-in host machinery: read access to texture pixels, for the host's GUI and for tests.
package standin;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/**
 * Reads through the client's TextureManager: each new TextureManager hands itself to use(), so the
 * newest one is read.
 */
public final class Textures {
    private static TextureManager manager;

    private Textures() {
    }

    public static void use(TextureManager textures) {
        manager = textures;
    }

    /**
     * A copy of the texture's uploaded pixels (what a draw would sample), loading the texture
     * first where needed; the caller closes it. The bound texture is left as it was.
     */
    public static NativeImage pixels(ResourceLocation texture) {
        if (manager == null) throw new IllegalStateException("No TextureManager made yet");
        int bound = GlStateManager._getInteger(32873);
        try {
            manager.getTexture(texture).bind();
            NativeImage image = new NativeImage(GlStateManager._getTexLevelParameter(3553, 0, 4096),
                    GlStateManager._getTexLevelParameter(3553, 0, 4097), false);
            image.downloadTexture(0, false);
            return image;
        } finally {
            GlStateManager._bindTexture(bound);
        }
    }
}
