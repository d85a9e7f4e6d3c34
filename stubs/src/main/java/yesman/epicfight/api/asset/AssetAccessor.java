// Stand-in for Epic Fight's AssetAccessor: the members the mod calls, not the real class.
package yesman.epicfight.api.asset;

import java.util.function.Supplier;

/** A handle that gives the asset it names. */
public interface AssetAccessor<O> extends Supplier<O> {
}
