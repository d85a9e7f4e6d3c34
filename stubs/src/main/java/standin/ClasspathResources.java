// Stand-in host machinery: the host's ResourceManager, reading assets/<namespace>/<path> from the class path.
package standin;

import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Looks each location up on the calling thread's context class loader. */
public final class ClasspathResources implements ResourceManager {
    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = ClasspathResources.class.getClassLoader();
        // Every location is read under assets/, and the first class path copy wins, not the top
        // resource pack.
        URL url = loader.getResource("assets/" + location.getNamespace() + "/" + location.getPath());
        return url == null ? Optional.empty() : Optional.of(url::openStream);
    }
}
