/*
 * Cuts items with an open stonecutter so that the player ends up holding what a needed-materials
 * list still asks for. craftNeeded reads that list off the client thread and then hands it to
 * craftNow on the client thread. craftNow subtracts what the player already carries, picks one
 * single-input stonecutter recipe per remaining target and stores the planned cuts as a static
 * session. tick must then be called on each client tick, and it advances the session by one menu
 * action per call: put the input in, select the output, or take one cut. The session is tied to
 * the menu's container id and ends when that menu closes or changes, or when the queue runs out.
 */
package dev.nick.invsearch.storage;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SelectableRecipe;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

final class NeededStonecutterAutoCrafter {
    /**
     * Slot 0 is the stonecutter input and slot 1 is its result; the player's inventory slots
     * follow from index 2, and several scans below start there.
     */
    private static final int INPUT_SLOT = 0;
    private static final int RESULT_SLOT = 1;
    /**
     * This is how many consecutive ticks tick waits for the output to become selectable, or for
     * the result slot to show the wanted item, before it skips the current plan. At 20 ticks per
     * second that is about one second.
     */
    private static final int MAX_RESULT_WAIT_TICKS = 20;

    /**
     * Set while a needed-materials snapshot is being fetched, so that repeated calls to
     * craftNeeded are ignored until the callback clears it on the client thread.
     */
    private static boolean requestInFlight;
    /**
     * Holds the one active cutting session, or null when none is running; craftNow refuses to
     * start another session while this is set.
     */
    private static PendingStonecutSession pendingSession;

    private NeededStonecutterAutoCrafter() {
    }

