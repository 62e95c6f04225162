// Launcher bridge (stubs/): loads the NeoForge mod part as its loader would (@Mod class with a mod bus) and posts the loader's events where the game would.
package standin.neoforge;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import standin.Chat;
import standin.LoaderBridge;

public final class NeoForgeBridge implements LoaderBridge {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final Pattern TOML_STRING = Pattern.compile("^\\s*(\\w+)\\s*=\\s*\"([^\"]*)\"");

    static {
        // The bus logs through log4j-api; without an implementation on the classpath, use its simple logger quietly.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    public final List<KeyMapping.Category> keyCategories = new ArrayList<>();
    private final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    @Override
    public void start(Path configDir, Map<String, String> mods) {
        FMLPaths.CONFIGDIR.set(configDir);
        ModList.get().add("minecraft", "stand-in");
        ModList.get().add("neoforge", "stand-in");
        mods.forEach(ModList.get()::add);
        URL toml = NeoForgeBridge.class.getClassLoader().getResource(MODS_TOML);
        if (toml == null) {
            throw new IllegalStateException("No " + MODS_TOML + " on the classpath: is the NeoForge mod part on it?");
        }
        Map<String, String> ownMods = readModsToml(toml);
        // A version such as "${file.jarVersion}", which NeoForge fills in from the jar manifest,
        // stays as written here, and single-quoted or multi-line strings are not read.
        ownMods.forEach(ModList.get()::add);
        List<String> classNames = classNames(toml);
        for (String modId : ownMods.keySet()) {
            // Only the first loadable client @Mod class for the id is constructed; NeoForge
            // constructs every matching @Mod class, such as a common class plus a client-only one.
            construct(modClass(classNames, modId));
        }
        // As the loader: key mappings on the mod bus (into the game's mappings), then the client commands on the game bus.
        modBus.post(new RegisterKeyMappingsEvent(keyCategories, KeyMapping.ALL));
        // No setup events follow on the mod bus; NeoForge also posts FMLCommonSetupEvent and
        // FMLClientSetupEvent there.
        Minecraft minecraft = Minecraft.getInstance();
        // Only Init.Post is posted; NeoForge also posts ScreenEvent.Init.Pre before init.
        minecraft.afterScreenInit.add(screen -> NeoForge.EVENT_BUS.post(
                new ScreenEvent.Init.Post(screen, listener -> screen.children().add((AbstractWidget) listener))));
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher, new CommandBuildContext() {
        }));
    }

    @Override
    public void tick() {
        // NeoForge also posts ClientTickEvent.Pre at the start of each tick; only Post is posted
        // here.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    @Override
    public void useBlock(BlockHitResult hit) {
        Minecraft minecraft = Minecraft.getInstance();
        // Cancelling the event changes nothing here; in NeoForge a cancelled RightClickBlock keeps
        // the block from being used.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(minecraft.player, minecraft.level, hit.getBlockPos()));
    }

    @Override
    public void renderLevel() {
        NeoForge.EVENT_BUS.post(new ExtractLevelRenderStateEvent());
    }

    @Override
    public void renderScreen(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (screen instanceof AbstractContainerScreen<?> container) {
            // As the game: the foreground is drawn relative to the container's top-left corner.
            graphics.pose().pushMatrix().translate(container.leftPos, container.topPos);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Foreground(screen, graphics));
            graphics.pose().popMatrix();
        }
    }

    @Override
    public boolean runCommand(String command) {
        return Chat.runCommand(dispatcher, command, new CommandSourceStack());
    }

    @Override
    public void stopping() {
        // The mod shuts down through its JVM shutdown hook, which the exit after quit runs.
    }

    /** modId -> version of each [[mods]] entry. */
    private static Map<String, String> readModsToml(URL toml) {
        Map<String, String> result = new LinkedHashMap<>();
        String table = "";
        String modId = null;
        try (var in = toml.openStream()) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String trimmed = line.trim();
                if (trimmed.startsWith("[")) {
                    table = trimmed;
                    modId = null;
                    continue;
                }
                Matcher matcher = TOML_STRING.matcher(line);
                if (!table.equals("[[mods]]") || !matcher.find()) {
                    continue;
                }
                if (matcher.group(1).equals("modId")) {
                    modId = matcher.group(2);
                    result.putIfAbsent(modId, "0");
                } else if (matcher.group(1).equals("version") && modId != null) {
                    result.put(modId, matcher.group(2));
                }
            }
        } catch (IOException error) {
            throw new IllegalStateException("Could not read " + toml, error);
        }
        return result;
    }

    /** The classes beside the mods file: in its classes directory or its jar. */
    private static List<String> classNames(URL toml) {
        List<String> names = new ArrayList<>();
        try {
            if (toml.getProtocol().equals("jar")) {
                JarURLConnection connection = (JarURLConnection) toml.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    jar.stream().map(entry -> entry.getName()).filter(name -> name.endsWith(".class")).forEach(names::add);
                }
            } else {
                Path root = Path.of(toml.toURI()).getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    files.map(file -> root.relativize(file).toString().replace('\\', '/'))
                            .filter(name -> name.endsWith(".class")).forEach(names::add);
                }
            }
        } catch (IOException | URISyntaxException error) {
            throw new IllegalStateException("Could not list the classes of the mod part at " + toml, error);
        }
        names.replaceAll(name -> name.substring(0, name.length() - ".class".length()).replace('/', '.'));
        return names;
    }

    private static Class<?> modClass(List<String> classNames, String modId) {
        for (String name : classNames) {
            try {
                Mod mod = Class.forName(name, false, NeoForgeBridge.class.getClassLoader()).getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId) && List.of(mod.dist()).contains(Dist.CLIENT)) {
                    return Class.forName(name);
                }
            } catch (ClassNotFoundException | LinkageError skipped) {
                // not loadable here (e.g. names a class this run lacks): not the mod class
            }
        }
        throw new IllegalStateException("No client @Mod class with value \"" + modId + "\"");
    }

    /** Calls the mod class's constructor with what it asks for: the mod bus and the dist. */
    private void construct(Class<?> modClass) {
        // NeoForge can also pass a ModContainer or FMLModContainer; here only IEventBus and Dist
        // are supplied, and any other parameter type fails.
        Constructor<?> constructor = modClass.getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (types[i] == IEventBus.class) {
                args[i] = modBus;
            } else if (types[i] == Dist.class) {
                args[i] = Dist.CLIENT;
            } else {
                throw new IllegalStateException(modClass.getName() + " asks for an unsupported " + types[i].getName());
            }
        }
        try {
            constructor.newInstance(args);
        } catch (InvocationTargetException error) {
            throw new IllegalStateException("Constructing " + modClass.getName() + " failed", error.getCause());
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Could not construct " + modClass.getName(), error);
        }
    }
}
