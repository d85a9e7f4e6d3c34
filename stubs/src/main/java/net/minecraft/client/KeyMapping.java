// Stand-in for Minecraft's KeyMapping with NeoForge's key modifier extension.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

/**
 * A named binding of a key (with a modifier) that counts clicks and knows if it is held. The
 * host presses and releases keys through {@link #set} and {@link #click}.
 */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final String category;
    private final IKeyConflictContext context;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private KeyModifier modifier;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext context, KeyModifier modifier, InputConstants.Type type, int code, String category) {
        this.name = name;
        this.context = context;
        this.modifier = modifier;
        this.defaultKey = this.key = type.getOrCreate(code);
        this.category = category;
        ALL.add(this);
    }

    public KeyMapping(String name, int code, String category) {
        this(name, KeyConflictContext.UNIVERSAL, KeyModifier.NONE, InputConstants.Type.KEYSYM, code, category);
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public KeyModifier getKeyModifier() {
        return modifier;
    }

    public void setKeyModifierAndCode(KeyModifier modifier, InputConstants.Key key) {
        this.modifier = modifier;
        this.key = key;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public Component getTranslatedKeyMessage() {
        Component base = key.getDisplayName();
        if (modifier == KeyModifier.NONE) return base;
        // In this stub the modifier names are fixed English words. NeoForge instead builds this
        // text from the modifier's translated combined name.
        String mod = switch (modifier) {
            case CONTROL -> "Ctrl";
            case SHIFT -> "Shift";
            case ALT -> "Alt";
            default -> "";
        };
        return Component.literal(mod + " + ").append(base);
    }

    public boolean isDown() {
        // In this stub only the conflict context is checked. NeoForge's isDown also requires the
        // mapping's key modifier to be active.
        return down && context.isActive();
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    /** Takes one queued click, if there is one. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** A key changed: mappings bound to it whose modifier matches are pressed or released. */
    public static void set(InputConstants.Key key, KeyModifier held, boolean down) {
        for (KeyMapping m : ALL) if (m.key.equals(key) && (!down || m.modifier == held)) m.setDown(down);
    }

    /** A key was pressed: mappings bound to it whose modifier matches get a click. */
    public static void click(InputConstants.Key key, KeyModifier held) {
        for (KeyMapping m : ALL) if (m.key.equals(key) && m.modifier == held) m.clickCount++;
    }

    /** Rebuilds the key lookup after bindings changed; the host looks keys up directly, so this only releases all. */
    public static void resetMapping() {
        for (KeyMapping m : ALL) m.down = false;
    }

    @Override
    public String toString() {
        return name;
    }
}
