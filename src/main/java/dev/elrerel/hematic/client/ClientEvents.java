/*
 * Hooks the blood client into NeoForge events. Game-bus handlers tick ClientBlood and the toggle
 * key, draw the diagnostics panel, pass level rendering to BloodRenderer, drop blood data when a
 * client chunk or level unloads, and redraw the first-person arm with its coat. The nested
 * ModEvents class runs on the mod bus: at setup it installs ClientBlood and other client classes
 * as the network receivers, and it also registers the key, the brush model, tint and renderer, the
 * liquid shader, a reload listener and a BloodLayer per living renderer.
 */
package dev.elrerel.hematic.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import dev.elrerel.hematic.BloodNetwork;
import dev.elrerel.hematic.BrushItem;
import dev.elrerel.hematic.Hematic;
import dev.elrerel.hematic.HematicConfig;
import dev.elrerel.hematic.compat.SableCompatibility;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "hematic", value = Dist.CLIENT)
public final class ClientEvents {
    /**
     * Defaults to H, with Alt added when SableCompatibility is loaded.
     */
    private static final KeyMapping TOGGLE = new KeyMapping("key.hematic.toggle", KeyConflictContext.IN_GAME,
            SableCompatibility.LOADED ? KeyModifier.ALT : KeyModifier.NONE,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, "key.categories.hematic");
    /**
     * Set while the regular arm is drawn so any nested RenderArmEvent returns at once instead of
     * recursing.
     */
    private static boolean drawingArm;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        SableClientKeys.tick(TOGGLE);
        ClientBlood.tick();
        // Every queued press is consumed, so two presses in one tick toggle twice and end where
        // they started; presses that fail safe() are discarded.
        while (TOGGLE.consumeClick()) {
            if (!SableClientKeys.safe(TOGGLE)) continue;
            ClientBlood.visible = !ClientBlood.visible;
            if (Minecraft.getInstance().player != null)
                Minecraft.getInstance().player.displayClientMessage(Component.translatable(ClientBlood.visible
                                ? "message.hematic.visible" : "message.hematic.hidden"), true);
        }
    }

    @SubscribeEvent
    public static void diagnostics(RenderGuiEvent.Post event) {
        var minecraft = Minecraft.getInstance();
        if (!HematicConfig.DIAGNOSTICS.get() || minecraft.level == null || minecraft.options.hideGui) return;
        var g = event.getGuiGraphics();
        // The panel sits 43 pixels above the bottom of the screen, and its fill spans both text
        // lines, which are 13 pixels apart.
        int y = g.guiHeight() - 43;
        g.fill(5, y - 4, 278, y + 29, 0xC0101520);
        g.drawString(minecraft.font, "HEMATIC / " + ClientBlood.FILMS.size() + " surfaces / "
                + ClientBlood.DROPS.size() + " drops", 10, y, 0xFFD5B6C6, false);
        g.drawString(minecraft.font, String.format(Locale.ROOT, "Atlas: %.1f MiB | upload %.2f ms | %d updated",
                BloodAtlas.memoryMiB(), BloodAtlas.lastUploadMillis, BloodAtlas.lastUpdated), 10, y + 13, 0xFF899DB8, false);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) { BloodRenderer.render(e); }
    @SubscribeEvent
    public static void chunkUnload(ChunkEvent.Unload e) {
        // The packed ChunkPos long is compared against SurfaceKey.chunk() in removeChunk.
        if (e.getLevel().isClientSide()) ClientBlood.removeChunk(e.getChunk().getPos().toLong());
    }
    @SubscribeEvent
    public static void unload(LevelEvent.Unload e) {
        if (e.getLevel().isClientSide()) ClientBlood.clear();
    }

    @SubscribeEvent
    public static void arm(RenderArmEvent event) {
        // Skipped while already drawing, when blood or coatings are off, or for invisible players.
        if (drawingArm || !ClientBlood.visible || !HematicConfig.VISIBLE.get()
                || !HematicConfig.COATINGS.get() || event.getPlayer().isInvisible()) return;
        byte[] stains = ClientBlood.regions(event.getPlayer());
        if (stains == null || BloodLayer.empty(stains)) return;
        var dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        var renderer = dispatcher.getRenderer(event.getPlayer());
        if (!(renderer instanceof PlayerRenderer playerRenderer)) return;
        // Draw the regular arm here instead, then overlay the blood coat on the same model parts.
        event.setCanceled(true);
        drawingArm = true;
        try {
            if (event.getArm() == HumanoidArm.RIGHT)
                playerRenderer.renderRightHand(event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(), event.getPlayer());
            else
                playerRenderer.renderLeftHand(event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(), event.getPlayer());
        } finally { drawingArm = false; }
        BloodMaterials.Material material = BloodMaterials.coat(event.getPlayer().getUUID(), stains,
                true, CoatMasks.body(event.getPlayer(), event.getPlayer().getSkin().texture()));
        var model = playerRenderer.getModel();
        ModelPart arm = event.getArm() == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        ModelPart sleeve = event.getArm() == HumanoidArm.RIGHT ? model.rightSleeve : model.leftSleeve;
        var pose = event.getPoseStack();
        pose.pushPose();
        // Scaling by 1.003 draws the coat just outside the arm and sleeve surfaces instead of
        // exactly on them.
        pose.scale(1.003F, 1.003F, 1.003F);
        var out = event.getMultiBufferSource().getBuffer(RenderType.entityCutoutNoCull(material.baseId));
        arm.render(pose, out, event.getPackedLight(), OverlayTexture.NO_OVERLAY);
        sleeve.render(pose, out, event.getPackedLight(), OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    @EventBusSubscriber(modid = "hematic", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModEvents {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // The receiver and hook assignments are queued with enqueueWork instead of running
            // directly in the setup event.
            event.enqueueWork(() -> {
                BloodNetwork.filmReceiver = ClientBlood::receive;
                BloodNetwork.dropReceiver = ClientBlood::receive;
                BloodNetwork.coatReceiver = ClientBlood::receive;
                BloodNetwork.dissolveReceiver = ClientBlood::receive;
                BloodNetwork.goreReceiver = GoreClient::receive;
                BloodNetwork.ragdollReceiver = ClientBlood::receive;
                Hematic.openToolMenu = ToolgunClient::open;
                // Setup fails if the container for this mod id cannot be found.
                ModList.get().getModContainerById("hematic").orElseThrow().registerExtensionPoint(
                        IConfigScreenFactory.class, (IConfigScreenFactory) (container, parent) -> new GraphicsScreen(parent));
            });
        }
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent event) { event.register(TOGGLE); }
        @SubscribeEvent
        public static void brushModel(ModelEvent.RegisterAdditional e) {
            e.register(BrushItemRenderer.BODY);
        }
        @SubscribeEvent
        public static void brushTint(RegisterColorHandlersEvent.Item e) {
            // Only tint index 0 gets the brush tint, and only when item stains are enabled; other
            // layers stay white.
            e.register((stack, index) -> index == 0 && HematicConfig.ITEM_STAINS.get()
                    ? BrushItem.tint(stack) : 0xFFFFFFFF, Hematic.BRUSH.get());
        }
        @SubscribeEvent
        public static void brushRenderer(RegisterClientExtensionsEvent e) {
            e.registerItem(new IClientItemExtensions() {
                private BrushItemRenderer renderer;
                public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                    // The renderer is built on first request and reused afterwards.
                    if (renderer == null) renderer = new BrushItemRenderer();
                    return renderer;
                }
            }, Hematic.BRUSH.get());
        }
        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) throws IOException {
            // The loaded shader reaches BloodRenderTypes.shader through the callback, not by
            // return value.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    Hematic.id("liquid"), DefaultVertexFormat.NEW_ENTITY), s -> BloodRenderTypes.shader = s);
        }
        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // Cached materials depend on loaded resources, so drop them on reload.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> BloodMaterials.clear());
        }
        @SubscribeEvent
        public static void layers(EntityRenderersEvent.AddLayers event) {
            // An identity set means a renderer shared by several entity types or skins gets only
            // one BloodLayer.
            Set<EntityRenderer<?>> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            for (var type : event.getEntityTypes()) {
                var renderer = event.getRenderer(type);
                if (renderer instanceof LivingEntityRenderer living && seen.add(renderer))
                    living.addLayer(new BloodLayer<>(living, event.getEntityModels()));
            }
            for (var skin : event.getSkins()) {
                var renderer = event.getSkin(skin);
                if (renderer instanceof LivingEntityRenderer living && seen.add(renderer))
                    living.addLayer(new BloodLayer<>(living, event.getEntityModels()));
            }
        }
    }
}
