// Stand-in host machinery: reads the JSON models of the resources and bakes them into BakedModels.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.BuiltInModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemDisplayContext;
import org.joml.Vector3f;

/**
 * Loads assets/<ns>/models/<path>.json with its parent chain: textures (with #references),
 * elements (from/to in pixels; faces with uv, rotation, texture, tintindex, cullface; element
 * rotation is not read) and display transforms, the child's entries over its parent's. The
 * parents builtin/generated (a front and a back quad per layerN texture, tint index N) and
 * builtin/entity (drawn by the item's own renderer) have no file. A model file missing in the
 * hematic namespace is an error; any other missing model bakes to the missing model.
 */
public final class ModelBaker {
    private static final ResourceLocation GENERATED = ResourceLocation.withDefaultNamespace("builtin/generated");
    private static final ResourceLocation ENTITY = ResourceLocation.withDefaultNamespace("builtin/entity");
    private static final ResourceLocation MISSING = ResourceLocation.withDefaultNamespace("missingno");
    private final ResourceManager resources;
    private final TextureAtlas atlas;
    private final BakedModel missing;

    /** A model with its parents' entries merged in; root is the built-in parent at the top, or null. */
    private record Unbaked(ResourceLocation root, Map<String, String> textures, JsonArray elements, Map<String, JsonObject> display) {
    }

    public ModelBaker(ResourceManager resources, TextureAtlas atlas, BakedModel missing) {
        this.resources = resources;
        this.atlas = atlas;
        this.missing = missing;
    }

    /** The model file's id, e.g. minecraft:item/iron_sword for assets/minecraft/models/item/iron_sword.json. */
    public BakedModel bake(ResourceLocation id) {
        Unbaked model = load(id, new HashSet<>());
        if (model == null) return missing;
        ItemTransforms transforms = transforms(model.display());
        if (ENTITY.equals(model.root())) return new BuiltInModel(transforms, ItemOverrides.EMPTY);
        List<BakedQuad> unculled = new ArrayList<>();
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        if (GENERATED.equals(model.root())) {
            float[] from = {0, 0, 7.5F}, to = {16, 16, 8.5F};
            // The game's item model generator also adds edge quads around each layer's opaque
            // pixels; this stub makes only a front and a back quad per layer, so generated items
            // have no sides.
            for (int layer = 0; model.textures().containsKey("layer" + layer); layer++) {
                TextureAtlasSprite sprite = sprite(model.textures(), "#layer" + layer);
                unculled.add(quad(from, to, Direction.SOUTH, new float[] {0, 0, 16, 16}, 0, sprite, layer, true));
                unculled.add(quad(from, to, Direction.NORTH, new float[] {16, 0, 0, 16}, 0, sprite, layer, true));
            }
        } else if (model.elements() != null) {
            for (JsonElement e : model.elements()) {
                JsonObject element = e.getAsJsonObject();
                // The game's model loader rejects element coordinates outside -16 to 32; this stub
                // takes from and to as given.
                float[] from = floats(element.getAsJsonArray("from")), to = floats(element.getAsJsonArray("to"));
                boolean shade = !element.has("shade") || element.get("shade").getAsBoolean();
                for (Map.Entry<String, JsonElement> f : element.getAsJsonObject("faces").entrySet()) {
                    JsonObject face = f.getValue().getAsJsonObject();
                    Direction side = Direction.byName(f.getKey());
                    // The game's loader rejects any face rotation other than 0, 90, 180 or 270;
                    // this stub does not check it.
                    BakedQuad quad = quad(from, to, side, face.has("uv") ? floats(face.getAsJsonArray("uv")) : null,
                            face.has("rotation") ? face.get("rotation").getAsInt() : 0, sprite(model.textures(), face.get("texture").getAsString()),
                            face.has("tintindex") ? face.get("tintindex").getAsInt() : -1, shade);
                    if (face.has("cullface")) culled.computeIfAbsent(Direction.byName(face.get("cullface").getAsString()), d -> new ArrayList<>()).add(quad);
                    else unculled.add(quad);
                }
            }
        }
        return new SimpleBakedModel(unculled, culled, ItemOverrides.EMPTY, transforms);
    }

