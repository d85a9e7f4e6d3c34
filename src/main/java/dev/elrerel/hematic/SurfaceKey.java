/*
 * Names one flat surface as a block position, a face direction and a plane depth inside the block
 * in 1/256 units, and converts between world points and face coordinates u,v. The constructor
 * stores an immutable position and clamps the plane to 0..256.
 */
package dev.elrerel.hematic;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public record SurfaceKey(BlockPos pos,Direction face,int plane) {
    public SurfaceKey {pos=pos.immutable();plane=Math.clamp(plane,0,256);}

    /**
     * A hit at y 64.5 on the top face of the block at y 64 gives axis 0.5, so the plane is 128.
     */
    public static SurfaceKey of(BlockHitResult hit) {
        Vec3 p=hit.getLocation().subtract(Vec3.atLowerCornerOf(hit.getBlockPos()));
        double axis=switch(hit.getDirection().getAxis()) { case X->p.x; case Y->p.y; case Z->p.z; };
        return new SurfaceKey(hit.getBlockPos(),hit.getDirection(),(int)Math.round(axis*256));
    }

    public Vec3 point(double u,double v) {
        double p=plane/256.0;
        Vec3 corner=Vec3.atLowerCornerOf(pos),local=switch(face.getAxis()) {
            case X->new Vec3(p,v,u); case Y->new Vec3(u,p,v); case Z->new Vec3(u,v,p);
        };
        return corner.add(local);
    }

    /**
     * This is relative to the block origin and is not clamped, so points outside the block give
     * values outside 0..1.
     */
    public double u(Vec3 p) {return face.getAxis()==Direction.Axis.X?p.z-pos.getZ():p.x-pos.getX();}

    public double v(Vec3 p) {return face.getAxis()==Direction.Axis.Y?p.z-pos.getZ():p.y-pos.getY();}

    public Vec3 normal() {return Vec3.atLowerCornerOf(face.getNormal());}

    public boolean wall() {return face.getAxis()!=Direction.Axis.Y;}

    /**
     * This steps whole blocks along u and v, keeping the same face and plane.
     */
    public SurfaceKey neighbor(int du,int dv) {
        BlockPos next=switch(face.getAxis()) { case X->pos.offset(0,dv,du); case Y->pos.offset(du,0,dv); case Z->pos.offset(du,dv,0); };
        return new SurfaceKey(next,face,plane);
    }

    /**
     * The chunk is found by shifting the block x and z right by 4.
     */
    public long chunk() {return ChunkPos.asLong(pos.getX()>>4,pos.getZ()>>4);}
}
