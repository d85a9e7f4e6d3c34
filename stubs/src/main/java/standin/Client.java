// Stand-in host machinery: drives the client: joins it to the server, ticks it and draws its frames.
package standin;

import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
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
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.settings.KeyModifier;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * The client of the host: its level mirrors the blocks, entities, time and weather of the server
 * world its player is in, as the game's packets would keep it; payloads come through the
 * loopback connection.
 */
public final class Client {
    public final Minecraft minecraft;
    private ServerPlayer serverPlayer;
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
    }

    /** One client tick: payloads in, the world mirrored, particles moved, between ClientTickEvent.Pre and Post. */
    public void tick() {
        if (minecraft.level == null) return;
        Clock.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        minecraft.getConnection().tick();
        mirror();
        minecraft.particleEngine.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Copies what the server's entity updates tell a client: positions, looks, health, held items, item use. */
    private void mirror() {
        ServerLevel level = serverPlayer.serverLevel();
        ClientLevel client = minecraft.level;
        client.follow(level);
        Set<Integer> seen = new HashSet<>();
        for (Entity e : level.getAllEntities()) {
            if (e != serverPlayer && !level.isTracking(serverPlayer, new ChunkPos(e.blockPosition()))) continue;
            Entity c = e == serverPlayer ? minecraft.player : client.getEntity(e.getId());
            if (c == null) {
                c = e.getType().create(client);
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
        t.setHealth(f.getHealth());
        t.setArrowCount(f.getArrowCount());
        for (EquipmentSlot slot : EquipmentSlot.values())
            if (!ItemStack.matches(t.getItemBySlot(slot), f.getItemBySlot(slot))) t.setItemSlot(slot, f.getItemBySlot(slot).copy());
        if (f.isUsingItem() && !t.isUsingItem()) t.startUsingItem(f.getUsedItemHand());
        else if (!f.isUsingItem() && t.isUsingItem()) t.stopUsingItem();
    }

    /**
     * Draws a frame: the world stage by stage (entities before AFTER_ENTITIES, particles before
     * AFTER_PARTICLES), each stage ending its batches into {@link Draws}; then the first-person
     * hand; then the GUI into an image, which is returned.
     */
    public BufferedImage frame(float partialTick) {
        Camera camera = minecraft.gameRenderer.getMainCamera();
        camera.setup(minecraft.player, partialTick);
        Frustum frustum = new Frustum(camera.getPosition(), new Vec3(camera.getLookVector()));
        DeltaTracker delta = ignoreFrozen -> partialTick;
        PoseStack pose = new PoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) entities(camera, partialTick, pose, buffers);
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

    /** The main hand in first person: an empty hand draws the arm, unless a listener takes it over. */
    private void hand(PoseStack pose, MultiBufferSource.BufferSource buffers) {
        LocalPlayer player = minecraft.player;
        ItemStack held = player.getMainHandItem();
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
        if (minecraft.screen != null) minecraft.screen.mouseScrolled(mouseX, mouseY, 0, delta);
        else NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0, delta));
    }

    /** The GUI image of the last frame. */
    public BufferedImage gui() {
        return gui;
    }
}