    private Unbaked load(ResourceLocation id, Set<ResourceLocation> chain) {
        if (id.equals(GENERATED) || id.equals(ENTITY)) return new Unbaked(id, Map.of(), null, Map.of());
        if (!chain.add(id)) throw new IllegalStateException("Model " + id + " is its own parent");
        String path = "models/" + id.getPath() + ".json";
        Optional<Resource> file = resources.getResource(id.withPath(path));
        if (file.isEmpty()) {
            // For a missing model in any namespace, the game logs it and uses the missing model.
            if (id.getNamespace().equals("hematic")) throw new IllegalStateException("Missing model " + id + " (assets/hematic/" + path + ")");
            return null;
        }
        JsonObject json;
        try (Reader in = new InputStreamReader(file.get().open(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("Unreadable model " + id, e);
        }
        Unbaked parent = json.has("parent") ? load(ResourceLocation.parse(json.get("parent").getAsString()), chain)
                : new Unbaked(null, Map.of(), null, Map.of());
        if (parent == null) return null;
        Map<String, String> textures = new HashMap<>(parent.textures());
        if (json.has("textures")) json.getAsJsonObject("textures").entrySet().forEach(t -> textures.put(t.getKey(), t.getValue().getAsString()));
        Map<String, JsonObject> display = new HashMap<>(parent.display());
        if (json.has("display")) json.getAsJsonObject("display").entrySet().forEach(d -> display.put(d.getKey(), d.getValue().getAsJsonObject()));
        return new Unbaked(parent.root(), textures, json.has("elements") ? json.getAsJsonArray("elements") : parent.elements(), display);
    }

    /** Follows #references through the texture map; an unset one is the missing texture. */
    private TextureAtlasSprite sprite(Map<String, String> textures, String reference) {
        String name = reference;
        for (int hops = 0; name != null && name.startsWith("#") && hops <= textures.size(); hops++) name = textures.get(name.substring(1));
        return atlas.getSprite(name == null || name.startsWith("#") ? MISSING : ResourceLocation.parse(name));
    }

    /**
     * Display entries by their JSON names (thirdperson_righthand, gui, ...): rotation in degrees,
     * translation in pixels, scale. A left hand without its own entry uses the right hand's.
     */
    private static ItemTransforms transforms(Map<String, JsonObject> display) {
        Map<ItemDisplayContext, ItemTransform> out = new EnumMap<>(ItemDisplayContext.class);
        for (ItemDisplayContext context : ItemDisplayContext.values()) {
            String name = context.name().toLowerCase(Locale.ROOT).replace("_person", "person").replace("_hand", "hand");
            JsonObject entry = display.getOrDefault(name, display.get(name.replace("lefthand", "righthand")));
            if (entry == null) continue;
            // The game clamps translation to ±5 after this division (±80 pixels) and scale to ±4;
            // this stub clamps neither.
            Vector3f translation = vector(entry, "translation", 0).div(16);
            out.put(context, new ItemTransform(vector(entry, "rotation", 0), translation, vector(entry, "scale", 1)));
        }
        return new ItemTransforms(out);
    }

    private static Vector3f vector(JsonObject entry, String key, float absent) {
        if (!entry.has(key)) return new Vector3f(absent);
        float[] v = floats(entry.getAsJsonArray(key));
        return new Vector3f(v[0], v[1], v[2]);
    }

    private static float[] floats(JsonArray array) {
        float[] out = new float[array.size()];
        for (int i = 0; i < out.length; i++) out[i] = array.get(i).getAsFloat();
        return out;
    }

    /**
     * The side of the box from..to (pixels) as seen from outside: vertices top-left, bottom-left,
     * bottom-right, top-right, with the texture's u running to the right and v down. The default
     * uv is the box's own extent on that side; rotation turns the texture clockwise in steps of 90.
     */
    private static BakedQuad quad(float[] from, float[] to, Direction side, float[] uv, int rotation, TextureAtlasSprite sprite, int tint, boolean shade) {
        int[] n = {side.getStepX(), side.getStepY(), side.getStepZ()};
        int[] up = n[1] != 0 ? new int[] {0, 0, -n[1]} : new int[] {0, 1, 0};
        int[] right = {up[1] * n[2] - up[2] * n[1], up[2] * n[0] - up[0] * n[2], up[0] * n[1] - up[1] * n[0]};
        int ru = right[0] != 0 ? 0 : right[1] != 0 ? 1 : 2, uu = up[0] != 0 ? 0 : up[1] != 0 ? 1 : 2;
        if (uv == null) uv = new float[] {
                right[ru] > 0 ? from[ru] : 16 - to[ru], up[uu] > 0 ? 16 - to[uu] : from[uu],
                right[ru] > 0 ? to[ru] : 16 - from[ru], up[uu] > 0 ? 16 - from[uu] : to[uu]};
        int[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        int[] data = new int[32];
        for (int i = 0; i < 4; i++) {
            int a = corners[i][0], b = corners[i][1];
            for (int k = 0; k < 3; k++) {
                boolean high = n[k] != 0 ? n[k] > 0 : right[k] != 0 ? (right[k] > 0) == (a == 1) : (up[k] > 0) == (b == 0);
                data[i * 8 + k] = Float.floatToRawIntBits((high ? to[k] : from[k]) / 16);
            }
            int[] c = corners[(i + rotation / 90) % 4];
            float u = uv[0] + (uv[2] - uv[0]) * c[0], v = uv[1] + (uv[3] - uv[1]) * c[1];
            data[i * 8 + 3] = -1;
            data[i * 8 + 4] = Float.floatToRawIntBits(sprite.getU0() + (sprite.getU1() - sprite.getU0()) * u / 16);
            data[i * 8 + 5] = Float.floatToRawIntBits(sprite.getV0() + (sprite.getV1() - sprite.getV0()) * v / 16);
            data[i * 8 + 7] = (n[0] * 127) & 0xFF | ((n[1] * 127) & 0xFF) << 8 | ((n[2] * 127) & 0xFF) << 16;
        }
        return new BakedQuad(data, tint, side, sprite, shade);
    }
}
