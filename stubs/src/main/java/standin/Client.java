// Stand-in host machinery: drives the client: joins it to the server, ticks it and draws its frames.
package standin;

import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.settings.KeyModifier;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import org.joml.Quaternionf;

/**
 * The client of the host: its level mirrors the blocks, block entities, entities, time and weather
 * of the server world its player is in, as the game's packets would keep it; payloads come through
 * the loopback connection.
 */
public final class Client {
    public final Minecraft minecraft;
    private ServerPlayer serverPlayer;
    /** The chunks the client holds, as ChunkPos longs. */
    private final Set<Long> chunks = new HashSet<>();
    private BufferedImage gui;
    private double mouseX = -1;
    private double mouseY = -1;

    public Client(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Joins the server as its player: a client level for the player's world and the local player. */
    public void join(ServerPlayer player, Loopback loopback) {
        serverPlayer = player;
        ServerLevel level = player.serverLevel();
        ClientLevel clientLevel = new ClientLevel(level.dimension(), level.blocks());
        LocalPlayer local = new LocalPlayer(clientLevel, player.getScoreboardName(), player.gameMode.getGameModeForPlayer(),
                player.getPermissionLevel());
        local.setId(player.getId());
        local.setUUID(player.getUUID());
        local.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        clientLevel.addFreshEntity(local);
        minecraft.join(new ClientPacketListener(loopback), clientLevel, local, level.getServer());
        mirror();
    }

    /** Leaves the world: the client level unloads. */
    public void leave() {
        if (minecraft.level != null) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(minecraft.level));
        minecraft.setScreen(null);
        minecraft.join(null, null, null, null);
        minecraft.particleEngine.setLevel(null);
        serverPlayer = null;
        chunks.clear();
    }

