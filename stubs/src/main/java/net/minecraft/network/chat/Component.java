// Stand-in for Minecraft's Component: the members the mod calls, not the real interface.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** The plain text, with translations looked up in the loaded language. */
    String getString();

    MutableComponent copy();
}
