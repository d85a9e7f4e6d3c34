// Stand-in for Minecraft's OverlayTexture: the members the mod calls, not the real class.
package net.minecraft.client.renderer.texture;

/** Packed overlay: u in the low 16 bits, v in the high 16; row 10 leaves the colour as it is. */
public class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;
}
