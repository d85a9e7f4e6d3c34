// Stand-in host machinery: tag contents read from data/<namespace>/tags/<registry>/<path>.json on the class path.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Resolves tags as the game does from data packs: values, optional entries and nested #tags. */
public final class Tags {
    private static final Map<TagKey<?>, Set<ResourceLocation>> CACHE = new ConcurrentHashMap<>();

    private Tags() {
    }

    public static boolean contains(TagKey<?> tag, ResourceLocation id) {
        return id != null && CACHE.computeIfAbsent(tag, t -> resolve(folder(t), t.location(), new HashSet<>())).contains(id);
    }

    private static String folder(TagKey<?> tag) {
        return tag.registry().location().getPath();
    }

    private static Set<ResourceLocation> resolve(String folder, ResourceLocation tag, Set<ResourceLocation> seen) {
        Set<ResourceLocation> out = new HashSet<>();
        if (!seen.add(tag)) return out;
        String path = "data/" + tag.getNamespace() + "/tags/" + folder + "/" + tag.getPath() + ".json";
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (in == null) return out;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : json.getAsJsonArray("values")) {
                // This stub ignores the required flag and never checks ids against the registry;
                // the game drops missing optional entries and fails a tag with a missing required
                // one.
                String entry = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                if (entry.startsWith("#")) out.addAll(resolve(folder, ResourceLocation.parse(entry.substring(1)), seen));
                else out.add(ResourceLocation.parse(entry));
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Bad tag file " + path, e);
        }
        return out;
    }
}
