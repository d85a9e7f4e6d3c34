// Stand-in for Minecraft's Options: the key mappings (vanilla and mods') and the GUI switch, saved to options.txt.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

public class Options {
    public final KeyMapping keyAttack = new KeyMapping("key.attack", KeyConflictContext.IN_GAME, KeyModifier.NONE,
            InputConstants.Type.MOUSE, InputConstants.MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", KeyConflictContext.IN_GAME, KeyModifier.NONE,
            InputConstants.Type.MOUSE, InputConstants.MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", KeyConflictContext.IN_GAME, KeyModifier.NONE,
            InputConstants.Type.KEYSYM, 340, "key.categories.movement");
    public KeyMapping[] keyMappings = {keyAttack, keyUse, keyShift};
    public boolean hideGui;
    private Path file;

    public void setFile(Path file) {
        this.file = file;
    }

    /** Adds a key mapping, as NeoForge's key registration does. */
    public void add(KeyMapping mapping) {
        List<KeyMapping> all = new ArrayList<>(Arrays.asList(keyMappings));
        all.add(mapping);
        keyMappings = all.toArray(KeyMapping[]::new);
    }

    /** Writes key_<name>:<type>:<code>[:<modifier>] lines, as the game keeps bindings. */
    public void save() {
        if (file == null) return;
        StringBuilder out = new StringBuilder();
        for (KeyMapping m : keyMappings) {
            out.append("key_").append(m.getName()).append(':').append(m.getKey()).append(m.getKeyModifier() == KeyModifier.NONE
                    ? "" : ":" + m.getKeyModifier()).append('\n');
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
