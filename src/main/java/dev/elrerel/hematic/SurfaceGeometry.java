/*
 * Works out which parts of a block face can hold blood. shape picks a solid outline for the block
 * state, building fence, wall and gate outlines from pixel boxes and caching them in MODELS.
 * exposed tests one point on a SurfaceKey's plane against that outline's boxes. refresh, supports
 * and faces all start from the same outline and use that test to clear unsupported canvas cells,
 * check a single point, or merge the exposed area into rectangles. MODELS is the only shared state
 * and is only touched while synchronized on itself.
 */
package dev.elrerel.hematic;

import dev.elrerel.hematic.core.BloodCanvas;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SurfaceGeometry {
    /**
     * A rectangle in face coordinates; the rectangles from faces lie within 0..1 with u0<u1 and
     * v0<v1.
     */
    public record Rect(double u0, double v0, double u1, double v1) {}

    // Built shapes for fences, walls and gates; the oldest entry is evicted once the cache is full.
    private static final Map<BlockState,VoxelShape> MODELS=new LinkedHashMap<>();

    /**
     * Snow layers use their outline shape, and fences, walls and gates use a model built here. Any
     * other block uses its outline shape only when its collision shape is non-empty, so a block
     * with no collision gives an empty shape and supports nothing.
     */
    public static VoxelShape shape(BlockState state,BlockGetter level,BlockPos pos) {
        if(state.getBlock() instanceof SnowLayerBlock) return state.getShape(level,pos);
        if(state.getBlock() instanceof FenceBlock||state.getBlock() instanceof WallBlock||state.getBlock() instanceof FenceGateBlock) {
            // LinkedHashMap is not thread-safe, and the lookup, build and insert all run under
            // this lock, so one state is never built twice at once.
            synchronized(MODELS) {
                var cached=MODELS.get(state);
                if(cached!=null) return cached;
                ArrayList<AABB> boxes=new ArrayList<>();
                if(state.getBlock() instanceof FenceBlock) {
                    // The post spans pixels 6..10 in x and z at full height.
                    box(boxes,6,0,6,10,16,10,0,0);
                    for(Direction d:Direction.Plane.HORIZONTAL)
                        if(state.getValue(switch(d) {
                            case NORTH->BlockStateProperties.NORTH; case SOUTH->BlockStateProperties.SOUTH;
                            case EAST->BlockStateProperties.EAST; default->BlockStateProperties.WEST;
                        })) {
                            // Each connected side adds an upper and a lower rail drawn from the
                            // north edge (z 0..9) and rotated toward that side.
                            int rotations=turn(d);
                            box(boxes,7,6,0,9,9,9,rotations,0);
                            box(boxes,7,12,0,9,15,9,rotations,0);
                        }
                } else if(state.getBlock() instanceof WallBlock) {
                    // A wall post exists only when UP is set; each arm is six pixels wide, runs
                    // from the edge to the centre, and is 14 pixels high for a low side or 16 for
                    // a tall one.
                    if(state.getValue(WallBlock.UP)) box(boxes,4,0,4,12,16,12,0,0);
                    for(Direction d:Direction.Plane.HORIZONTAL) {
                        var side=state.getValue(switch(d) {
                            case NORTH->WallBlock.NORTH_WALL; case SOUTH->WallBlock.SOUTH_WALL;
                            case EAST->WallBlock.EAST_WALL; default->WallBlock.WEST_WALL;
                        });
                        if(side!=WallSide.NONE) box(boxes,5,0,0,11,side==WallSide.TALL?16:14,8,turn(d),0);
                    }
                } else {
                    // Two extra quarter turns are added to the facing's turn, so a north-facing
                    // gate gets 2 turns.
                    int rotations=(turn(state.getValue(FenceGateBlock.FACING))+2)%4;
                    // Gates attached to walls sit three pixels lower.
                    int offset=state.getValue(FenceGateBlock.IN_WALL)?-3:0;
                    // These are the two end posts at x 0..2 and 14..16.
                    box(boxes,0,5,7,2,16,9,rotations,offset); box(boxes,14,5,7,16,16,9,rotations,offset);
                    // An open gate has its leaves beside each post at z 9..15; a closed one has a
                    // centre stile and rails across x 2..6 and 10..14 at z 7..9.
                    if(state.getValue(FenceGateBlock.OPEN))
                        for(int wx:new int[]{0,14}) {
                            box(boxes,wx,6,13,wx+2,15,15,rotations,offset);
                            box(boxes,wx,6,9,wx+2,9,13,rotations,offset); box(boxes,wx,12,9,wx+2,15,13,rotations,offset);
                        }
                    else {
                        box(boxes,6,6,7,10,15,9,rotations,offset);
                        for(int wx:new int[]{2,10}) {
                            box(boxes,wx,6,7,wx+4,9,9,rotations,offset); box(boxes,wx,12,7,wx+4,15,9,rotations,offset);
                        }
                    }
                }
                VoxelShape result=Shapes.empty();
                for(var b:boxes) result=Shapes.or(result,Shapes.create(b));
                // The size cap is 512. Lookups with get do not reorder this map, so eviction
                // follows insertion order, not recent use.
                if(MODELS.size()>=512) MODELS.remove(MODELS.keySet().iterator().next());
                MODELS.put(state,result);
                return result;
            }
        }
        return state.getCollisionShape(level,pos).isEmpty()?Shapes.empty():state.getShape(level,pos);
    }

    /**
     * These are the quarter turns that carry a north-built box to the given side: east 1, south 2,
     * west 3.
     */
    private static int turn(Direction d) {
        return switch(d) { case SOUTH->2; case EAST->1; case WEST->3; default->0; };
    }

    // Adds a box given in pixels, rotated by quarter turns around the block's vertical axis.
    private static void box(List<AABB> boxes,double x,double y,double z,double x1,double y1,double z1,int turn,int dy) {
        // Each turn maps (x,z) to (16-z,x) for both corners. For example, rail 7,6,0..9,9,9 with
        // one turn becomes x 7..16, z 7..9, which points east; min stays below max.
        for(int t=0;t<turn;t++) {
            double oldX=x,oldX1=x1;
            x=16-z1;x1=16-z;z=oldX;z1=oldX1;
        }
        // Pixels become block units; dy shifts only y, so an in-wall gate post runs from 2/16 to
        // 13/16.
        boxes.add(new AABB(x/16,(y+dy)/16,z/16,x1/16,(y1+dy)/16,z1/16));
    }

    // A point is exposed when the solid lies just behind the face and nothing lies just in front of it.
    private static boolean exposed(List<AABB> boxes,SurfaceKey key,double u,double v) {
        // The plane is stored in 256ths, and u,v map to axes as in SurfaceKey.point: an X face
        // uses u=z,v=y, a Y face u=x,v=z, and a Z face u=x,v=y.
        double plane=key.plane()/256.0,x,y,z;
        switch(key.face().getAxis()) { case X->{x=plane;y=v;z=u;} case Y->{x=u;y=plane;z=v;} default->{x=u;y=v;z=plane;} }
        int nx=key.face().getStepX(),ny=key.face().getStepY(),nz=key.face().getStepZ();
        // The probes sit 0.003 blocks either side along the face normal. On a full cube's top face
        // at plane 256, y=0.997 is inside and 1.003 is outside, so the point is exposed; at plane
        // 128 both probes are inside, so it is not.
        return contains(boxes,x-nx*.003,y-ny*.003,z-nz*.003)&&!contains(boxes,x+nx*.003,y+ny*.003,z+nz*.003);
    }

    /**
     * Samples the centre of every cell in the N×N canvas and stores the result in supported. Cells
     * that are not supported lose their mass and liquid. Returns true only when some cleared cell
     * held a non-zero value.
     */
    public static boolean refresh(Level level,SurfaceKey key,BloodCanvas canvas) {
        var boxes=shape(level.getBlockState(key.pos()),level,key.pos()).toAabbs();
        boolean removed=false;
        for(int v=0;v<BloodCanvas.N;v++) for(int u=0;u<BloodCanvas.N;u++) {
            // Cells are indexed row by row in v, with u varying fastest.
            int i=u+v*BloodCanvas.N;
            canvas.supported[i]=exposed(boxes,key,(u+.5)/BloodCanvas.N,(v+.5)/BloodCanvas.N);
            if(!canvas.supported[i]) {
                // This is read before the zeroing below, so it records whether anything was
                // actually lost.
                removed|=canvas.mass[i]!=0||canvas.liquid[i]!=0;
                canvas.mass[i]=canvas.liquid[i]=0;
            }
        }
        return removed;
    }

    /**
     * The shape is fetched again on every call, so callers checking many points should prefer
     * faces or refresh.
     */
    public static boolean supports(Level level,SurfaceKey key,double u,double v) {
        return exposed(shape(level.getBlockState(key.pos()),level,key.pos()).toAabbs(),key,u,v);
    }

    // Splits the face along all box edges and merges exposed cells into rows, then stacks rows of equal width.
    public static List<Rect> faces(Level level,SurfaceKey key) {
        var boxes=shape(level.getBlockState(key.pos()),level,key.pos()).toAabbs();
        // The grid lines are 0, 1 and every box edge projected onto u and v, clamped to 0..1; the
        // TreeSet sorts them and drops duplicates.
        TreeSet<Double> us=new TreeSet<>(),vs=new TreeSet<>();
        us.add(0.0);us.add(1.0);vs.add(0.0);vs.add(1.0);
        for(var b:boxes) {
            double minU=key.face().getAxis()==Direction.Axis.X?b.minZ:b.minX,maxU=key.face().getAxis()==Direction.Axis.X?b.maxZ:b.maxX;
            double minV=key.face().getAxis()==Direction.Axis.Y?b.minZ:b.minY,maxV=key.face().getAxis()==Direction.Axis.Y?b.maxZ:b.maxY;
            us.add(Math.max(0,Math.min(1,minU)));us.add(Math.max(0,Math.min(1,maxU)));
            vs.add(Math.max(0,Math.min(1,minV)));vs.add(Math.max(0,Math.min(1,maxV)));
        }
        Double[] u=us.toArray(Double[]::new),v=vs.toArray(Double[]::new);
        ArrayList<Rect> result=new ArrayList<>();
        // x is advanced inside the loop body, not in the for header.
        for(int y=0;y<v.length-1;y++) for(int x=0;x<u.length-1;) {
            // Each grid cell is judged by its centre point only.
            if(!exposed(boxes,key,(u[x]+u[x+1])*.5,(v[y]+v[y+1])*.5)) {x++;continue;}
            int start=x++;
            while(x<u.length-1&&exposed(boxes,key,(u[x]+u[x+1])*.5,(v[y]+v[y+1])*.5)) x++;
            var r=new Rect(u[start],v[y],u[x],v[y+1]);
            boolean merged=false;
            for(int i=0;i<result.size();i++) {
                var p=result.get(i);
                // A row joins an earlier rectangle with the same u span whose top edge equals this
                // row's bottom. Exact equality is reliable because both values come from the same
                // grid array.
                if(p.u0==r.u0&&p.u1==r.u1&&p.v1==r.v0) {result.set(i,new Rect(p.u0,p.v0,p.u1,r.v1));merged=true;break;}
            }
            if(!merged) result.add(r);
        }
        // The caller gets an unmodifiable copy.
        return List.copyOf(result);
    }

    private static boolean contains(List<AABB> boxes,double x,double y,double z) {
        // Each box is widened by 1e-7, so points lying exactly on a box boundary count as inside.
        for(var b:boxes) if(x>b.minX-1e-7&&x<b.maxX+1e-7&&y>b.minY-1e-7&&y<b.maxY+1e-7&&z>b.minZ-1e-7&&z<b.maxZ+1e-7) return true;
        return false;
    }
    private SurfaceGeometry() {}
}
