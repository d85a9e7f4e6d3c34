// Stand-in for Minecraft's NativeImage: the members the mod calls, not the real class.
package com.mojang.blaze3d.platform;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/**
 * RGBA pixels in an int array, one int a pixel in the game's ABGR layout: alpha in the top byte,
 * then blue, green and red.
 */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /** The flag asks for zeroed memory; a Java array always is. */
    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Decodes a PNG (or any format javax.imageio reads). */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage source = ImageIO.read(in);
        if (source == null) throw new IOException("Not an image");
        NativeImage image = new NativeImage(source.getWidth(), source.getHeight(), false);
        Raster raster = source.getRaster();
        // Grey images are read from their samples: getRGB would pass them through a linear grey
        // colour space and brighten them.
        boolean grey = !(source.getColorModel() instanceof IndexColorModel)
                && source.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_GRAY;
        int shift = Math.max(0, raster.getSampleModel().getSampleSize(0) - 8);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int abgr;
                if (grey) {
                    int v = raster.getSample(x, y, 0) >> shift;
                    int a = raster.getNumBands() > 1 ? raster.getSample(x, y, 1) >> shift : 255;
                    abgr = a << 24 | v << 16 | v << 8 | v;
                } else {
                    int argb = source.getRGB(x, y);
                    abgr = argb & 0xFF00FF00 | argb >> 16 & 0xFF | (argb & 0xFF) << 16;
                }
                image.pixels[x + y * image.width] = abgr;
            }
        }
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        return live()[index(x, y)];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        live()[index(x, y)] = abgr;
    }

    public void fillRect(int x, int y, int width, int height, int abgr) {
        for (int j = y; j < y + height; j++) {
            for (int i = x; i < x + width; i++) {
                setPixelRGBA(i, j, abgr);
            }
        }
    }

    public void copyFrom(NativeImage other) {
        // Any size difference throws here; the game's NativeImage copies the overlapping rows and
        // columns instead.
        if (other.width != width || other.height != height) throw new IllegalArgumentException("Image sizes don't match");
        System.arraycopy(other.live(), 0, live(), 0, pixels.length);
    }

    /**
     * Stores the width × height block that starts at (skipPixels, skipRows) of this image into
     * the bound texture at (xOffset, yOffset). Only level 0 is kept; mipmaps are not made.
     */
    public void upload(int level, int xOffset, int yOffset, int skipPixels, int skipRows, int width, int height,
                       boolean mipmap, boolean autoClose) {
        NativeImage target = GlStateManager.bound();
        if (level == 0) {
            if (target == null) throw new IllegalStateException("Bound texture " + GlStateManager._getInteger(GlStateManager.GL_TEXTURE_BINDING_2D) + " has no storage");
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    target.setPixelRGBA(xOffset + x, yOffset + y, getPixelRGBA(skipPixels + x, skipRows + y));
                }
            }
        }
        if (autoClose) close();
    }

    /** Reads the bound texture's pixels back into this image; opaque sets every alpha to 255. */
    public void downloadTexture(int level, boolean opaque) {
        NativeImage source = GlStateManager.bound();
        // Throws when the bound texture has no level-0 storage or differs in size from this image;
        // the game's NativeImage reads through GL without these checks.
        if (level != 0 || source == null) throw new IllegalStateException("Bound texture has no level " + level);
        copyFrom(source);
        if (opaque) {
            for (int i = 0; i < pixels.length; i++) pixels[i] |= 0xFF000000;
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int[] live() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image: " + width + "x" + height);
        return x + y * width;
    }
}
