// Stand-in for TaCZ's AmmoHitBlockEvent: a bullet hitting a block, not the real class.
package com.tacz.guns.api.event.server;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.Event;

public class AmmoHitBlockEvent extends Event {
    private final Entity ammo;
    private final BlockHitResult hitResult;

    public AmmoHitBlockEvent(Entity ammo, BlockHitResult hitResult) {
        this.ammo = ammo;
        this.hitResult = hitResult;
    }

    public Entity getAmmo() {
        return ammo;
    }

    public BlockHitResult getHitResult() {
        return hitResult;
    }
}
