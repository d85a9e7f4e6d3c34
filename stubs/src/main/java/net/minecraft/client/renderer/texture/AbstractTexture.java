// Stand-in for Minecraft's AbstractTexture: the members the mod calls, not the real class.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import java.io.IOException;
import net.minecraft.server.packs.resources.ResourceManager;

/** A GL texture id, made on first use; its pixels live in GlStateManager's table. */
public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    public int getId() {
        if (id == -1) id = GlStateManager._genTexture();
        return id;
    }

    public void releaseId() {
        if (id != -1) {
            GlStateManager._deleteTexture(id);
            id = -1;
        }
    }

    /** Recorded only: sampling is the renderer's part. */
    public void setFilter(boolean blur, boolean mipmap) {
        // The game binds the texture and sets its GL min and mag filters at once; here nothing
        // reaches GL.
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public void bind() {
        GlStateManager._bindTexture(getId());
    }

    /** The TextureManager calls this when the texture is registered. */
    public void load(ResourceManager manager) throws IOException {
    }

    @Override
    public void close() {
        releaseId();
    }
}
