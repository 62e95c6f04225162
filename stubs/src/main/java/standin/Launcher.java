// Launcher (stubs/): runs the stand-in game with one mod part, 20 ticks a second, taking one action a line from standard input.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ServiceLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.ShulkerBoxScreen;
import net.minecraft.client.gui.screens.inventory.StonecutterScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.waypoints.TrackedWaypoint;

public final class Launcher {
    private static final String HELP = """
            Actions, one a line (a run can be typed or piped; end of input = quit):
              /<command>                 a client command, e.g. /invsearch search diamond
              key <name>                 press a key mapping (translation id or the part after the last dot); `key` lists them
              use <x> <y> <z>            aim at and right-click a block (opens its container screen)
              useitem                    use the held item
              aim <x> <y> <z> | aim entity <id>   set what the player looks at
              tp <x> <y> <z> [dimension] | look <yaw> <pitch>
              setblock <x> <y> <z> <id> | break <x> <y> <z>   change a block of the current level (break = air)
              inventory                  open the player's own inventory screen
              close                      close the open screen
              click <x> <y> [button]     mouse click on the screen (1 left, 3 right)
              press <label>              click the widget whose label equals (else contains) the text
              type <text> | keycode <n> | enter | escape | backspace | scroll <x> <y> <amount>
              slot <index> [button] [quick]   click a slot of the open container screen (1 left, 3 right; quick = shift)
              screen | world | inv       print the screen (one frame), the world view, the inventory
              wait <ticks> | help | quit""";

    private final Minecraft minecraft;
    private final LoaderBridge bridge;
    private final WorldFile world;
    private final List<WorldExtension> extensions;
    private final List<KeyMapping> pressed = new ArrayList<>();
    private int mouseX;
    private int mouseY;
    private int waitTicks;
    private boolean running = true;
    private int exitCode;

    private Launcher(Minecraft minecraft, LoaderBridge bridge, WorldFile world, List<WorldExtension> extensions) {
        this.minecraft = minecraft;
        this.bridge = bridge;
        this.world = world;
        this.extensions = extensions;
    }

    public static void main(String[] args) throws Exception {
        String loader = args.length > 0 ? args[0] : "";
        String worldFile = null;
        Path configDir = Path.of("run", "config");
        for (int index = 1; index < args.length; index++) {
            if (args[index].equals("--config") && index + 1 < args.length) {
                configDir = Path.of(args[++index]);
            } else {
                worldFile = args[index];
            }
        }
        String bridgeClass = switch (loader) {
            case "fabric" -> "standin.FabricBridge";
            case "neoforge" -> "standin.neoforge.NeoForgeBridge";
            default -> null;
        };
        if (bridgeClass == null) {
            System.err.println("usage: Launcher fabric|neoforge [world.json] [--config DIR]");
            System.exit(2);
        }
        Path worldPath = Path.of(worldFile != null ? worldFile : System.getProperty("standin.defaultWorld", "stubs/sample-world.json"));
        configDir = configDir.toAbsolutePath();
        Files.createDirectories(configDir);
        Minecraft minecraft = new Minecraft();
        List<WorldExtension> extensions = new ArrayList<>();
        ServiceLoader.load(WorldExtension.class).forEach(extensions::add);
        WorldFile world = WorldFile.load(worldPath, minecraft, configDir.getParent(), extensions);
        LoaderBridge bridge = (LoaderBridge) Class.forName(bridgeClass).getDeclaredConstructor().newInstance();
        System.out.println("[launcher] " + loader + " with " + worldPath + ", config " + configDir + "; type help for the actions");
        try {
            bridge.start(configDir, world.mods);
        } catch (RuntimeException | LinkageError error) {
            error.printStackTrace(System.err);
            System.out.println("[launcher] The mod part failed to load: " + error);
            System.exit(1);
        }
        new Launcher(minecraft, bridge, world, extensions).run();
    }

