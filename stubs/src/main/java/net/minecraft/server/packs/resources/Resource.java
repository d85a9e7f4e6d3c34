// Stand-in for Minecraft's Resource: the members the mod calls, not the real class.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** One resource file; each open() gives a fresh stream the caller closes. */
@FunctionalInterface
public interface Resource {
    InputStream open() throws IOException;
}
