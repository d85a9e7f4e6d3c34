// Stand-in host machinery: binds a mod's config specs to their TOML files, as NeoForge's loader does.
package standin;

import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class Configs {
    /** Folder of the config files; the loader and tests may point it elsewhere before registering. */
    public static Path directory = Path.of("run", "config");

    private Configs() {
    }

    /**
     * Binds the spec to {@code <directory>/<modId>-<type>.toml}, loads the file if it exists (bad
     * values are replaced by their defaults), and writes it when it is new or was corrected.
     */
    public static void register(String modId, ModConfig.Type type, IConfigSpec spec) {
        Path file = directory.resolve(modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
        ((ModConfigSpec) spec).load(file);
    }
}