    private void run() throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception error) {
                System.err.println("[launcher] Input closed: " + error);
            }
            lines.add("quit");
        }, "launcher input");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (running) {
            minecraft.runTasks();
            if (waitTicks > 0) {
                waitTicks--;
            } else {
                String line = lines.poll();
                if (line != null && !line.isBlank()) {
                    try {
                        act(line.strip());
                    } catch (RuntimeException error) {
                        System.out.println("[launcher] " + line.strip() + ": " + error);
                        error.printStackTrace(System.err);
                    }
                }
            }
            if (!running) {
                break;
            }
            try {
                tick();
            } catch (RuntimeException error) {
                // As the game would: a failure in a tick ends the session.
                error.printStackTrace(System.err);
                System.out.println("[launcher] The game crashed in a tick: " + error);
                exitCode = 1;
                running = false;
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            } else {
                next = System.nanoTime();
            }
        }
        bridge.stopping();
        System.out.println("[launcher] stopped");
        System.exit(exitCode);
    }

    /** One client tick: the screen's tick, the loader's end-of-tick event, then one frame of level and screen. */
    private void tick() {
        if (minecraft.screen != null) {
            minecraft.screen.tick();
        }
        bridge.tick();
        for (KeyMapping key : pressed) {
            // Each key mapping pressed by an action is released after one tick, whereas in the
            // game it stays down until the key is released.
            key.release();
        }
        pressed.clear();
        Gizmos.clear();
        if (minecraft.level != null) {
            bridge.renderLevel();
        }
        if (minecraft.screen != null) {
            render(minecraft.screen);
        }
    }

    private GuiGraphicsExtractor render(Screen screen) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        // One frame is rendered per tick with a partial tick of 0, whereas the game renders frames
        // at its own rate with a partial tick between 0 and 1.
        screen.render(graphics, mouseX, mouseY, 0.0F);
        bridge.renderScreen(screen, graphics, mouseX, mouseY, 0.0F);
        return graphics;
    }

    private void act(String line) {
        if (line.startsWith("/")) {
            String command = line.substring(1);
            if (!bridge.runCommand(command)) {
                Chat.addError("Unknown or incomplete command, see below for error");
                Chat.addError(command + "<--[HERE]");
            }
            return;
        }
        String[] words = line.split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).strip() : "";
        Screen screen = minecraft.screen;
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "help" -> System.out.println(HELP);
            case "quit", "exit" -> running = false;
            case "wait" -> waitTicks = Math.max(0, Integer.parseInt(words[1]) - 1);
            case "key" -> pressKey(rest);
            case "use" -> useBlock(blockPos(words, 1));
            case "useitem" -> useItem();
            case "aim" -> aim(words);
            case "tp" -> teleport(words);
            case "setblock" -> setBlock(blockPos(words, 1), words[4]);
            case "break" -> setBlock(blockPos(words, 1), "minecraft:air");
            case "look" -> {
                player().setYRot(Float.parseFloat(words[1]));
                player().setXRot(Float.parseFloat(words[2]));
                minecraft.pick();
                System.out.println("[world] hit " + describeHit());
            }
            case "inventory" -> {
                LocalPlayer player = player();
                minecraft.setScreen(new InventoryScreen(player.inventoryMenu, player.getInventory(), Component.literal("Inventory")));
            }
            case "close" -> {
                if (screen != null) {
                    screen.onClose();
                }
            }
            case "click" -> {
                mouseX = Integer.parseInt(words[1]);
                mouseY = Integer.parseInt(words[2]);
                click(requireScreen(), mouseX, mouseY, words.length > 3 ? Integer.parseInt(words[3]) : 1);
            }
            case "press" -> pressWidget(requireScreen(), rest);
            case "type" -> rest.codePoints().forEach(codepoint -> requireScreen().charTyped(new CharacterEvent(codepoint)));
            case "keycode" -> keyCode(Integer.parseInt(words[1]));
            case "enter" -> keyCode(40);
            case "escape" -> keyCode(41);
            case "backspace" -> keyCode(42);
            case "scroll" -> {
                mouseX = Integer.parseInt(words[1]);
                mouseY = Integer.parseInt(words[2]);
                requireScreen().mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(words[3]));
            }
            case "slot" -> clickSlot(words);
            case "screen" -> printScreen();
            case "world" -> printWorld();
            case "inv" -> printInventory();
            default -> System.out.println("[launcher] Unknown action: " + line + " (type help)");
        }
    }

    private void pressKey(String name) {
        for (KeyMapping key : KeyMapping.ALL) {
            String id = key.getName();
            if (!name.isEmpty() && (id.equals(name) || id.substring(id.lastIndexOf('.') + 1).equals(name))) {
                key.press();
                pressed.add(key);
                return;
            }
        }
        System.out.println("[launcher] Key mappings: " + KeyMapping.ALL.stream().map(KeyMapping::getName).toList());
    }

    /** Without a screen, a key code presses the key mappings bound to it. */
    private void keyCode(int code) {
        if (minecraft.screen != null) {
            minecraft.screen.keyPressed(new KeyEvent(code));
            return;
        }
        for (KeyMapping key : KeyMapping.ALL) {
            if (key.getDefaultKey() == code) {
                key.press();
                pressed.add(key);
            }
        }
    }

    private void useBlock(BlockPos pos) {
        LocalPlayer player = player();
        ClientLevel level = minecraft.level;
        Vec3 center = Vec3.atCenterOf(pos);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, center);
        // The hit is built at the block centre, facing the player, instead of from a ray cast. For
        // example, with eyes at about 0.5 71.6 5.5 and the block at 0 70 0, the offsets from the
        // centre are dx 0, dy about 1.1 and dz 5. dz is the largest, so faceToward gives SOUTH.
        BlockHitResult hit = new BlockHitResult(center, faceToward(pos, player), pos, false);
        minecraft.hitResult = hit;
        bridge.useBlock(hit);
        BlockState state = level.getBlockState(pos);
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        for (WorldExtension extension : extensions) {
            if (extension.useBlock(id, pos)) {
                return;
            }
        }
        MenuProvider provider = state.isAir() ? null : state.getBlock().getMenuProvider(state, level, pos);
        // The menu opens on the client directly, whereas in the game the server opens it and the
        // client follows.
        if (provider == null || player.openMenu(provider).isEmpty()) {
            System.out.println("[launcher] Nothing to open at " + xyz(pos) + " (" + id + ")");
            return;
        }
        Screen screen = screenFor(player.containerMenu, player.getInventory(), provider.getDisplayName());
        if (screen == null) {
            System.out.println("[launcher] No screen for " + player.containerMenu.getClass().getSimpleName());
            player.closeContainer();
            return;
        }
        minecraft.setScreen(screen);
    }

    private static Screen screenFor(AbstractContainerMenu menu, Inventory inventory, Component title) {
        if (menu instanceof ChestMenu chest) {
            return new ContainerScreen(chest, inventory, title);
        }
        if (menu instanceof ShulkerBoxMenu shulker) {
            return new ShulkerBoxScreen(shulker, inventory, title);
        }
        if (menu instanceof StonecutterMenu stonecutter) {
            return new StonecutterScreen(stonecutter, inventory, title);
        }
        if (menu instanceof InventoryMenu inventoryMenu) {
            return new InventoryScreen(inventoryMenu, inventory, title);
        }
        if (menu instanceof AbstractCraftingMenu crafting) {
            return new CraftingScreen(crafting, inventory, title);
        }
        return null;
    }

    private void useItem() {
        ItemStack held = player().getMainHandItem();
        for (WorldExtension extension : extensions) {
            if (extension.useItem(held)) {
                return;
            }
        }
        System.out.println("[launcher] Nothing happens using " + describe(held));
    }

    private void aim(String[] words) {
        if (words.length > 2 && words[1].equals("entity")) {
            Entity entity = world.entities.get(Integer.parseInt(words[2]));
            if (entity == null) {
                System.out.println("[launcher] No entity " + words[2] + "; entities: " + world.entities.keySet());
                return;
            }
            player().lookAt(EntityAnchorArgument.Anchor.EYES, entity.position());
            minecraft.hitResult = new EntityHitResult(entity);
        } else {
            BlockPos pos = blockPos(words, 1);
            player().lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(pos));
            // Aiming at air hits nothing, as in the game.
            minecraft.hitResult = minecraft.level.getBlockState(pos).isAir()
                    ? BlockHitResult.miss(Vec3.atCenterOf(pos), faceToward(pos, player()), pos)
                    : new BlockHitResult(Vec3.atCenterOf(pos), faceToward(pos, player()), pos, false);
        }
        System.out.println("[world] hit " + describeHit());
    }

    private void teleport(String[] words) {
        LocalPlayer player = player();
        if (words.length > 4) {
            ClientLevel level = world.level(WorldFile.id(words[4]));
            if (level != minecraft.level) {
                if (minecraft.screen != null) {
                    player.closeContainer();
                }
                minecraft.level = level;
            }
        }
        player.setPos(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
        minecraft.pick();
        System.out.println("[world] at " + player.getX() + " " + player.getY() + " " + player.getZ() + " in "
                + minecraft.level.dimension().identifier() + ", hit " + describeHit());
    }

    private void setBlock(BlockPos pos, String id) {
        minecraft.level.setBlock(pos, Block.stateOf(WorldFile.id(id)));
        System.out.println("[world] " + xyz(pos) + " is now " + WorldFile.id(id));
    }

    private void click(Screen screen, double x, double y, int button) {
        MouseButtonEvent event = new MouseButtonEvent(x, y, button);
        screen.mouseClicked(event, false);
        screen.mouseReleased(event);
    }

    private void pressWidget(Screen screen, String label) {
        AbstractWidget found = null;
        for (AbstractWidget widget : screen.children()) {
            String text = widget.getMessage() == null ? "" : widget.getMessage().getString();
            if (widget.visible && text.equalsIgnoreCase(label)) {
                found = widget;
                break;
            }
            if (found == null && widget.visible && text.toLowerCase(Locale.ROOT).contains(label.toLowerCase(Locale.ROOT))) {
                found = widget;
            }
        }
        if (found == null) {
            System.out.println("[launcher] No visible widget labelled " + label);
            return;
        }
        mouseX = found.getX() + found.getWidth() / 2;
        mouseY = found.getY() + found.getHeight() / 2;
        click(screen, mouseX, mouseY, 1);
    }

    private void clickSlot(String[] words) {
        if (!(minecraft.screen instanceof AbstractContainerScreen<?> screen)) {
            System.out.println("[launcher] No container screen is open");
            return;
        }
        int index = Integer.parseInt(words[1]);
        int button = words.length > 2 && !words[2].equals("quick") ? Integer.parseInt(words[2]) : 1;
        boolean quick = words[words.length - 1].equals("quick");
        Slot slot = screen.getMenu().getSlot(index);
        screen.slotClicked(slot, index, button == 3 ? 1 : 0, quick ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
    }

    private void printScreen() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            System.out.println("[screen] none");
            return;
        }
        GuiGraphicsExtractor graphics = render(screen);
        System.out.println("[screen] " + screen.getClass().getName() + " \"" + screen.getTitle().getString() + "\" " + screen.width + "x" + screen.height);
        for (AbstractWidget widget : screen.children()) {
            System.out.println("[screen] widget " + widget.getClass().getSimpleName() + " \"" + (widget.getMessage() == null ? "" : widget.getMessage().getString())
                    + "\" at " + widget.getX() + "," + widget.getY() + " " + widget.getWidth() + "x" + widget.getHeight()
                    + (widget.active ? "" : " inactive") + (widget.visible ? "" : " hidden") + (widget == screen.getFocused() ? " focused" : ""));
        }
        for (GuiGraphicsExtractor.Drawn drawn : graphics.records()) {
            String where = drawn.x1() + "," + drawn.y1() + (drawn.kind().equals("text") || drawn.kind().equals("item") ? "" : "-" + drawn.x2() + "," + drawn.y2());
            String what = switch (drawn.kind()) {
                case "text", "tooltip" -> " \"" + drawn.text().replace("\n", " | ") + "\"";
                case "item" -> " " + drawn.itemId() + " x" + drawn.count() + " \"" + drawn.text() + "\"";
                default -> "";
            };
            String color = drawn.kind().equals("item") || drawn.kind().equals("tooltip") ? "" : String.format(" #%08X", drawn.color());
            System.out.println("[screen] " + drawn.kind() + " " + where + what + color);
        }
    }

    private void printWorld() {
        LocalPlayer player = player();
        System.out.printf(Locale.ROOT, "[world] player %s at %.2f %.2f %.2f yaw %.1f pitch %.1f in %s%n", player.getName().getString(),
                player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot(), minecraft.level.dimension().identifier());
        System.out.println("[world] hit " + describeHit());
        for (Gizmos.Emitted gizmo : Gizmos.emitted()) {
            System.out.println("[world] gizmo " + gizmo);
        }
        if (minecraft.getConnection() != null) {
            for (TrackedWaypoint waypoint : minecraft.getConnection().getWaypointManager().tracked()) {
                System.out.println("[world] " + waypoint);
            }
        }
    }

    private void printInventory() {
        LocalPlayer player = player();
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (!inventory.getItem(slot).isEmpty()) {
                System.out.println("[inv] " + slot + (slot == inventory.getSelectedSlot() ? "*" : "") + " " + describe(inventory.getItem(slot)));
            }
        }
        System.out.println("[inv] carried " + describe(player.containerMenu.getCarried()) + ", open menu " + player.containerMenu.getClass().getSimpleName());
    }

    private String describeHit() {
        if (minecraft.hitResult instanceof BlockHitResult block) {
            return "block " + xyz(block.getBlockPos()) + " " + BuiltInRegistries.BLOCK.getKey(minecraft.level.getBlockState(block.getBlockPos()).getBlock())
                    + " (" + block.getType() + ")";
        }
        if (minecraft.hitResult instanceof EntityHitResult entity) {
            return "entity " + entity.getEntity().getClass().getSimpleName() + " at " + xyz(entity.getEntity().blockPosition());
        }
        return "nothing";
    }

    private static String describe(ItemStack stack) {
        if (stack.isEmpty()) {
            return "empty";
        }
        return stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " \"" + stack.getHoverName().getString() + "\""
                + (stack.getComponentsPatch().isEmpty() ? "" : " " + stack.getComponentsPatch());
    }

    /** The face of pos that points at the player. */
    private static Direction faceToward(BlockPos pos, LocalPlayer player) {
        double dx = player.getX() - (pos.getX() + 0.5);
        double dy = player.getEyeY() - (pos.getY() + 0.5);
        double dz = player.getZ() - (pos.getZ() + 0.5);
        if (Math.abs(dy) > Math.abs(dx) && Math.abs(dy) > Math.abs(dz)) {
            return dy > 0 ? Direction.UP : Direction.DOWN;
        }
        if (Math.abs(dx) > Math.abs(dz)) {
            return dx > 0 ? Direction.EAST : Direction.WEST;
        }
        return dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private LocalPlayer player() {
        if (minecraft.player == null) {
            throw new IllegalStateException("no player in the world");
        }
        return minecraft.player;
    }

    private Screen requireScreen() {
        if (minecraft.screen == null) {
            throw new IllegalStateException("no screen is open");
        }
        return minecraft.screen;
    }

    private static BlockPos blockPos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    static String xyz(Vec3i pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }
}
