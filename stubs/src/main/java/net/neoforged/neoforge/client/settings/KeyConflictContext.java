// Stand-in for NeoForge's KeyConflictContext: active in game (no screen), in a screen, or always.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL, GUI, IN_GAME;

    @Override
    public boolean isActive() {
        return switch (this) {
            case UNIVERSAL -> true;
            case GUI -> Minecraft.getInstance().screen != null;
            case IN_GAME -> Minecraft.getInstance().screen == null;
        };
    }

    @Override
    public boolean conflicts(IKeyConflictContext other) {
        // In this stub, GUI and IN_GAME also conflict with UNIVERSAL. In NeoForge they conflict
        // only with themselves, while UNIVERSAL conflicts with all.
        return this == UNIVERSAL || other == UNIVERSAL || this == other;
    }
}
