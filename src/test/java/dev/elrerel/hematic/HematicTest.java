/*
 * Checks the mod's startup wiring and the paint gun's right-click on the shared TestHost. It
 * covers registry entries, creative tabs, config files and defaults, registered payload ids and
 * command replies, then which side runs the menu hook.
 */
package dev.elrerel.hematic;

import static dev.elrerel.hematic.TestHost.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import standin.Network;

class HematicTest {
    @Test
    void loaderBuildsTheModItsItemsTabsConfigsPayloadsAndCommands() {
        assertInstanceOf(ToolgunItem.class, BuiltInRegistries.ITEM.get(Hematic.id("paint_gun")));
        assertInstanceOf(BrushItem.class, BuiltInRegistries.ITEM.get(Hematic.id("brush")));
        List<Item> both = List.of(Hematic.TOOLGUN.get(), Hematic.BRUSH.get());
        // Both the mod's own tab and the vanilla tools tab must list exactly these two items, in
        // this order.
        assertEquals(both, items(BuiltInRegistries.CREATIVE_MODE_TAB.get(Hematic.id("main"))));
        assertEquals(both, items(BuiltInRegistries.CREATIVE_MODE_TAB.get(CreativeModeTabs.TOOLS_AND_UTILITIES.location())));
        assertTrue(Files.exists(HOST.folder.resolve("config/hematic-common.toml")));
        assertTrue(Files.exists(HOST.folder.resolve("config/hematic-client.toml")));
        // 64 is the MAX_DROPS value a fresh config is expected to hold.
        assertEquals(64, HematicConfig.MAX_DROPS.get());
        for (String id : List.of("films", "drops", "coat", "dissolves", "ragdoll_coat", "gore", "tool_action"))
            assertTrue(Network.isRegistered(Hematic.id(id)), id);
        assertTrue(HOST.command("/hematic status").getFirst().startsWith("Hematic | surfaces: "));
        // Zero is below the clear argument's minimum of 1, so the command replies with the
        // argument error instead of clearing.
        assertTrue(HOST.command("/hematic clear 0").getFirst().startsWith("Integer must be at least 1"));
    }

    private static List<Item> items(CreativeModeTab tab) {
        return tab.getDisplayItems().stream().map(ItemStack::getItem).toList();
    }

    @Test
    void paintGunRightClickOpensTheMenuOnTheClientOnly() {
        // The menu hook is replaced by a counter. The hook and the emptied hand are restored in
        // finally, so other tests see the usual state.
        Runnable before = Hematic.openToolMenu;
        int[] opened = {0};
        Hematic.openToolMenu = () -> opened[0]++;
        try {
            HOST.player.setItemInHand(InteractionHand.MAIN_HAND, Hematic.TOOLGUN.get().getDefaultInstance());
            assertEquals(InteractionResult.CONSUME,
                    HOST.player.getMainHandItem().use(HOST.player.level(), HOST.player, InteractionHand.MAIN_HAND).getResult());
            // On the server player's level, which is not client side, use still consumes but never
            // runs the hook.
            assertEquals(0, opened[0]);
            // A ClientLevel and a LocalPlayer built over the server overworld's blocks make use
            // run with isClientSide true, so the hook fires exactly once.
            ClientLevel client = new ClientLevel(Level.OVERWORLD, HOST.server.overworld().blocks());
            LocalPlayer local = new LocalPlayer(client, "Dev", GameType.CREATIVE, 2);
            local.setItemInHand(InteractionHand.MAIN_HAND, Hematic.TOOLGUN.get().getDefaultInstance());
            assertEquals(InteractionResult.CONSUME, local.getMainHandItem().use(client, local, InteractionHand.MAIN_HAND).getResult());
            assertEquals(1, opened[0]);
        } finally {
            Hematic.openToolMenu = before;
            HOST.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }
}
