/*
 * Copies five config values into a record on each refresh. The appearance is pushed to
 * BloodAppearance, and cached blood materials are cleared, only when that record differs from the
 * last one applied.
 */
package dev.elrerel.hematic.client;

import dev.elrerel.hematic.HematicConfig;
import dev.elrerel.hematic.core.BloodAppearance;

/// Applies the configured world-blood appearance whenever its settings change.
public final class PuddleAppearance {
    private record Settings(
            double opacity,
            double softness,
            String color,
            String edge,
            double outline
    ) {
    }

    private static Settings previous;

    public static void refresh() {
        Settings next = new Settings(
                HematicConfig.OPACITY.get(),
                HematicConfig.EDGE_SOFTNESS.get(),
                HematicConfig.BLOOD_COLOR.get(),
                HematicConfig.OUTLINE_COLOR.get(),
                HematicConfig.OUTLINE_STRENGTH.get()
        );
        // Record equality compares every field, so a change to any single setting triggers a
        // reapply.
        if (next.equals(previous)) return;
        previous = next;
        BloodAppearance.configure(next.opacity, next.softness, next.color, next.edge, next.outline);
        // Runs after configure, so any cached material built under the old settings is dropped.
        BloodMaterials.clear();
    }

    private PuddleAppearance() {
    }
}
