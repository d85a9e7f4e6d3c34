// Stand-in for Epic Fight's Animator: the members the mod calls, not the real class.
package yesman.epicfight.api.animation;

import yesman.epicfight.api.asset.AssetAccessor;

/** Runs an entity's animation: one at a time, each from its start. */
public class Animator {
    private AnimationPlayer player;

    public void playAnimation(AssetAccessor<?> animation) {
        player = new AnimationPlayer(animation);
    }

    /** The player running the animation, or null when it is not the one playing. */
    public AnimationPlayer getPlayerFor(AssetAccessor<?> animation) {
        return player != null && player.getAnimation().equals(animation) ? player : null;
    }
}
