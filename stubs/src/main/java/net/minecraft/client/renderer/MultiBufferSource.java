// Stand-in for Minecraft's MultiBufferSource: one vertex buffer per render type; ending a batch draws it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder memory) {
        return new BufferSource(memory);
    }

    /**
     * Keeps a buffer for each render type in use. Ending a batch sets the type's state up, hands
     * the recorded vertices to {@link #draw} and clears the state; the host records the draw.
     */
    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder memory;
        private final Map<RenderType, BufferBuilder> building = new LinkedHashMap<>();

        public BufferSource(ByteBufferBuilder memory) {
            this.memory = memory;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Each type keeps its own open buffer until endBatch in this stub; Minecraft's shared
            // buffer ends the previous type's batch when another type is asked for.
            return building.computeIfAbsent(type, t -> new BufferBuilder(memory, t.mode(), t.format()));
        }

        public void endBatch() {
            for (RenderType type : List.copyOf(building.keySet())) endBatch(type);
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = building.remove(type);
            if (builder == null || builder.vertices().isEmpty()) return;
            type.setupRenderState();
            draw(type, builder.take());
            type.clearRenderState();
        }

        protected void draw(RenderType type, List<BufferBuilder.Vertex> vertices) {
            standin.Draws.record(type, vertices);
        }
    }
}
