// Stand-in for Sable Player Ragdoll's player part block entity: the members the mod calls, not the real class.
package dev.leo.sableplayerragdoll.block.entity;

import com.mojang.authlib.GameProfile;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** One body part of a player's ragdoll, a block in the ragdoll body's plot. */
public class RagdollPartBlockEntity extends BlockEntity implements BlockEntitySubLevelActor {
    public static final BlockEntityType<RagdollPartBlockEntity> TYPE = new BlockEntityType<>("sable_player_ragdoll:ragdoll_part", RagdollPartBlockEntity::new);
    private GameProfile skinProfile = new GameProfile(null, "");
    private BodyPart bodyPart = BodyPart.TORSO;
    private boolean corpse;

    public enum BodyPart {
        HEAD, TORSO, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG
    }

    public RagdollPartBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    /**
     * Sets the part up once it is placed; the part joins the block list of the plot it stands in.
     * Until then its profile has no id.
     */
    public void configure(GameProfile skinProfile, BodyPart bodyPart, boolean corpse) {
        this.skinProfile = skinProfile;
        this.bodyPart = bodyPart;
        this.corpse = corpse;
        LevelPlot plot = level == null ? null : SubLevelContainer.getContainer(level).getPlot(new ChunkPos(getBlockPos()));
        if (plot != null) plot.addBlock(getBlockPos());
        setChanged();
    }

    public GameProfile skinProfile() {
        return skinProfile;
    }

    public BodyPart bodyPart() {
        return bodyPart;
    }

    /** True once the player left the ragdoll behind as a corpse. */
    public boolean isCorpse() {
        return corpse;
    }

    /** What clients are sent of the part: its skin profile, body part and whether it is a corpse. */
    @Override
    public CompoundTag getUpdateTag() {
        CompoundTag tag = new CompoundTag();
        if (skinProfile.getId() != null) tag.putUUID("profile", skinProfile.getId());
        tag.putString("name", skinProfile.getName());
        tag.putString("part", bodyPart.name());
        tag.putBoolean("corpse", corpse);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        skinProfile = new GameProfile(tag.hasUUID("profile") ? tag.getUUID("profile") : null, tag.getString("name"));
        bodyPart = BodyPart.valueOf(tag.getString("part"));
        corpse = tag.getBoolean("corpse");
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
