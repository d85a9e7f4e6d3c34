// Stand-in for Sable's SubLevelRemovalReason: the members the mod calls, not the real enum.
package dev.ryanhcode.sable.sublevel.storage;

public enum SubLevelRemovalReason {
    /** The body is destroyed with its blocks. */
    REMOVED,
    /** The body leaves memory but keeps existing. */
    UNLOADED
}
