package dev.elrerel.hematic.core;

/**
 * Tint colours of the supported fluids, looked up by id. Unknown ids fall
 * back to blood.
 */
public enum FluidPalette
{
    /**
     * The ordinal is the fluid id used by of and recolor; reordering changes which fluid an id
     * means.
     */
    BLOOD(0x940616),
    ENDER(0x9F32DB),
    SLIME(0x67BD30),
    MAGMA(0xFF6513),
    INK(0x26364D),
    ICHOR(0xC49B24),
    SCULK(0x14A9A4);

    private static final FluidPalette[] ALL = values();
    public static final int COUNT = ALL.length;

    /** Tint as 0xRRGGBB. */
    public final int rgb;

    FluidPalette(int rgb)
    {
        this.rgb = rgb;
    }

    public static FluidPalette of(int id)
    {
        return id < 0 || id >= ALL.length ? BLOOD : ALL[id];
    }

    /** Replaces the colour of an ABGR value with the fluid's tint, scaled by
     *  its low byte with a per-fluid floor; alpha is kept. Id 0 is left as is. */
    public static int recolor(int rgb, int id)
    {
        if (id == 0) return rgb;
        FluidPalette palette = of(id);
        // Brightness is the low byte over 148. Example: 74 gives 0.5. The floor is 0.75 for id 3,
        // none for id 4 and 0.35 otherwise.
        double l = Math.max(id == 3 ? .75 : id == 4 ? 0.0 : .35, (rgb & 255) / 148.0);
        int r = (int) Math.min(255.0, palette.red() * 255f * l);
        int g = (int) Math.min(255.0, palette.green() * 255f * l);
        int b = (int) Math.min(255.0, palette.blue() * 255f * l);
        // The output is ABGR, unlike the 0xRRGGBB tint.
        return (rgb & 0xFF000000) | r | g << 8 | b << 16;
    }

    public float red()
    {
        return ((rgb >> 16) & 0xFF) / 255f;
    }

    public float green()
    {
        return ((rgb >> 8) & 0xFF) / 255f;
    }

    public float blue()
    {
        return (rgb & 0xFF) / 255f;
    }
}
