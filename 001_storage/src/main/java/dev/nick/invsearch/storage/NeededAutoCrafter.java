/*
 * Plans and runs client-side crafting of needed materials in the open crafting menu. craftNow
 * drops targets that storage or the player's own inventory already covers. It then picks a recipe
 * for each remaining target against a working copy of the inventory counts, queues PendingCraft
 * entries, and stores a single PendingCraftSession in a static field. Each call to tick advances
 * that session one step: place a recipe, wait for the result slot, quick-move the result out, then
 * report to chat when the queue empties or the menu changes. craftBlocking and craftJson run
 * craftNow on the client thread through Minecraft.execute and wait at most three seconds for its
 * result.
 */
package dev.nick.invsearch.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class NeededAutoCrafter {
    /**
     * Number of tick calls the result slot may stay empty after a recipe is placed before that
     * craft is dropped and counted as skipped.
     */
    private static final int MAX_RESULT_WAIT_TICKS = 20;
    private static final String DECORATED_POT = "minecraft:decorated_pot";
    private static final String BRICK = "minecraft:brick";
    /**
     * The one active session. While it is non-null, craftNow refuses to start another; tick clears
     * it when the queue is done or the session is aborted.
     */
    private static PendingCraftSession pendingSession;

    private NeededAutoCrafter() {
    }

    /**
     * Advances the session by at most one step per call, so the server has a later call in which
     * to fill the result slot after a placement. A craft is placed on one call and its result
     * taken on a later call. A failed placement, an out-of-range result slot or a timeout each add
     * one to skippedTargets and move on to the next queued craft.
     */
    static void tick(Minecraft minecraft) {
        PendingCraftSession session = pendingSession;
        if (session == null) {
            return;
        }
        // The session is bound to the player, level and container id captured at start, so closing
        // or switching the crafting menu (a new containerId) ends it with a failure message.
        if (minecraft == null || minecraft.player == null || minecraft.gameMode == null
                || minecraft.player != session.player || minecraft.level != session.level
                || minecraft.player.containerMenu.containerId != session.containerId) {
            pendingSession = null;
            AutoCraftDebug.log("crafting", "stopped: menu changed or client unavailable; craftedStacks="
                    + session.craftedStacks + " craftedItems=" + session.craftedItems + " skipped=" + session.skippedTargets);
            sendChat(new AutoCraftResult(false, "Auto craft stopped because the crafting menu changed.",
                    session.craftedStacks, session.craftedItems, session.skippedTargets));
            return;
        }
        AbstractContainerMenu menu = minecraft.player.containerMenu;
        // With no active craft, this call only takes the next queued craft and places its recipe;
        // the result is checked from the next call on.
        if (session.current == null) {
            session.current = session.queue.poll();
            session.waitTicks = 0;
            if (session.current == null) {
                pendingSession = null;
                // The run counts as successful if at least one result was taken, even when other
                // targets were skipped.
                boolean ok = session.craftedStacks > 0;
                AutoCraftDebug.log("crafting", "finished: ok=" + ok + " craftedStacks=" + session.craftedStacks
                        + " craftedItems=" + session.craftedItems + " skipped=" + session.skippedTargets);
                sendChat(new AutoCraftResult(ok, ok
                        ? "Crafted " + session.craftedItems + " item(s) from " + session.craftedStacks + " recipe craft(s)."
                        : "Nothing craftable from the materials currently in your inventory.",
                        session.craftedStacks, session.craftedItems, session.skippedTargets));
                return;
            }
            AutoCraftDebug.log("crafting", "place recipe: " + craftDescription(session.current)
                    + " remainingCrafts=" + session.current.remainingCrafts + " resultSlot=" + session.resultSlot);
            if (!placeCurrentRecipe(minecraft, menu, session.current)) {
                session.skippedTargets++;
                AutoCraftDebug.log("crafting", "skip: could not place recipe " + craftDescription(session.current));
                session.current = null;
            }
            return;
        }
        // resultSlot was found in the menu at start, but the menu's slot list is checked again
        // before indexing it.
        if (session.resultSlot >= menu.slots.size()) {
            session.skippedTargets++;
            AutoCraftDebug.log("crafting", "skip: result slot " + session.resultSlot + " outside menu slots=" + menu.slots.size());
            session.current = null;
            return;
        }
        // An empty result slot means the placed recipe has not produced anything yet. Logging
        // happens on the first empty call and on every fifth one to keep the log readable.
        if (menu.slots.get(session.resultSlot).getItem().isEmpty()) {
            session.waitTicks++;
            // For example, after 20 consecutive empty calls the craft is abandoned, even if it
            // still had crafts remaining.
            if (session.waitTicks >= MAX_RESULT_WAIT_TICKS) {
                session.skippedTargets++;
                AutoCraftDebug.log("crafting", "timeout: result slot stayed empty for " + session.waitTicks
                        + " ticks after recipe " + AutoCraftDebug.recipe(session.current.recipe));
                session.current = null;
            } else if (session.waitTicks == 1 || session.waitTicks % 5 == 0) {
                AutoCraftDebug.log("crafting", "waiting: result slot empty tick=" + session.waitTicks
                        + " recipe=" + AutoCraftDebug.recipe(session.current.recipe));
            }
            return;
        }

        ItemStack resultStack = menu.slots.get(session.resultSlot).getItem();
        AutoCraftDebug.log("crafting", "take result: " + itemId(resultStack) + " x" + resultStack.getCount()
                + " recipe=" + craftDescription(session.current));
        // QUICK_MOVE on the result slot moves the crafted stack into the inventory. The session's
        // own counts then lose one of each ingredient entry to track what the craft used.
        minecraft.gameMode.handleContainerInput(menu.containerId, session.resultSlot, 0, ContainerInput.QUICK_MOVE, minecraft.player);
        consumeIngredients(session.current.ingredients(), session.playerCounts);
        session.craftedStacks++;
        // Adds the recipe's declared output count, not the count of the stack just moved.
        session.craftedItems += session.current.outputCount();
        session.current.remainingCrafts--;
        session.waitTicks = 0;
        // When crafts remain, the same recipe is placed again on this call, and the next call
        // waits for its result.
        if (session.current.remainingCrafts <= 0) {
            session.current = null;
        } else {
            AutoCraftDebug.log("crafting", "place next same recipe: " + craftDescription(session.current)
                    + " remainingCrafts=" + session.current.remainingCrafts);
            if (!placeCurrentRecipe(minecraft, menu, session.current)) {
                session.skippedTargets++;
                AutoCraftDebug.log("crafting", "skip: could not place next same recipe " + craftDescription(session.current));
                session.current = null;
            }
        }
    }

    /**
     * Checks the client and menu, trims the targets, plans the crafts and starts a session, then
     * returns at once with craftedStacks and craftedItems at 0. The crafting itself happens in
     * later tick calls.
     */
    static AutoCraftResult craftNow(List<StrutrAapeMaterialsClient.MaterialRow> targets) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.gameMode == null) {
            AutoCraftDebug.log("crafting", "abort: no world loaded");
            return new AutoCraftResult(false, "No world loaded.", 0, 0, 0);
        }
        if (pendingSession != null) {
            AutoCraftDebug.log("crafting", "abort: session already running");
            // This path reports ok=true, so callers do not treat an already running session as a
            // failure.
            return new AutoCraftResult(true, "Auto craft is already running.", 0, 0, 0);
        }
        AbstractContainerMenu menu = minecraft.player.containerMenu;
        if (!(menu instanceof AbstractCraftingMenu craftingMenu)) {
            AutoCraftDebug.log("crafting", "abort: current menu is not AbstractCraftingMenu; targets=" + targets.size());
            return new AutoCraftResult(false, "Open your inventory or a crafting table first.", 0, 0, targets.size());
        }
        // The result slot is kept as an index into menu.slots, because handleContainerInput
        // addresses slots by that index.
        int resultSlot = menu.slots.indexOf(craftingMenu.getResultSlot());
        if (resultSlot < 0) {
            AutoCraftDebug.log("crafting", "abort: result slot not found; menuSlots=" + menu.slots.size());
            return new AutoCraftResult(false, "Could not find the crafting result slot.", 0, 0, targets.size());
        }
        // Dimensions are clamped to at least 1, so gridSlots is never zero; a 3x3 grid gives 9
        // slots.
        int gridWidth = Math.max(1, craftingMenu.getGridWidth());
        int gridHeight = Math.max(1, craftingMenu.getGridHeight());
        int gridSlots = gridWidth * gridHeight;
        // Storage coverage is applied first, and the player inventory is then subtracted from what
        // is left, so only the remaining shortfall is planned.
        NeededCraftingMaterials.StorageCoverage storageCoverage = storageCoverage(targets);
        List<StrutrAapeMaterialsClient.MaterialRow> craftTargets = missingAfterInventory(minecraft, storageCoverage.rows());
        AutoCraftDebug.log("crafting", "start: container=" + menu.containerId
                + " grid=" + gridWidth + "x" + gridHeight
                + " resultSlot=" + resultSlot
                + " targets=" + AutoCraftDebug.rows(targets, 12)
                + " afterStorage=" + AutoCraftDebug.rows(storageCoverage.rows(), 12)
                + " afterInventory=" + AutoCraftDebug.rows(craftTargets, 12)
                + " storedCovered=" + AutoCraftDebug.rows(storageCoverage.coveredRows(), 12)
                + " coveredTargets=" + storageCoverage.coveredTargets()
                + " coveredItems=" + storageCoverage.coveredItems());
        // When nothing is left to craft, the message mentions storage only if storage actually
        // covered a target.
        if (craftTargets.isEmpty()) {
            String message = storageCoverage.coveredTargets() > 0
                    ? "Needed item(s) are already in storage: "
                    + AutoCraftDebug.rows(storageCoverage.coveredRows(), 4) + ". Pick them from the listed chests."
                    : "Nothing craftable from the materials currently in your inventory.";
            AutoCraftDebug.log("crafting", "abort: no craft targets after storage coverage");
            return new AutoCraftResult(false, message, 0, 0, 0);
        }
        // Inventory counts are read once here. Recipe choices and all planning use this snapshot,
        // not the live inventory.
        Map<String, Integer> playerCounts = directPlayerInventoryCounts(minecraft);
        List<NeededCraftingMaterials.RecipeChoice> recipes = NeededCraftingMaterials.recipeChoices(
                minecraft.player.getRecipeBook(), minecraft.level, playerCounts);
        AutoCraftDebug.log("crafting", "recipe choices=" + recipes.size()
                + " playerItemKinds=" + playerCounts.size());
        Queue<PendingCraft> queue = new ArrayDeque<>();
        int skipped = 0;
        int noRecipe = 0;
        int missingIngredients = 0;
        int invalidRecipe = 0;
        int errors = 0;
        // Planning draws on a copy of playerCounts, so targets that share an ingredient do not
        // both plan with the same items.
        Map<String, Integer> planningCounts = new HashMap<>(playerCounts);
        // Each target is planned against planningCounts, and a queued craft's ingredients are
        // subtracted once per planned craft. For example, 2 crafts of a recipe listing plank twice
        // remove 4 planks before the next target is planned.
        for (StrutrAapeMaterialsClient.MaterialRow target : craftTargets) {
            try {
                CraftPlanResult result = planTarget(recipes, planningCounts, gridSlots, gridWidth, gridHeight, target);
                if (result.craft != null) {
                    queue.add(result.craft);
                    for (int craft = 0; craft < result.craft.remainingCrafts; craft++) {
                        consumeIngredients(result.craft.ingredients(), planningCounts);
                    }
                    AutoCraftDebug.log("crafting", "queued target=" + materialItemId(target)
                            + " need=" + target.count()
                            + " craft=" + craftDescription(result.craft)
                            + " crafts=" + result.craft.remainingCrafts);
                }
                skipped += result.skippedTargets;
                switch (result.reason) {
                    case NO_RECIPE -> noRecipe++;
                    case MISSING_INGREDIENTS -> missingIngredients++;
                    case INVALID_RECIPE -> invalidRecipe++;
                    default -> {
                    }
                }
            } catch (RuntimeException error) {
                skipped++;
                errors++;
                AutoCraftDebug.log("crafting", "skip target=" + materialItemId(target)
                        + " exception=" + error.getClass().getSimpleName() + ": " + error.getMessage());
            }
        }
        // With nothing queued, the reply explains the most relevant skip reason and then lists any
        // storage-covered items.
        if (queue.isEmpty()) {
            String message = emptyQueueMessage(noRecipe, missingIngredients, invalidRecipe, errors,
                    storageCoverage.coveredTargets());
            if (storageCoverage.coveredTargets() > 0) {
                message += " " + storageCoverage.coveredTargets() + " needed item"
                        + (storageCoverage.coveredTargets() == 1 ? " is" : "s are")
                        + " already in storage: " + AutoCraftDebug.rows(storageCoverage.coveredRows(), 4) + ".";
            }
            AutoCraftDebug.log("crafting", "abort: queue empty; skipped=" + skipped);
            return new AutoCraftResult(false, message, 0, 0, skipped);
        }
        // The session receives the original playerCounts, not planningCounts. tick deducts from it
        // only when a result is actually taken.
        pendingSession = new PendingCraftSession(minecraft, menu.containerId, resultSlot, queue, playerCounts, skipped);
        // The total sums remainingCrafts over every queued entry; a craft that needs several
        // repetitions counts each one.
        int plannedCrafts = queue.stream().mapToInt(NeededAutoCrafter::remainingCrafts).sum();
        AutoCraftDebug.log("crafting", "session started: plannedCrafts=" + plannedCrafts
                + " queueSize=" + queue.size() + " skipped=" + skipped);
        String message = "Auto craft started for " + plannedCrafts + " recipe craft"
                + (plannedCrafts == 1 ? "" : "s") + ".";
        if (storageCoverage.coveredTargets() > 0) {
            message += " " + storageCoverage.coveredTargets() + " needed item"
                    + (storageCoverage.coveredTargets() == 1 ? " is" : "s are")
                    + " already in storage: " + AutoCraftDebug.rows(storageCoverage.coveredRows(), 4) + ".";
        }
        return new AutoCraftResult(true, message, 0, 0, skipped);
    }

    /**
     * Chooses a recipe and a craft count for one target. craft is null whenever the target is not
     * queued; skippedTargets is 1 for a real failure and 0 for a blank target, and the reason
     * drives the empty-queue message.
     */
    private static CraftPlanResult planTarget(List<NeededCraftingMaterials.RecipeChoice> recipes,
            Map<String, Integer> playerCounts, int gridSlots, int gridWidth, int gridHeight,
            StrutrAapeMaterialsClient.MaterialRow target) {
        String targetId = materialItemId(target);
        // A blank id or non-positive count is dropped with reason NONE and does not count as
        // skipped.
        if (targetId.isBlank() || target.count() <= 0) {
            AutoCraftDebug.log("crafting", "skip target: blank/count target=" + targetId + " count=" + target.count());
            return new CraftPlanResult(null, 0, SkipReason.NONE);
        }
        NeededCraftingMaterials.RecipeChoice recipe = NeededCraftingMaterials.bestRecipeFor(
                recipes, targetId, playerCounts, gridSlots);
        // Decorated pots have no usable recipe entry here, so they are laid out by hand in a 3x3 grid.
        if ((recipe == null || recipe.outputCount() <= 0) && DECORATED_POT.equals(targetId)
                && gridWidth >= 3 && gridHeight >= 3) {
            // One pot comes from each craft, so the wanted crafts equal the needed count. For
            // example, needing 3 pots with 10 bricks gives possible 10/4=2, so 2 crafts are
            // chosen.
            int wantedCrafts = Math.max(1, target.count());
            int possibleCrafts = playerCounts.getOrDefault(BRICK, 0) / 4;
            int crafts = Math.min(wantedCrafts, possibleCrafts);
            if (crafts <= 0) {
                AutoCraftDebug.log("crafting", "skip target=" + targetId + " need=" + target.count()
                        + " reason=missing ingredients recipe=manual decorated_pot"
                        + " ingredientCounts={minecraft:brick=" + playerCounts.getOrDefault(BRICK, 0) + "/4}");
                return new CraftPlanResult(null, 1, SkipReason.MISSING_INGREDIENTS);
            }
            PendingCraft manualCraft = PendingCraft.decoratedPot(crafts);
            AutoCraftDebug.log("crafting", "plan target=" + targetId + " need=" + target.count()
                    + " wantedCrafts=" + wantedCrafts
                    + " possibleCrafts=" + possibleCrafts
                    + " chosenCrafts=" + crafts
                    + " recipe=" + craftDescription(manualCraft)
                    + " ingredientCounts={" + BRICK + "=" + playerCounts.getOrDefault(BRICK, 0) + "/4}");
            return new CraftPlanResult(manualCraft, 0, SkipReason.NONE);
        }
        // A recipe is rejected if it yields nothing or needs a larger grid than the open menu
        // provides.
        if (recipe == null || recipe.outputCount() <= 0 || !fitsGrid(recipe, gridWidth, gridHeight)) {
            AutoCraftDebug.log("crafting", "skip target=" + targetId + " need=" + target.count()
                    + " reason=" + (recipe == null ? "no recipe" : "recipe invalid/does not fit")
                    + " recipe=" + AutoCraftDebug.recipe(recipe));
            return new CraftPlanResult(null, 1, recipe == null ? SkipReason.NO_RECIPE : SkipReason.INVALID_RECIPE);
        }
        // Ceiling division gives the number of crafts needed. For example, needing 10 items from a
        // recipe that makes 4 gives (10+3)/4 = 3 crafts.
        int wantedCrafts = Math.max(1, (target.count() + recipe.outputCount() - 1) / recipe.outputCount());
        int possibleCrafts = possibleCrafts(recipe.ingredients(), playerCounts);
        // When fewer crafts are possible than wanted, as many as the counts allow are queued,
        // leaving a partial amount rather than skipping.
        int crafts = Math.min(wantedCrafts, possibleCrafts);
        if (crafts <= 0) {
            AutoCraftDebug.log("crafting", "skip target=" + targetId + " need=" + target.count()
                    + " reason=missing ingredients recipe=" + AutoCraftDebug.recipe(recipe)
                    + " ingredientCounts=" + AutoCraftDebug.countsFor(recipe.ingredients(), playerCounts));
            return new CraftPlanResult(null, 1, SkipReason.MISSING_INGREDIENTS);
        }
        AutoCraftDebug.log("crafting", "plan target=" + targetId + " need=" + target.count()
                + " wantedCrafts=" + wantedCrafts
                + " possibleCrafts=" + possibleCrafts
                + " chosenCrafts=" + crafts
                + " recipe=" + AutoCraftDebug.recipe(recipe)
                + " ingredientCounts=" + AutoCraftDebug.countsFor(recipe.ingredients(), playerCounts));
        return new CraftPlanResult(new PendingCraft(recipe, crafts), 0, SkipReason.NONE);
    }

    /**
     * Builds the reply when nothing could be queued. The first matching reason wins: missing
     * ingredients (mentioning no-recipe items too), then no recipe, then invalid recipes plus
     * errors, then storage coverage.
     */
    private static String emptyQueueMessage(int noRecipe, int missingIngredients, int invalidRecipe,
            int errors, int coveredTargets) {
        if (missingIngredients > 0) {
            return "Nothing craftable from your inventory. Missing ingredients for "
                    + missingIngredients + " recipe" + (missingIngredients == 1 ? "" : "s")
                    + (noRecipe > 0 ? "; " + noRecipe + " item" + (noRecipe == 1 ? " has" : "s have") + " no recipe." : ".");
        }
        if (noRecipe > 0) {
            return "Nothing craftable from your inventory. " + noRecipe + " needed item"
                    + (noRecipe == 1 ? " has" : "s have") + " no recipe.";
        }
        if (invalidRecipe > 0 || errors > 0) {
            int unusable = invalidRecipe + errors;
            return "Nothing craftable from your inventory. " + unusable
                    + " recipe" + (unusable == 1 ? "" : "s") + " could not be used.";
        }
        if (coveredTargets > 0) {
            return "Needed item(s) are already in storage. Pick them from the listed chests.";
        }
        return "Nothing craftable from the materials currently in your inventory.";
    }

    /**
     * Same as the two-argument form, with no check that the world is still the one the request
     * expects.
     */
    static AutoCraftResult craftBlocking(JsonArray materials) {
        return craftBlocking(materials, null);
    }

    /**
     * Converts the JSON rows, then runs craftNow on the client thread through minecraft.execute
     * while the caller blocks for up to 3 seconds. A null expectedWorld skips the world check on
     * this thread.
     */
    private static AutoCraftResult craftBlocking(JsonArray materials, String expectedWorld) {
        List<StrutrAapeMaterialsClient.MaterialRow> rows = StrutrAapeMaterialsClient.materialRows(materials);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return new AutoCraftResult(false, "Minecraft client is not ready.", 0, 0, rows.size());
        }
        StorageChestScanner.WorldScope world = StorageChestScanner.worldScope(minecraft);
        if (world == null || (expectedWorld != null && !expectedWorld.equals(world.key()))) {
            return new AutoCraftResult(false, "The server or save changed. Refresh needed materials first.", 0, 0, rows.size());
        }
        String requestWorld = world.key();
        // Player, level and world key are captured now so the queued task can detect a disconnect
        // or world switch that happens before it runs.
        LocalPlayer requestPlayer = minecraft.player;
        ClientLevel requestLevel = minecraft.level;
        CompletableFuture<AutoCraftResult> future = new CompletableFuture<>();
        minecraft.execute(() -> {
            // After a timeout, the future has already been cancelled and is therefore done, so the
            // late task starts no session the caller no longer waits for.
            if (future.isDone()) {
                return;
            }
            try {
                StorageChestScanner.WorldScope currentWorld = StorageChestScanner.worldScope(minecraft);
                if (minecraft.player != requestPlayer
                        || minecraft.level != requestLevel
                        || currentWorld == null || !requestWorld.equals(currentWorld.key())) {
                    future.complete(new AutoCraftResult(false,
                            "The server or save changed. Refresh needed materials first.", 0, 0, rows.size()));
                    return;
                }
                future.complete(craftNow(rows));
            } catch (RuntimeException error) {
                // Any runtime error in the task becomes a failed result carrying the exception's
                // message.
                future.complete(new AutoCraftResult(false, error.getMessage(), 0, 0, rows.size()));
            }
        });
        try {
            // Any exception from get, whether a timeout or an interruption, is reported as a
            // timeout.
            return future.get(3, TimeUnit.SECONDS);
        } catch (Exception error) {
            future.cancel(false);
            return new AutoCraftResult(false, "Auto craft timed out.", 0, 0, rows.size());
        }
    }

    static JsonObject craftJson(JsonArray materials) {
        return craftBlocking(materials).toJson();
    }

    static JsonObject craftJson(JsonArray materials, String expectedWorld) {
        return craftBlocking(materials, expectedWorld).toJson();
    }

    /**
     * Does nothing without a player. Successful results show in green and others in yellow, with
     * an [InvSearch] prefix.
     */
    static void sendChat(AutoCraftResult result) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        ClientUi.sendSystemMessage(minecraft, Component.literal("[InvSearch] " + result.message())
                .withStyle(result.ok() ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
    }

    /**
     * A recipe with non-positive width is treated as fitting whatever its height; otherwise both
     * dimensions must be within the grid.
     */
    private static boolean fitsGrid(NeededCraftingMaterials.RecipeChoice recipe, int gridWidth, int gridHeight) {
        return recipe.width() <= 0 || (recipe.width() <= gridWidth && recipe.height() <= gridHeight);
    }

    /**
     * Counts how many times each id appears, then divides the available count by that need and
     * takes the minimum. For example, [plank, plank, stick] with 5 planks and 1 stick gives
     * min(5/2, 1/1) = 1. An empty ingredient list yields 0.
     */
    private static int possibleCrafts(List<String> ingredients, Map<String, Integer> counts) {
        Map<String, Integer> needed = new HashMap<>();
        ingredients.forEach(id -> needed.merge(id, 1, Integer::sum));
        return needed.entrySet().stream()
                .mapToInt(entry -> counts.getOrDefault(entry.getKey(), 0) / entry.getValue())
                .min()
                .orElse(0);
    }

    /**
     * Removes one per list entry, so an id listed twice loses 2. Ids missing from the map stay
     * missing, and counts never drop below 0.
     */
    private static void consumeIngredients(List<String> ingredients, Map<String, Integer> counts) {
        ingredients.forEach(id -> counts.computeIfPresent(id, (ignored, count) -> Math.max(0, count - 1)));
    }

    /**
     * Why planTarget did not queue a craft. NONE also covers successful plans and dropped blank
     * targets.
     */
    private enum SkipReason {
        NONE,
        NO_RECIPE,
        MISSING_INGREDIENTS,
        INVALID_RECIPE
    }

    private record CraftPlanResult(PendingCraft craft, int skippedTargets, SkipReason reason) {
    }

    /**
     * A real recipe is only requested from the server and reported as placed; whether it worked
     * shows up later in tick's wait on the result slot.
     */
    private static boolean placeCurrentRecipe(Minecraft minecraft, AbstractContainerMenu menu, PendingCraft craft) {
        if (craft.recipe != null) {
            minecraft.gameMode.handlePlaceRecipe(menu.containerId, craft.recipe.recipeId(), false);
            return true;
        }
        if (craft.manualKind == ManualCraftKind.DECORATED_POT && menu instanceof AbstractCraftingMenu craftingMenu) {
            return placeDecoratedPotRecipe(minecraft, menu, craftingMenu);
        }
        return false;
    }

    /**
     * Places one brick in each edge slot of the 3x3 grid with inventory clicks. Nothing may
     * already be held on the cursor, and those edge slots must be empty first, so no stack is
     * merged into or lost.
     */
    private static boolean placeDecoratedPotRecipe(Minecraft minecraft, AbstractContainerMenu menu,
            AbstractCraftingMenu craftingMenu) {
        List<Slot> inputSlots = craftingMenu.getInputGridSlots();
        if (craftingMenu.getGridWidth() < 3 || craftingMenu.getGridHeight() < 3 || inputSlots.size() < 9) {
            return false;
        }
        if (!menu.getCarried().isEmpty()) {
            return false;
        }
        // Edge slots of the 3x3 grid (top, left, right, bottom) each get one brick.
        int[] patternSlots = {1, 3, 5, 7};
        for (int patternSlot : patternSlots) {
            if (!inputSlots.get(patternSlot).getItem().isEmpty()) {
                return false;
            }
        }
        // Left-click pickup takes a whole brick stack, and each right-click on a grid slot drops
        // one brick from it. Another stack is picked up only when the cursor runs empty. For
        // example, stacks of 3 and 5 bricks: the first fills three slots, and the second fills the
        // last one and leaves 4 on the cursor.
        int lastSourceSlot = -1;
        for (int patternSlot : patternSlots) {
            if (menu.getCarried().isEmpty()) {
                lastSourceSlot = findInventorySlotExcluding(menu, inputSlots, BRICK);
                if (lastSourceSlot < 0) {
                    return false;
                }
                minecraft.gameMode.handleContainerInput(menu.containerId, lastSourceSlot, 0,
                        ContainerInput.PICKUP, minecraft.player);
            }
            int menuSlot = menu.slots.indexOf(inputSlots.get(patternSlot));
            // The carried stack is checked right after each click, and placement stops if the
            // cursor does not hold bricks.
            if (menuSlot < 0 || menu.getCarried().isEmpty() || !BRICK.equals(itemId(menu.getCarried()))) {
                return false;
            }
            minecraft.gameMode.handleContainerInput(menu.containerId, menuSlot, 1,
                    ContainerInput.PICKUP, minecraft.player);
        }
        // Any leftover bricks go back to the slot they were last picked up from, so the cursor is
        // empty again for the result quick-move.
        if (!menu.getCarried().isEmpty() && lastSourceSlot >= 0) {
            minecraft.gameMode.handleContainerInput(menu.containerId, lastSourceSlot, 0,
                    ContainerInput.PICKUP, minecraft.player);
        }
        return true;
    }

    /**
     * Returns the index in menu.slots of the first slot, in menu order, that holds the item and is
     * not in the excluded list, or -1 if none does.
     */
    private static int findInventorySlotExcluding(AbstractContainerMenu menu, List<Slot> excludedSlots,
            String itemId) {
        for (int index = 0; index < menu.slots.size(); index++) {
            Slot slot = menu.slots.get(index);
            if (excludedSlots.contains(slot)) {
                continue;
            }
            ItemStack stack = slot.getItem();
            if (!stack.isEmpty() && itemId(stack).equals(itemId)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Builds log text only. Recipe-backed crafts use the recipe's debug form; manual crafts list
     * their fields.
     */
    private static String craftDescription(PendingCraft craft) {
        if (craft == null) {
            return "null";
        }
        if (craft.recipe != null) {
            return AutoCraftDebug.recipe(craft.recipe);
        }
        return craft.resultId + " x" + craft.outputCount + " ingredients=" + craft.ingredients
                + " manual=" + craft.manualKind;
    }

    /**
     * With no repository available, every target stays needed and nothing is reported as covered.
     */
    private static NeededCraftingMaterials.StorageCoverage storageCoverage(
            List<StrutrAapeMaterialsClient.MaterialRow> targets) {
        StorageRepository repository = StorageIndexerMod.repository();
        if (repository == null) {
            return new NeededCraftingMaterials.StorageCoverage(targets, List.of(), 0, 0);
        }
        return NeededCraftingMaterials.missingAfterStorage(targets, repository.globalInventory(null));
    }

    private static Map<String, Integer> directPlayerInventoryCounts(Minecraft minecraft) {
        return PlayerInventoryMaterials.counts(minecraft);
    }

    /**
     * One shared copy of the counts is reduced as rows claim items, so rows for the same item do
     * not both use the same stock. For example, with 5 sticks, rows needing 3 and 4 become 0 and
     * 2, and only the second row remains.
     */
    private static List<StrutrAapeMaterialsClient.MaterialRow> missingAfterInventory(Minecraft minecraft,
            List<StrutrAapeMaterialsClient.MaterialRow> rows) {
        Map<String, Integer> carriedCounts = new HashMap<>(PlayerInventoryMaterials.counts(minecraft));
        return rows.stream()
                .map(row -> {
                    String itemId = materialItemId(row);
                    int count = Math.max(0, row.count());
                    int covered = Math.min(count, Math.max(0, carriedCounts.getOrDefault(itemId, 0)));
                    carriedCounts.computeIfPresent(itemId, (ignored, carried) -> Math.max(0, carried - covered));
                    return NeededCraftingMaterials.materialWithCount(row, count - covered);
                })
                .filter(row -> row.count() > 0)
                .toList();
    }

    /**
     * Uses the block id when the item id is blank.
     */
    private static String materialItemId(StrutrAapeMaterialsClient.MaterialRow row) {
        return row.itemId().isBlank() ? row.blockId() : row.itemId();
    }

    /**
     * Registry key as a string, or an empty string when the registry returns no key.
     */
    private static String itemId(ItemStack stack) {
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id == null ? "" : id.toString();
    }

    /**
     * Gives an empty stack when the id does not parse or the registry returns null; otherwise a
     * stack of one.
     */
    private static ItemStack itemStack(String itemId) {
        Identifier id = Identifier.tryParse(itemId);
        if (id == null) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.getValue(id);
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    /**
     * Mutable state of one running session. Player and level are held only to compare identity in
     * tick. playerCounts is the map handed over by craftNow, and tick deducts from it when it
     * takes a result.
     */
    private static final class PendingCraftSession {
        private final Object player;
        private final Object level;
        private final int containerId;
        private final int resultSlot;
        private final Queue<PendingCraft> queue;
        private final Map<String, Integer> playerCounts;
        private int skippedTargets;
        private int craftedStacks;
        private int craftedItems;
        private int waitTicks;
        /**
         * The craft being placed or waited on; null means the next tick call takes one from the
         * queue.
         */
        private PendingCraft current;

        private PendingCraftSession(Minecraft minecraft, int containerId, int resultSlot, Queue<PendingCraft> queue,
                Map<String, Integer> playerCounts, int skippedTargets) {
            this.player = minecraft.player;
            this.level = minecraft.level;
            this.containerId = containerId;
            this.resultSlot = resultSlot;
            this.queue = queue;
            this.playerCounts = playerCounts;
            this.skippedTargets = skippedTargets;
        }
    }

    /**
     * One queued recipe with its remaining repetitions. recipe is null exactly for manual crafts,
     * which placeCurrentRecipe lays out by hand based on manualKind.
     */
    private static final class PendingCraft {
        private final NeededCraftingMaterials.RecipeChoice recipe;
        private final ManualCraftKind manualKind;
        private final String resultId;
        private final int outputCount;
        private final List<String> ingredients;
        /**
         * Decremented by tick after each result taken; the entry is finished when it reaches 0.
         */
        private int remainingCrafts;

        private PendingCraft(NeededCraftingMaterials.RecipeChoice recipe, int remainingCrafts) {
            this.recipe = recipe;
            this.manualKind = ManualCraftKind.NONE;
            this.resultId = recipe.resultId();
            this.outputCount = recipe.outputCount();
            this.ingredients = recipe.ingredients();
            this.remainingCrafts = remainingCrafts;
        }

        private PendingCraft(ManualCraftKind manualKind, String resultId, int outputCount,
                List<String> ingredients, int remainingCrafts) {
            this.recipe = null;
            this.manualKind = manualKind;
            this.resultId = resultId;
            this.outputCount = outputCount;
            this.ingredients = ingredients;
            this.remainingCrafts = remainingCrafts;
        }

        /**
         * A manual decorated pot craft: four bricks in, one pot out.
         */
        private static PendingCraft decoratedPot(int remainingCrafts) {
            return new PendingCraft(ManualCraftKind.DECORATED_POT, DECORATED_POT, 1,
                    List.of(BRICK, BRICK, BRICK, BRICK), remainingCrafts);
        }

        private int outputCount() {
            return outputCount;
        }

        private List<String> ingredients() {
            return ingredients;
        }
    }

    private enum ManualCraftKind {
        NONE,
        DECORATED_POT
    }

    /**
     * Used as a method reference when craftNow sums the planned crafts.
     */
    private static int remainingCrafts(PendingCraft craft) {
        return craft.remainingCrafts;
    }

    /**
     * Outcome reported to chat or as JSON. craftNow always returns 0 crafted counts, since the
     * crafting happens later in tick.
     */
    record AutoCraftResult(boolean ok, String message, int craftedStacks, int craftedItems, int skippedTargets) {
        JsonObject toJson() {
            // Each count is written under both a camelCase and a snake_case key, so readers of
            // either naming find it.
            JsonObject json = new JsonObject();
            json.addProperty("ok", ok);
            json.addProperty("message", message);
            json.addProperty("craftedStacks", craftedStacks);
            json.addProperty("crafted_stacks", craftedStacks);
            json.addProperty("craftedItems", craftedItems);
            json.addProperty("crafted_items", craftedItems);
            json.addProperty("skippedTargets", skippedTargets);
            json.addProperty("skipped_targets", skippedTargets);
            return json;
        }
    }
}
