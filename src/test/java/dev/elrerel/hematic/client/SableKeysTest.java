package dev.elrerel.hematic.client;

import static dev.elrerel.hematic.TestHost.HOST;
import static dev.elrerel.hematic.TestHost.client;
import static dev.elrerel.hematic.TestHost.freshWorld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.Arrays;
import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

@Tag("mods")
class SableKeysTest {
    @Test
    void withRagdollsTheToggleIsAltHAndMovesOffAClashingBinding() {
        freshWorld();
        KeyMapping toggle = Arrays.stream(client().options.keyMappings).filter(k -> k.getName().equals("key.hematic.toggle")).findFirst().orElseThrow();
        assertEquals(KeyModifier.ALT, toggle.getKeyModifier());
        HOST.client.pressKey(GLFW.GLFW_KEY_H, KeyModifier.NONE);
        HOST.tick(1);
        assertTrue(ClientBlood.visible, "H alone does nothing");
        HOST.client.pressKey(GLFW.GLFW_KEY_H, KeyModifier.ALT);
        HOST.tick(1);
        assertTrue(!ClientBlood.visible, "Alt+H hides");
        HOST.client.pressKey(GLFW.GLFW_KEY_H, KeyModifier.ALT);
        HOST.tick(1);
        // The ragdoll mod binds one of its keys to Alt+H, as a player may do.
        client().options.add(new KeyMapping("key.sable_player_ragdoll.ragdoll", KeyConflictContext.IN_GAME, KeyModifier.ALT,
                InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, "key.categories.sable_player_ragdoll"));
        HOST.tick(21);
        assertEquals(KeyModifier.CONTROL, toggle.getKeyModifier());
        assertTrue(client().player.shown.getLast().getString().contains("Ctrl + H"));
    }
}
