// Stand-in for Mojang's AbstractUniform: a shader uniform that ignores what is set on it.
package com.mojang.blaze3d.shaders;

public class AbstractUniform {
    public void set(float x) {
    }

    public void set(float x, float y, float z) {
    }

    public void set(int x) {
    }
}
