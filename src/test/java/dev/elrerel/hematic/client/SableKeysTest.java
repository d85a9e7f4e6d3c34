/*
 * Checks the blood toggle key when the ragdoll mod is loaded: it starts as Alt+H, plain H leaves
 * ClientBlood.visible as it is, and each Alt+H flips it. Once options.txt gives Alt+H to a ragdoll
 * key, the toggle moves to Ctrl+H and the player is told in chat.
 */
package dev.elrerel.hematic.client;

import static dev.elrerel.hematic.TestHost.HOST;
import static dev.elrerel.hematic.TestHost.client;
import static dev.elrerel.hematic.TestHost.freshWorld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.settings.KeyModifier;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

@Tag("mods")
class SableKeysTest {
    @Test
    void withRagdollsTheToggleIsAltHAndMovesOffAClashingBinding() throws IOException {
        freshWorld();
        // The toggle is found by its key name among all of the client's mappings; orElseThrow
        // fails the test if it was never registered.
        KeyMapping toggle = Arrays.stream(client().options.keyMappings).filter(k -> k.getName().equals("key.hematic.toggle")).findFirst().orElseThrow();
        assertEquals(KeyModifier.ALT, toggle.getKeyModifier());
        HOST.client.pressKey(GLFW.GLFW_KEY_H, KeyModifier.NONE);
        HOST.tick(1);
        assertTrue(ClientBlood.visible, "H alone does nothing");
        HOST.client.pressKey(GLFW.GLFW_KEY_H, KeyModifier.ALT);
        HOST.tick(1);
        assertTrue(!ClientBlood.visible, "Alt+H hides");
        // The second Alt+H turns blood back on, so the rest of the test and later tests start
        // visible.
        HOST.client.pressKey(GLFW.GLFW_KEY_H, KeyModifier.ALT);
        HOST.tick(1);
        // The player binds the ragdoll mod's key to Alt+H in options.txt.
        KeyMapping ragdoll = Arrays.stream(client().options.keyMappings).filter(k -> k.getName().startsWith("key.sable_player_ragdoll."))
                .findFirst().orElseThrow();
        // The file holds only this one entry, in the key_<name>:<value> form, which binds the
        // first ragdoll key found to H with Alt.
        Files.writeString(HOST.folder.resolve("options.txt"), "key_" + ragdoll.getName() + ":KEYSYM:" + GLFW.GLFW_KEY_H + ":ALT\n");
        client().options.load();
        // The check runs 21 ticks after loading the options, so the toggle has moved and the
        // notice has been shown by the time the modifier and the last chat line are read.
        HOST.tick(21);
        assertEquals(KeyModifier.CONTROL, toggle.getKeyModifier());
        assertTrue(client().player.shown.getLast().getString().contains("Ctrl + H"));
    }
}
