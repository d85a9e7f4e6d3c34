// Stand-in for Minecraft's TextureAtlas: the members the mod calls, not the real class.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Sprites are read on first request from assets/<ns>/textures/<path>.png and packed into the
 * atlas's fixed-size image, shelf by shelf, so a sprite's UVs never change. A missing sprite is
 * the missing texture, except in the hematic namespace, where it is an error.
 */
public class TextureAtlas extends AbstractTexture {
    private static final int SIDE = 1024;
    private static final ResourceLocation MISSING = ResourceLocation.withDefaultNamespace("missingno");
    private final ResourceLocation location;
    private final NativeImage image = new NativeImage(SIDE, SIDE, true);
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();
    private ResourceManager resources = new standin.ClasspathResources();
    private int shelfX;
    private int shelfY;
    private int shelfHeight;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
        int bound = GlStateManager._getInteger(32873);
        bind();
        GlStateManager._allocateTexture(SIDE, SIDE);
        GlStateManager._bindTexture(bound);
    }

    /** Registered with a TextureManager, the atlas reads sprites through that manager's resources. */
    @Override
    public void load(ResourceManager manager) {
        resources = manager;
    }

    /**
     * Minecraft's TextureAtlas only returns sprites stitched at resource reload, or its missing
     * sprite, and never reads a file here; this stub reads and packs an unknown name on its first
     * request.
     */
    public TextureAtlasSprite getSprite(ResourceLocation name) {
        TextureAtlasSprite sprite = sprites.get(name);
        if (sprite != null) return sprite;
        Optional<Resource> resource = resources.getResource(name.withPath("textures/" + name.getPath() + ".png"));
        if (resource.isEmpty()) {
            if (name.getNamespace().equals("hematic"))
                throw new IllegalStateException("Missing sprite " + name + " in atlas " + location);
            sprite = sprites.get(MISSING);
            if (sprite == null) sprite = pack(MISSING, TextureManager.missingImage());
        } else {
            try (InputStream in = resource.get().open()) {
                sprite = pack(name, NativeImage.read(in));
            } catch (IOException e) {
                throw new UncheckedIOException("Unreadable sprite " + name, e);
            }
        }
        sprites.put(name, sprite);
        return sprite;
    }

    private TextureAtlasSprite pack(ResourceLocation name, NativeImage pixels) {
        int w = pixels.getWidth();
        int h = pixels.getHeight();
        if (shelfX + w > SIDE) {
            shelfY += shelfHeight;
            shelfX = 0;
            shelfHeight = 0;
        }
        if (w > SIDE || shelfY + h > SIDE) throw new IllegalStateException("Atlas " + location + " is full; can't fit " + name);
        int x = shelfX;
        int y = shelfY;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                image.setPixelRGBA(x + i, y + j, pixels.getPixelRGBA(i, j));
            }
        }
        int bound = GlStateManager._getInteger(32873);
        bind();
        image.upload(0, x, y, x, y, w, h, false, false);
        GlStateManager._bindTexture(bound);
        shelfX += w;
        shelfHeight = Math.max(shelfHeight, h);
        TextureAtlasSprite sprite = new TextureAtlasSprite(new SpriteContents(name, pixels), x, y, SIDE, SIDE);
        sprites.put(name, sprite);
        return sprite;
    }
}
