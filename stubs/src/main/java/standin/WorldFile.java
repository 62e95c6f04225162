// Launcher part (stubs/): reads the world file (see stubs/WORLD-FORMAT.md) and builds the game stand-in's world from it.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

final class WorldFile {
    final Map<String, String> mods = new LinkedHashMap<>();
    final Map<String, ClientLevel> levels = new LinkedHashMap<>();
    final Map<Integer, Entity> entities = new LinkedHashMap<>();

    /** Builds the world into minecraft (joined) and returns what the launcher keeps of it. */
    static WorldFile load(Path file, Minecraft minecraft, Path gameDir, List<WorldExtension> extensions) throws IOException {
        JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        WorldFile world = new WorldFile();
        JsonObject info = object(json, "world");
        JsonObject playerJson = object(json, "player");
        String name = string(playerJson, "name", "Steve");
        UUID uuid = playerJson.has("uuid") ? UUID.fromString(playerJson.get("uuid").getAsString())
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ClientLevel level = world.level(id(string(playerJson, "dimension", "minecraft:overworld")));
        LocalPlayer player = new LocalPlayer(minecraft, uuid, name);
        double[] pos = doubles(playerJson.get("pos"), 0.5, 64, 0.5);
        player.setPos(pos[0], pos[1], pos[2]);
        player.setYRot(playerJson.has("yaw") ? playerJson.get("yaw").getAsFloat() : 0);
        player.setXRot(playerJson.has("pitch") ? playerJson.get("pitch").getAsFloat() : 0);
        player.getInventory().setSelectedSlot(playerJson.has("selected") ? playerJson.get("selected").getAsInt() : 0);
        fill(player.getInventory(), playerJson.getAsJsonArray("inventory"));
        fill(player.getEnderChestInventory(), playerJson.getAsJsonArray("enderChest"));
        String worldName = string(info, "name", info.has("server") ? "Minecraft Server" : "New World");
        if (info.has("server")) {
            minecraft.joinWorld(level, player, new ServerData(worldName, info.get("server").getAsString()), null);
        } else {
            long seed = info.has("seed") ? info.get("seed").getAsLong() : 0L;
            minecraft.joinWorld(level, player, null, new MinecraftServer(worldName, seed, gameDir.resolve("saves").resolve(worldName)));
        }
        for (JsonElement element : array(json, "blocks")) {
            JsonObject block = element.getAsJsonObject();
            String blockId = id(block.get("id").getAsString());
            ClientLevel blockLevel = world.level(id(string(block, "dimension", level.dimension().identifier().toString())));
            int[] at = ints(block.get("pos"));
            BlockPos blockPos = new BlockPos(at[0], at[1], at[2]);
            if (extensions.stream().anyMatch(extension -> extension.loadBlock(blockLevel, blockId, blockPos, block))) {
                continue;
            }
            BlockState state = Block.stateOf(blockId);
            if (block.has("type") && state.hasProperty(ChestBlock.TYPE)) {
                state = state.setValue(ChestBlock.TYPE, ChestType.valueOf(block.get("type").getAsString().toUpperCase(Locale.ROOT)));
            }
            if (block.has("facing") && state.hasProperty(ChestBlock.FACING)) {
                state = state.setValue(ChestBlock.FACING, Direction.byName(block.get("facing").getAsString()));
            }
            blockLevel.setBlock(blockPos, state);
            if (block.has("items")) {
                if (blockLevel.getBlockEntity(blockPos) instanceof Container container) {
                    fill(container, block.getAsJsonArray("items"));
                } else {
                    System.err.println("[launcher] " + blockId + " at " + Launcher.xyz(blockPos) + " holds no items; its \"items\" are ignored");
                }
            }
        }
        for (JsonElement element : array(json, "entities")) {
            JsonObject entity = element.getAsJsonObject();
            if (!id(string(entity, "type", "minecraft:item_frame")).equals("minecraft:item_frame")) {
                System.err.println("[launcher] Only item frames are supported as entities, not " + entity.get("type"));
                continue;
            }
            ClientLevel entityLevel = world.level(id(string(entity, "dimension", level.dimension().identifier().toString())));
            int[] at = ints(entity.get("pos"));
            ItemFrame frame = new ItemFrame(new BlockPos(at[0], at[1], at[2]), Direction.byName(string(entity, "facing", "north")));
            if (entity.has("item")) {
                frame.setItem(ItemStack.fromJson(entity.getAsJsonObject("item")));
            }
            entityLevel.addEntity(frame);
            world.entities.put(entity.has("id") ? entity.get("id").getAsInt() : world.entities.size() + 1, frame);
        }
        for (JsonElement element : array(json, "recipes")) {
            addRecipe(element.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> mod : object(json, "mods").entrySet()) {
            world.mods.put(mod.getKey(), mod.getValue().getAsString());
        }
        return world;
    }

    ClientLevel level(String dimension) {
        return levels.computeIfAbsent(dimension, ClientLevel::new);
    }

    private static void addRecipe(JsonObject recipe) {
        JsonObject result = recipe.getAsJsonObject("result");
        String resultId = id(result.get("id").getAsString());
        int count = result.has("count") ? result.get("count").getAsInt() : 1;
        // Only the short names shaped, shapeless and stonecutting are known; a data-pack type such
        // as "minecraft:crafting_shaped" reaches the unknown-type branch.
        switch (string(recipe, "type", "")) {
            case "shaped" -> {
                JsonArray pattern = recipe.getAsJsonArray("pattern");
                JsonObject key = recipe.getAsJsonObject("key");
                int width = 0;
                for (JsonElement row : pattern) {
                    width = Math.max(width, row.getAsString().length());
                }
                List<String> cells = new ArrayList<>();
                for (JsonElement row : pattern) {
                    String line = row.getAsString();
                    for (int column = 0; column < width; column++) {
                        // Short rows are padded with empty cells to the widest row, so a pattern
                        // like ["AB", "A"] is accepted as 2 by 2; the game rejects a pattern whose
                        // rows differ in width.
                        char symbol = column < line.length() ? line.charAt(column) : ' ';
                        cells.add(symbol == ' ' ? "" : ingredient(key.get(String.valueOf(symbol))));
                    }
                }
                RecipeManager.addShaped(resultId, count, width, pattern.size(), cells.toArray(String[]::new));
            }
            case "shapeless" -> {
                List<String> ingredients = new ArrayList<>();
                for (JsonElement ingredient : recipe.getAsJsonArray("ingredients")) {
                    ingredients.add(ingredient(ingredient));
                }
                RecipeManager.addShapeless(resultId, count, ingredients.toArray(String[]::new));
            }
            case "stonecutting" -> RecipeManager.addStonecutting(ingredient(recipe.get("ingredient")), resultId, count);
            default -> System.err.println("[launcher] Unknown recipe type in " + recipe);
        }
    }

    /** An item id or an array of item ids, as "a|b". */
    private static String ingredient(JsonElement element) {
        if (element == null) {
            throw new IllegalArgumentException("A recipe pattern symbol has no key");
        }
        if (!element.isJsonArray()) {
            return id(element.getAsString());
        }
        List<String> ids = new ArrayList<>();
        for (JsonElement id : element.getAsJsonArray()) {
            ids.add(id(id.getAsString()));
        }
        return String.join("|", ids);
    }

    /** Items with "slot" go there; items without one take the next slot. */
    private static void fill(Container container, JsonArray items) {
        if (items == null) {
            return;
        }
        int next = 0;
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            int slot = item.has("slot") ? item.get("slot").getAsInt() : next;
            container.setItem(slot, ItemStack.fromJson(item));
            next = slot + 1;
        }
    }

    static String id(String id) {
        return id.contains(":") ? id : "minecraft:" + id;
    }

    private static JsonObject object(JsonObject json, String key) {
        return json.has(key) ? json.getAsJsonObject(key) : new JsonObject();
    }

    private static JsonArray array(JsonObject json, String key) {
        return json.has(key) ? json.getAsJsonArray(key) : new JsonArray();
    }

    private static String string(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }

    private static int[] ints(JsonElement element) {
        JsonArray array = element.getAsJsonArray();
        return new int[] {array.get(0).getAsInt(), array.get(1).getAsInt(), array.get(2).getAsInt()};
    }

    private static double[] doubles(JsonElement element, double... fallback) {
        if (element == null) {
            return fallback;
        }
        JsonArray array = element.getAsJsonArray();
        return new double[] {array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble()};
    }
}
