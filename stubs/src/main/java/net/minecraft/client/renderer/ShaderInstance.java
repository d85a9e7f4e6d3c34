// Stand-in for Minecraft's ShaderInstance: a core shader's program definition and its uniforms, read from resources.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private static final AbstractUniform DUMMY = new AbstractUniform();
    private final String name;
    private final VertexFormat format;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    /**
     * Reads shaders/core/<path>.json and the vertex and fragment programs it names; a missing
     * file is an IOException, as a broken shader is in the game.
     */
    public ShaderInstance(ResourceProvider resources, ResourceLocation id, VertexFormat format) throws IOException {
        this.name = id.toString();
        this.format = format;
        JsonObject json;
        try (InputStream in = open(resources, id.withPath("shaders/core/" + id.getPath() + ".json"))) {
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (String stage : new String[] {"vertex", "fragment"}) {
            ResourceLocation program = ResourceLocation.parse(json.get(stage).getAsString());
            // The program files are only opened and closed here, not compiled and linked as in
            // Minecraft, so only a missing file fails.
            open(resources, program.withPath("shaders/core/" + program.getPath() + (stage.equals("vertex") ? ".vsh" : ".fsh"))).close();
        }
        if (json.has("uniforms")) for (JsonElement e : json.getAsJsonArray("uniforms")) {
            JsonObject u = e.getAsJsonObject();
            var values = u.getAsJsonArray("values");
            float[] defaults = new float[Math.max(values.size(), 4)];
            for (int i = 0; i < values.size(); i++) defaults[i] = values.get(i).getAsFloat();
            uniforms.put(u.get("name").getAsString(), new Uniform(u.get("name").getAsString(), defaults));
        }
    }

    /** A built-in shader of the game, with no program of its own here. */
    public ShaderInstance(String name, VertexFormat format) {
        this.name = name;
        this.format = format;
    }

    private static InputStream open(ResourceProvider resources, ResourceLocation file) throws IOException {
        var resource = resources.getResource(file);
        if (resource.isEmpty()) throw new FileNotFoundException("Missing shader resource " + file);
        return resource.get().open();
    }

    public String getName() {
        return name;
    }

    /** The declared uniform, or one that ignores what is set on it. */
    public AbstractUniform safeGetUniform(String uniform) {
        Uniform u = uniforms.get(uniform);
        return u != null ? u : DUMMY;
    }

    /**
     * Frees nothing in this stub; Minecraft's close deletes the GL program.
     */
    @Override
    public void close() {
    }
}
