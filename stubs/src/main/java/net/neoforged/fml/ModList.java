// Stand-in for FML's ModList: the mods the loader found.
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class ModList {
    private static ModList instance;
    private final Map<String, ModContainer> containers;
    private final Set<String> present;

    private ModList(Map<String, ModContainer> containers, Set<String> present) {
        this.containers = containers;
        this.present = present;
    }

    /** The list, or null before the loader made it. */
    public static ModList get() {
        return instance;
    }

    /** Set by the loader: the containers it built and every mod id present (outside mods included). */
    public static void set(Map<String, ModContainer> containers, Set<String> present) {
        instance = new ModList(Map.copyOf(containers), Set.copyOf(present));
    }

    public boolean isLoaded(String modId) {
        return present.contains(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }
}
