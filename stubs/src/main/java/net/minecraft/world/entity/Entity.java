// Stand-in for Minecraft's Entity: position, box, look, motion and flags of a world object, not the real class.
package net.minecraft.world.entity;

import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Sable's mixin adds EntityMovementExtension to this class; the stand-in holds its field directly. */
public abstract class Entity implements EntityMovementExtension {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = IDS.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean shiftKeyDown;
    private boolean invisible;
    private boolean removed;
    private CompoundTag persistentData;
    private SubLevel trackingSubLevel;
    protected final RandomSource random;
    public int tickCount;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // Seeded with the entity's id here, so each id rolls the same sequence every run;
        // Minecraft's Entity uses an unseeded RandomSource.create().
        this.random = RandomSource.create(id);
        setPos(0, 0, 0);
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Component getName() {
        // Gives the bare registry path, such as "zombie"; Minecraft gives the custom name if set,
        // else the type's translatable description.
        return Component.literal(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath());
    }

    public RandomSource getRandom() {
        return random;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        float w = getBbWidth() / 2;
        bb = new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public void setPos(Vec3 p) {
        setPos(p.x, p.y, p.z);
    }

    /** Places the entity and its previous-tick position there, with a look. */
    public void moveTo(double x, double y, double z, float yaw, float pitch) {
        setPos(x, y, z);
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        setYRot(yaw);
        setXRot(pitch);
        yRotO = yaw;
        xRotO = pitch;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 v) {
        deltaMovement = v;
    }

    public void setDeltaMovement(double x, double y, double z) {
        deltaMovement = new Vec3(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        // Clamps pitch to [-90, 90]; Minecraft's setXRot stores any finite value and clamps only
        // when turning.
        this.xRot = Mth.clamp(xRot, -90.0F, 90.0F);
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public float getEyeHeight() {
        // 0.85 of the height for every type, so a player's eyes sit at 1.53; Minecraft uses each
        // type's own eye height, 1.62 for a standing player.
        return getBbHeight() * 0.85F;
    }

    public Vec3 getEyePosition() {
        return position.add(0, getEyeHeight(), 0);
    }

    public Vec3 getEyePosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, getX()), Mth.lerp(partial, yo, getY()) + getEyeHeight(), Mth.lerp(partial, zo, getZ()));
    }

    public Vec3 getLookAngle() {
        return Vec3.directionFromRotation(xRot, yRot);
    }

    public Vec3 getViewVector(float partial) {
        return Vec3.directionFromRotation(Mth.lerp(partial, xRotO, xRot), Mth.lerp(partial, yRotO, yRot));
    }

    public float getViewXRot(float partial) {
        return Mth.lerp(partial, xRotO, xRot);
    }

    public float getViewYRot(float partial) {
        return Mth.lerp(partial, yRotO, yRot);
    }

