// Stand-in for Sable's server-side SubLevelContainer: the members the mod calls, not the real class.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public class ServerSubLevelContainer extends SubLevelContainer {
    /** A physics step is one server tick. */
    public static final double TIME_STEP = 1.0 / 20.0;
    private final SubLevelTrackingSystem trackingSystem = new SubLevelTrackingSystem(this);

    public ServerSubLevelContainer(ServerLevel level) {
        super(level);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    /** A new, empty body in the first free plot slot. */
    public ServerSubLevel allocate(Pose3dc pose) {
        for (int slot = 0; slot < LevelPlot.SLOTS; slot++) {
            LevelPlot plot = new LevelPlot(LevelPlot.slotOrigin(slot));
            if (getPlot(plot.getOrigin()) != null) continue;
            ServerSubLevel subLevel = new ServerSubLevel(getLevel(), UUID.randomUUID(), plot, pose);
            add(subLevel);
            return subLevel;
        }
        throw new IllegalStateException("All " + LevelPlot.SLOTS + " plots are taken");
    }

    /**
     * One physics step: each body moves by its velocities and its actors tick, entities near a
     * body are marked as moving with it, then players are told of the bodies they came near.
     */
    public void tick() {
        List<SubLevel> bodies = List.copyOf(getAllSubLevels());
        for (SubLevel body : bodies) {
            body.step(TIME_STEP);
            for (BlockEntitySubLevelActor actor : body.getPlot().getBlockEntityActors())
                actor.sable$physicsTick((ServerSubLevel) body, TIME_STEP);
        }
        for (Entity entity : getLevel().getAllEntities())
            if (entity instanceof EntityMovementExtension movement) movement.sable$setTrackingSubLevel(carrier(bodies, entity));
        trackingSystem.tick();
    }

    /** The body whose world box, grown by half a block, holds the entity's feet; none for an entity inside a plot. */
    private SubLevel carrier(List<SubLevel> bodies, Entity entity) {
        Vec3 feet = entity.position();
        if (getPlot(BlockPos.containing(feet).getX() >> 4, BlockPos.containing(feet).getZ() >> 4) != null) return null;
        for (SubLevel body : bodies) {
            BoundingBox3d box = body.boundingBox();
            if (box != null && feet.x >= box.minX - 0.5 && feet.x <= box.maxX + 0.5 && feet.y >= box.minY - 0.5
                    && feet.y <= box.maxY + 0.5 && feet.z >= box.minZ - 0.5 && feet.z <= box.maxZ + 0.5)
                return body;
        }
        return null;
    }

    /**
     * A removed body takes its blocks (and so their block entities) with it, the plot dropped as a
     * whole, so no block update tells of it; an unloaded one leaves them.
     */
    @Override
    protected void discard(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (reason != SubLevelRemovalReason.REMOVED) return;
        for (BlockPos pos : List.copyOf(subLevel.getPlot().getBlocks())) {
            getLevel().blocks().put(pos, Blocks.AIR.defaultBlockState());
            getLevel().removeBlockEntity(pos);
            subLevel.getPlot().removeBlock(pos);
        }
    }
}
