// Stand-in (stubs/) for the game's Minecraft client: the world, player, screen, task queue and window the project reads.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Minecraft {
    private static volatile Minecraft instance;

    public volatile LocalPlayer player;
    public volatile ClientLevel level;
    public volatile MultiPlayerGameMode gameMode;
    public volatile HitResult hitResult;
    public volatile Screen screen;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    /** Stand-in: run after every screen init (the loaders' screen-init events hook here). */
    public final List<Consumer<Screen>> afterScreenInit = new ArrayList<>();

    private final Window window = new Window();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ServerData currentServer;
    private MinecraftServer singleplayerServer;
    private ClientPacketListener connection;

    /** Stand-in: the launcher makes the one client; getInstance answers it from then on. */
    public Minecraft() {
        Block.stateOf("minecraft:air"); // loads Block, which gives BuiltInRegistries.BLOCK its block factory
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Stand-in: enters a world; server is the multiplayer entry (else null), integrated the singleplayer server (else null). */
    public void joinWorld(ClientLevel level, LocalPlayer player, ServerData server, MinecraftServer integrated) {
        this.level = level;
        this.player = player;
        this.currentServer = server;
        this.singleplayerServer = integrated;
        this.connection = new ClientPacketListener();
        this.gameMode = new MultiPlayerGameMode(this);
        this.hitResult = null;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public Window getWindow() {
        return window;
    }

    /** Queues a task for the client thread; runTasks runs it. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Stand-in: runs the queued tasks (the launcher calls this every tick on the client thread). */
    public void runTasks() {
        for (int count = tasks.size(); count > 0; count--) {
            Runnable task = tasks.poll();
            if (task == null) {
                break;
            }
            task.run();
        }
    }

    /** Closes the old screen, opens the new one at 640 x 360 and runs the screen-init hooks. */
    public void setScreen(Screen newScreen) {
        Screen old = screen;
        screen = null;
        if (old != null) {
            old.removed();
        }
        screen = newScreen;
        if (newScreen != null) {
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
            for (Consumer<Screen> hook : afterScreenInit) {
                hook.accept(newScreen);
            }
        }
    }

    /** Stand-in: sets hitResult to what the player's eyes look at within 5 blocks (a block or an item frame). */
    public void pick() {
        if (player == null || level == null) {
            hitResult = null;
            return;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 view = player.getViewVector(1.0F);
        // Steps along the look vector in 0.05-block steps up to 5 blocks, treats any non-air block
        // as a full cube and sees only item frames, unlike the game, which ray-casts against block
        // shapes and all entities within the player's interaction ranges.
        for (double distance = 0; distance <= 5.0; distance += 0.05) {
            Vec3 point = new Vec3(eye.x + view.x * distance, eye.y + view.y * distance, eye.z + view.z * distance);
            for (Entity entity : level.entitiesForRendering()) {
                if (entity instanceof ItemFrame frame && frame.getPos().equals(BlockPos.containing(point.x, point.y, point.z))
                        && point.distanceTo(frame.position()) < 0.5) {
                    hitResult = new EntityHitResult(frame);
                    return;
                }
            }
            BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
            if (!level.getBlockState(pos).isAir()) {
                hitResult = new BlockHitResult(point, nearestFace(point, pos), pos, false);
                return;
            }
        }
        Vec3 end = new Vec3(eye.x + view.x * 5, eye.y + view.y * 5, eye.z + view.z * 5);
        hitResult = BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end.x, end.y, end.z));
    }

    private static Direction nearestFace(Vec3 point, BlockPos pos) {
        Direction best = Direction.UP;
        double bestDistance = Double.MAX_VALUE;
        for (Direction direction : Direction.values()) {
            double distance = direction.getStepX() != 0 ? (direction.getStepX() > 0 ? pos.getX() + 1 - point.x : point.x - pos.getX())
                    : direction.getStepY() != 0 ? (direction.getStepY() > 0 ? pos.getY() + 1 - point.y : point.y - pos.getY())
                    : (direction.getStepZ() > 0 ? pos.getZ() + 1 - point.z : point.z - pos.getZ());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = direction;
            }
        }
        return best;
    }
}
