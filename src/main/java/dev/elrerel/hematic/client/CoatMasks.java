/*
 * Turns entity textures into small coverage masks and caches them on the client. body builds the
 * ordered texture list for an entity: skin, then villager type, profession and level badge. of
 * looks that list up in MASKS and, on a miss, takes each texture's mask from LAYERS, loading it
 * through load and sample, then merges the masks with CoatCoverage.union. Both caches are
 * access-ordered maps shared by all calls and trimmed to 256 entries each, so the least recently
 * used entries are dropped first; clear empties both.
 */
package dev.elrerel.hematic.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import dev.elrerel.hematic.core.CoatCoverage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.HttpTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerDataHolder;
import net.minecraft.world.entity.npc.VillagerProfession;

/** Client cache: layer texture -> tiny body coverage, unions, layer stacks. */
public final class CoatMasks {

    private static final int MAX = 256;
    private static final int MAX_SIDE = 2048;
    /**
     * The third constructor argument true makes iteration follow access order, which trim relies
     * on to evict the least recently used entry.
     */
    private static final Map<ResourceLocation, byte[]> LAYERS =
            new LinkedHashMap<>(32, .75f, true);
    private static final Map<List<ResourceLocation>, byte[]> MASKS =
            new LinkedHashMap<>(32, .75f, true);
    /**
     * Shared fallback that every failure path in load returns, the same array each time.
     */
    private static final byte[] EMPTY = new byte[4096];

    /** Body skin plus the reported villager layers, in paint order. */
    public static byte[] body(LivingEntity blooded, ResourceLocation skin) {
        // The list order is the paint order and is also part of the MASKS key, so the same layers
        // in another order are cached separately.
        List<ResourceLocation> layers = new ArrayList<>();
        layers.add(skin);
        if (blooded instanceof VillagerDataHolder holder) {
            VillagerData data = holder.getVillagerData();
            String folder = blooded instanceof ZombieVillager ? "zombie_villager" : "villager";
            layers.add(villager(folder, "type", BuiltInRegistries.VILLAGER_TYPE.getKey(data.getType())));
            // Babies and villagers without a profession get only the type layer; nitwits get the
            // profession layer but no level badge.
            if (!blooded.isBaby() && data.getProfession() != VillagerProfession.NONE) {
                layers.add(villager(folder, "profession", BuiltInRegistries.VILLAGER_PROFESSION.getKey(data.getProfession())));
                if (data.getProfession() != VillagerProfession.NITWIT) {
                    String[] levels = {"stone", "iron", "gold", "emerald", "diamond"};
                    // The level picks a badge by clamped index: level 1 gives stone, level 5
                    // diamond, and levels 0 or 7 clamp to stone or diamond.
                    layers.add(ResourceLocation.withDefaultNamespace("textures/entity/" + folder
                            + "/profession_level/" + levels[Math.clamp(data.getLevel() - 1, 0, 4)] + ".png"));
                }
            }
        }
        return of(layers);
    }

    private static ResourceLocation villager(String folder, String category, ResourceLocation name) {
        // Keeps the namespace and rewrites the path, so minecraft:plains with folder villager and
        // category type becomes textures/entity/villager/type/plains.png.
        return name.withPath(p -> "textures/entity/" + folder + "/" + category + "/" + p + ".png");
    }

    /** Cached union of the sampled layers. */
    public static byte[] of(List<ResourceLocation> layers) {
        List<ResourceLocation> key = List.copyOf(layers);
        byte[] mask = MASKS.get(key);
        if (mask == null) {
            List<byte[]> parts = new ArrayList<>();
            // A layer's mask is reused in every combination it appears in; only layers missing
            // from LAYERS are loaded.
            for (ResourceLocation layer : key) parts.add(LAYERS.computeIfAbsent(layer, CoatMasks::load));
            mask = CoatCoverage.union(parts);
            MASKS.put(key, mask);
            // Trimming happens only after a miss, because a hit never grows either map.
            trim(MASKS);
            trim(LAYERS);
        }
        return mask;
    }

    private static byte[] load(ResourceLocation layer) {
        var minecraft = Minecraft.getInstance();
        // Packaged resources are decoded straight from their stream; a read or decode failure
        // gives EMPTY.
        Optional<Resource> resource = minecraft.getResourceManager().getResource(layer);
        if (resource.isPresent())
            try (InputStream in = resource.get().open(); NativeImage image = NativeImage.read(in)) {
                return sample(image);
            } catch (IOException | RuntimeException ex) {
                return EMPTY;
            }

        // Layers without a resource (downloaded or dynamic textures) are read
        // back from the GL texture; the previous binding is restored afterwards.
        int bound = GlStateManager._getInteger(32873); // GL_TEXTURE_BINDING_2D
        try {
            AbstractTexture texture = minecraft.getTextureManager().getTexture(layer);
            // Only downloaded or dynamic textures are read back from the GPU; any other texture
            // type gives EMPTY.
            if (!(texture instanceof HttpTexture) && !(texture instanceof DynamicTexture)) return EMPTY;
            texture.bind();
            // GL_TEXTURE_2D, GL_TEXTURE_WIDTH / GL_TEXTURE_HEIGHT
            int width = GlStateManager._getTexLevelParameter(3553, 0, 4096);
            int height = GlStateManager._getTexLevelParameter(3553, 0, 4097);
            // Rejects empty or oversized textures before allocating a width × height image.
            if (width < 1 || height < 1 || width > MAX_SIDE || height > MAX_SIDE) return EMPTY;
            try (NativeImage image = new NativeImage(width, height, false)) {
                image.downloadTexture(0, false);
                return sample(image);
            }
        } catch (RuntimeException ex) {
            return EMPTY;
        } finally {
            // Runs on every exit, including the early EMPTY returns, so the caller's texture
            // binding is kept.
            GlStateManager._bindTexture(bound);
        }
    }

    private static byte[] sample(NativeImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Pixels are stored row by row at index x + y * width; a 64 × 64 texture fills 4096
        // entries.
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) argb[x + y * width] = image.getPixelRGBA(x, y);
        return CoatCoverage.sample(width, height, argb);
    }

    private static <K, V> void trim(Map<K, V> map) {
        // Because the map is access-ordered, the first key from the iterator is the least recently
        // used one.
        while (map.size() > MAX) {
            Iterator<K> it = map.keySet().iterator();
            it.next();
            it.remove();
        }
    }

    public static void clear() {
        LAYERS.clear();
        MASKS.clear();
    }

    private CoatMasks() {}
}