    public Vec3 getPosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, getX()), Mth.lerp(partial, yo, getY()), Mth.lerp(partial, zo, getZ()));
    }

    public double distanceToSqr(Entity other) {
        return position.distanceToSqr(other.position);
    }

    public double distanceToSqr(Vec3 p) {
        return position.distanceToSqr(p);
    }

    public float distanceTo(Entity other) {
        return (float) position.distanceTo(other.position);
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        // Only sets the flag; Minecraft's discard removes the entity from its level with the
        // DISCARDED reason.
        removed = true;
    }

    /** In water when the fluid at the feet or body reaches above the box bottom. */
    public boolean isInWater() {
        // Worked out from the fluids on every call; Minecraft returns a flag that baseTick
        // refreshes once per tick.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(bb.minX, bb.minY, bb.minZ),
                BlockPos.containing(bb.maxX - 1.0E-4, bb.maxY - 1.0E-4, bb.maxZ - 1.0E-4))) {
            FluidState fluid = level.getFluidState(pos);
            if (fluid.is(FluidTags.WATER) && pos.getY() + fluid.getHeight(level, pos) > bb.minY) return true;
        }
        return false;
    }

    public boolean isInWaterOrBubble() {
        // No bubble-column check here, unlike Minecraft.
        return isInWater();
    }

    public boolean isInWaterOrRain() {
        return isInWater() || level.isRainingAt(blockPosition()) || level.isRainingAt(BlockPos.containing(getX(), bb.maxY, getZ()));
    }

    public boolean isInWaterRainOrBubble() {
        return isInWaterOrRain();
    }

    /** NeoForge's persistent data: kept with the entity and saved with it. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /** One game tick: remembers the previous position and look, then moves by the motion. */
    public void tick() {
        // Minecraft's Entity.tick runs only baseTick; subclass ticks apply motion through
        // move(MoverType, Vec3) with full box collision.
        baseTick();
        move();
    }

    public void baseTick() {
        // In Minecraft the level saves the old position and counts tickCount before tick(), and
        // baseTick handles fire, fluids and portals, none of which happen here.
        xOld = xo = getX();
        yOld = yo = getY();
        zOld = zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
    }

    /** Moves by the motion, landing on the top of solid ground; gravity and drag in the air. */
    protected void move() {
        Vec3 v = deltaMovement;
        // Checks only the block column under the new centre, so walls and box edges never stop it;
        // Minecraft collides the whole box.
        if (v.lengthSqr() < 1.0E-10 && onGround) return;
        double nx = getX() + v.x, ny = getY() + v.y, nz = getZ() + v.z;
        double floor = landing(nx, getY(), Math.min(getY(), ny), nz);
        onGround = !Double.isNaN(floor) && v.y <= 0;
        if (onGround) {
            ny = floor;
            v = new Vec3(v.x * 0.6, 0, v.z * 0.6);
        } else {
            v = new Vec3(v.x * 0.98, (v.y - gravity()) * 0.98, v.z * 0.98);
        }
        setPos(nx, ny, nz);
        deltaMovement = v;
    }

    protected double gravity() {
        // Every entity falls 0.08 per tick here; Minecraft's default is 0, with 0.08 for living
        // entities and 0.05 for arrows.
        return 0.08;
    }

    /** The highest collision top between the two heights in the column, or NaN. */
    private double landing(double x, double fromY, double toY, double z) {
        for (int y = (int) Math.floor(fromY); y >= (int) Math.floor(toY - 1.0E-3); y--) {
            BlockPos pos = BlockPos.containing(x, y, z);
            var shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (shape.isEmpty()) continue;
            double top = y + shape.max(net.minecraft.core.Direction.Axis.Y);
            if (top <= fromY + 1.0E-7 && top >= toY - 1.0E-3) return top;
        }
        return Double.NaN;
    }

    /**
     * How much of the movement the box can make before it runs into the level's block collision
     * shapes or the given shapes: up or down first, then along the longer horizontal axis, then the
     * other. The entity, when there is one, is the collision context.
     */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
        if (movement.lengthSqr() == 0) return movement;
        List<AABB> obstacles = new ArrayList<>();
        for (VoxelShape shape : shapes) obstacles.addAll(shape.toAabbs());
        AABB swept = box.expandTowards(movement).inflate(1.0E-7);
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(swept.minX, swept.minY, swept.minZ),
                BlockPos.containing(swept.maxX, swept.maxY, swept.maxZ)))
            for (AABB part : level.getBlockState(pos).getCollisionShape(level, pos, context).toAabbs()) obstacles.add(part.move(pos));
        double dy = collideAlong(Direction.Axis.Y, box, obstacles, movement.y);
        box = box.move(0, dy, 0);
        boolean zFirst = Math.abs(movement.x) < Math.abs(movement.z);
        double dz = zFirst ? collideAlong(Direction.Axis.Z, box, obstacles, movement.z) : 0;
        box = box.move(0, 0, dz);
        double dx = collideAlong(Direction.Axis.X, box, obstacles, movement.x);
        box = box.move(dx, 0, 0);
        if (!zFirst) dz = collideAlong(Direction.Axis.Z, box, obstacles, movement.z);
        return new Vec3(dx, dy, dz);
    }

    /** The part of a move along one axis before the box meets an obstacle ahead that it overlaps on the other axes. */
    private static double collideAlong(Direction.Axis axis, AABB box, List<AABB> obstacles, double d) {
        if (d == 0) return 0;
        for (AABB o : obstacles) {
            boolean across = true;
            for (Direction.Axis other : Direction.Axis.values())
                if (other != axis) across &= other.choose(o.maxX, o.maxY, o.maxZ) > other.choose(box.minX, box.minY, box.minZ) + 1.0E-7
                        && other.choose(o.minX, o.minY, o.minZ) < other.choose(box.maxX, box.maxY, box.maxZ) - 1.0E-7;
            if (!across) continue;
            double boxMin = axis.choose(box.minX, box.minY, box.minZ), boxMax = axis.choose(box.maxX, box.maxY, box.maxZ);
            double min = axis.choose(o.minX, o.minY, o.minZ), max = axis.choose(o.maxX, o.maxY, o.maxZ);
            if (d > 0 && min >= boxMax - 1.0E-7) d = Math.max(0, Math.min(d, min - boxMax));
            else if (d < 0 && max <= boxMin + 1.0E-7) d = Math.min(0, Math.max(d, max - boxMin));
        }
        return d;
    }

    @Override
    public SubLevel sable$getTrackingSubLevel() {
        return trackingSubLevel;
    }

    @Override
    public void sable$setTrackingSubLevel(SubLevel subLevel) {
        trackingSubLevel = subLevel;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " at " + position + "]";
    }
}
