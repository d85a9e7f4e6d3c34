// Stand-in host machinery: finds, constructs and wires mods as NeoForge's loader does.
package standin;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Parameter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Reads every META-INF/neoforge.mods.toml on the class path, finds the @Mod and
 * @EventBusSubscriber classes beside it, builds each mod's bus, constructs the mod, registers
 * the subscribers on the bus their annotation names (client ones only on the client), and fires
 * the registration and setup events in NeoForge's order.
 */
public final class Loader {
    /** Outside mods the host reports as present, beside the ones it loads: a comma list in this property. */
    public static final String PRESENT_PROPERTY = "standin.mods";
    private static final String MOD = Type.getDescriptor(net.neoforged.fml.common.Mod.class);
    private static final String SUBSCRIBER = Type.getDescriptor(net.neoforged.fml.common.EventBusSubscriber.class);
    private static Loader loaded;
    private final Dist dist;
    private final ClassLoader classLoader;
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private final List<String> mixinConfigs = new ArrayList<>();

    private Loader(Dist dist, ClassLoader classLoader) {
        this.dist = dist;
        this.classLoader = classLoader;
    }

    /** Loads the mods once per process; later calls return the same loader. */
    public static synchronized Loader load(Dist dist) {
        if (loaded != null) return loaded;
        Loader loader = new Loader(dist, Thread.currentThread().getContextClassLoader());
        try {
            loader.run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct a mod", e);
        }
        loaded = loader;
        return loader;
    }

    /** Posts an event on every mod's own bus. */
    public <T extends Event & IModBusEvent> T postModBus(T event) {
        for (ModContainer c : containers.values()) c.getEventBus().post(event);
        return event;
    }

