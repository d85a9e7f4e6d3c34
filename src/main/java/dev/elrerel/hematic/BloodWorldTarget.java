package dev.elrerel.hematic;

import dev.elrerel.hematic.core.BloodCanvas;

/**
 * Bundles a surface key and its canvas with a weight array and one overall weight.
 */
record BloodWorldTarget(SurfaceKey key, BloodCanvas canvas, double[] weights, double weight) {}
