// Stand-in host machinery: the class loader NeoForge's loader runs the game and the mods in, each class passed through Mixin.
package standin.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Installed as the system class loader (-Djava.system.class.loader=standin.mixin.MixinClassLoader).
 * The game's, the loader's, the mods' and the host's classes are defined here from the class path,
 * after the Mixin transformer; everything else (the JDK, Mixin, ASM, this package and the other
 * libraries) comes from the parent. The classes of an outside mod that the host does not report
 * present (system property standin.mods) are not found, as in a game without that mod.
 */
public final class MixinClassLoader extends ClassLoader {
    private static final List<String> OWN = List.of("net.minecraft.", "com.mojang.", "net.neoforged.neoforge.",
            "net.neoforged.fml.", "net.neoforged.api.", "dev.elrerel.", "standin.", "dev.ryanhcode.", "dev.leo.",
            "com.tacz.", "com.atsuishio.", "yesman.", "net.bettercombat.", "net.irisshaders.", "com.magistuarmory.", "plateshields.");
    private static final Map<String, String> OPTIONAL = Map.of("tacz", "com.tacz.", "superbwarfare", "com.atsuishio.",
            "epicfight", "yesman.", "bettercombat", "net.bettercombat.", "iris", "net.irisshaders.",
            "magistuarmory", "com.magistuarmory.");
    private boolean booted;

    static {
        registerAsParallelCapable();
    }

    public MixinClassLoader(ClassLoader parent) {
        super(parent);
    }

    /**
     * Runs the main class named first, with the other arguments, in a loader of this kind under this
     * class's loader: the start inside a running JVM (mvn exec:java), where the system class loader
     * is set already.
     */
    public static void main(String[] args) throws Throwable {
        ClassLoader loader = new MixinClassLoader(MixinClassLoader.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        try {
            loader.loadClass(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!own(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes = bytes(name);
                if (bytes == null) throw new ClassNotFoundException(name);
                boot();
                // Only Mixin rewrites the bytes before they are defined, whereas NeoForge's own
                // loader also runs its access transformers and coremods on each class.
                bytes = MixinService.transform(name, bytes);
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    /** Mixin starts before the first of the game's or the mods' classes is defined. */
    private synchronized void boot() {
        if (booted) return;
        booted = true;
        MixinService.boot(this);
    }

    private static boolean own(String name) {
        return !name.startsWith("standin.mixin.") && OWN.stream().anyMatch(name::startsWith);
    }

    /** Whether the class belongs to an outside mod that is not present; read each time, as the test runner sets the property after start. */
    private static boolean hidden(String name) {
        List<String> present = List.of(System.getProperty("standin.mods", "").split(","));
        return OPTIONAL.entrySet().stream().anyMatch(e -> name.startsWith(e.getValue()) && !present.contains(e.getKey()));
    }

    /** The class file of a class (dotted name) as the class path holds it, or null if there is none. */
    byte[] bytes(String name) {
        if (hidden(name)) return null;
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
