// Stand-in for Epic Fight's AnimationManager: the members the mod calls, not the real class.
package yesman.epicfight.api.animation;

import yesman.epicfight.api.asset.AssetAccessor;

public final class AnimationManager {
    /** A handle on an animation. */
    public record AnimationAccessor<A>(A animation) implements AssetAccessor<A> {
        @Override
        public A get() {
            return animation;
        }
    }

    private AnimationManager() {
    }
}
