// Stand-in for Minecraft's Bootstrap: fills the built-in registries before mods register theirs.
package net.minecraft.server;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        // Just triggers these classes' static setup; Minecraft's bootStrap also registers
        // dispenser behaviours.
        Fluids.EMPTY.defaultFluidState();
        Blocks.AIR.defaultBlockState();
        Items.AIR.getDefaultInstance();
        EntityType.ZOMBIE.getWidth();
        DamageTypes.REGISTRY.key();
        CreativeModeTabs.bootstrap();
    }
}
