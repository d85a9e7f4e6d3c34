// Stand-in for Mojang's BufferBuilder: records the vertices written to it, for a draw to take.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final List<Vertex> vertices = new ArrayList<>();
    private Vertex current;

    /**
     * Ignores the memory; Mojang's BufferBuilder writes vertices into it.
     */
    public BufferBuilder(ByteBufferBuilder memory, VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    /** One written vertex: position, ARGB colour, texture UV, overlay and light UVs, normal. */
    public static final class Vertex {
        public float x, y, z, u, v, nx, ny, nz;
        public int color = 0xFFFFFFFF;
        public int overlay;
        public int light;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public VertexFormat format() {
        return format;
    }

    /** The vertices written so far; a draw takes them with {@link #take()}. */
    public List<Vertex> vertices() {
        return vertices;
    }

    public List<Vertex> take() {
        List<Vertex> out = List.copyOf(vertices);
        vertices.clear();
        current = null;
        return out;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // No check that the previous vertex filled its format, and the setters store attributes
        // the format lacks; Mojang's class throws on a missing element and skips absent ones.
        current = new Vertex();
        current.x = x;
        current.y = y;
        current.z = z;
        vertices.add(current);
        return this;
    }

    private Vertex current() {
        if (current == null) throw new IllegalStateException("Not building a vertex");
        return current;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        current().color = (alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        current().u = u;
        current().v = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        current().overlay = v << 16 | u & 0xFFFF;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        current().light = v << 16 | u & 0xFFFF;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        current().nx = x;
        current().ny = y;
        current().nz = z;
        return this;
    }
}