    /**
     * One client tick: payloads in, the world mirrored, the first-person hands, particles moved,
     * between ClientTickEvent.Pre and Post.
     */
    public void tick() {
        if (minecraft.level == null) return;
        Clock.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        minecraft.getConnection().tick();
        mirror();
        minecraft.gameRenderer.itemInHandRenderer.tick(minecraft.player);
        if (minecraft.screen == null) handleKeybinds();
        minecraft.particleEngine.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * Copies what the server's chunk and entity updates tell a client: the chunks it holds (one that
     * leaves the player's view unloads, with ChunkEvent.Unload, as the game's client chunk cache
     * does), positions, looks, health, held items, item use.
     */
    private void mirror() {
        ServerLevel level = serverPlayer.serverLevel();
        ClientLevel client = minecraft.level;
        client.follow(level);
        Set<Long> view = ServerLevel.view(serverPlayer);
        for (long chunk : chunks)
            if (!view.contains(chunk)) NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(client, new ChunkAccess(new ChunkPos(chunk))));
        chunks.retainAll(view);
        chunks.addAll(view);
        Set<Integer> seen = new HashSet<>();
        for (Entity e : level.getAllEntities()) {
            // An entity is copied while the player tracks its chunk, while the game's entity
            // tracker uses each type's tracking range, which is often shorter than the view
            // distance.
            if (e != serverPlayer && !level.isTracking(serverPlayer, new ChunkPos(e.blockPosition()))) continue;
            Entity c = e == serverPlayer ? minecraft.player : client.getEntity(e.getId());
            if (c == null) {
                c = e instanceof ServerPlayer other ? new RemotePlayer(client, other.getScoreboardName()) : e.getType().create(client);
                if (c == null) continue;
                c.setId(e.getId());
                c.setUUID(e.getUUID());
                c.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
                client.addFreshEntity(c);
            }
            seen.add(c.getId());
            copy(e, c);
        }
        for (Entity c : client.getAllEntities()) if (!seen.contains(c.getId())) client.removeEntity(c);
        if (ModList.get().isLoaded("sable")) subLevels(level, client);
        blockEntities(level, client);
    }

    /**
     * Copies what Sable's sync tells a client: each body the player tracks, with its plot, blocks
     * and pose (the last one kept for drawing between ticks). A body no longer tracked leaves,
     * removed if the server removed it.
     */
    private void subLevels(ServerLevel level, ClientLevel client) {
        ServerSubLevelContainer server = SubLevelContainer.getContainer(level);
        SubLevelContainer mirror = SubLevelContainer.getContainer(client);
        Set<UUID> tracked = new HashSet<>();
        for (SubLevel body : server.getAllSubLevels())
            if (((ServerSubLevel) body).getTrackingPlayers().contains(serverPlayer.getUUID())) tracked.add(body.getUniqueId());
        for (SubLevel c : mirror.getAllSubLevels())
            if (!tracked.contains(c.getUniqueId())) mirror.removeSubLevel(c,
                    server.getSubLevel(c.getUniqueId()) == null ? SubLevelRemovalReason.REMOVED : SubLevelRemovalReason.UNLOADED);
        for (UUID id : tracked) {
            SubLevel body = server.getSubLevel(id), c = mirror.getSubLevel(id);
            if (c == null) mirror.add(c = new ClientSubLevel(client, id, new LevelPlot(body.getPlot().getOrigin()), body.logicalPose()));
            c.lastPose().set(c.logicalPose());
            c.logicalPose().set(body.logicalPose());
            for (BlockPos pos : List.copyOf(c.getPlot().getBlocks())) if (!body.getPlot().getBlocks().contains(pos)) c.getPlot().removeBlock(pos);
            for (BlockPos pos : body.getPlot().getBlocks()) c.getPlot().addBlock(pos);
        }
    }

    /**
     * Copies what the game's chunk and block entity updates tell a client: each block entity in a
     * chunk the player tracks, or in the plot of a body the client mirrors, made by its type and
     * loaded from its update tag (so not its persistent data). A copy whose original is gone leaves.
     */
    private void blockEntities(ServerLevel level, ClientLevel client) {
        SubLevelContainer mirror = ModList.get().isLoaded("sable") ? SubLevelContainer.getContainer(client) : null;
        Set<BlockPos> seen = new HashSet<>();
        for (BlockEntity be : level.blockEntities()) {
            ChunkPos chunk = new ChunkPos(be.getBlockPos());
            if (!level.isTracking(serverPlayer, chunk) && (mirror == null || mirror.getPlot(chunk) == null)) continue;
            BlockEntity c = client.getBlockEntity(be.getBlockPos());
            boolean fresh = c == null || c.getType() != be.getType();
            if (fresh && (c = be.getType().create(be.getBlockPos(), be.getBlockState())) == null) continue;
            // The update tag is loaded into every copy on every tick, so changes made to a copy on
            // the client are overwritten, while the game sends block entity data when a chunk
            // loads and when the server marks a block for update.
            c.handleUpdateTag(be.getUpdateTag());
            if (fresh) client.setBlockEntity(c);
            seen.add(be.getBlockPos());
        }
        for (BlockEntity c : client.blockEntities()) if (!seen.contains(c.getBlockPos())) client.removeBlockEntity(c.getBlockPos());
    }

    private static void copy(Entity from, Entity to) {
        to.baseTick();
        to.setPos(from.position());
        to.setYRot(from.getYRot());
        to.setXRot(from.getXRot());
        to.setDeltaMovement(from.getDeltaMovement());
        to.setOnGround(from.onGround());
        to.setShiftKeyDown(from.isShiftKeyDown());
        to.setInvisible(from.isInvisible());
        to.tickCount = from.tickCount;
        if (!(from instanceof LivingEntity f) || !(to instanceof LivingEntity t)) return;
        t.yBodyRot = f.yBodyRot;
        t.yHeadRot = f.yHeadRot;
        t.deathTime = f.deathTime;
        t.swinging = f.swinging;
        t.setHealth(f.getHealth());
        t.setArrowCount(f.getArrowCount());
        for (EquipmentSlot slot : EquipmentSlot.values())
            if (!ItemStack.matches(t.getItemBySlot(slot), f.getItemBySlot(slot))) t.setItemSlot(slot, f.getItemBySlot(slot).copy());
        if (f.isUsingItem() && !t.isUsingItem()) t.startUsingItem(f.getUsedItemHand());
        else if (!f.isUsingItem() && t.isUsingItem()) t.stopUsingItem();
    }

    /**
     * Draws a frame: the world stage by stage (entities before AFTER_ENTITIES, block entities before
     * AFTER_BLOCK_ENTITIES, particles before AFTER_PARTICLES), each stage ending its batches into
     * {@link Draws}; then the first-person hand; then the GUI into an image, which is returned.
     */
    public BufferedImage frame(float partialTick) {
        Camera camera = minecraft.gameRenderer.getMainCamera();
        camera.setup(minecraft.player, partialTick);
        Frustum frustum = new Frustum(camera.getPosition(), new Vec3(camera.getLookVector()));
        // The same partial tick comes back whether or not a frozen game is ignored, unlike the
        // game's tracker, which can give a different value for each.
        DeltaTracker delta = ignoreFrozen -> partialTick;
        PoseStack pose = new PoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // Only entities, block entities and particles are drawn, and no terrain or sky at any
        // stage, though the game's level renderer draws those too.
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) entities(camera, partialTick, pose, buffers);
            if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) blockEntities(camera, partialTick, pose, buffers);
            if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) minecraft.particleEngine.render(camera, partialTick, buffers);
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, delta, camera, frustum));
            buffers.endBatch();
        }
        hand(pose, buffers);
        gui = new BufferedImage(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        GuiGraphics graphics = new GuiGraphics(minecraft, gui);
        if (!minecraft.options.hideGui) NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, delta));
        if (minecraft.screen != null) minecraft.screen.render(graphics, (int) mouseX, (int) mouseY, partialTick);
        graphics.flush();
        return gui;
    }

    private void entities(Camera camera, float partialTick, PoseStack pose, MultiBufferSource.BufferSource buffers) {
        Vec3 eye = camera.getPosition();
        List<Entity> all = minecraft.level.getAllEntities();
        for (Entity e : all) {
            if (e == minecraft.player) continue;
            Vec3 at = e.getPosition(partialTick);
            int light = LevelRenderer.getLightColor(minecraft.level, BlockPos.containing(at.add(0, e.getEyeHeight(), 0)));
            minecraft.getEntityRenderDispatcher().render(e, at.x - eye.x, at.y - eye.y, at.z - eye.z, e.getViewYRot(partialTick),
                    partialTick, pose, buffers, light);
        }
    }

    /** Hands each block entity to its renderer, the pose at its block, placed by the pose of the body whose plot holds it. */
    private void blockEntities(Camera camera, float partialTick, PoseStack pose, MultiBufferSource.BufferSource buffers) {
        Vec3 eye = camera.getPosition();
        boolean sable = ModList.get().isLoaded("sable");
        for (BlockEntity be : minecraft.level.blockEntities()) {
            BlockPos pos = be.getBlockPos();
            pose.pushPose();
            if (sable && Sable.HELPER.getContaining(minecraft.level, pos) instanceof ClientSubLevel body) {
                Pose3dc at = body.renderPose(partialTick);
                pose.translate(at.position().x() - eye.x, at.position().y() - eye.y, at.position().z() - eye.z);
                pose.mulPose(new Quaternionf(at.orientation()));
                pose.translate(pos.getX() - at.rotationPoint().x(), pos.getY() - at.rotationPoint().y(), pos.getZ() - at.rotationPoint().z());
            } else pose.translate(pos.getX() - eye.x, pos.getY() - eye.y, pos.getZ() - eye.z);
            minecraft.getBlockEntityRenderDispatcher().render(be, partialTick, pose, buffers);
            pose.popPose();
        }
    }

    /** The main hand in first person: an empty hand draws the arm, unless a listener takes it over. */
    private void hand(PoseStack pose, MultiBufferSource.BufferSource buffers) {
        LocalPlayer player = minecraft.player;
        ItemStack held = player.getMainHandItem();
        // Only the main hand is drawn, and only when it is empty, while the game also draws held
        // items and the off hand and fires RenderHandEvent for each hand.
        if (NeoForge.EVENT_BUS.post(new RenderHandEvent(InteractionHand.MAIN_HAND, held)).isCanceled() || !held.isEmpty()) return;
        int light = LevelRenderer.getLightColor(minecraft.level, BlockPos.containing(player.getEyePosition()));
        var arm = player.getMainArm();
        if (NeoForge.EVENT_BUS.post(new RenderArmEvent(pose, buffers, light, player, arm)).isCanceled()) {
            buffers.endBatch();
            return;
        }
        if (minecraft.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer) {
            if (arm == net.minecraft.world.entity.HumanoidArm.RIGHT) renderer.renderRightHand(pose, buffers, light, player);
            else renderer.renderLeftHand(pose, buffers, light, player);
        }
        buffers.endBatch();
    }

    /**
     * A key goes down: an open screen gets it; otherwise the key mappings bound to it (with the
     * modifier held) are pressed and clicked.
     */
    public void pressKey(int key, KeyModifier held) {
        if (minecraft.screen != null) {
            // The screen gets scan code 0 and no modifier flags, whatever modifier is held, while
            // the game passes the real ones.
            minecraft.screen.keyPressed(key, 0, 0);
            return;
        }
        InputConstants.Key k = InputConstants.Type.KEYSYM.getOrCreate(key);
        KeyMapping.click(k, held);
        KeyMapping.set(k, held, true);
    }

    public void releaseKey(int key) {
        KeyMapping.set(InputConstants.Type.KEYSYM.getOrCreate(key), KeyModifier.NONE, false);
    }

    /** The mouse in the open screen, in GUI pixels. */
    public boolean click(double x, double y, int button) {
        mouseX = x;
        mouseY = y;
        return minecraft.screen != null && minecraft.screen.mouseClicked(x, y, button);
    }

    public boolean release(double x, double y, int button) {
        mouseX = x;
        mouseY = y;
        return minecraft.screen != null && minecraft.screen.mouseReleased(x, y, button);
    }

    public boolean drag(double x, double y, int button) {
        double dx = x - mouseX, dy = y - mouseY;
        mouseX = x;
        mouseY = y;
        return minecraft.screen != null && minecraft.screen.mouseDragged(x, y, button, dx, dy);
    }

    public void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    /** The wheel turns: the open screen gets it, or else NeoForge's MouseScrollingEvent, then the hotbar. */
    public void scroll(double delta) {
        // In game only the event is posted and the selected hotbar slot never changes, while the
        // game scrolls it when the event is not canceled.
        if (minecraft.screen != null) minecraft.screen.mouseScrolled(mouseX, mouseY, 0, delta);
        else NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0, delta));
    }

    /** A mouse button goes down in game: the key mapping bound to it is pressed and clicked. */
    public void pressMouse(int button) {
        InputConstants.Key k = InputConstants.Type.MOUSE.getOrCreate(button);
        KeyMapping.click(k, KeyModifier.NONE);
        KeyMapping.set(k, KeyModifier.NONE, true);
    }

    public void releaseMouse(int button) {
        KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), KeyModifier.NONE, false);
    }

    /** As the game does each tick: clicks of attack and use act, and letting go of use stops using the item. */
    private void handleKeybinds() {
        // Only attack and use clicks are handled, and holding attack does not keep breaking a
        // block; hotbar, inventory and drop keys do nothing here, unlike in the game.
        var options = minecraft.options;
        while (options.keyAttack.consumeClick()) startAttack();
        while (options.keyUse.consumeClick()) startUseItem();
        if (minecraft.player.isUsingItem() && !options.keyUse.isDown()) minecraft.gameMode.releaseUsingItem(minecraft.player);
    }

    private void startAttack() {
        var event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, minecraft.options.keyAttack, InteractionHand.MAIN_HAND));
        if (!event.isCanceled()) {
            HitResult hit = pick();
            if (hit instanceof EntityHitResult e) minecraft.gameMode.attack(minecraft.player, e.getEntity());
            else if (hit instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK)
                minecraft.gameMode.startDestroyBlock(minecraft.player, b.getBlockPos(), b.getDirection());
        }
        if (event.shouldSwingHand()) minecraft.gameMode.swing(minecraft.player, InteractionHand.MAIN_HAND);
    }

    private void startUseItem() {
        for (InteractionHand hand : InteractionHand.values()) {
            var event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, minecraft.options.keyUse, hand));
            if (event.isCanceled()) {
                if (event.shouldSwingHand()) minecraft.gameMode.swing(minecraft.player, hand);
                return;
            }
            // Entity hits are passed over, while the game first tries to interact with the entity
            // under the crosshair before it uses the item.
            if (pick() instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK) {
                InteractionResult result = minecraft.gameMode.useItemOn(minecraft.player, hand, b);
                if (result.consumesAction()) {
                    if (result.shouldSwing() && event.shouldSwingHand()) minecraft.gameMode.swing(minecraft.player, hand);
                    return;
                }
                if (result == InteractionResult.FAIL) return;
            }
            if (minecraft.player.getItemInHand(hand).isEmpty()) continue;
            InteractionResult result = minecraft.gameMode.useItem(minecraft.player, hand);
            if (result.consumesAction()) {
                if (result.shouldSwing() && event.shouldSwingHand()) minecraft.gameMode.swing(minecraft.player, hand);
                return;
            }
        }
    }

    /** What the crosshair is on: the nearest entity within 3 blocks (5 in creative) or block within 4.5 (5). */
    public HitResult pick() {
        LocalPlayer player = minecraft.player;
        double blockReach = player.isCreative() ? 5 : 4.5, entityReach = player.isCreative() ? 5 : 3;
        Vec3 eye = player.getEyePosition(), look = player.getLookAngle();
        HitResult block = minecraft.level.clip(new ClipContext(eye, eye.add(look.scale(blockReach)), ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        double nearest = block.getType() == HitResult.Type.MISS ? entityReach * entityReach
                : Math.min(entityReach * entityReach, eye.distanceToSqr(block.getLocation()));
        HitResult hit = block;
        Vec3 end = eye.add(look.scale(entityReach));
        // Only living entities can be hit, so boats, minecarts and item frames are never picked,
        // while the game picks any entity that is pickable and not a spectator.
        for (Entity e : minecraft.level.getEntities(player, new net.minecraft.world.phys.AABB(eye, end).inflate(1), x -> x instanceof LivingEntity)) {
            var at = e.getBoundingBox().clip(eye, end);
            if (at.isPresent() && eye.distanceToSqr(at.get()) < nearest) {
                nearest = eye.distanceToSqr(at.get());
                hit = new EntityHitResult(e, at.get());
            }
        }
        return hit;
    }

    /** The GUI image of the last frame. */
    public BufferedImage gui() {
        return gui;
    }
}
