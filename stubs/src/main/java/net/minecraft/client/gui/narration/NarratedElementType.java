// Stand-in for Minecraft's NarratedElementType: the parts of a narration a widget fills.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    /**
     * Only TITLE here, whereas the game's enum also has POSITION, HINT and USAGE.
     */
    TITLE
}
