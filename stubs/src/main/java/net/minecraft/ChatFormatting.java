// Stand-in for Minecraft's ChatFormatting: the formats the mod names, each with its colour.
package net.minecraft;

public enum ChatFormatting {
    GRAY(0xAAAAAA), DARK_GRAY(0x555555), DARK_RED(0xAA0000), RED(0xFF5555), WHITE(0xFFFFFF), YELLOW(0xFFFF55),
    BOLD(null), ITALIC(null);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }
}
