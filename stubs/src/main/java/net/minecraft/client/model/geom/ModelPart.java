// Stand-in for Minecraft's ModelPart: a posed node of textured boxes with child parts, not the real class.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Positions and box sizes are in model pixels (1/16 block), with y pointing down as the game's
 * models have it; the renderer flips the model upright.
 */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = List.copyOf(cubes);
        this.children = Collections.unmodifiableMap(new LinkedHashMap<>(children));
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    /** Takes the pose (position, rotation, scale) of another part. */
    public void copyFrom(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        x = other.x;
        y = other.y;
        z = other.z;
    }

    /** Moves the pose to this part's pivot and turns it by the part's rotation (z, then y, then x). */
    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) pose.scale(xScale, yScale, zScale);
    }

    public void render(PoseStack pose, VertexConsumer out, int light, int overlay) {
        render(pose, out, light, overlay, -1);
    }

    /** Draws this part's boxes and then its children's, each face a quad; color is ARGB. */
    public void render(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        pose.pushPose();
        translateAndRotate(pose);
        if (!skipDraw) for (Cube cube : cubes) cube.emit(pose.last(), out, light, overlay, color);
        for (ModelPart child : children.values()) child.render(pose, out, light, overlay, color);
        pose.popPose();
    }

    /** One textured box; its faces take the usual box layout of a skin texture. */
    public static final class Cube {
        private final float[][] corners = new float[8][];
        private final float[][] faceUvs = new float[6][];

        /**
         * A box of w×h×d pixels with its lowest corner at (x, y, z), grown by inflate on every side,
         * textured from (u, v) of a texW×texH texture; mirror swaps its texture left to right.
         */
        public Cube(int u, int v, float x, float y, float z, float w, float h, float d, float inflate,
                boolean mirror, float texW, float texH) {
            // One inflate grows every axis alike here; the game's cube takes a separate growth for
            // x, y and z.
            float x0 = x - inflate, y0 = y - inflate, z0 = z - inflate;
            float x1 = x + w + inflate, y1 = y + h + inflate, z1 = z + d + inflate;
            for (int i = 0; i < 8; i++)
                corners[i] = new float[] {(i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1};
            // Texture rectangles {u0, v0, u1, v1} of the faces in FACES order.
            float[] right = {u, v + d, u + d, v + d + h};
            float[] front = {u + d, v + d, u + d + w, v + d + h};
            float[] left = {u + d + w, v + d, u + d + w + d, v + d + h};
            float[] back = {u + d + w + d, v + d, u + d + w + d + w, v + d + h};
            float[] top = {u + d, v, u + d + w, v + d};
            float[] bottom = {u + d + w, v, u + d + w + w, v + d};
            // Mirroring here swaps the two side rectangles and flips u on every face, leaving the
            // box where it is; the game's cube instead swaps the box's x bounds and reverses the
            // order of each face's vertices.
            float[][] rects = mirror ? new float[][] {left, right, front, back, top, bottom}
                    : new float[][] {right, left, front, back, top, bottom};
            for (int f = 0; f < 6; f++) {
                float[] r = rects[f];
                faceUvs[f] = mirror ? new float[] {r[2] / texW, r[1] / texH, r[0] / texW, r[3] / texH}
                        : new float[] {r[0] / texW, r[1] / texH, r[2] / texW, r[3] / texH};
            }
        }

        /**
         * Each face: its outward normal and its corners (bit 0 = +x, bit 1 = +y, bit 2 = +z) at the
         * texture's top-left, bottom-left, bottom-right and top-right, counter-clockwise from outside.
         */
        private static final int[][] FACES = {
            {-1, 0, 0, 4, 6, 2, 0}, {1, 0, 0, 1, 3, 7, 5}, {0, 0, -1, 0, 2, 3, 1},
            {0, 0, 1, 5, 7, 6, 4}, {0, -1, 0, 4, 0, 1, 5}, {0, 1, 0, 2, 6, 7, 3}};

        void emit(PoseStack.Pose pose, VertexConsumer out, int light, int overlay, int color) {
            // All six faces are always written here, whereas the game's cube can be built with
            // only some of its faces.
            for (int f = 0; f < 6; f++) {
                int[] face = FACES[f];
                float[] uv = faceUvs[f];
                Vector3f n = pose.normal().transform(new Vector3f(face[0], face[1], face[2]));
                for (int k = 0; k < 4; k++) {
                    float[] c = corners[face[3 + k]];
                    float tu = k < 2 ? uv[0] : uv[2];
                    float tv = k == 0 || k == 3 ? uv[1] : uv[3];
                    out.addVertex(pose, c[0] / 16.0F, c[1] / 16.0F, c[2] / 16.0F).setColor(color).setUv(tu, tv)
                            .setOverlay(overlay).setLight(light).setNormal(n.x, n.y, n.z);
                }
            }
        }
    }
}
