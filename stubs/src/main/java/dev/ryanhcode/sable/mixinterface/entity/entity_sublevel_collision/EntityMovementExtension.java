// Stand-in for Sable's EntityMovementExtension, which its mixin adds to Entity: the members the mod calls, not the real interface.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import dev.ryanhcode.sable.sublevel.SubLevel;

/** The body an entity stands on and moves with, or null. */
public interface EntityMovementExtension {
    SubLevel sable$getTrackingSubLevel();

    void sable$setTrackingSubLevel(SubLevel subLevel);
}
