// Stand-in for Minecraft's RenderSystem: the members the mod calls, not the real class.
package com.mojang.blaze3d.systems;

import net.minecraft.resources.ResourceLocation;

/** Records the render state the mod sets, so the stand-in renderer and GUI can read it back. */
public final class RenderSystem {
    private static final ResourceLocation[] SHADER_TEXTURES = new ResourceLocation[12];
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static boolean blend;

    private RenderSystem() {
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        // A unit outside 0 to 11 throws here; the game's RenderSystem ignores it and keeps a
        // texture id.
        SHADER_TEXTURES[unit] = texture;
    }

    /** The texture last set on this sampler unit, or null. */
    public static ResourceLocation getShaderTexture(int unit) {
        return SHADER_TEXTURES[unit];
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    /** A copy of the colour: red, green, blue, alpha. */
    public static float[] getShaderColor() {
        return SHADER_COLOR.clone();
    }
}
