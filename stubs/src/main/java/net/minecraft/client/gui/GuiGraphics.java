// Stand-in for Minecraft's GuiGraphics: draws the GUI into a java.awt image instead of a framebuffer.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * One frame of GUI drawing into the target image, one GUI pixel to an image pixel. Fills and the
 * quads written to {@link #bufferSource()} are batched and drawn, in the order written, when the
 * batch is flushed; text and blits flush first and draw at once, so everything lands in call order.
 * Every draw goes through the pose and is tinted by RenderSystem's shader colour at the time it is
 * drawn, and blends over what is there.
 */
public class GuiGraphics {
    private final BufferedImage target;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource buffers;

    /** The Minecraft is the client drawing; the GUI is the size of the target. */
    public GuiGraphics(Minecraft minecraft, BufferedImage target) {
        // The Minecraft argument is ignored here, whereas the game takes the GUI size from its
        // window's GUI-scaled size.
        this.target = target;
        this.buffers = new MultiBufferSource.BufferSource(new ByteBufferBuilder(786432)) {
            @Override
            protected void draw(RenderType type, List<BufferBuilder.Vertex> vertices) {
                rasterize(type, vertices);
            }
        };
    }

    public int guiWidth() {
        return target.getWidth();
    }

    public int guiHeight() {
        return target.getHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return buffers;
    }

    /** Draws the batched fills and quads. */
    public void flush() {
        buffers.endBatch();
    }

    public void setColor(float red, float green, float blue, float alpha) {
        RenderSystem.setShaderColor(red, green, blue, alpha);
    }

    /** Fills the rectangle between two corners, in either order, with an ARGB colour. */
    public void fill(int x0, int y0, int x1, int y1, int color) {
        VertexConsumer out = buffers.getBuffer(RenderType.gui());
        PoseStack.Pose last = pose.last();
        out.addVertex(last, Math.min(x0, x1), Math.min(y0, y1), 0).setColor(color);
        out.addVertex(last, Math.min(x0, x1), Math.max(y0, y1), 0).setColor(color);
        out.addVertex(last, Math.max(x0, x1), Math.max(y0, y1), 0).setColor(color);
        out.addVertex(last, Math.max(x0, x1), Math.min(y0, y1), 0).setColor(color);
    }

    /**
     * Draws the texture's region (u, v, width, height), out of a texture of textureWidth ×
     * textureHeight, at (x, y); the region is scaled to the texture's real pixel size.
     */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        flush();
        float u0 = u / textureWidth;
        float v0 = v / textureHeight;
        float u1 = (u + width) / textureWidth;
        float v1 = (v + height) / textureHeight;
        BufferBuilder.Vertex a = corner(x, y, u0, v0);
        BufferBuilder.Vertex b = corner(x, y + height, u0, v1);
        BufferBuilder.Vertex c = corner(x + width, y + height, u1, v1);
        BufferBuilder.Vertex d = corner(x + width, y, u1, v0);
        try (NativeImage pixels = standin.Textures.pixels(texture)) {
            float[] tint = RenderSystem.getShaderColor();
            triangle(a, b, c, pixels, tint);
            triangle(a, c, d, pixels, tint);
        }
    }

    private BufferBuilder.Vertex corner(float x, float y, float u, float v) {
        Vector3f p = pose.last().pose().transformPosition(new Vector3f(x, y, 0));
        BufferBuilder.Vertex out = new BufferBuilder.Vertex();
        out.x = p.x;
        out.y = p.y;
        out.u = u;
        out.v = v;
        return out;
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return drawString(font, visitor -> text.isEmpty() || visitor.accept(text, Set.of()), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, visitor -> text.visit(visitor, Set.of()), x, y, color, shadow);
    }

    /**
     * Draws text with its top-left corner at (x, y) and returns the x where it ends. A colour with
     * alpha below 4 is drawn opaque; the shadow is the colour at a quarter brightness, 1 px down
     * and right, under the text.
     */
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        flush();
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        Graphics2D g = target.createGraphics();
        try {
            Font.hints(g);
            Matrix4f m = pose.last().pose();
            // Text uses only the 2D affine part of the pose, so z and any perspective terms are
            // dropped, whereas the game transforms glyphs by the full matrix.
            g.setTransform(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
            float[] tint = RenderSystem.getShaderColor();
            if (shadow) {
                int dark = color & 0xFF000000 | (color & 0xFCFCFC) >> 2;
                text(g, font, text, x + 1, y + 1, modulate(dark, tint));
            }
            return text(g, font, text, x, y, modulate(color, tint)) + (shadow ? 1 : 0);
        } finally {
            g.dispose();
        }
    }

    /** Places each character at the Font's advance, so drawn text is exactly as wide as measured. */
    private static int text(Graphics2D g, Font font, FormattedCharSequence text, int x, int y, int color) {
        g.setColor(new Color(color, true));
        int[] at = {x};
        text.accept((run, formats) -> {
            g.setFont(Font.face(formats));
            for (int i = 0; i < run.length(); i++) {
                char c = run.charAt(i);
                g.drawString(String.valueOf(c), at[0], y + font.baseline);
                at[0] += font.width(c, formats);
            }
            return true;
        });
        return at[0];
    }

    /**
     * Only the type's mode and texture are read here, so every type blends source-over with no
     * depth test, whereas in the game each render type sets its own blending and depth state.
     */
    private void rasterize(RenderType type, List<BufferBuilder.Vertex> vertices) {
        ResourceLocation textureId = type.texture();
        NativeImage texture = textureId == null ? null : standin.Textures.pixels(textureId);
        float[] tint = RenderSystem.getShaderColor();
        try {
            int step = type.mode().primitiveLength;
            for (int i = 0; i + step <= vertices.size(); i += step) {
                BufferBuilder.Vertex a = vertices.get(i);
                BufferBuilder.Vertex b = vertices.get(i + 1);
                switch (type.mode()) {
                    case TRIANGLES -> triangle(a, b, vertices.get(i + 2), texture, tint);
                    case QUADS -> {
                        triangle(a, b, vertices.get(i + 2), texture, tint);
                        triangle(a, vertices.get(i + 2), vertices.get(i + 3), texture, tint);
                    }
                    default -> {
                        // Lines are not drawn in the GUI.
                    }
                }
            }
        } finally {
            if (texture != null) texture.close();
        }
    }

    /**
     * Fills the pixels whose centres lie in the triangle, with colour and UV interpolated across
     * it. A centre on an edge belongs to one side only, so neighbours sharing the edge don't blend
     * it twice.
     */
    private void triangle(BufferBuilder.Vertex a, BufferBuilder.Vertex b, BufferBuilder.Vertex c,
                          NativeImage texture, float[] tint) {
        double area = edge(a, b, c.x, c.y);
        if (area == 0) return;
        if (area < 0) {
            BufferBuilder.Vertex t = b;
            b = c;
            c = t;
            area = -area;
        }
        int x0 = Math.max(0, (int) Math.floor(Math.min(a.x, Math.min(b.x, c.x))));
        int x1 = Math.min(target.getWidth() - 1, (int) Math.ceil(Math.max(a.x, Math.max(b.x, c.x))));
        int y0 = Math.max(0, (int) Math.floor(Math.min(a.y, Math.min(b.y, c.y))));
        int y1 = Math.min(target.getHeight() - 1, (int) Math.ceil(Math.max(a.y, Math.max(b.y, c.y))));
        for (int py = y0; py <= y1; py++) {
            for (int px = x0; px <= x1; px++) {
                double cx = px + 0.5;
                double cy = py + 0.5;
                double wa = edge(b, c, cx, cy);
                double wb = edge(c, a, cx, cy);
                double wc = edge(a, b, cx, cy);
                if (!inside(wa, b, c) || !inside(wb, c, a) || !inside(wc, a, b)) continue;
                wa /= area;
                wb /= area;
                wc /= area;
                float[] rgba = new float[4];
                for (int k = 0; k < 4; k++) {
                    int shift = k == 3 ? 24 : 16 - 8 * k;
                    rgba[k] = (float) ((a.color >>> shift & 255) * wa + (b.color >>> shift & 255) * wb
                            + (c.color >>> shift & 255) * wc) / 255f * tint[k];
                }
                if (texture != null) {
                    double u = a.u * wa + b.u * wb + c.u * wc;
                    double v = a.v * wa + b.v * wb + c.v * wc;
                    int tx = Math.clamp((long) Math.floor(u * texture.getWidth()), 0, texture.getWidth() - 1);
                    int ty = Math.clamp((long) Math.floor(v * texture.getHeight()), 0, texture.getHeight() - 1);
                    int abgr = texture.getPixelRGBA(tx, ty);
                    rgba[0] *= (abgr & 255) / 255f;
                    rgba[1] *= (abgr >> 8 & 255) / 255f;
                    rgba[2] *= (abgr >> 16 & 255) / 255f;
                    rgba[3] *= (abgr >>> 24) / 255f;
                }
                blend(px, py, rgba);
            }
        }
    }

    private static double edge(BufferBuilder.Vertex p, BufferBuilder.Vertex q, double x, double y) {
        return (q.x - p.x) * (y - p.y) - (q.y - p.y) * (x - p.x);
    }

    /** On the edge p→q counts as inside for one direction of the edge only. */
    private static boolean inside(double w, BufferBuilder.Vertex p, BufferBuilder.Vertex q) {
        if (w != 0) return w > 0;
        float dx = q.x - p.x;
        float dy = q.y - p.y;
        return dy > 0 || dy == 0 && dx < 0;
    }

    /** Source-over blending of a colour (0-1 channels, not premultiplied) onto one pixel. */
    private void blend(int x, int y, float[] src) {
        float sa = Math.clamp(src[3], 0f, 1f);
        if (sa <= 0) return;
        int dst = target.getRGB(x, y);
        float da = (dst >>> 24) / 255f;
        float oa = sa + da * (1 - sa);
        int out = Math.round(oa * 255) << 24;
        for (int k = 0; k < 3; k++) {
            int shift = 16 - 8 * k;
            float d = (dst >> shift & 255) / 255f;
            float o = (Math.clamp(src[k], 0f, 1f) * sa + d * da * (1 - sa)) / oa;
            out |= Math.round(o * 255) << shift;
        }
        target.setRGB(x, y, out);
    }

    private static int modulate(int argb, float[] tint) {
        int out = 0;
        for (int k = 0; k < 4; k++) {
            int shift = k == 3 ? 24 : 16 - 8 * k;
            out |= Math.round((argb >>> shift & 255) * Math.clamp(tint[k], 0f, 1f)) << shift;
        }
        return out;
    }
}
