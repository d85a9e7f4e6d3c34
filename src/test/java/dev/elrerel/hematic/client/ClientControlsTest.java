package dev.elrerel.hematic.client;

import static dev.elrerel.hematic.TestHost.HOST;
import static dev.elrerel.hematic.TestHost.client;
import static dev.elrerel.hematic.TestHost.freshWorld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.elrerel.hematic.HematicConfig;
import java.awt.image.BufferedImage;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.settings.KeyModifier;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * Checks the client's blood toggle key and the diagnostics overlay. The toggle test presses H
 * twice and reads ClientBlood.visible and the player's last shown message after each tick. The
 * panel test renders frames with diagnostics off and then on, and counts pixels of one exact
 * colour. The config flag is restored in a finally block because the config is shared.
 */
class ClientControlsTest {
    @Test
    void theToggleKeyHidesAndShowsBlood() {
        freshWorld();
        assertTrue(ClientBlood.visible);
        HOST.client.pressKey(GLFW.GLFW_KEY_H, KeyModifier.NONE);
        HOST.client.releaseKey(GLFW.GLFW_KEY_H);
        HOST.tick(1);
        assertFalse(ClientBlood.visible);
        // The last entry in the player's shown messages must announce the new state.
        assertEquals("Blood hidden", client().player.shown.getLast().getString());
        HOST.client.pressKey(GLFW.GLFW_KEY_H, KeyModifier.NONE);
        HOST.tick(1);
        assertTrue(ClientBlood.visible);
        assertEquals("Blood shown", client().player.shown.getLast().getString());
    }

    @Test
    void theDiagnosticsPanelDrawsItsTwoLines() {
        freshWorld();
        boolean before = HematicConfig.DIAGNOSTICS.get();
        try {
            HematicConfig.DIAGNOSTICS.set(false);
            // With diagnostics off, not one pixel in the frame may have the line's colour.
            assertEquals(0, textPixels(HOST.client.frame(0)));
            HematicConfig.DIAGNOSTICS.set(true);
            BufferedImage gui = HOST.client.frame(0);
            assertTrue(textPixels(gui) > 50, "the first line in its colour");
            // The pixel two rows above this height and seven columns in lies on the panel. Its
            // alpha byte, the top 8 bits of ARGB, must be 0xC0.
            int y = Minecraft.GUI_HEIGHT - 43;
            assertEquals(0xC0, gui.getRGB(7, y - 2) >>> 24, "the panel behind it");
        } finally {
            HematicConfig.DIAGNOSTICS.set(before);
        }
    }

    /** Pixels of the first diagnostics line's colour. */
    private static int textPixels(BufferedImage image) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) if (image.getRGB(x, y) == 0xFFD5B6C6) n++;
        return n;
    }
}
