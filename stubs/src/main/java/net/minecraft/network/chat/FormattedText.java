// Stand-in for Minecraft's FormattedText: text made of runs, each drawn in its own formats.
package net.minecraft.network.chat;

import java.util.Set;
import net.minecraft.ChatFormatting;

/**
 * Minecraft's FormattedText visits with consumers that return an Optional and receive a Style, not
 * a boolean and a set of formats.
 */
public interface FormattedText {
    /**
     * Hands each run of text to the visitor in order, with the formats it is drawn in (the
     * inherited ones included); stops at the first false, which it returns.
     */
    boolean visit(Visitor visitor, Set<ChatFormatting> inherited);

    /** Takes one run of text with its formats; false stops the visit. */
    @FunctionalInterface
    interface Visitor {
        boolean accept(String text, Set<ChatFormatting> formats);
    }
}
