// Stand-in for Minecraft's MutableComponent: literal or translated text with siblings and formats, not the real class.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final Set<ChatFormatting> formats = EnumSet.noneOf(ChatFormatting.class);

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public MutableComponent withStyle(ChatFormatting... styles) {
        formats.addAll(List.of(styles));
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String sibling) {
        return append(Component.literal(sibling));
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(contents());
        for (Component c : siblings) out.append(c.getString());
        return out.toString();
    }

    /** Its own text without the siblings: the literal, or the translation with its arguments. */
    private String contents() {
        if (key == null) return text;
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
        return standin.Language.format(key, shown);
    }

    /** Its own text is one run in its formats; the siblings follow, inheriting them. */
    @Override
    public boolean visit(FormattedText.Visitor visitor, Set<ChatFormatting> inherited) {
        Set<ChatFormatting> mine = EnumSet.noneOf(ChatFormatting.class);
        mine.addAll(inherited);
        mine.addAll(formats);
        String own = contents();
        if (!own.isEmpty() && !visitor.accept(own, mine)) return false;
        for (Component c : siblings) {
            if (!c.visit(visitor, mine)) return false;
        }
        return true;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, args);
        c.siblings.addAll(siblings);
        c.formats.addAll(formats);
        return c;
    }

    @Override
    public String toString() {
        // Gives the plain text here, unlike Minecraft's MutableComponent, whose toString prints a
        // debug form of its contents, style and siblings.
        return getString();
    }
}
