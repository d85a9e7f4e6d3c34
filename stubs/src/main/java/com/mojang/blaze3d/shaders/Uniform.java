// Stand-in for Mojang's Uniform: a declared shader uniform holding the values last set on it.
package com.mojang.blaze3d.shaders;

public class Uniform extends AbstractUniform {
    private final String name;
    private final float[] values;

    public Uniform(String name, float[] defaults) {
        this.name = name;
        this.values = defaults.clone();
    }

    public String getName() {
        return name;
    }

    @Override
    public void set(float x) {
        values[0] = x;
    }

    @Override
    public void set(float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    @Override
    public void set(int x) {
        // Ints land in the float array; the game's Uniform keeps them separately.
        values[0] = x;
    }

    /** The value at an index, as last set. */
    public float get(int index) {
        return values[index];
    }
}
