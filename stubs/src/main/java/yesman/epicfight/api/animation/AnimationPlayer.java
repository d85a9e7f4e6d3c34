// Stand-in for Epic Fight's AnimationPlayer: the members the mod calls, not the real class.
package yesman.epicfight.api.animation;

import yesman.epicfight.api.asset.AssetAccessor;

/** Plays one animation; its clock, in seconds, moves only by setElapsedTime. */
public class AnimationPlayer {
    private final AssetAccessor<?> animation;
    private float prevElapsedTime;
    private float elapsedTime;

    public AnimationPlayer(AssetAccessor<?> animation) {
        this.animation = animation;
    }

    public AssetAccessor<?> getAnimation() {
        return animation;
    }

    /** The time at the last tick and at this one. */
    public void setElapsedTime(float prevElapsedTime, float elapsedTime) {
        this.prevElapsedTime = prevElapsedTime;
        this.elapsedTime = elapsedTime;
    }

    public float getElapsedTime() {
        return elapsedTime;
    }

    public float getPrevElapsedTime() {
        return prevElapsedTime;
    }
}
