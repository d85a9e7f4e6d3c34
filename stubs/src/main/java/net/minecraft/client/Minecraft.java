// Stand-in for Minecraft's Minecraft: the client singleton with its level, player, options, screen and managers.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * One client: the host makes it, joins it to its integrated server and drives its ticks and
 * frames (standin.Client). The GUI is {@link #GUI_WIDTH} × {@link #GUI_HEIGHT} pixels.
 */
public class Minecraft {
    /**
     * In this stub the GUI size is fixed. Vanilla derives it from the window size and the GUI
     * scale option.
     */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    private static Minecraft instance;
    public ClientLevel level;
    public LocalPlayer player;
    public final Options options = new Options();
    public final Font font = new Font();
    public Screen screen;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode(this);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final SoundManager soundManager = new SoundManager();
    private final ResourceManager resourceManager = new standin.ClasspathResources();
    private final TextureManager textureManager = new TextureManager(resourceManager);
    private final TextureAtlas blockAtlas = new TextureAtlas(InventoryMenu.BLOCK_ATLAS);
    private final ModelManager modelManager = new ModelManager(textureManager);
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(entityModels);
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final ItemColors itemColors = new ItemColors();
    /** NeoForge's client item extensions, by item. */
    public final Map<Item, IClientItemExtensions> itemExtensions = new HashMap<>();
    /** The resource reload listeners, as RegisterClientReloadListenersEvent collects them. */
    public final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager, itemColors, itemExtensions);
    private ClientPacketListener connection;
    private MinecraftServer singleplayerServer;

    public Minecraft() {
        instance = this;
        textureManager.register(InventoryMenu.BLOCK_ATLAS, blockAtlas);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Closes the open screen and opens another, sized to the window; null returns to the game. */
    public void setScreen(Screen next) {
        // Unlike vanilla, a null argument here always returns to the game. Vanilla opens the title
        // screen when there is no level, or the death screen when the player is dead. Every screen
        // is also initialised at the fixed GUI size.
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    /** Reloads the resources (F3+T): each reload listener runs again. */
    public CompletableFuture<Void> reloadResourcePacks() {
        // In this stub each listener runs synchronously on the calling thread, and the future is
        // already completed when it is returned. Vanilla reloads asynchronously and completes the
        // future only when the reload finishes.
        for (PreparableReloadListener listener : reloadListeners) listener.reload(resourceManager);
        return CompletableFuture.completedFuture(null);
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return modelManager.getAtlas(atlas)::getSprite;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public ItemColors getItemColors() {
        return itemColors;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Joins the client to a server: its connection, its level and its player. */
    public void join(ClientPacketListener connection, ClientLevel level, LocalPlayer player, MinecraftServer server) {
        this.connection = connection;
        this.level = level;
        this.player = player;
        this.singleplayerServer = server;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }
}
