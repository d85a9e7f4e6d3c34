// Stand-in for Minecraft's Level: a flat world of blocks, fluids, entities, time and rain, not the real class.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Stone below y=64 and air above, unless a block was set; chunks within 32 of the origin are
 * loaded; build height -64 to 320.
 */
public abstract class Level implements BlockAndTintGetter {
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("the_nether");
    public static final int LOADED_CHUNK_RADIUS = 32;
    public final boolean isClientSide;
    /** Seeded from the dimension's name, so the host's worlds play out the same each run. */
    public final RandomSource random;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, Map<BlockPos, BlockState> blocks) {
        this.dimension = dimension;
        // Minecraft's Level creates its random without a seed.
        this.random = RandomSource.create(dimension.location().hashCode());
        this.isClientSide = clientSide;
        this.blocks = blocks;
    }

    private static ResourceKey<Level> dimensionKey(String name) {
        return ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")),
                ResourceLocation.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** The time of day: 0 is sunrise, 6000 noon, 18000 midnight. */
    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    public int getMinBuildHeight() {
        // These limits are fixed for every dimension, even NETHER. Minecraft takes them from the
        // dimension type, which gives the Nether 0 to 256.
        return -64;
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }

    public boolean hasChunkAt(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX() >> 4) <= LOADED_CHUNK_RADIUS
                && Math.abs(pos.getZ() >> 4) <= LOADED_CHUNK_RADIUS;
    }

    /** The shared map of blocks set in this world, for a client level that mirrors it. */
    public Map<BlockPos, BlockState> blocks() {
        return blocks;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Gives plain air above and below the world, where Minecraft gives void air.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        BlockState set = blocks.get(pos);
        if (set != null) return set;
        return pos.getY() < 64 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Sets a block; on the server, NeoForge's NeighborNotifyEvent tells listeners around it. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        blocks.put(pos.immutable(), state);
        BlockEntity be = blockEntities.get(pos);
        if (be != null && old.getBlock() != state.getBlock()) removeBlockEntity(pos);
        // The flags are never read, so every server-side change posts this event. Minecraft sends
        // neighbour updates only when flag bit 1 is set, and DoorBlock's 10 lacks that bit.
        if (!isClientSide) NeoForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this, pos.immutable(), state));
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity be) {
        be.setLevel(this);
        blockEntities.put(be.getBlockPos(), be);
        be.onLoad();
    }

    /** The block entities placed in this world, for a client level that mirrors them. */
    public List<BlockEntity> blockEntities() {
        return List.copyOf(blockEntities.values());
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    public boolean isRaining() {
        return raining;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    /** Raining, and nothing that stops rain above the position. */
    public boolean isRainingAt(BlockPos pos) {
        // Has no biome or heightmap check, while Minecraft also needs the biome to have rain at
        // that height.
        return raining && canSeeSky(pos);
    }

    @Override
    public boolean canSeeSky(BlockPos pos) {
        for (int y = getMaxBuildHeight() - 1; y >= pos.getY(); y--) {
            BlockPos above = new BlockPos(pos.getX(), y, pos.getZ());
            BlockState state = getBlockState(above);
            if (!state.getCollisionShape(this, above).isEmpty() || !state.getFluidState().isEmpty()) return false;
        }
        return true;
    }

    /** Adds the entity to this world; false when one with its id is already here. */
    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        return entities.putIfAbsent(entity.getId(), entity) == null;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getId());
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public List<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    public abstract List<? extends Player> players();

    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values())
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values())
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }

    /** A game event at a position, handed to NeoForge's VanillaGameEvent listeners. */
    public void gameEvent(Holder<GameEvent> event, Vec3 position, GameEvent.Context context) {
        // Client levels post this too. In NeoForge only the server level posts VanillaGameEvent,
        // and it also passes the event on to game event listeners.
        NeoForge.EVENT_BUS.post(new VanillaGameEvent(this, event, position, context));
    }

    public void gameEvent(Entity cause, Holder<GameEvent> event, BlockPos pos) {
        gameEvent(event, Vec3.atCenterOf(pos), GameEvent.Context.of(cause));
    }

    /** One tick of this world's clock and its entities. */
    protected void tickEntities() {
        for (Entity e : List.copyOf(entities.values())) {
            if (e.isRemoved()) {
                entities.remove(e.getId());
                continue;
            }
            tickEntity(e);
        }
    }

    protected abstract void tickEntity(Entity entity);
}
