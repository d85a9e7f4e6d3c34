// Stand-in for Sable's BlockEntitySubLevelActor: the members the mod calls, not the real interface.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

/** A block entity that acts in its body's physics; each physics step calls it. */
public interface BlockEntitySubLevelActor {
    void sable$physicsTick(ServerSubLevel subLevel, double timeStep);
}
