// Stand-in host machinery: what the client drew, batch by batch, since the log was last cleared.
package standin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class Draws {
    private static final List<Draw> DRAWN = new ArrayList<>();

    private Draws() {
    }

    /** One batch: its render type, its shader, the textures on units 0 to 7 and the vertices. */
    public record Draw(RenderType type, ShaderInstance shader, ResourceLocation[] textures, List<BufferBuilder.Vertex> vertices) {
        public String name() {
            return type.toString();
        }
    }

    public static synchronized void record(RenderType type, List<BufferBuilder.Vertex> vertices) {
        ResourceLocation[] textures = new ResourceLocation[8];
        for (int i = 0; i < textures.length; i++) textures[i] = RenderSystem.getShaderTexture(i);
        DRAWN.add(new Draw(type, type.shader(), textures, vertices));
    }

    /** The batches drawn with render types of that name. */
    public static synchronized List<Draw> named(String name) {
        return DRAWN.stream().filter(d -> d.name().equals(name)).toList();
    }

    public static synchronized void clear() {
        DRAWN.clear();
    }
}
