// Stand-in for Sable Player Ragdoll's mob part block entity: the members the mod calls, not the real class.
package dev.leo.sableplayerragdoll.mob.block.entity;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Quaternionfc;

/**
 * One part of a mob's ragdoll, a block in the ragdoll body's plot, drawn from the mob model's
 * quads. One part of each ragdoll is its render anchor.
 */
public class MobRagdollPartBlockEntity extends BlockEntity implements BlockEntitySubLevelActor {
    public static final BlockEntityType<MobRagdollPartBlockEntity> TYPE = new BlockEntityType<>("sable_player_ragdoll:mob_ragdoll_part", MobRagdollPartBlockEntity::new);
    private UUID sourceEntityId;
    private Role role = Role.BODY;
    private String partName = "";
    private boolean renderAnchor;
    private ResourceLocation texture;
    private List<Quad> quads = List.of();
    private float renderQx;
    private float renderQy;
    private float renderQz;
    private float renderQw = 1;

    public enum Role {
        BODY, HEAD, LIMB
    }

    /** A model vertex, in sixteenths of a block, with its texture coordinates. */
    public record Vertex(float x, float y, float z, float u, float v) {
    }

    public record Quad(List<Vertex> vertices, float normalX, float normalY, float normalZ) {
    }

    public MobRagdollPartBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    /** Sets the part up once it is placed; the part joins the block list of the plot it stands in. */
    public void configure(UUID sourceEntityId, Role role, String partName, boolean renderAnchor) {
        this.sourceEntityId = sourceEntityId;
        this.role = role;
        this.partName = partName;
        this.renderAnchor = renderAnchor;
        LevelPlot plot = level == null ? null : SubLevelContainer.getContainer(level).getPlot(new ChunkPos(getBlockPos()));
        if (plot != null) plot.addBlock(getBlockPos());
        setChanged();
    }

    /** The model the part is drawn with: texture, quads and the rotation they are drawn at. */
    public void setModel(ResourceLocation texture, List<Quad> quads, Quaternionfc rotation) {
        this.texture = texture;
        this.quads = List.copyOf(quads);
        renderQx = rotation.x();
        renderQy = rotation.y();
        renderQz = rotation.z();
        renderQw = rotation.w();
        setChanged();
    }

    public UUID sourceEntityId() {
        return sourceEntityId;
    }

    public Role role() {
        return role;
    }

    public String partName() {
        return partName;
    }

    public boolean renderAnchor() {
        return renderAnchor;
    }

    public ResourceLocation texture() {
        return texture;
    }

    public List<Quad> quads() {
        return quads;
    }

    public float renderQx() {
        return renderQx;
    }

    public float renderQy() {
        return renderQy;
    }

    public float renderQz() {
        return renderQz;
    }

    public float renderQw() {
        return renderQw;
    }

    /** What clients are sent of the part: whose it is, which part, its anchor flag and its model. */
    @Override
    public CompoundTag getUpdateTag() {
        CompoundTag tag = new CompoundTag();
        if (sourceEntityId != null) tag.putUUID("source", sourceEntityId);
        tag.putString("role", role.name());
        tag.putString("part", partName);
        tag.putBoolean("anchor", renderAnchor);
        if (texture != null) tag.putString("texture", texture.toString());
        ListTag list = new ListTag();
        for (Quad quad : quads) {
            // The normal, then five numbers a vertex, as float bits.
            int[] bits = new int[3 + 5 * quad.vertices().size()];
            bits[0] = Float.floatToIntBits(quad.normalX());
            bits[1] = Float.floatToIntBits(quad.normalY());
            bits[2] = Float.floatToIntBits(quad.normalZ());
            int i = 3;
            for (Vertex v : quad.vertices())
                for (float f : new float[] {v.x(), v.y(), v.z(), v.u(), v.v()}) bits[i++] = Float.floatToIntBits(f);
            CompoundTag entry = new CompoundTag();
            entry.putIntArray("q", bits);
            list.add(entry);
        }
        tag.put("quads", list);
        tag.putIntArray("rotation", new int[] {Float.floatToIntBits(renderQx), Float.floatToIntBits(renderQy), Float.floatToIntBits(renderQz),
                Float.floatToIntBits(renderQw)});
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        sourceEntityId = tag.hasUUID("source") ? tag.getUUID("source") : null;
        role = Role.valueOf(tag.getString("role"));
        partName = tag.getString("part");
        renderAnchor = tag.getBoolean("anchor");
        texture = tag.contains("texture") ? ResourceLocation.parse(tag.getString("texture")) : null;
        List<Quad> read = new ArrayList<>();
        ListTag list = tag.getList("quads", Tag.TAG_COMPOUND);
        for (int q = 0; q < list.size(); q++) {
            float[] f = floats(list.getCompound(q).getIntArray("q"));
            List<Vertex> vertices = new ArrayList<>();
            for (int i = 3; i + 5 <= f.length; i += 5) vertices.add(new Vertex(f[i], f[i + 1], f[i + 2], f[i + 3], f[i + 4]));
            read.add(new Quad(vertices, f[0], f[1], f[2]));
        }
        quads = List.copyOf(read);
        float[] rotation = floats(tag.getIntArray("rotation"));
        renderQx = rotation[0];
        renderQy = rotation[1];
        renderQz = rotation[2];
        renderQw = rotation[3];
    }

    private static float[] floats(int[] bits) {
        float[] f = new float[bits.length];
        for (int i = 0; i < bits.length; i++) f[i] = Float.intBitsToFloat(bits[i]);
        return f;
    }

    /** The part's own motion is not simulated here; the body moves as a whole. */
    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, double timeStep) {
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
    }
}
