// Stand-in for NeoForge's loader (FML), written from what the Tubes mod calls.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.server.Bootstrap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterBlockStateModels;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Loads mods as the game's loader does: reads each META-INF/neoforge.mods.toml on the class path,
 * constructs the @Mod class of each mod id with its event bus and container, registers the
 * mod's @EventBusSubscriber classes for this dist, loads the configs the mod registered, and
 * posts the registration events on the mod buses.
 */
public final class ModLoader {
    private static final List<ModContainer> MODS = new ArrayList<>();

    private ModLoader() {
    }

    /** The mods loaded so far. */
    public static List<ModContainer> getMods() {
        return Collections.unmodifiableList(MODS);
    }

    /**
     * Loads every mod on the class path for the dist. Configs are read from gameDir/config when
     * their file is there, else they take their defaults. After the registry events come the
     * payload and capability registrations and, on the client, the screen, renderer and block
     * state model registrations; then any extra events the host passes.
     */
    public static List<ModContainer> load(Dist dist, Path gameDir, Event... extraEvents) {
        FMLEnvironment.setDist(dist);
        Bootstrap.bootStrap();
        List<ModContainer> loaded = new ArrayList<>();
        try {
            var resources = ModLoader.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                for (String modId : readModIds(url)) {
                    loaded.add(constructMod(modId, classNamesBeside(url), dist));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read mod metadata", e);
        }
        MODS.addAll(loaded);
        for (ModContainer mod : loaded) {
            Language.getInstance().loadNamespace(mod.getModId());
        }
        loadConfigs(loaded, gameDir);
        for (Registry<?> registry : BuiltInRegistries.all()) {
            postOnModBuses(loaded, new RegisterEvent(registry));
        }
        postOnModBuses(loaded, new RegisterPayloadHandlersEvent());
        postOnModBuses(loaded, new RegisterCapabilitiesEvent());
        if (dist.isClient()) {
            postOnModBuses(loaded, new RegisterMenuScreensEvent());
            postOnModBuses(loaded, new EntityRenderersEvent.RegisterRenderers());
            postOnModBuses(loaded, new RegisterBlockStateModels());
        }
        for (Event event : extraEvents) {
            postOnModBuses(loaded, event);
        }
        return loaded;
    }

    /**
     * Loads the configs of every loaded mod again from gameDir/config, as the game's loader does
     * when a config file changes: a file's values replace the current ones, and a value whose
     * file (or entry) is gone takes its default again. Client configs only on the client.
     */
    public static void reloadConfigs(Path gameDir) {
        loadConfigs(MODS, gameDir);
    }

    /** Loads the mods' configs from gameDir/config; client configs only on the client. */
    private static void loadConfigs(List<ModContainer> mods, Path gameDir) {
        for (ModContainer mod : mods) {
            for (ModConfig config : mod.getConfigs()) {
                if (config.type() != ModConfig.Type.CLIENT || FMLEnvironment.getDist().isClient()) {
                    // Every non-client config, SERVER ones included, is read from gameDir/config
                    // here; the real loader reads server configs from the world's serverconfig
                    // folder when a server starts.
                    loadConfig(config, gameDir.resolve("config").resolve(config.getFileName()));
                }
            }
        }
    }

    private static void postOnModBuses(List<ModContainer> mods, Event event) {
        for (ModContainer mod : mods) {
            mod.getEventBus().post(event);
        }
    }

    private static List<String> readModIds(URL url) throws IOException {
        try (InputStream in = url.openStream(); Reader reader = new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)) {
            CommentedConfig toml = new TomlParser().parse(reader);
            List<String> ids = new ArrayList<>();
            List<Config> mods = toml.get("mods");
            if (mods != null) {
                for (Config mod : mods) {
                    ids.add(mod.get("modId"));
                }
            }
            return ids;
        }
    }

    /** The class names in the directory or jar that holds the metadata file. */
    private static List<String> classNamesBeside(URL metadata) throws IOException {
        String text = metadata.toString();
        String rootText = text.substring(0, text.length() - "META-INF/neoforge.mods.toml".length());
        List<String> names = new ArrayList<>();
        if (rootText.startsWith("jar:file:")) {
            String jarPath = rootText.substring("jar:".length(), rootText.length() - 2);
            try (JarFile jar = new JarFile(Path.of(java.net.URI.create(jarPath)).toFile())) {
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class")).forEach(n -> names.add(toClassName(n)));
            }
        } else {
            try {
                Path root = Path.of(new URL(rootText).toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(p -> p.toString().endsWith(".class"))
                        .forEach(p -> names.add(toClassName(root.relativize(p).toString().replace('\\', '/'))));
                }
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        }
        return names;
    }

    private static String toClassName(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    private static ModContainer constructMod(String modId, List<String> classNames, Dist dist) {
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = new ModContainer(modId, modBus);
        Class<?> modClass = null;
        List<Class<?>> subscribers = new ArrayList<>();
        for (String name : classNames) {
            Class<?> type;
            try {
                // Each class found beside the metadata is loaded here, without being initialized,
                // so its annotations can be read, and any class that fails to load is skipped
                // without a word; the real loader reads @Mod and @EventBusSubscriber from scanned
                // bytecode instead.
                type = Class.forName(name, false, ModLoader.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                modClass = type;
            }
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && (subscriber.modid().isEmpty() || subscriber.modid().equals(modId))
                    && List.of(subscriber.value()).contains(dist)) {
                subscribers.add(type);
            }
        }
        if (modClass == null) {
            throw new IllegalStateException("No @Mod class for mod id " + modId);
        }
        instantiate(modClass, modBus, container, dist);
        for (Class<?> subscriber : subscribers) {
            registerSubscriber(subscriber, modBus);
        }
        return container;
    }

    private static void instantiate(Class<?> modClass, IEventBus modBus, ModContainer container, Dist dist) {
        Constructor<?> constructor = modClass.getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) {
                args[i] = modBus;
            } else if (types[i] == ModContainer.class) {
                args[i] = container;
            } else if (types[i] == Dist.class) {
                args[i] = dist;
            } else {
                throw new IllegalStateException("Unsupported mod constructor argument " + types[i]);
            }
        }
        try {
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            // A failing constructor, like a missing @Mod class or an unsupported constructor
            // argument, throws at once here, whereas the real loader gathers loading errors and
            // reports them together.
            throw new IllegalStateException("Mod constructor failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each static @SubscribeEvent method goes to the mod bus for mod bus events, else the game bus. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerSubscriber(Class<?> type, IEventBus modBus) {
        for (Method method : type.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Class eventType = method.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? modBus : NeoForge.EVENT_BUS;
            method.setAccessible(true);
            bus.addListener(EventPriority.NORMAL, false, eventType, event -> {
                try {
                    method.invoke(null, event);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    private static void loadConfig(ModConfig config, Path file) {
        Map<String, Object> values = new HashMap<>();
        // A missing file only leaves the values at their defaults here; the real loader writes a
        // new config file holding the defaults.
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                flatten("", new TomlParser().parse(reader), values);
            } catch (IOException e) {
                throw new IllegalStateException("Could not read config " + file, e);
            }
        }
        // No ModConfigEvent is posted after loading or reloading, unlike the real loader, which
        // posts Loading and Reloading events to the mod's bus.
        config.spec().load(values);
    }

    private static void flatten(String prefix, Config config, Map<String, Object> into) {
        for (Config.Entry entry : config.entrySet()) {
            Object value = entry.getValue();
            String key = prefix + entry.getKey();
            if (value instanceof Config nested) {
                flatten(key + ".", nested, into);
            } else {
                into.put(key, value);
            }
        }
    }
}