    /**
     * Each call does at most one step and then returns, so the server can answer one click before
     * the next step reads the menu again.
     */
    static void tick(Minecraft minecraft) {
        PendingStonecutSession session = pendingSession;
        if (session == null) {
            return;
        }
        // Reopening a stonecutter gives it a new container id, so even that ends the session,
        // because the queued plan was bound to the old menu.
        if (minecraft == null
                || minecraft.player == null
                || minecraft.gameMode == null
                || !(minecraft.player.containerMenu instanceof StonecutterMenu menu)
                || menu.containerId != session.containerId) {
            pendingSession = null;
            AutoCraftDebug.log("stonecutter", "stopped: menu changed or client unavailable; craftedStacks="
                    + session.craftedStacks + " craftedItems=" + session.craftedItems
                    + " skipped=" + session.skippedTargets);
            ClientUi.sendSystemMessage(minecraft, Component.literal("[InvSearch] Stonecutter auto craft stopped because the menu changed.")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }

        // A null current plan means the previous one finished or was skipped. Polling an empty
        // queue yields null, which ends the session and reports the totals.
        if (session.current == null) {
            session.current = session.queue.poll();
            session.waitTicks = 0;
            if (session.current == null) {
                pendingSession = null;
                // The session counts as a success as soon as any cut was taken, even when later
                // plans were skipped.
                boolean ok = session.craftedStacks > 0;
                AutoCraftDebug.log("stonecutter", "finished: ok=" + ok + " craftedStacks=" + session.craftedStacks
                        + " craftedItems=" + session.craftedItems + " skipped=" + session.skippedTargets);
                ClientUi.sendSystemMessage(minecraft, Component.literal("[InvSearch] " + (ok
                                ? "Stonecut " + session.craftedItems + " item(s) from " + session.craftedStacks + " cut(s)."
                                : "Nothing stonecuttable from the materials currently in your inventory."))
                        .withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
                return;
            }
            AutoCraftDebug.log("stonecutter", "next plan: ingredient=" + session.current.ingredientId
                    + " result=" + session.current.resultId + " remainingCuts=" + session.current.remainingCrafts);
        }

        PendingStonecut current = session.current;
        // When ensureInput sends a move, this tick still ends so that the next tick rechecks the
        // slot after the server syncs. Only a false result from ensureInput drops the plan and
        // counts it as skipped.
        if (!inputMatches(menu, current.ingredientId)) {
            if (!ensureInput(minecraft, menu, current.ingredientId)) {
                session.skippedTargets++;
                AutoCraftDebug.log("stonecutter", "skip: could not put input ingredient=" + current.ingredientId
                        + " result=" + current.resultId);
                session.current = null;
            }
            return;
        }
        // The visible recipe list can lag behind a change of input, so a failed selection is
        // retried for up to MAX_RESULT_WAIT_TICKS. The log lines are written on wait ticks 1, 5,
        // 10 and 15.
        if (!selectOutput(minecraft, menu, current.resultId)) {
            // waitTicks is shared by both waiting phases and is reset only when a new plan starts
            // or a cut is taken. Ticks spent waiting for the selection therefore also count
            // against the wait for the result slot.
            session.waitTicks++;
            if (session.waitTicks >= MAX_RESULT_WAIT_TICKS) {
                session.skippedTargets++;
                AutoCraftDebug.log("stonecutter", "timeout: output not selectable result=" + current.resultId
                        + " ingredient=" + current.ingredientId + " ticks=" + session.waitTicks
                        + " visibleRecipes=" + menu.getNumberOfVisibleRecipes());
                session.current = null;
            } else if (session.waitTicks == 1 || session.waitTicks % 5 == 0) {
                AutoCraftDebug.log("stonecutter", "waiting: output not selectable result=" + current.resultId
                        + " ingredient=" + current.ingredientId + " tick=" + session.waitTicks
                        + " visibleRecipes=" + menu.getNumberOfVisibleRecipes());
            }
            return;
        }

        ItemStack result = slotStack(menu, RESULT_SLOT);
        if (result.isEmpty() || !itemId(result).equals(current.resultId)) {
            // The server may need a few ticks to fill the result slot after a selection.
            session.waitTicks++;
            if (session.waitTicks >= MAX_RESULT_WAIT_TICKS) {
                session.skippedTargets++;
                AutoCraftDebug.log("stonecutter", "timeout: result slot mismatch wanted=" + current.resultId
                        + " actual=" + (result.isEmpty() ? "empty" : itemId(result) + " x" + result.getCount())
                        + " ticks=" + session.waitTicks);
                session.current = null;
            } else if (session.waitTicks == 1 || session.waitTicks % 5 == 0) {
                AutoCraftDebug.log("stonecutter", "waiting: result slot mismatch wanted=" + current.resultId
                        + " actual=" + (result.isEmpty() ? "empty" : itemId(result) + " x" + result.getCount())
                        + " tick=" + session.waitTicks);
            }
            return;
        }

        // The output count is floored at 1 so that each cut adds to craftedItems. For example, a
        // result slot holding 2 slabs adds 2 items and 1 cut.
        int outputCount = Math.max(1, result.getCount());
        AutoCraftDebug.log("stonecutter", "take result: " + itemId(result) + " x" + result.getCount()
                + " ingredient=" + current.ingredientId + " remainingBefore=" + current.remainingCrafts);
        takeOneCut(minecraft, menu, result);
        session.craftedStacks++;
        session.craftedItems += outputCount;
        // Only one cut is taken per tick, so a plan with 3 remaining cuts needs three ticks once
        // its result is showing. The tick after the last cut polls the next plan.
        current.remainingCrafts--;
        session.waitTicks = 0;
        if (current.remainingCrafts <= 0) {
            session.current = null;
        }
    }

    /**
     * Does nothing unless StorageIndexerMod.strutrAapeInstalled() reports true. The snapshot is
     * read on the common async pool, and the callback is passed to minecraft.execute so that
     * requestInFlight and the menu are only touched on the client thread.
     */
    static void craftNeeded() {
        if (!StorageIndexerMod.strutrAapeInstalled()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            ClientUi.sendSystemMessage(minecraft, Component.literal("[InvSearch] Join a world before stonecutting needed materials.")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        if (requestInFlight) {
            return;
        }
        requestInFlight = true;
        ClientUi.sendSystemMessage(minecraft, Component.literal("[InvSearch] Checking StrutrAape needed materials...")
                .withStyle(ChatFormatting.GRAY));
        CompletableFuture.supplyAsync(StrutrAapeMaterialsClient::remainingMaterialsSnapshot)
                .whenComplete((snapshot, error) -> minecraft.execute(() -> {
                    requestInFlight = false;
                    // An exceptional completion leaves snapshot null, so the message falls back to
                    // "Unavailable" instead of showing the exception text.
                    if (error != null || snapshot == null || !snapshot.available()) {
                        String reason = snapshot == null || snapshot.error().isBlank()
                                ? "Unavailable"
                                : snapshot.error();
                        ClientUi.sendSystemMessage(minecraft, Component.literal("[InvSearch] Could not read StrutrAape needed materials: "
                                        + reason)
                                .withStyle(ChatFormatting.YELLOW));
                        return;
                    }

                    // craftNow only plans the cuts and starts the session; the cutting happens
                    // later in tick. A green message here therefore means the session started, not
                    // that any items were cut.
                    NeededAutoCrafter.AutoCraftResult result = craftNow(snapshot);
                    ClientUi.sendSystemMessage(minecraft, Component.literal("[InvSearch] " + result.message())
                            .withStyle(result.ok() ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
                }));
    }

    /**
     * Checks run in this order: a loaded world, then no session already running, then an open
     * stonecutter menu. An already running session is reported as ok so that a repeated request
     * shows no warning.
     */
    private static NeededAutoCrafter.AutoCraftResult craftNow(StrutrAapeMaterialsClient.MaterialSnapshot snapshot) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.gameMode == null) {
            AutoCraftDebug.log("stonecutter", "abort: no world loaded");
            return new NeededAutoCrafter.AutoCraftResult(false, "No world loaded.", 0, 0, 0);
        }
        if (pendingSession != null) {
            AutoCraftDebug.log("stonecutter", "abort: session already running");
            return new NeededAutoCrafter.AutoCraftResult(true, "Stonecutter auto craft is already running.", 0, 0, 0);
        }
        if (!(minecraft.player.containerMenu instanceof StonecutterMenu menu)) {
            AutoCraftDebug.log("stonecutter", "abort: current menu is not StonecutterMenu");
            return new NeededAutoCrafter.AutoCraftResult(false, "Open a stonecutter first.", 0, 0, 0);
        }

        // Each target is a needed row minus what the player already carries. For example, needing
        // 10 slabs while carrying 4 leaves a target of 6.
        List<StrutrAapeMaterialsClient.MaterialRow> targets = missingAfterInventory(minecraft, snapshot.rows());
        AutoCraftDebug.log("stonecutter", "start: container=" + menu.containerId
                + " targets=" + AutoCraftDebug.rows(snapshot.rows(), 12)
                + " afterInventory=" + AutoCraftDebug.rows(targets, 12)
                + " visibleRecipes=" + menu.getNumberOfVisibleRecipes());
        if (targets.isEmpty()) {
            AutoCraftDebug.log("stonecutter", "abort: no targets after inventory coverage");
            return new NeededAutoCrafter.AutoCraftResult(false, "Needed item(s) are already in your inventory.", 0, 0, 0);
        }

        // These counts include the item already in the input slot, which can be cut as well. They
        // are lowered as each plan is queued, so two targets cannot both claim the same input
        // items.
        Map<String, Integer> playerCounts = directPlayerInventoryCounts(minecraft, menu);
        List<NeededCraftingMaterials.RecipeChoice> recipes = NeededCraftingMaterials.stonecutterRecipeChoices(
                minecraft.player.getRecipeBook(),
                minecraft.level,
                playerCounts
        );
        AutoCraftDebug.log("stonecutter", "recipe choices=" + recipes.size()
                + " playerItemKinds=" + playerCounts.size());
        Queue<PendingStonecut> queue = new ArrayDeque<>();
        int skipped = 0;
        for (StrutrAapeMaterialsClient.MaterialRow target : targets) {
            String targetId = materialItemId(target);
            NeededCraftingMaterials.RecipeChoice recipe = NeededCraftingMaterials.bestRecipeFor(
                    recipes,
                    materialItemId(target),
                    playerCounts,
                    Integer.MAX_VALUE
            );
            // Only recipes with a single ingredient and a positive output are kept, because the
            // stonecutter has one input slot.
            if (recipe == null || recipe.ingredients().size() != 1 || recipe.outputCount() <= 0) {
                skipped++;
                AutoCraftDebug.log("stonecutter", "skip target=" + targetId + " need=" + target.count()
                        + " reason=no valid stonecutter recipe");
                continue;
            }
            // This is a ceiling division, so needing 5 items from a recipe that makes 2 per cut
            // gives (5 + 1) / 2 = 3 cuts. Each cut uses one input item, so holding only 2 inputs
            // limits the plan to 2 cuts.
            int wantedCrafts = Math.max(1, (target.count() + recipe.outputCount() - 1) / recipe.outputCount());
            int possibleCrafts = playerCounts.getOrDefault(recipe.ingredients().getFirst(), 0);
            int crafts = Math.min(wantedCrafts, possibleCrafts);
            if (crafts <= 0) {
                skipped++;
                AutoCraftDebug.log("stonecutter", "skip target=" + targetId + " need=" + target.count()
                        + " reason=missing input recipe=" + AutoCraftDebug.recipe(recipe)
                        + " inputCount=" + playerCounts.getOrDefault(recipe.ingredients().getFirst(), 0));
                continue;
            }
            queue.add(new PendingStonecut(recipe.ingredients().getFirst(), recipe.resultId(), crafts));
            AutoCraftDebug.log("stonecutter", "queued target=" + targetId + " need=" + target.count()
                    + " recipe=" + AutoCraftDebug.recipe(recipe)
                    + " wantedCuts=" + wantedCrafts + " possibleCuts=" + possibleCrafts
                    + " chosenCuts=" + crafts);
            // crafts is positive here, so the ingredient is in the map and its count is lowered,
            // clamped at zero.
            playerCounts.computeIfPresent(
                    recipe.ingredients().getFirst(),
                    (ignored, count) -> Math.max(0, count - crafts)
            );
        }

        if (queue.isEmpty()) {
            String message = "Nothing stonecuttable from the materials currently in your inventory.";
            AutoCraftDebug.log("stonecutter", "abort: queue empty; skipped=" + skipped);
            return new NeededAutoCrafter.AutoCraftResult(false, message, 0, 0, skipped);
        }

        // The planning skips are carried into the session, so the final report counts them
        // together with the skips that happen while cutting.
        pendingSession = new PendingStonecutSession(menu.containerId, queue, skipped);
        int plannedCuts = queue.stream().mapToInt(cut -> cut.remainingCrafts).sum();
        AutoCraftDebug.log("stonecutter", "session started: plannedCuts=" + plannedCuts
                + " queueSize=" + queue.size() + " skipped=" + skipped);
        String message = "Stonecutter auto craft started for " + plannedCuts + " cut"
                + (plannedCuts == 1 ? "" : "s") + ".";
        // The item counts are zero because nothing has been cut yet; tick reports the real totals
        // when the session ends.
        return new NeededAutoCrafter.AutoCraftResult(true, message, 0, 0, skipped);
    }

    /**
     * Tries each ingredient the player holds, starting with the one in the input slot, until an
     * ingredient makes the wanted result selectable and fills the result slot. It then cuts enough
     * times to reach neededCount, for example 3 cuts for 5 items at 2 per cut. It reads the slots
     * right after its clicks rather than waiting for ticks. When no ingredient works it returns
     * zero counts marked as skipped.
     */
    private static CraftResult craftVisibleTarget(
            Minecraft minecraft,
            StonecutterMenu menu,
            String resultId,
            int neededCount
    ) {
        for (String ingredientId : availableIngredientIds(menu)) {
            if (!ensureInput(minecraft, menu, ingredientId)) {
                continue;
            }
            if (!selectOutput(minecraft, menu, resultId)) {
                continue;
            }
            ItemStack result = slotStack(menu, RESULT_SLOT);
            if (result.isEmpty()) {
                continue;
            }
            int outputCount = Math.max(1, result.getCount());
            int wantedCrafts = Math.max(1, (Math.max(1, neededCount) + outputCount - 1) / outputCount);
            return craftSelectedOutput(
                    minecraft,
                    menu,
                    ingredientId,
                    resultId,
                    outputCount,
                    wantedCrafts
            );
        }
        return new CraftResult(0, 0, true);
    }

    /**
     * Runs the same immediate path for a recipe that is already chosen. It returns a skipped
     * result if the input cannot be placed or the output cannot be selected.
     */
    private static CraftResult craftRecipe(
            Minecraft minecraft,
            StonecutterMenu menu,
            NeededCraftingMaterials.RecipeChoice recipe,
            int crafts
    ) {
        String ingredientId = recipe.ingredients().getFirst();
        if (!ensureInput(minecraft, menu, ingredientId)) {
            return new CraftResult(0, 0, true);
        }
        if (!selectOutput(minecraft, menu, recipe.resultId())) {
            return new CraftResult(0, 0, true);
        }
        return craftSelectedOutput(
                minecraft,
                menu,
                ingredientId,
                recipe.resultId(),
                recipe.outputCount(),
                crafts
        );
    }

    /**
     * Takes up to crafts cuts. If the result slot stops showing the wanted item, for instance
     * because the input ran out, it places the input and selects the output once more, and stops
     * if the item is still missing. The item total assumes outputCount items per cut, and the
     * result is marked skipped only when no cut was taken.
     */
    private static CraftResult craftSelectedOutput(
            Minecraft minecraft,
            StonecutterMenu menu,
            String ingredientId,
            String resultId,
            int outputCount,
            int crafts
    ) {
        int craftedStacks = 0;
        int craftedItems = 0;
        for (int craft = 0; craft < crafts; craft++) {
            ItemStack result = slotStack(menu, RESULT_SLOT);
            if (result.isEmpty() || !itemId(result).equals(resultId)) {
                if (!ensureInput(minecraft, menu, ingredientId) || !selectOutput(minecraft, menu, resultId)) {
                    break;
                }
                result = slotStack(menu, RESULT_SLOT);
                if (result.isEmpty() || !itemId(result).equals(resultId)) {
                    break;
                }
            }
            takeOneCut(minecraft, menu, result);
            craftedStacks++;
            craftedItems += outputCount;
        }
        return new CraftResult(craftedStacks, craftedItems, craftedStacks == 0);
    }

    /**
     * Both the input slot and the result slot must exist. A different item in the input is first
     * quick-moved back to the inventory. The return value reflects the client's view of the input
     * slot right after the clicks.
     */
    private static boolean ensureInput(Minecraft minecraft, StonecutterMenu menu, String ingredientId) {
        if (menu.slots.size() <= RESULT_SLOT) {
            return false;
        }
        ItemStack input = menu.slots.get(INPUT_SLOT).getItem();
        if (!input.isEmpty() && !itemId(input).equals(ingredientId)) {
            AutoCraftDebug.log("stonecutter", "clear input: current=" + itemId(input) + " x" + input.getCount()
                    + " wanted=" + ingredientId);
            minecraft.gameMode.handleContainerInput(menu.containerId, INPUT_SLOT, 0, ContainerInput.QUICK_MOVE, minecraft.player);
            input = menu.slots.get(INPUT_SLOT).getItem();
        }
        if (!input.isEmpty() && itemId(input).equals(ingredientId)) {
            return true;
        }

        // The first player slot holding the ingredient is quick-moved, which sends that stack
        // toward the stonecutter input.
        int inventorySlot = findInventorySlot(menu, ingredientId);
        if (inventorySlot < 0) {
            AutoCraftDebug.log("stonecutter", "input missing from inventory/menu: " + ingredientId);
            return false;
        }
        AutoCraftDebug.log("stonecutter", "move input: ingredient=" + ingredientId + " fromSlot=" + inventorySlot);
        minecraft.gameMode.handleContainerInput(menu.containerId, inventorySlot, 0, ContainerInput.QUICK_MOVE, minecraft.player);
        return !menu.slots.get(INPUT_SLOT).getItem().isEmpty()
                && itemId(menu.slots.get(INPUT_SLOT).getItem()).equals(ingredientId);
    }

    /**
     * A plain click takes exactly one cut of the result onto the cursor, which is then put into
     * the inventory; a quick move would cut again until the input runs out.
     */
    private static void takeOneCut(Minecraft minecraft, StonecutterMenu menu, ItemStack result) {
        minecraft.gameMode.handleContainerInput(menu.containerId, RESULT_SLOT, 0, ContainerInput.PICKUP, minecraft.player);
        minecraft.gameMode.handleContainerInput(menu.containerId, resultDestinationSlot(menu, result), 0, ContainerInput.PICKUP, minecraft.player);
    }

    /**
     * The player slot that takes a carried result: one holding the same item with room for it,
     * else the first empty one; -1 when there is none.
     */
    private static int resultDestinationSlot(StonecutterMenu menu, ItemStack result) {
        int emptySlot = -1;
        // The scan starts at 2 to skip the input and result slots. A matching stack with room wins
        // even when an empty slot came earlier in the scan.
        for (int index = 2; index < menu.slots.size(); index++) {
            ItemStack stack = menu.slots.get(index).getItem();
            if (stack.isEmpty()) {
                emptySlot = emptySlot < 0 ? index : emptySlot;
            } else if (ItemStack.isSameItemSameComponents(stack, result)
                    && stack.getCount() + result.getCount() <= stack.getMaxStackSize()) {
                return index;
            }
        }
        return emptySlot;
    }

    /**
     * A read-only check; unlike ensureInput, it sends no clicks.
     */
    private static boolean inputMatches(StonecutterMenu menu, String ingredientId) {
        ItemStack input = menu.slots.size() > INPUT_SLOT ? menu.slots.get(INPUT_SLOT).getItem() : ItemStack.EMPTY;
        return !input.isEmpty() && itemId(input).equals(ingredientId);
    }

    /**
     * Returns false only when no visible recipe yields resultId. It skips the button click when
     * that recipe is already selected and its result is showing, so repeated calls from tick do
     * not resend it. After a click it returns true even if the result slot is still empty, because
     * tick checks that slot itself.
     */
    private static boolean selectOutput(Minecraft minecraft, StonecutterMenu menu, String resultId) {
        int targetIndex = findVisibleRecipeIndex(minecraft, menu, resultId);
        if (targetIndex < 0) {
            AutoCraftDebug.log("stonecutter", "select output failed: wanted=" + resultId
                    + " visibleRecipes=" + menu.getNumberOfVisibleRecipes()
                    + " visibleResults=" + visibleRecipeResults(minecraft, menu));
            return false;
        }
        ItemStack result = menu.slots.get(RESULT_SLOT).getItem();
        if (menu.getSelectedRecipeIndex() == targetIndex
                && !result.isEmpty()
                && itemId(result).equals(resultId)) {
            return true;
        }
        // Select the recipe locally and tell the server about the same button click.
        boolean changedLocally = menu.clickMenuButton(minecraft.player, targetIndex);
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, targetIndex);
        result = menu.slots.get(RESULT_SLOT).getItem();
        AutoCraftDebug.log("stonecutter", "selected output request: index=" + targetIndex
                + " wanted=" + resultId
                + " changedLocally=" + changedLocally
                + " immediate=" + (result.isEmpty() ? "empty" : itemId(result) + " x" + result.getCount()));
        return true;
    }

    /**
     * Returns the first visible recipe whose result matches, or -1 when none does. The visible
     * list depends on the current input.
     */
    private static int findVisibleRecipeIndex(Minecraft minecraft, StonecutterMenu menu, String resultId) {
        int recipeCount = menu.getNumberOfVisibleRecipes();
        for (int index = 0; index < recipeCount; index++) {
            if (resultId.equals(visibleRecipeResultId(minecraft, menu, index))) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Builds debug text such as "[0=minecraft:stone_slab, 1=minecraft:stone_stairs]" so that
     * failed selections can be compared with what the menu offers.
     */
    private static String visibleRecipeResults(Minecraft minecraft, StonecutterMenu menu) {
        StringBuilder builder = new StringBuilder("[");
        int recipeCount = menu.getNumberOfVisibleRecipes();
        for (int index = 0; index < recipeCount; index++) {
            if (index > 0) {
                builder.append(", ");
            }
            builder.append(index).append('=').append(visibleRecipeResultId(minecraft, menu, index));
        }
        return builder.append(']').toString();
    }

    /**
     * An index out of range, or a result that cannot be resolved, returns an empty string so that
     * the caller's equality check does not match.
     */
    private static String visibleRecipeResultId(Minecraft minecraft, StonecutterMenu menu, int index) {
        if (index < 0 || index >= menu.getNumberOfVisibleRecipes()) {
            return "";
        }
        ItemStack input = menu.slots.size() > INPUT_SLOT ? menu.slots.get(INPUT_SLOT).getItem() : ItemStack.EMPTY;
        SelectableRecipe.SingleInputEntry<StonecutterRecipe> entry = menu.getVisibleRecipes()
                .entries()
                .get(index);
        Optional<RecipeHolder<StonecutterRecipe>> recipe = entry.recipe().recipe();
        if (recipe.isPresent() && !input.isEmpty()) {
            // Assembling the recipe with the current input gives the exact stack that the result
            // slot would receive.
            ItemStack assembled = recipe.get().value().assemble(new SingleRecipeInput(input));
            if (!assembled.isEmpty()) {
                return itemId(assembled);
            }
        }
        // Fall back to the recipe's display item when the recipe itself is not known on the client.
        if (minecraft.level != null) {
            ContextMap context = SlotDisplayContext.fromLevel(minecraft.level);
            ItemStack display = entry.recipe().optionDisplay().resolveForFirstStack(context);
            if (!display.isEmpty()) {
                return itemId(display);
            }
        }
        return "";
    }

    /**
     * Returns the first matching slot in scan order, or -1 when no player slot holds the item.
     */
    private static int findInventorySlot(StonecutterMenu menu, String itemId) {
        // Slots from index 2 on belong to the player's inventory.
        for (int index = 2; index < menu.slots.size(); index++) {
            Slot slot = menu.slots.get(index);
            ItemStack stack = slot.getItem();
            if (!stack.isEmpty() && itemId(stack).equals(itemId)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The insertion order puts the input slot's item first and then the player slots in order,
     * with each item id appearing only once.
     */
    private static Set<String> availableIngredientIds(StonecutterMenu menu) {
        Set<String> itemIds = new LinkedHashSet<>();
        ItemStack input = menu.slots.size() > INPUT_SLOT ? menu.slots.get(INPUT_SLOT).getItem() : ItemStack.EMPTY;
        if (!input.isEmpty()) {
            itemIds.add(itemId(input));
        }
        for (int index = 2; index < menu.slots.size(); index++) {
            ItemStack stack = menu.slots.get(index).getItem();
            if (!stack.isEmpty()) {
                itemIds.add(itemId(stack));
            }
        }
        return itemIds;
    }

    /**
     * Rows are walked in order, and the carried counts are used up as they cover rows, so two rows
     * for the same item do not both count the same stack. For example, carrying 4 with two rows of
     * 3 leaves 0 and 2. Negative counts are treated as 0, and rows that are fully covered are
     * dropped.
     */
    private static List<StrutrAapeMaterialsClient.MaterialRow> missingAfterInventory(
            Minecraft minecraft,
            List<StrutrAapeMaterialsClient.MaterialRow> rows
    ) {
        Map<String, Integer> carriedCounts = new HashMap<>(PlayerInventoryMaterials.counts(minecraft));
        return rows.stream()
                .map(row -> {
                    String itemId = materialItemId(row);
                    int count = Math.max(0, row.count());
                    int covered = Math.min(count, Math.max(0, carriedCounts.getOrDefault(itemId, 0)));
                    carriedCounts.computeIfPresent(itemId, (ignored, carried) ->
                            Math.max(0, carried - covered));
                    return NeededCraftingMaterials.materialWithCount(row, count - covered);
                })
                .filter(row -> row.count() > 0)
                .toList();
    }

    /**
     * The copy lets craftNow lower these counts while it plans, without changing the map returned
     * by PlayerInventoryMaterials.counts.
     */
    private static Map<String, Integer> directPlayerInventoryCounts(Minecraft minecraft, StonecutterMenu menu) {
        Map<String, Integer> counts = new HashMap<>(PlayerInventoryMaterials.counts(minecraft));
        ItemStack input = menu.slots.size() > INPUT_SLOT ? menu.slots.get(INPUT_SLOT).getItem() : ItemStack.EMPTY;
        if (!input.isEmpty()) {
            counts.merge(itemId(input), input.getCount(), Integer::sum);
        }
        return counts;
    }

    private static ItemStack slotStack(StonecutterMenu menu, int index) {
        return menu.slots.size() > index ? menu.slots.get(index).getItem() : ItemStack.EMPTY;
    }

    private static String materialItemId(StrutrAapeMaterialsClient.MaterialRow row) {
        // A row with a blank item id falls back to its block id.
        return row.itemId().isBlank() ? row.blockId() : row.itemId();
    }

    private static String itemId(ItemStack stack) {
        // The registry key as text, for example "minecraft:stone"; every id comparison in this
        // class uses this form.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /**
     * skipped is true only when no cut was taken.
     */
    private record CraftResult(int craftedStacks, int craftedItems, boolean skipped) {
    }

    /**
     * Holds the mutable progress of one running session. tick changes its fields, and no other
     * method writes to them once the session has started.
     */
    private static final class PendingStonecutSession {
        private final int containerId;
        private final Queue<PendingStonecut> queue;
        private int skippedTargets;
        private int craftedStacks;
        private int craftedItems;
        private int waitTicks;
        /**
         * The plan currently being worked on; it is null between plans.
         */
        private PendingStonecut current;

        private PendingStonecutSession(int containerId, Queue<PendingStonecut> queue, int skippedTargets) {
            this.containerId = containerId;
            this.queue = queue;
            this.skippedTargets = skippedTargets;
        }
    }

    /**
     * One planned run of cuts from a single ingredient to a single result, counted down by tick.
     */
    private static final class PendingStonecut {
        private final String ingredientId;
        private final String resultId;
        private int remainingCrafts;

        private PendingStonecut(String ingredientId, String resultId, int remainingCrafts) {
            this.ingredientId = ingredientId;
            this.resultId = resultId;
            // A plan is given at least 1 cut, even when the value passed in is 0 or negative.
            this.remainingCrafts = Math.max(1, remainingCrafts);
        }
    }
}
