// Stand-in for Minecraft's FormattedCharSequence: a line of styled text, as the Font splits it.
package net.minecraft.util;

import net.minecraft.network.chat.FormattedText;

@FunctionalInterface
public interface FormattedCharSequence {
    /** Hands each run to the visitor in order; stops at the first false, which it returns. */
    boolean accept(FormattedText.Visitor visitor);
}
