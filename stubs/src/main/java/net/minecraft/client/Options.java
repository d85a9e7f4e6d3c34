// Stand-in for Minecraft's Options: the key mappings (vanilla and mods') and the GUI switch, kept in options.txt.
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

    /** Reads options.txt, if there is one, back onto the key mappings it names, as the game loads its options. */
    public void load() {
        if (file == null || !Files.exists(file)) return;
        try {
            for (String line : Files.readAllLines(file)) {
                String[] parts = line.split(":");
                // In this stub a binding is read as a type name and a numeric code in separate
                // fields. Vanilla stores the key's name instead, such as key.keyboard.a.
                for (KeyMapping m : keyMappings)
                    if (parts.length >= 3 && parts[0].equals("key_" + m.getName()))
                        m.setKeyModifierAndCode(parts.length > 3 ? KeyModifier.valueOf(parts[3]) : KeyModifier.NONE,
                                InputConstants.Type.valueOf(parts[1]).getOrCreate(Integer.parseInt(parts[2])));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        KeyMapping.resetMapping();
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
