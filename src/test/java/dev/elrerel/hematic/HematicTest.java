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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class HematicTest {
    @Test
    void loaderBuildsTheModItsItemsTabConfigsAndCommands() {
        assertInstanceOf(ToolgunItem.class, BuiltInRegistries.ITEM.get(Hematic.id("paint_gun")));
        assertInstanceOf(BrushItem.class, BuiltInRegistries.ITEM.get(Hematic.id("brush")));
        List<ItemStack> tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(Hematic.id("main")).buildContents();
        assertEquals(List.of(Hematic.TOOLGUN.get(), Hematic.BRUSH.get()), tab.stream().map(ItemStack::getItem).toList());
        assertTrue(Files.exists(HOST.folder.resolve("config/hematic-common.toml")));
        assertTrue(Files.exists(HOST.folder.resolve("config/hematic-client.toml")));
        assertTrue(HOST.command("hematic status").getFirst().startsWith("Hematic | surfaces: "));
    }

    @Test
    void paintGunRightClickOpensTheMenuOnTheClientOnly() {
        Runnable before = Hematic.openToolMenu;
        int[] opened = {0};
        Hematic.openToolMenu = () -> opened[0]++;
        try {
            HOST.player.setItemInHand(InteractionHand.MAIN_HAND, Hematic.TOOLGUN.get().getDefaultInstance());
            assertEquals(InteractionResult.CONSUME,
                    HOST.player.getMainHandItem().use(HOST.player.level(), HOST.player, InteractionHand.MAIN_HAND).getResult());
            assertEquals(0, opened[0]);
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
