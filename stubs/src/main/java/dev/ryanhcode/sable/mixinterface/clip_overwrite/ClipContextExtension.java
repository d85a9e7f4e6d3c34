// Stand-in for Sable's ClipContextExtension, which its mixin adds to ClipContext: the members the mod calls, not the real interface.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;

import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.function.Predicate;

/** Which bodies a ray clip leaves out: one named body, and any body the predicate accepts. */
public interface ClipContextExtension {
    SubLevel sable$getIgnoredSubLevel();

    void sable$setIgnoredSubLevel(SubLevel subLevel);

    Predicate<SubLevel> sable$getSubLevelIgnoring();

    void sable$setSubLevelIgnoring(Predicate<SubLevel> ignoring);
}