    private void run() throws IOException, ReflectiveOperationException {
        net.minecraft.server.Bootstrap.bootStrap();
        Map<String, Path> roots = new LinkedHashMap<>();
        Set<String> present = new LinkedHashSet<>(List.of("minecraft", "neoforge"));
        for (URL url : Collections.list(classLoader.getResources("META-INF/neoforge.mods.toml"))) {
            Path toml = path(url);
            Path root = toml.getParent().getParent();
            CommentedConfig config;
            try (InputStream in = url.openStream()) {
                config = new TomlParser().parse(in);
            }
            // Only modId is read, and dependencies and versions in the file are not checked,
            // unlike NeoForge, which refuses a missing or mismatched dependency.
            for (Config mod : config.<List<Config>>getOrElse("mods", List.of())) {
                String id = mod.get("modId");
                roots.put(id, root);
                present.add(id);
            }
            for (Config mixin : config.<List<Config>>getOrElse("mixins", List.of())) mixinConfigs.add(mixin.get("config"));
        }
        String extra = System.getProperty(PRESENT_PROPERTY, "");
        for (String id : extra.split(",")) if (!id.isBlank()) present.add(id.trim());

        Map<String, String> modClasses = new LinkedHashMap<>();
        List<Subscriber> subscribers = new ArrayList<>();
        for (Map.Entry<String, Path> e : roots.entrySet()) scan(e.getValue(), modClasses, subscribers);
        // Mods are built in class-path order, while NeoForge first sorts them by the ordering
        // their dependencies declare.
        for (String id : roots.keySet()) {
            if (!modClasses.containsKey(id)) throw new IllegalStateException("No @Mod class for mod " + id);
            containers.put(id, new ModContainer(id, BusBuilder.builder().markerType(IModBusEvent.class).build()));
        }
        ModList.set(containers, present);
        if (present.contains("sable")) dev.ryanhcode.sable.Sable.register(NeoForge.EVENT_BUS);
        if (present.contains("magistuarmory")) com.magistuarmory.EpicKnights.register();
        for (Map.Entry<String, String> e : modClasses.entrySet()) {
            ModContainer container = containers.get(e.getKey());
            if (container != null) construct(Class.forName(e.getValue(), true, classLoader), container);
        }
        for (Subscriber s : subscribers) {
            if (!s.sides.contains(dist)) continue;
            Class<?> type = Class.forName(s.className, true, classLoader);
            ModContainer container = containers.get(s.modId);
            IEventBus bus = s.modBus ? (container != null ? container.getEventBus() : null) : NeoForge.EVENT_BUS;
            if (bus == null) throw new IllegalStateException(s.className + " subscribes to the bus of unknown mod " + s.modId);
            bus.register(type);
        }
        // Only these five registries get a RegisterEvent, while NeoForge fires one for every
        // registry.
        for (ResourceKey<? extends net.minecraft.core.Registry<?>> key : List.of(Registries.BLOCK, Registries.FLUID,
                Registries.ITEM, Registries.ENTITY_TYPE, Registries.CREATIVE_MODE_TAB))
            postModBus(new RegisterEvent(key));
        postModBus(new RegisterPayloadHandlersEvent());
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            var event = new BuildCreativeModeTabContentsEvent(BuiltInRegistries.CREATIVE_MODE_TAB.getResourceKey(tab).orElseThrow());
            tab.buildContents(event::accept);
            tab.setDisplayItems(postModBus(event).getEntries());
        }
    }

    /**
     * The client's part of loading, as NeoForge runs it: item extensions, key mappings (then the
     * bindings of options.txt) and item colours, client setup and its queued work, then the first
     * resource load: reload listeners (kept by the client, which runs them again on each reload),
     * shaders, models (additional ones asked for, then the baked map to change), the renderer
     * layers. An outside mod reported present adds its own: Epic Knights its shield's renderer,
     * Sable Player Ragdoll its key and its block entity renderers.
     */
    public void loadClient(Minecraft minecraft) {
        var extensions = postModBus(new RegisterClientExtensionsEvent(minecraft.itemExtensions));
        if (ModList.get().isLoaded("magistuarmory")) com.magistuarmory.EpicKnights.registerRenderer(extensions);
        var keys = postModBus(new RegisterKeyMappingsEvent(minecraft.options));
        if (ModList.get().isLoaded("sable_player_ragdoll")) dev.leo.sableplayerragdoll.neoforge.client.RagdollClient.registerKeys(keys);
        minecraft.options.load();
        postModBus(new RegisterColorHandlersEvent.Item(minecraft.getItemColors()));
        // Every mod's setup runs in turn on this thread before the queued work, while NeoForge
        // dispatches this event to mods in parallel.
        postModBus(new FMLClientSetupEvent()).runWork();
        postModBus(new RegisterClientReloadListenersEvent(minecraft.reloadListeners));
        postModBus(new RegisterShadersEvent(minecraft.getResourceManager()));
        Set<ModelResourceLocation> additional = new LinkedHashSet<>();
        postModBus(new ModelEvent.RegisterAdditional(additional));
        minecraft.getModelManager().bake(minecraft.getResourceManager(), additional);
        postModBus(new ModelEvent.ModifyBakingResult(minecraft.getModelManager().getModels()));
        EntityRenderDispatcher renderers = minecraft.getEntityRenderDispatcher();
        postModBus(new EntityRenderersEvent.AddLayers(renderers.renderers(), renderers.playerRenderers(), minecraft.getEntityModels()));
        if (ModList.get().isLoaded("sable_player_ragdoll"))
            dev.leo.sableplayerragdoll.neoforge.client.RagdollClient.register(minecraft.getBlockEntityRenderDispatcher());
        minecraft.reloadResourcePacks();
    }

    /** Calls the mod's constructor with the arguments it asks for: its bus, its container, the side. */
    private void construct(Class<?> type, ModContainer container) throws ReflectiveOperationException {
        Constructor<?> ctor = type.getConstructors()[0];
        Object[] args = new Object[ctor.getParameterCount()];
        Parameter[] params = ctor.getParameters();
        for (int i = 0; i < args.length; i++) {
            Class<?> p = params[i].getType();
            if (p == IEventBus.class) args[i] = container.getEventBus();
            else if (p == ModContainer.class) args[i] = container;
            else if (p == Dist.class) args[i] = dist;
            else throw new IllegalStateException("Mod constructor of " + type + " takes an unknown " + p);
        }
        try {
            ctor.newInstance(args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException("Mod " + container.getModId() + " failed to construct", e.getCause());
        }
    }

    private record Subscriber(String className, String modId, boolean modBus, Set<Dist> sides) {
    }

    /** Reads each class file's annotations without loading the class. */
    private static void scan(Path root, Map<String, String> modClasses, List<Subscriber> subscribers) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                byte[] bytes = Files.readAllBytes(file);
                new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                    private String name;

                    @Override
                    public void visit(int version, int access, String name, String sig, String sup, String[] itfs) {
                        this.name = name.replace('/', '.');
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (descriptor.equals(MOD)) return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String key, Object value) {
                                // Only value is read, so the dist element is ignored and a later
                                // @Mod class for the same id replaces the earlier one, while
                                // NeoForge constructs each @Mod class whose dist matches the side.
                                if (key.equals("value")) modClasses.put((String) value, name);
                            }
                        };
                        if (!descriptor.equals(SUBSCRIBER)) return null;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            private String modId = "";
                            private boolean modBus;
                            private final Set<Dist> sides = new LinkedHashSet<>();

                            @Override
                            public void visit(String key, Object value) {
                                if (key.equals("modid")) modId = (String) value;
                            }

                            @Override
                            public void visitEnum(String key, String desc, String value) {
                                if (key.equals("bus")) modBus = value.equals("MOD");
                            }

                            @Override
                            public AnnotationVisitor visitArray(String key) {
                                return new AnnotationVisitor(Opcodes.ASM9) {
                                    @Override
                                    public void visitEnum(String k, String desc, String value) {
                                        sides.add(Dist.valueOf(value));
                                    }
                                };
                            }

                            @Override
                            public void visitEnd() {
                                subscribers.add(new Subscriber(name, modId, modBus,
                                        sides.isEmpty() ? Set.of(Dist.values()) : sides));
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE);
            }
        }
    }

    private static Path path(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                FileSystem fs;
                try {
                    fs = FileSystems.newFileSystem(uri, Map.of());
                } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                    fs = FileSystems.getFileSystem(uri);
                }
                return fs.provider().getPath(uri);
            }
            return Path.of(uri);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    @Override
    public String toString() {
        return "Loader" + Arrays.toString(containers.keySet().toArray());
    }
}
