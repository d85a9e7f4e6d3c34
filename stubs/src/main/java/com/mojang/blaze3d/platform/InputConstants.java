// Stand-in for Mojang's InputConstants: keys and mouse buttons by type and code.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;
    public static final int KEY_1 = 49;
    public static final int KEY_8 = 56;
    public static final int KEY_ESCAPE = 256;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {
    }

    public static Key getKey(int keyCode, int scanCode) {
        // The scan code is ignored; the game's InputConstants uses it, as a SCANCODE key, when the
        // key code is -1.
        return Type.KEYSYM.getOrCreate(keyCode);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        public Key getOrCreate(int code) {
            return keys.computeIfAbsent(code, c -> new Key(this, c));
        }
    }

    /** One key or button; there is one object per type and code. */
    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public Component getDisplayName() {
            if (value < 0) return Component.translatable("key.keyboard.unknown");
            if (type == Type.MOUSE) return Component.literal("Button " + (value + 1));
            return Component.literal(value >= 32 && value < 127 ? String.valueOf((char) value) : "Key " + value);
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}
