// Stand-in for Sable Player Ragdoll's mob part block entity: the members the mod calls, not the real class.
package dev.leo.sableplayerragdoll.mob.block.entity;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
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
    public static final BlockEntityType<MobRagdollPartBlockEntity> TYPE = new BlockEntityType<>("sable_player_ragdoll:mob_ragdoll_part");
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

    /** The part's own motion is not simulated here; the body moves as a whole. */
    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, double timeStep) {
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
    }
}
