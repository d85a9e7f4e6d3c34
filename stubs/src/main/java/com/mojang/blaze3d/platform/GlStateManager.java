// Stand-in for Minecraft's GlStateManager: the members the mod calls, not the real class.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

/**
 * No GPU: a texture is an id in a table, and its storage a NativeImage that uploads write and
 * downloads read. One GL context, used from one thread, as in the game.
 */
public final class GlStateManager {
    static final int GL_TEXTURE_BINDING_2D = 32873;
    private static final int GL_TEXTURE_2D = 3553;
    private static final int GL_TEXTURE_WIDTH = 4096;
    private static final int GL_TEXTURE_HEIGHT = 4097;
    private static final Map<Integer, NativeImage> STORAGE = new HashMap<>();
    private static int next = 1;
    private static int bound;

    private GlStateManager() {
    }

    public static int _genTexture() {
        int id = next++;
        STORAGE.put(id, null);
        return id;
    }

    /** Deleting the bound texture binds 0, as GL does. */
    public static void _deleteTexture(int id) {
        NativeImage image = STORAGE.remove(id);
        if (image != null) image.close();
        if (bound == id) bound = 0;
    }

    public static void _bindTexture(int id) {
        bound = id;
    }

    /** Gives the bound texture blank level-0 storage of this size, as glTexImage2D with no data. */
    public static void _allocateTexture(int width, int height) {
        if (bound == 0) throw new IllegalStateException("No texture bound");
        NativeImage old = STORAGE.put(bound, new NativeImage(width, height, true));
        if (old != null) old.close();
    }

    /** Only GL_TEXTURE_BINDING_2D is kept. */
    public static int _getInteger(int pname) {
        // Any other query throws here, where GL answers every valid one.
        if (pname != GL_TEXTURE_BINDING_2D) throw new IllegalArgumentException("Unsupported GL query " + pname);
        return bound;
    }

    /** Width or height of the bound texture's level; 0 where it has none, as GL answers. */
    public static int _getTexLevelParameter(int target, int level, int pname) {
        // Only GL_TEXTURE_2D with width or height is answered; other targets or parameters throw
        // here, where GL would answer them.
        if (target != GL_TEXTURE_2D || pname != GL_TEXTURE_WIDTH && pname != GL_TEXTURE_HEIGHT)
            throw new IllegalArgumentException("Unsupported GL query " + target + "/" + pname);
        NativeImage image = bound();
        if (level != 0 || image == null) return 0;
        return pname == GL_TEXTURE_WIDTH ? image.getWidth() : image.getHeight();
    }

    /** The bound texture's level-0 storage, or null. */
    static NativeImage bound() {
        return STORAGE.get(bound);
    }
}
