/*
 * Drives the mod's settings screen with simulated mouse and key input. open() builds it through
 * the mod container's config factory, and the helpers read the visible rows, find widgets by label
 * prefix, scroll the row list and click at a fraction of a widget's width. The tests cover the
 * four tabs and their scrolling, edits that stay staged until Done writes both TOML files, Cancel
 * and Escape leaving the file untouched, the World tab's notice on a remote connection, and
 * translated labels. Config that a test changes is read first and set back in finally.
 */
package dev.elrerel.hematic.client;

import static dev.elrerel.hematic.TestHost.HOST;
import static dev.elrerel.hematic.TestHost.client;
import static dev.elrerel.hematic.TestHost.freshWorld;
import static dev.elrerel.hematic.TestHost.playerAttack;
import static dev.elrerel.hematic.TestHost.spawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.elrerel.hematic.Hematic;
import dev.elrerel.hematic.HematicConfig;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.settings.KeyModifier;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import standin.Draws;

class SettingsScreenTest {
    /**
     * Done, Cancel and Escape must return to this very instance, which assertSame checks.
     */
    private static final Screen PARENT = new Screen(Component.literal("Mods")) {
    };

    /** Opens the settings the way the mod list's config button does. */
    private static GraphicsScreen open() {
        // Fails if the mod or its IConfigScreenFactory extension is missing; the screen is shown
        // before the cast check so the helpers below can read client().screen.
        var container = ModList.get().getModContainerById(Hematic.ID).orElseThrow();
        Screen screen = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, PARENT);
        client().setScreen(screen);
        return assertInstanceOf(GraphicsScreen.class, screen);
    }

    private static List<String> rows() {
        // A row is any widget whose label holds ": ", as in "Blood: On". Tab buttons and Done have
        // no colon and are left out. The first test relies on rows below the fold not being
        // listed.
        return client().screen.children().stream().filter(w -> w instanceof AbstractWidget a && a.getMessage().getString().contains(": "))
                .map(w -> ((AbstractWidget) w).getMessage().getString()).toList();
    }

    private static AbstractWidget widget(String startsWith) {
        // Returns the first match in child order. The failure message lists the current rows,
        // showing what was on screen when the label was not found.
        return client().screen.children().stream().filter(w -> w instanceof AbstractWidget a && a.getMessage().getString().startsWith(startsWith))
                .map(w -> (AbstractWidget) w).findFirst().orElseThrow(() -> new AssertionError("no " + startsWith + " in " + rows()));
    }

    private static void scrollDown() {
        var first = client().screen.children().stream().filter(w -> w instanceof AbstractWidget a && a.getMessage().getString().contains(": "))
                .map(w -> (AbstractWidget) w).findFirst().orElseThrow();
        // The pointer is put 10 and 5 pixels inside the first row before the wheel turns, so the
        // scroll lands on the row list; -1 is one notch down.
        HOST.client.moveMouse(first.getX() + 10, first.getY() + 5);
        HOST.client.scroll(-1);
    }

    private static void click(AbstractWidget w, double fx) {
        // fx picks the spot across the width, so 0.5 is the middle and 0.97 is near the right
        // edge, always at half height; button 0 is the left button.
        HOST.client.click(w.getX() + w.getWidth() * fx, w.getY() + w.getHeight() / 2.0, 0);
    }

    private static void tab(String name) {
        click(widget(name), 0.5);
    }

    @Test
    void theFactoryOpensFourTabsOfRowsThatScroll() {
        freshWorld();
        open();
        // The Blood tab is the one shown on opening, and "Blood: On" is its first row.
        assertEquals("Blood: On", rows().getFirst());
        assertEquals(7, rows().size(), "seven rows fit");
        // Gore is the eighth row, so it is missing until one notch of scrolling brings it in.
        assertFalse(rows().stream().anyMatch(r -> r.startsWith("Gore")), "the eighth is below the fold");
        scrollDown();
        assertTrue(rows().stream().anyMatch(r -> r.startsWith("Gore")), "scrolled into view");
        tab("Graphics");
        assertEquals("Render distance", rows().getFirst().split(":")[0]);
        scrollDown();
        // The Graphics tab is longer, so two notches are needed before Performance overlay is
        // listed.
        scrollDown();
        assertTrue(rows().stream().anyMatch(r -> r.startsWith("Performance overlay")));
        tab("Puddles");
        assertEquals(List.of("Puddle opacity", "Edge softness", "Blood colour", "Outline colour"),
                rows().stream().map(r -> r.split(":")[0]).toList());
        tab("World");
        assertEquals("Spill budget", rows().getFirst().split(":")[0]);
        client().setScreen(null);
    }

    @Test
    void rowsStageValuesThatDoneWritesAndCancelDrops() throws Exception {
        freshWorld();
        var zombie = spawn(EntityType.ZOMBIE, 0.5, 64, 3.5);
        // Hurting a zombie first leaves a coat texture in the frame, which is compared after the
        // settings are saved.
        zombie.hurt(playerAttack(), 10);
        HOST.tick(2);
        String coatBefore = coatTexture();
        // Each value is read before any edit, so the asserts can expect its opposite and the
        // finally block can put it back.
        boolean coats = HematicConfig.COATINGS.get(), items = HematicConfig.ITEM_STAINS.get(), gore = HematicConfig.GORE.get();
        var style = HematicConfig.STYLE.get();
        int distance = HematicConfig.RENDER_DISTANCE.get(), fade = HematicConfig.FADE_SECONDS.get();
        String blood = HematicConfig.BLOOD_COLOR.get();
        try {
            open();
            click(widget("Entity stains"), 0.5);
            // A click flips the staged value, so the label shows the opposite of the saved
            // setting.
            assertEquals("Entity stains: " + (coats ? "Off" : "On"), widget("Entity stains").getMessage().getString());
            // Enter and Space each toggle the focused button, so the two flips cancel out and the
            // label is unchanged.
            HOST.client.pressKey(GLFW.GLFW_KEY_ENTER, KeyModifier.NONE);
            HOST.client.pressKey(GLFW.GLFW_KEY_SPACE, KeyModifier.NONE);
            assertEquals("Entity stains: " + (coats ? "Off" : "On"), widget("Entity stains").getMessage().getString(), "Enter and Space toggle it twice");
            scrollDown();
            click(widget("Gore"), 0.5);
            // The arrow key is chosen from the starting style so that it changes whatever the
            // start. STYLE itself must still hold the old value because edits are only staged.
            click(widget("Style"), 0.2);
            HOST.client.pressKey(style == HematicConfig.BloodStyle.PIXEL ? GLFW.GLFW_KEY_RIGHT : GLFW.GLFW_KEY_LEFT, KeyModifier.NONE);
            assertEquals(style, HematicConfig.STYLE.get(), "staged, not written");

            // Stepping the preset right selects High, which fills the Graphics rows with its
            // values, such as 64 blocks and High stream detail.
            click(widget("Quality preset"), 0.5);
            HOST.client.pressKey(GLFW.GLFW_KEY_RIGHT, KeyModifier.NONE);
            tab("Graphics");
            String presetDistance = widget("Render distance").getMessage().getString();
            assertEquals("Render distance: 64 blocks", presetDistance, "the High preset sets the graphics group");
            assertEquals("Stream detail: High", widget("Stream detail").getMessage().getString());
            var slider = widget("Render distance");
            // The slider is pressed 30 pixels from its right end, dragged to 2 pixels from the end
            // and released, then Left steps it down once, so the value moves away from the
            // preset's 64.
            HOST.client.click(slider.getX() + slider.getWidth() - 30, slider.getY() + 10, 0);
            HOST.client.drag(slider.getX() + slider.getWidth() - 2, slider.getY() + 10, 0);
            HOST.client.release(slider.getX() + slider.getWidth() - 2, slider.getY() + 10, 0);
            HOST.client.pressKey(GLFW.GLFW_KEY_LEFT, KeyModifier.NONE);
            assertNotEquals(presetDistance, widget("Render distance").getMessage().getString());
            tab("Blood");
            // A manual change to a row the preset sets turns the preset to Custom.
            assertEquals("Quality preset: Custom", widget("Quality preset").getMessage().getString(), "a manual change");

            tab("Puddles");
            // Frames before and after clicking the rightmost swatch are compared from x 60 and
            // between y 42 and 94, where the preview is drawn.
            BufferedImage before = HOST.client.frame(0);
            var swatches = widget("Blood colour");
            click(swatches, 0.97);
            BufferedImage after = HOST.client.frame(0);
            assertTrue(differs(before, after, 60, 42, 94), "the preview follows the staged colour");

            var opacity = widget("Puddle opacity");
            // With the pointer over the opacity row, the second of two frames is kept as the one
            // with the tip. Moving to 0,0 and drawing again gives a frame without it, and rows 190
            // to 210 across the full width must then differ.
            HOST.client.moveMouse(opacity.getX() + 4, opacity.getY() + 4);
            HOST.client.frame(0);
            BufferedImage tip = HOST.client.frame(0);
            HOST.client.moveMouse(0, 0);
            HOST.client.frame(0);
            assertTrue(differs(tip, HOST.client.frame(0), 0, 190, 210), "the hovered row's tip shows at the bottom");

            tab("World");
            // Fade time is a World value; the click near its left focuses it and Right steps it
            // up.
            click(widget("Fade time"), 0.1);
            HOST.client.pressKey(GLFW.GLFW_KEY_RIGHT, KeyModifier.NONE);
            click(widget("Done"), 0.5);
            // Ten ticks pass after Done before the World value is read back, giving the integrated
            // server time to write it.
            HOST.tick(10);
            assertSame(PARENT, client().screen, "back to the parent");
            assertEquals(!coats, HematicConfig.COATINGS.get());
            assertEquals(!gore, HematicConfig.GORE.get());
            assertNotEquals(distance, HematicConfig.RENDER_DISTANCE.get());
            assertNotEquals(blood, HematicConfig.BLOOD_COLOR.get());
            assertNotEquals(fade, HematicConfig.FADE_SECONDS.get(), "a world value, written with the integrated server");
            // Client rows land in hematic-client.toml, and the World value lands in
            // hematic-common.toml under fadeSeconds.
            String file = Files.readString(HOST.folder.resolve("config/hematic-client.toml"));
            assertTrue(file.contains("entityStains = " + !coats), file);
            assertTrue(Files.readString(HOST.folder.resolve("config/hematic-common.toml")).contains("fadeSeconds = " + HematicConfig.FADE_SECONDS.get()));
            client().setScreen(null);
            // With entity stains back on, the next frame must name a different coat texture than
            // before the save, showing the cached coat materials were dropped.
            HematicConfig.COATINGS.set(true);
            HOST.tick(1);
            assertNotEquals(coatBefore, coatTexture(), "cached coat materials were dropped");

            String saved = Files.readString(HOST.folder.resolve("config/hematic-client.toml"));
            // One pass closes with Escape and the other, marked by -1, with the Cancel button.
            // Either way the toggled row and Reset all must leave the client file exactly as
            // saved.
            for (int key : new int[] {GLFW.GLFW_KEY_ESCAPE, -1}) {
                open();
                click(widget("Entity stains"), 0.5);
                click(widget("Reset all"), 0.5);
                if (key < 0) click(widget("Cancel"), 0.5);
                else HOST.client.pressKey(key, KeyModifier.NONE);
                assertSame(PARENT, client().screen);
                assertEquals(saved, Files.readString(HOST.folder.resolve("config/hematic-client.toml")), "left as it was");
            }
        } finally {
            // Restores every value the test may have changed, even after a failed assert, so later
            // tests see the original config.
            HematicConfig.COATINGS.set(coats);
            HematicConfig.ITEM_STAINS.set(items);
            HematicConfig.GORE.set(gore);
            HematicConfig.STYLE.set(style);
            HematicConfig.RENDER_DISTANCE.set(distance);
            HematicConfig.BLOOD_COLOR.set(blood);
            HematicConfig.FADE_SECONDS.set(fade);
            client().setScreen(null);
        }
    }

    private static String coatTexture() {
        // Renders one frame and returns the first coat texture path among the
        // entity_cutout_no_cull draws, or "none" when nothing was coated.
        Draws.clear();
        HOST.client.frame(0);
        return Draws.named("entity_cutout_no_cull").stream().map(d -> d.textures()[0].getPath())
                .filter(p -> p.startsWith("dynamic/hematic/coat")).findFirst().orElse("none");
    }

    private static boolean differs(BufferedImage a, BufferedImage b, int x0, int y0, int y1) {
        // Compares pixels from x0 to the right edge of a, on rows y0 up to but not including y1,
        // and returns on the first difference. Both images must be at least that large.
        for (int y = y0; y < y1; y++) for (int x = x0; x < a.getWidth(); x++) if (a.getRGB(x, y) != b.getRGB(x, y)) return true;
        return false;
    }

    @Test
    void withARemoteServerTheWorldTabIsANotice() {
        freshWorld();
        var mc = client();
        // Joining with a null server makes the client act as if connected to a remote one. The
        // finally block joins again with HOST.server so later tests have the integrated server
        // back.
        mc.join(mc.getConnection(), mc.level, mc.player, null);
        try {
            open();
            assertFalse(widget("Amount").active, "server rows are inactive");
            tab("World");
            assertTrue(rows().isEmpty());
            // With no rows on the World tab, a non-zero pixel at 213, 120 shows that the notice
            // was painted.
            assertTrue(HOST.client.frame(0).getRGB(213, 120) != 0, "the notice is drawn");
        } finally {
            mc.join(mc.getConnection(), mc.level, mc.player, HOST.server);
            mc.setScreen(null);
        }
    }

    @Test
    void everyLabelOnEveryTabIsTranslated() {
        freshWorld();
        open();
        for (String name : List.of("Blood", "Graphics", "Puddles", "World")) {
            tab(name);
            // Each tab is looked at in up to four views, scrolling after each, which covers the
            // longest list; a tab with no rows stops after its first view.
            for (int i = 0; i < 4; i++) {
                for (var w : client().screen.children())
                    if (w instanceof AbstractWidget a) assertFalse(a.getMessage().getString().contains("hematic."), a.getMessage().getString());
                if (rows().isEmpty()) break;
                scrollDown();
            }
        }
        // Each row's tooltip key, graphics.hematic.<row>.tip, must exist in the loaded language.
        for (String row : List.of("enabled", "style", "spatter", "preset", "amount", "coats", "items", "gore", "distance", "surfaces",
                "drops", "detail", "gloss", "smooth", "lod", "renderer", "diagnostics", "opacity", "softness", "blood_color",
                "outline_color", "outline", "budget", "sim_surfaces", "server_drops", "rain", "rain_time", "fade"))
            assertTrue(standin.Language.has("graphics.hematic." + row + ".tip"), row);
        client().setScreen(null);
    }
}
