// Launcher bridge (stubs/): loads the Fabric mod part as the Fabric loader would and fires the Fabric API events where the game would.
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

public final class FabricBridge implements LoaderBridge {
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final List<MixinHooks.Hook> screenRenderHooks = new ArrayList<>();
    private final LevelRenderContext levelRenderContext = new LevelRenderContext() {
    };

    @Override
    public void start(Path configDir, Map<String, String> mods) {
        List<JsonObject> modJsons = readModJsons();
        Map<String, String> loaded = new LinkedHashMap<>(mods);
        loaded.putIfAbsent("minecraft", "stand-in");
        loaded.putIfAbsent("fabricloader", "stand-in");
        for (JsonObject modJson : modJsons) {
            // A missing "version" falls back to "0" here, whereas the Fabric loader rejects a
            // fabric.mod.json without one.
            loaded.put(modJson.get("id").getAsString(), modJson.has("version") ? modJson.get("version").getAsString() : "0");
        }
        FabricLoaderImpl.INSTANCE.setup(configDir, loaded);
        for (JsonObject modJson : modJsons) {
            for (String config : strings(modJson.get("mixins"), "config")) {
                screenRenderHooks.addAll(MixinHooks.load(config));
            }
        }
        // As the loader: every "main" entrypoint first, then every "client" one.
        for (JsonObject modJson : modJsons) {
            for (String className : entrypoints(modJson, "main")) {
                ((ModInitializer) instantiate(className)).onInitialize();
            }
        }
        for (JsonObject modJson : modJsons) {
            for (String className : entrypoints(modJson, "client")) {
                ((ClientModInitializer) instantiate(className)).onInitializeClient();
            }
        }
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.afterScreenInit.add(screen -> ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, screen,
                minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight()));
        // Client commands are registered when the world is joined.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() {
        });
    }

    @Override
    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.getInstance());
    }

    @Override
    public void useBlock(BlockHitResult hit) {
        Minecraft minecraft = Minecraft.getInstance();
        UseBlockCallback.EVENT.invoker().interact(minecraft.player, minecraft.level, InteractionHand.MAIN_HAND, hit);
    }

    @Override
    public void renderLevel() {
        LevelRenderEvents.BEFORE_GIZMOS.invoker().beforeGizmos(levelRenderContext);
    }

    @Override
    public void renderScreen(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (MixinHooks.Hook hook : screenRenderHooks) {
            hook.after("extractRenderState", screen, graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean runCommand(String command) {
        Minecraft minecraft = Minecraft.getInstance();
        return Chat.runCommand(dispatcher, command, new FabricClientCommandSource() {
            @Override
            public void sendFeedback(Component message) {
                Chat.add(message);
            }

            @Override
            public Minecraft getClient() {
                return minecraft;
            }
        });
    }

    @Override
    public void stopping() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(Minecraft.getInstance());
    }

    private static List<JsonObject> readModJsons() {
        List<JsonObject> result = new ArrayList<>();
        try {
            for (URL url : Collections.list(FabricBridge.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    result.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException error) {
            throw new IllegalStateException("Could not read fabric.mod.json", error);
        }
        if (result.isEmpty()) {
            throw new IllegalStateException("No fabric.mod.json on the classpath: is the Fabric mod part on it?");
        }
        return result;
    }

    private static List<String> entrypoints(JsonObject modJson, String kind) {
        JsonObject entrypoints = modJson.getAsJsonObject("entrypoints");
        return entrypoints == null ? List.of() : strings(entrypoints.get(kind), "value");
    }

    /** A string, an object with the given key, or an array of either. */
    private static List<String> strings(JsonElement element, String key) {
        List<String> values = new ArrayList<>();
        if (element == null || element.isJsonNull()) {
            return values;
        }
        for (JsonElement entry : element.isJsonArray() ? element.getAsJsonArray().asList() : List.of(element)) {
            values.add(entry.isJsonObject() ? entry.getAsJsonObject().get(key).getAsString() : entry.getAsString());
        }
        return values;
    }

    private static Object instantiate(String className) {
        try {
            // Only a public no-argument constructor of the whole value is used, and strings()
            // reads just "value" and ignores any "adapter" key, whereas Fabric's default adapter
            // also accepts a "Class::member" value, which fails here.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Could not create entrypoint " + className, error);
        }
    }
}
