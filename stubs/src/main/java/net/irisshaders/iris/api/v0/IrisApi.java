// Stand-in for the Iris shader mod's public API: the members the mod reflects on, with a shader pack the host can switch on.
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();
    private boolean shaderPackInUse;
    private boolean renderingShadowPass;
    private float sunPathRotation;

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return shaderPackInUse;
    }

    public boolean isRenderingShadowPass() {
        // Always false in this stub, because nothing sets it. Iris reports true while it renders
        // the shadow pass.
        return renderingShadowPass;
    }

    public float getSunPathRotation() {
        return sunPathRotation;
    }

    /** The host's switch: whether a shader pack is loaded, and its sun path rotation. */
    public void setShaderPack(boolean inUse, float sunPathRotation) {
        this.shaderPackInUse = inUse;
        this.sunPathRotation = sunPathRotation;
    }
}
