/*
 * Answers point and ray queries against blocks and fluids, treating water as a flat box from the
 * block floor up to the fluid's height. inWater and inside test one point, and waterVolumes
 * returns a block's water minus its collision shape as boxes. trace first checks whether the start
 * already sits in fluid, then casts through PhysicsSpaces and re-clips the hit block in that
 * block's own frame to decide whether fluid was reached before solid. rawClip walks blocks along
 * the ray and keeps the nearer of the solid and fluid hits.
 */
package dev.elrerel.hematic;

import dev.elrerel.hematic.compat.PhysicsSpaces;
import dev.elrerel.hematic.compat.SableCompatibility;
import dev.elrerel.hematic.core.SurfaceFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FluidTrace {
  /**
   * The start-inside case sets water from the fluid tag; otherwise water is true only when liquid
   * is.
   */
  public record Contact(BlockHitResult hit, boolean liquid, boolean water) {}

  public static boolean inWater(Level level, Vec3 point) {
    return inside(level, point, true);
  }

  public static List<AABB> waterVolumes(Level level, BlockPos pos) {
    // An unloaded chunk yields no volumes.
    if (!level.hasChunkAt(pos)) return List.of();
    FluidState fluid = level.getFluidState(pos);
    if (!fluid.is(FluidTags.WATER)) return List.of();
    VoxelShape water = waterShape(fluid, level, pos);
    VoxelShape solid = level.getBlockState(pos).getCollisionShape(level, pos);
    // ONLY_FIRST keeps the water that the solid does not cover, so full-height water over a bottom
    // slab leaves a box from y 0.5 up to the surface.
    if (!solid.isEmpty()) water = Shapes.joinUnoptimized(water, solid,
        BooleanOp.ONLY_FIRST);
    var boxes = new ArrayList<AABB>();
    // At most 32 boxes are kept, and any further boxes are dropped.
    for (AABB box : water.toAabbs()) if (boxes.size() < 32) boxes.add(box.move(pos));
    return boxes;
  }

  private static VoxelShape waterShape(FluidState fluid, BlockGetter level, BlockPos pos) {
    // The top is flat at getHeight, so a fluid of height 0.5 gives a box from 0 to 0.5.
    return Shapes.box(0.0D, 0.0D, 0.0D, 1.0D, fluid.getHeight(level, pos), 1.0D);
  }

  private static boolean inside(Level level, Vec3 point, boolean waterOnly) {
    BlockPos pos = BlockPos.containing(point);
    if (!level.hasChunkAt(pos)) return false;
    FluidState fluid = level.getFluidState(pos);
    // A point at or above the surface is outside: at block y 64 with height 0.875, y 64.9 fails
    // because 64.9 >= 64.875. With waterOnly false, any fluid counts.
    if (fluid.isEmpty() || waterOnly && !fluid.is(FluidTags.WATER) || point.y >= pos.getY() + fluid.getHeight(level, pos)) return false;
    Vec3 local = point.subtract(Vec3.atLowerCornerOf(pos));
    // Collision boxes are block-local, which is why the point was shifted first. A point inside
    // solid geometry is not in fluid.
    for (AABB box : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs()) if (box.contains(local)) return false;
    return true;
  }

  public static Contact trace(Level level, Vec3 from, Vec3 to) {
    return trace(level, from, to, null);
  }

  public static Contact trace(Level level, Vec3 from, Vec3 to, UUID ignoredRagdoll) {
    // A ray that starts inside any fluid returns at once, with the hit at the start, face UP and
    // the inside flag set.
    if (inside(level, from, false)) {
      BlockPos pos = BlockPos.containing(from);
      return new Contact(new BlockHitResult(from, Direction.UP, pos, true), true, level.getFluidState(pos).is(FluidTags.WATER));
    }
    var context = new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, CollisionContext.empty()) {
      @Override
      public VoxelShape getBlockShape(BlockState state, BlockGetter world, BlockPos pos) {
        // Blocks owned by the ignored ragdoll get an empty shape, so the ray passes through them.
        if (ignoredRagdoll != null && SableCompatibility.owns(world.getBlockEntity(pos), ignoredRagdoll)) return Shapes.empty();
        return SurfaceGeometry.shape(state, world, pos);
      }

      @Override
      public VoxelShape getFluidShape(FluidState fluid, BlockGetter world, BlockPos pos) {
        return fluid.is(FluidTags.WATER) ? waterShape(fluid, world, pos) : super.getFluidShape(fluid, world, pos);
      }
    };
    SableCompatibility.filter(context, ignoredRagdoll);

    BlockHitResult hit = PhysicsSpaces.clip(level, context);
    // A miss reports neither liquid nor water.
    if (hit.getType() != HitResult.Type.BLOCK) return new Contact(hit, false, false);
    BlockPos pos = hit.getBlockPos();
    FluidState fluid = level.getFluidState(pos);
    boolean liquid = false;
    if (!fluid.isEmpty()) {
      SurfaceFrame contactFrame = PhysicsSpaces.frame(level, pos, 1.0f);
      // The shapes are clipped in the block's local frame, so both endpoints are mapped through
      // the inverse before the distances are compared.
      Vec3 localFrom = contactFrame.inverse(from), localTo = contactFrame.inverse(to);
      BlockHitResult fluidHit = (fluid.is(FluidTags.WATER) ? waterShape(fluid, level, pos) : fluid.getShape(level, pos)).clip(localFrom, localTo, pos);
      BlockHitResult solid = SurfaceGeometry.shape(level.getBlockState(pos), level, pos).clip(localFrom, localTo, pos);
      // The fluid counts only if its surface is reached strictly before the solid shape.
      liquid = fluidHit != null && (solid == null || localFrom.distanceToSqr(fluidHit.getLocation()) < localFrom.distanceToSqr(solid.getLocation()) - 1.0e-9D);
    }
    return new Contact(hit, liquid, liquid && fluid.is(FluidTags.WATER));
  }

  public static BlockHitResult rawClip(BlockGetter world, ClipContext context) {
    return BlockGetter.traverseBlocks(context.getFrom(), context.getTo(), context, (ray, pos) -> {
      BlockState state = world.getBlockState(pos);
      FluidState fluid = world.getFluidState(pos);
      BlockHitResult solid = ray.getBlockShape(state, world, pos).clip(ray.getFrom(), ray.getTo(), pos);
      BlockHitResult liquid = ray.getFluidShape(fluid, world, pos).clip(ray.getFrom(), ray.getTo(), pos);
      if (solid == null) return liquid;
      if (liquid == null) return solid;
      // On equal distance the solid hit wins, because the test is <=.
      return ray.getFrom().distanceToSqr(solid.getLocation()) <=
          ray.getFrom().distanceToSqr(liquid.getLocation()) ? solid : liquid;
    }, ray -> {
      // A miss faces back toward the start and sits in the block containing the end point.
      Vec3 delta = ray.getFrom().subtract(ray.getTo());
      return BlockHitResult.miss(ray.getTo(), Direction.getNearest(delta.x, delta.y, delta.z), BlockPos.containing(ray.getTo()));
    });
  }

  private FluidTrace() {}
}
