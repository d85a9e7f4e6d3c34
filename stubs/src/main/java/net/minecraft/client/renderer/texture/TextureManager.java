// Stand-in for Minecraft's TextureManager: the members the mod calls, not the real class.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Textures by location. A location with no texture registered loads a SimpleTexture from the
 * resources; where that fails, a hematic location is an error and any other shows the missing
 * texture. The newest manager becomes the one standin.Textures reads.
 */
public class TextureManager {
    private final ResourceManager resources;
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> dynamicCounts = new HashMap<>();
    private DynamicTexture missing;

    public TextureManager(ResourceManager resources) {
        this.resources = resources;
        standin.Textures.use(this);
    }

    /** Registers under minecraft:dynamic/<name>_<n>, n counting from 1 for each name. */
    public ResourceLocation register(String name, DynamicTexture texture) {
        int n = dynamicCounts.merge(name, 1, Integer::sum);
        ResourceLocation location = ResourceLocation.withDefaultNamespace("dynamic/" + name + "_" + n);
        register(location, texture);
        return location;
    }

    /** Loads the texture and puts it in place of (and closes) any other under that location. */
    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture loaded = load(location, texture);
        AbstractTexture old = textures.put(location, loaded);
        if (old != null && old != loaded && old != missing) old.close();
    }

    public AbstractTexture getTexture(ResourceLocation location) {
        AbstractTexture texture = textures.get(location);
        if (texture == null) {
            texture = load(location, new SimpleTexture(location));
            textures.put(location, texture);
        }
        return texture;
    }

    public void release(ResourceLocation location) {
        AbstractTexture texture = textures.remove(location);
        if (texture != null && texture != missing) texture.close();
    }

    private AbstractTexture load(ResourceLocation location, AbstractTexture texture) {
        try {
            texture.load(resources);
            return texture;
        } catch (IOException | RuntimeException e) {
            if (location.getNamespace().equals("hematic"))
                throw new IllegalStateException("Failed to load texture " + location, e);
            if (missing == null) {
                missing = new DynamicTexture(missingImage());
                missing.upload();
            }
            return missing;
        }
    }

    /** 16×16, magenta and black in 8×8 quarters, as the game shows a texture it can't find. */
    static NativeImage missingImage() {
        NativeImage image = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setPixelRGBA(x, y, (x < 8) == (y < 8) ? 0xFFFF00FF : 0xFF000000);
            }
        }
        return image;
    }
}
