/*
 * Receives tool actions from clients and turns them into blood on the server. register installs
 * the Action codec and handler. apply rejects packets that fail range, item, permission or rate
 * checks, then dispatches by mode to stream, drop, pour, splash or brush effects in BloodWorld.
 * JETS persists between calls so that stream packets arriving within four ticks extend the same
 * jet.
 */
package dev.elrerel.hematic;

import dev.elrerel.hematic.compat.PhysicsSpaces;
import dev.elrerel.hematic.core.Ballistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class ToolgunNetwork {
    // Running jets per player, so consecutive stream packets continue the same chain of drops.
    private static final Map<UUID,Jet> JETS=new HashMap<>();

    public static void register(RegisterPayloadHandlersEvent event) {
        // The payload flows client to server only. Encode and decode must keep the same field
        // order, and the mode travels as one unsigned byte (0..255).
        event.registrar("9").playToServer(Action.TYPE,
                new StreamCodec<RegistryFriendlyByteBuf,Action>() {
                    @Override
                    public Action decode(RegistryFriendlyByteBuf b) {
                        return new Action(b.readUnsignedByte(),b.readFloat(),b.readFloat(),b.readFloat());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf b,Action p) {
                        b.writeByte(p.mode);b.writeFloat(p.radius);b.writeFloat(p.amount);b.writeFloat(p.pressure);
                    }
                },(payload,context)->{
            // Only senders that are ServerPlayer instances are acted on.
            if(context.player() instanceof ServerPlayer player) apply(player,payload);
        });
    }

    /**
     * A NaN, infinite or out-of-range field rejects the whole packet; nothing is clamped.
     */
    public static boolean valid(Action p) {
        return p.mode>=0&&p.mode<ToolgunMode.values().length&&
               Float.isFinite(p.radius)&&p.radius>=.04f&&p.radius<=2.5f&&
               Float.isFinite(p.amount)&&p.amount>=.05f&&p.amount<=3f&&
               Float.isFinite(p.pressure)&&p.pressure>=.2f&&p.pressure<=2f;
    }

    public static void apply(ServerPlayer player,Action p) {
        // The player must hold the tool in the main hand and be in creative mode or have
        // permission level 2.
        if(!valid(p)||!(player.getMainHandItem().getItem() instanceof ToolgunItem)||!(player.isCreative()||player.hasPermissions(2))) return;
        var level=player.serverLevel();
        long now=level.getGameTime();
        long prior=player.getPersistentData().getLong("hematic_tool_tick");
        // Accept at most one action every two ticks per player.
        if(player.getPersistentData().contains("hematic_tool_tick")&&now>=prior&&now-prior<2) return;
        player.getPersistentData().putLong("hematic_tool_tick",now);
        var mode=ToolgunMode.of(p.mode);
        var world=BloodWorld.get(level);
        Vec3 eye=player.getEyePosition(),direction=player.getLookAngle();
        // The muzzle sits 0.55 forward, 0.19 to the player's right (direction × up) and 0.16 down
        // from the eye.
        Vec3 side=direction.cross(new Vec3(0,1,0)).normalize(),muzzle=eye.add(direction.scale(.55)).add(side.scale(.19)).add(0,-.16,0);
        // The ray reaches 12 blocks from the eye.
        var hit=FluidTrace.trace(level,eye,eye.add(direction.scale(12))).hit();
        switch(mode) {
            case STREAM -> {
                var previous=JETS.get(player.getUUID());
                // Within four ticks the jet keeps its id, and link values are shifted by the
                // cursor. If the first packet made 5 drops, the next packet's links start at 5.
                boolean continuing=previous!=null&&now-previous.tick<=4;
                long id=continuing?previous.id:level.random.nextLong();
                int cursor=continuing?previous.cursor:0;
                Vec3 velocity=direction.scale(.22*p.pressure);
                var drops=Ballistics.stream(muzzle.x,muzzle.y,muzzle.z,velocity.x,velocity.y,velocity.z,p.amount,id,2);
                for(var drop:drops) drop.link+=cursor;
                world.spawn(drops,player.getId(),muzzle);
                JETS.put(player.getUUID(),new Jet(id,cursor+drops.size(),now));
            } case DROPS -> {
                var drops=new ArrayList<Ballistics.Drop>();
                // At radius 2.5 this makes 3+5=8 drops, each carrying amount/8.
                int count=3+(int)(p.radius*2);
                for(int i=0;i<count;i++) {
                    Vec3 velocity=direction.scale(.13*p.pressure).add(
                            level.random.nextGaussian()*p.radius*.07,level.random.nextGaussian()*p.radius*.07,
                            level.random.nextGaussian()*p.radius*.07);
                    drops.add(new Ballistics.Drop(muzzle.x,muzzle.y,muzzle.z,velocity.x,velocity.y,velocity.z,p.amount/count));
                }
                world.spawn(drops,player.getId(),muzzle);
            } case POUR -> {
                if(hit.getType()!=HitResult.Type.BLOCK) return;
                // The pour starts 0.42 blocks out from the hit along the face normal and moves
                // back toward the face.
                Vec3 point=hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(.42));
                Vec3 velocity=Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(-.07);
                var frame=PhysicsSpaces.frame(level,hit.getBlockPos(),1);
                // The point and velocity are mapped through the frame that PhysicsSpaces returns
                // for the hit block.
                point=frame.point(point);velocity=frame.vector(velocity);
                var drops=Ballistics.stream(point.x,point.y,point.z,velocity.x,velocity.y,velocity.z,p.amount,level.random.nextLong(),2);
                double spread=p.radius*.16;
                for(var drop:drops) {
                    // Drops are jittered only in x and z, by up to half the spread either way.
                    drop.x+=(level.random.nextDouble()-.5)*spread;
                    drop.z+=(level.random.nextDouble()-.5)*spread;
                }
                world.spawn(drops,-1,point);
            } case SPLASH -> {
                // Ticks with now%6 of 0 or 1 are consecutive, and the two-tick limit allows only
                // one of them, so there is at most one burst per six-tick cycle.
                if(now%6<2) world.burst(muzzle,direction,p.amount*3,player.getId(),level.random.nextLong());
            } default -> {
                // SMEAR, ERASE, WASH and DRY brush only when the ray hit a block.
                if(hit.getType()==HitResult.Type.BLOCK) world.brush(player.getUUID(),mode,hit,p.radius,p.amount);
            }
        }
        // Stale jets are pruned only when an action lands on a tick divisible by 200.
        if(now%200==0) JETS.entrySet().removeIf(e->now-e.getValue().tick>200);
    }
    private ToolgunNetwork() {}

    /**
     * id ties the drops of one jet together, cursor is the next link number, and tick is when the
     * jet was last extended.
     */
    private record Jet(long id,int cursor,long tick) {}

    public record Action(int mode,float radius,float amount,float pressure) implements CustomPacketPayload {
        public static final Type<Action> TYPE=new Type<>(Hematic.id("tool_action"));
        public Type<Action> type() {return TYPE;}
    }
}
