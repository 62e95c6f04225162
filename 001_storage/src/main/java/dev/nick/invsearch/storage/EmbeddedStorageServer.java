/*
 * Serves a local HTTP API and a bundled web app over one embedded JDK HttpServer. Requests under
 * /api pass through an origin check, then through route, a long ordered chain of method and path
 * matches that calls StorageRepository and helper classes, and the result is sent back as JSON.
 * Every other path goes to handleWeb, which serves classpath resources and resolves item icons by
 * walking model JSON parents and texture aliases. Most reads run inside currentWorldRead, which
 * locks the repository and returns an empty value unless the player is in the current world. The
 * lifecycle lock serializes start, stop, boundPort and the background rebind that follows a LAN
 * access change.
 */
package dev.nick.invsearch.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Function;

final class EmbeddedStorageServer
{
  /**
   * One pretty-printing Gson instance is shared by all request threads, because Gson is
   * thread-safe once built.
   */
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  /**
   * Guards replacement of server and executor, so start, stop, boundPort and a rebind never
   * interleave.
   */
  private final Object lifecycleLock = new Object();
  private final int port;
  private final StorageRepository repository;
  /**
   * Volatile because the rebind thread writes it under lifecycleLock, while API threads read it
   * without that lock when building settings responses.
   */
  private volatile String host;
  private volatile HttpServer server;
  private volatile ExecutorService executor;

  EmbeddedStorageServer(final String host, final int port, final StorageRepository repository)
  {
    this.host = host;
    this.port = port;
    this.repository = repository;
  }

  /**
   * Binds the host given to the constructor, or the host last written by a rebind.
   */
  void start() throws IOException
  {
    synchronized (this.lifecycleLock) {
      this.startServer(this.host);
    }
  }

  private void startServer(final String bindHost) throws IOException
  {
    // A backlog of 0 makes the JDK use its system default. With a port of 0 the OS picks a free
    // port, which boundPort then reports.
    final HttpServer nextServer = HttpServer.create(new InetSocketAddress(bindHost, this.port), 0);
    // Both contexts share four daemon threads, so request handling never keeps the JVM alive.
    final ExecutorService nextExecutor = Executors.newFixedThreadPool(4, new DaemonThreadFactory());
    // Paths under /api go to the JSON API. The root context below takes everything else, including
    // the web app and icons.
    nextServer.createContext("/api", this::handleApi);
    nextServer.createContext("/", this::handleWeb);
    nextServer.setExecutor(nextExecutor);
    // Fields are published before start so that stopServer and boundPort see the new instances
    // right away.
    this.server = nextServer;
    this.executor = nextExecutor;
    nextServer.start();
  }

  private void stopServer()
  {
    if (this.server != null) {
      // Waits up to one second for exchanges already in progress before it closes the listener.
      this.server.stop(1);
      // Nulling the fields makes a second stop a no-op and makes boundPort throw while stopped.
      this.server = null;
    }
    if (this.executor != null) {
      // Interrupts any pool threads still running handlers after the server has stopped.
      this.executor.shutdownNow();
      this.executor = null;
    }
  }

  // Rebinds on a separate thread after a short delay so the current response can still be sent;
  // a later settings change within the delay replaces this rebind. Falls back to the previous host,
  // and its setting, if the new bind fails.
  private void scheduleRebind(final String nextHost)
  {
    // Compares against the host that is bound now, so re-sending an unchanged LAN setting never
    // restarts the server.
    if (nextHost.equals(this.host)) {
      return;
    }
    final Thread thread = new Thread(() -> {
      try {
        // The 250 ms pause lets the PUT response that scheduled this rebind finish on the old
        // server before stopServer closes it.
        Thread.sleep(250L);
      } catch (InterruptedException error) {
        Thread.currentThread().interrupt();
        return;
      }
      synchronized (this.lifecycleLock) {
        // Re-reads the stored host under the lock. If a newer PUT stored a different host, this
        // thread quits and leaves the binding to the rebind that PUT scheduled.
        if (!nextHost.equals(this.repository.configuredServerBindHost())) {
          return;
        }
        final String previousHost = this.host;
        // The old server must be stopped first, because the new one binds the same port.
        this.stopServer();
        try {
          this.host = nextHost;
          this.startServer(nextHost);
          System.out.println("[InvSearch] Storage indexer web/API rebound on " + nextHost + ":" + this.port);
        } catch (IOException error) {
          System.err.println("[InvSearch] Could not rebind storage web/API on " + nextHost + ":" + this.port + ": " + error.getMessage());
          try {
            this.repository.setLanAccessAllowed(!"0.0.0.0".equals(nextHost), previousHost, this.port);
            this.host = previousHost;
            this.startServer(previousHost);
          } catch (IOException restoreError) {
            System.err.println("[InvSearch] Could not restore storage web/API on " + previousHost + ":" + this.port + ": " + restoreError.getMessage());
          }
        }
      }
    }, "InvSearch storage rebind");
    // Daemon, so a rebind still waiting on its delay does not block JVM exit.
    thread.setDaemon(true);
    thread.start();
  }

  void stop()
  {
    synchronized (this.lifecycleLock) {
      this.stopServer();
    }
  }

  /**
   * Returns the real bound port, which differs from the configured port when 0 was requested.
   */
  int boundPort()
  {
    synchronized (this.lifecycleLock) {
      if (this.server == null) {
        throw new IllegalStateException("Storage server is not running.");
      }
      return this.server.getAddress().getPort();
    }
  }

  private void handleApi(final HttpExchange exchange) throws IOException
  {
    // Cross-origin requests are rejected before addCors runs, so a 403 never carries
    // access-control headers.
    if (!isAllowedBrowserOrigin(exchange)) {
      sendJson(exchange, 403, Map.of("error", "Cross-origin requests are not allowed."));
      return;
    }
    addCors(exchange);
    // Preflight requests get 204 with the CORS headers and never reach route or readJson.
    if ("OPTIONS".equals(exchange.getRequestMethod())) {
      send(exchange, 204, "");
      return;
    }
    try {
      final String method = exchange.getRequestMethod();
      final String path = exchange.getRequestURI().getPath();
      // The body is read for every method. A GET without a content-length header yields an empty
      // JsonObject, so route can always index into body.
      final Object result = route(method, path, exchange.getRequestURI(), readJson(exchange));
      sendJson(exchange, 200, result);
    } catch (HttpError error) {
      // HttpError carries its own status, for example 400 for a missing worldKey or 404 for an
      // unknown route.
      sendJson(exchange, error.status(), Map.of("error", error.getMessage()));
    } catch (Exception error) {
      error.printStackTrace(System.err);
      // Any other exception becomes 500 with its message, or a fixed text when the message is
      // null.
      sendJson(exchange, 500, Map.of("error", error.getMessage() == null ? "Internal server error." : error.getMessage()));
    }
  }

  /**
   * Checks exact method and path pairs in order and returns the first match, then tries the
   * parameterized paths split after /api/, and throws a 404 HttpError when nothing matches.
   */
  private Object route(final String method, final String path, final URI uri, final JsonObject body)
  {
    final Map<String, String> query = query(uri);
    if ("GET".equals(method) && "/api/version".equals(path)) {
      // The version comes from the jar manifest through version().
      return Map.of("service", "invsearch-storage-indexer-mod", "version", version());
    }
    if ("GET".equals(method) && "/api/worlds".equals(path)) {
      // Returns a one-element list of the current world, or an empty list when the player is not
      // in it.
      return this.currentWorldRead(query, List.of(), worldKey -> List.of(this.repository.currentWorld()));
    }
    if ("GET".equals(method) && "/api/current-world".equals(path)) {
      return this.currentWorldRead(query, Map.of(), worldKey -> this.repository.currentWorld());
    }
    if ("GET".equals(method) && "/api/current-player".equals(path)) {
      return this.currentWorldRead(query, Map.of(), worldKey -> this.repository.currentPlayerPosition());
    }
    if ("GET".equals(method) && "/api/settings".equals(path)) {
      // Holds the repository monitor across the settings read and the world check so both see the
      // same state. currentWorldRead locks the same monitor again, which Java's reentrant monitors
      // allow.
      synchronized (this.repository) {
        final StorageRepository.ServerSettingsRecord settings = this.repository.serverSettings(this.host, this.port);
        // An identity read returns the world key when a world is active and null otherwise, and
        // that null acts as the flag.
        final Object activeWorld = this.currentWorldRead(query, null, worldKey -> worldKey);
        if (activeWorld == null) {
          // Both the snake_case and camelCase fields are emptied, so clients reading either
          // spelling get no container types outside an active world.
          settings.stored_item_container_types = List.of();
          settings.storedItemContainerTypes = List.of();
        }
        final JsonObject response = GSON.toJsonTree(settings).getAsJsonObject();
        // worldKey is added only when a world is active, so its absence tells the client there is
        // none.
        if (activeWorld instanceof final String key) {
          response.addProperty("worldKey", key);
        }
        return response;
      }
    }
    if ("GET".equals(method)
      && ("/api/auto-pull".equals(path) || "/api/auto-pull/status".equals(path))) {
      return StorageAutoPullControls.status(this.repository);
    }
    if ("POST".equals(method)
      && "/api/auto-pull/toggle".equals(path)) {
      return StorageAutoPullControls.toggle(this.repository);
    }
    if (("POST".equals(method) || "PUT".equals(method))
      && "/api/auto-pull".equals(path)) {
      // Takes the query parameter enabled first, then the body keys enabled,
      // autoPullHighlightedEnabled and auto_pull_highlighted_enabled, then the stored value. For
      // example, ?enabled=yes parses to false, because parseBoolean accepts only "true" in any
      // case.
      final boolean enabled = query.containsKey("enabled")
        ? Boolean.parseBoolean(query.get("enabled"))
        : booleanValue(body, "enabled", booleanValue(body, "autoPullHighlightedEnabled",
        booleanValue(body, "auto_pull_highlighted_enabled", this.repository.autoPullHighlightedEnabled())));
      return StorageAutoPullControls.set(this.repository, enabled);
    }
    if ("PUT".equals(method) && "/api/settings".equals(path)) {
      // Each body field that is missing or null falls back to its current value, so a partial PUT
      // changes only the fields it names.
      final StorageRepository.ServerSettingsRecord currentSettings = this.repository.serverSettings(this.host, this.port);
      final boolean lanAccessAllowed = booleanValue(body, "lanAccessAllowed", booleanValue(body, "lan_access_allowed", currentSettings.lan_access_allowed));
      final boolean autoPull = booleanValue(body, "autoPullHighlightedEnabled",
        booleanValue(body, "auto_pull_highlighted_enabled", currentSettings.auto_pull_highlighted_enabled));
      String variantHighlightMode = nullableString(body, "variantHighlightMode");
      if (variantHighlightMode == null) {
        variantHighlightMode = nullableString(body, "variant_highlight_mode");
      }
      // LAN access binds to all interfaces; otherwise the server binds to loopback only.
      final String nextHost = lanAccessAllowed ? "0.0.0.0" : "127.0.0.1";
      // When auto-pull is unavailable, the requested flag is ignored and not stored.
      if (StorageAutoPullControls.available()) {
        this.repository.setAutoPullHighlightedEnabled(autoPull);
      }
      if (variantHighlightMode != null) {
        this.repository.setVariantHighlightMode(variantHighlightMode);
      }
      // The exclusion list changes only when one of its keys is present: an empty array clears it,
      // and an absent key leaves it as it was.
      if (body.has("storedItemsExcludedContainerTypes") || body.has("stored_items_excluded_container_types")) {
        this.repository.setStoredItemsExcludedContainerTypes(strings(body, "storedItemsExcludedContainerTypes", "stored_items_excluded_container_types"));
      }
      // Only a change to the LAN flag stores the new host and schedules a rebind. The response
      // goes out from the old server before the rebind's delay ends.
      if (lanAccessAllowed != currentSettings.lan_access_allowed) {
        final StorageRepository.ServerSettingsRecord settings = this.repository.setLanAccessAllowed(lanAccessAllowed, nextHost, this.port);
        this.scheduleRebind(nextHost);
        return settings;
      }
      // When the LAN flag did not change, the settings are re-read so the response shows the other
      // updates.
      return this.repository.serverSettings(this.host, this.port);
    }
    // Reads are scoped to the active world. The POST writes next to them pass the raw body to the
    // repository without a world check.
    if ("GET".equals(method) && "/api/chest-areas".equals(path)) return this.currentWorldRead(query, List.of(), this.repository::areas);
    if ("POST".equals(method) && "/api/chest-areas".equals(path)) return this.repository.createArea(body);
    if ("GET".equals(method) && "/api/chests".equals(path)) return this.currentWorldRead(query, List.of(), this.repository::chests);
    if ("POST".equals(method) && "/api/chests/snapshot".equals(path)) return this.repository.upsertChestSnapshot(body);
    if ("POST".equals(method) && "/api/chests/removed".equals(path)) {
      this.repository.removeChest(body);
      return Map.of("ok", true);
    }
    // A null area id asks for chest memory across the whole world; the per-area form below passes
    // the decoded id.
    if ("GET".equals(method) && "/api/chest-memory".equals(path)) return this.currentWorldRead(query, Map.of(), worldKey -> this.repository.chestMemory(worldKey, null));
    if ("POST".equals(method) && "/api/chest-memory/reports".equals(path)) {
      this.repository.applyChestMemoryReport(body);
      return Map.of("ok", true);
    }
    if ("GET".equals(method) && "/api/inventory/global".equals(path)) {
      // ?variants=true picks the per-variant listing. A missing parameter parses to false and
      // gives the plain totals.
      return this.currentWorldRead(query, List.of(), worldKey -> Boolean.parseBoolean(query.get("variants"))
        ? this.repository.globalInventoryVariants(worldKey)
        : this.repository.globalInventory(worldKey));
    }
    if ("GET".equals(method) && "/api/inventory/material-sources".equals(path)) return this.currentWorldRead(query, List.of(), this.repository::globalInventory);
    if ("GET".equals(method) && "/api/player/inventory".equals(path)) {
      return this.currentWorldRead(query, Map.of(), worldKey -> this.repository.currentPlayerInventoryCounts());
    }
    if ("GET".equals(method) && "/api/strutraape/materials/remaining".equals(path)) {
      // Without StrutrAape this route returns a placeholder payload with every availability flag
      // false, where the routes that use requireStrutrAape answer 404.
      if (!StorageIndexerMod.strutrAapeInstalled()) {
        return strutrAapeUnavailableMaterials();
      }
      return StrutrAapeMaterialsClient.remainingMaterialsJson();
    }
    if ("POST".equals(method) && "/api/client-materials/crafting".equals(path)) {
      requireStrutrAape();
      // clientWorldScope lets a worldKey in the body limit the request to that world, just as the
      // query parameter does.
      return this.currentWorldRead(clientWorldScope(query, body), Map.of(), worldKey -> NeededCraftingMaterials.calculateJson(array(body, "materials")));
    }
    if ("POST".equals(method) && "/api/client-materials/autocraft".equals(path)) {
      requireStrutrAape();
      // An identity read gets the active world key. Outside a matching world the response is an
      // empty map and nothing is crafted.
      final Object activeWorld = this.currentWorldRead(clientWorldScope(query, body), null, worldKey -> worldKey);
      return activeWorld instanceof final String key
        ? NeededAutoCrafter.craftJson(array(body, "materials"), key)
        : Map.of();
    }
    if ("GET".equals(method)
      && ("/api/strutraape/materials/rules".equals(path) || "/api/materials/rules".equals(path))) {
      requireStrutrAape();
      return StrutrAapeMaterialsClient.materialRulesJson();
    }
    if ("POST".equals(method)
      && (path.startsWith("/api/strutraape/materials/rules/") || path.startsWith("/api/materials/rules/"))) {
      requireStrutrAape();
      // Strips whichever prefix matched, so both URL families pass the same decoded rule
      // identifier to the proxy.
      final String prefix = path.startsWith("/api/strutraape/")
        ? "/api/strutraape/materials/rules/"
        : "/api/materials/rules/";
      final JsonObject ruleBody = new JsonObject();
      // The body is copied so the non-blank query values for the four names below can override
      // same-named body fields without changing the body.
      body.entrySet().forEach(entry -> ruleBody.add(entry.getKey(), entry.getValue()));
      for (final String name : List.of("source", "replacement", "slot", "placement")) {
        if (query.containsKey(name) && !query.get(name).isBlank()) {
          ruleBody.addProperty(name, query.get(name));
        }
      }
      return StrutrAapeMaterialsClient.proxyMaterialRulesRequest(method, decode(path.substring(prefix.length())), ruleBody);
    }
    if ("GET".equals(method) && "/api/client-highlight".equals(path)) {
      return this.currentWorldRead(query, Map.of(), worldKey -> {
        final boolean strutrAapeInstalled = StorageIndexerMod.strutrAapeInstalled();
        // A LinkedHashMap keeps the JSON keys in insertion order.
        final Map<String, Object> highlight = new LinkedHashMap<>();
        highlight.put("query", this.repository.activeHighlightQuery());
        // Without StrutrAape the item ids are reported as an empty list and materials as false,
        // whatever the repository holds.
        highlight.put("itemIds", strutrAapeInstalled ? List.copyOf(this.repository.activeHighlightItemIds()) : List.of());
        highlight.put("materials", strutrAapeInstalled && this.repository.activeHighlightMaterialsEnabled());
        highlight.put("maxDistanceBlocks", this.repository.activeHighlightMaxDistanceBlocks());
        highlight.put("variantHighlightMode", this.repository.variantHighlightMode());
        final StorageRepository.HighlightVariant variant = this.repository.activeHighlightVariant();
        // variant is left out entirely when no variant is active.
        if (variant != null) {
          highlight.put("variant", variant);
        }
        return highlight;
      });
    }
    if ("POST".equals(method) && "/api/client-highlight".equals(path)) {
      return this.currentWorldRead(clientWorldScope(query, body), Map.of(), worldKey -> this.repository.setActiveHighlightQuery(nullableString(body, "query")));
    }
    if ("POST".equals(method) && "/api/client-highlight-items".equals(path)) {
      return this.currentWorldRead(clientWorldScope(query, body), Map.of(), worldKey -> this.repository.setActiveHighlightItemIds(strings(body, "itemIds", "item_ids")));
    }
    if ("POST".equals(method) && "/api/client-highlight-variant".equals(path)) {
      // Each value takes the first non-null of its aliases in the order shown. The copies into
      // final locals below let the lambda capture them.
      String itemId = nullableString(body, "itemId");
      if (itemId == null) {
        itemId = nullableString(body, "item_id");
      }
      String variantSignature = nullableString(body, "variantSignature");
      if (variantSignature == null) {
        variantSignature = nullableString(body, "variant_signature");
      }
      if (variantSignature == null) {
        variantSignature = nullableString(body, "nbtHash");
      }
      if (variantSignature == null) {
        variantSignature = nullableString(body, "nbt_hash");
      }
      final String selectedItemId = itemId;
      final String selectedVariant = variantSignature;
      return this.currentWorldRead(clientWorldScope(query, body), Map.of(),
        worldKey -> this.repository.setActiveHighlightItemVariant(selectedItemId, selectedVariant));
    }
    if ("POST".equals(method) && "/api/client-highlight-materials".equals(path)) {
      requireStrutrAape();
      return this.currentWorldRead(clientWorldScope(query, body), Map.of(),
        worldKey -> this.repository.setActiveHighlightMaterials(
          StrutrAapeMaterialsClient.materialRows(array(body, "materials"))));
    }
    if ("POST".equals(method) && "/api/client-highlight-material-items".equals(path)) {
      requireStrutrAape();
      return this.currentWorldRead(clientWorldScope(query, body), Map.of(),
        worldKey -> this.repository.setActiveHighlightMaterialItemIds(
          StrutrAapeMaterialsClient.materialRows(array(body, "materials"))));
    }
    if ("GET".equals(method) && "/api/client-locate-chest".equals(path)) {
      return this.currentWorldRead(query, Map.of(), worldKey -> {
        final StorageRepository.LocatedChestTarget target = this.repository.activeLocatedChest();
        // A located chest is returned only when it belongs to the current world; otherwise the
        // response is an empty map.
        return target != null && worldKey.equals(target.world_key()) ? target.response() : Map.of();
      });
    }
    if ("POST".equals(method) && "/api/client-locate-chest".equals(path)) {
      return this.currentWorldRead(clientWorldScope(query, body), Map.of(),
        worldKey -> this.repository.setActiveLocatedChest(body));
    }
    // Assignments are not scoped to a world, unlike the chest and inventory reads.
    if ("GET".equals(method) && "/api/storage/chest-assignments".equals(path)) return this.repository.assignments();
    if ("POST".equals(method) && "/api/admin/clear-data".equals(path)) {
      this.repository.clearData();
      return Map.of("ok", true);
    }
    if ("POST".equals(method) && "/api/admin/clear-world-data".equals(path)) {
      // The key may come from the query, the body, or a nested world object; see
      // worldKeyForMutation.
      final String clearWorldKey = worldKeyForMutation(query, body);
      if (clearWorldKey == null || clearWorldKey.isBlank()) {
        throw new HttpError(400, "worldKey is required.");
      }
      this.repository.clearWorldData(clearWorldKey);
      return Map.of("ok", true, "worldKey", clearWorldKey);
    }
    if ("POST".equals(method) && "/api/admin/clear-terrain".equals(path)) {
      this.repository.clearTerrain();
      return Map.of("ok", true);
    }
    if ("GET".equals(method) && "/api/admin/metrics".equals(path)) return this.repository.metrics();
    if ("GET".equals(method) && "/api/admin/db-metrics".equals(path)) return Map.of("tables", this.repository.tableCounts());
    if ("POST".equals(method) && "/api/admin/db-maintenance".equals(path)) {
      // Always returns the same message; no repository work is done.
      return Map.of("ok", true, "message", "Embedded mod storage does not need database maintenance.");
    }
    if ("GET".equals(method) && "/api/terrain/chunks".equals(path)) return this.repository.terrain(query(uri));
    if ("POST".equals(method) && "/api/terrain/chunks".equals(path)) {
      this.repository.upsertTerrain(body);
      return Map.of("ok", true);
    }

    // Drops "/api/" and splits the rest. For example, "/api/chest-areas/a1/chests" gives
    // ["chest-areas","a1","chests"]. Math.min lets a bare "/api" give [""], and split drops
    // trailing empty parts, so "/api/chest-areas/x/" gives two parts.
    final String[] parts = path.substring(Math.min(path.length(), "/api/".length())).split("/");
    if (parts.length == 3 && "chest-areas".equals(parts[0]) && "chests".equals(parts[2]) && "GET".equals(method)) {
      return this.currentWorldRead(query, List.of(), worldKey -> this.repository.chestsForArea(worldKey, decode(parts[1])));
    }
    if (parts.length == 3 && "chest-areas".equals(parts[0]) && "chest-memory".equals(parts[2]) && "GET".equals(method)) {
      return this.currentWorldRead(query, Map.of(), worldKey -> this.repository.chestMemory(worldKey, decode(parts[1])));
    }
    if (parts.length == 2 && "chest-areas".equals(parts[0]) && "DELETE".equals(method)) {
      this.repository.deleteArea(decode(parts[1]));
      return Map.of("ok", true);
    }
    if (parts.length == 3 && "chests".equals(parts[0]) && "slots".equals(parts[2]) && "GET".equals(method)) {
      final String chestId = decode(parts[1]);
      // Slots are returned only when the chest id is among the current world's chests, so another
      // world's chest id yields an empty list.
      return this.currentWorldRead(query, List.of(), worldKey -> this.repository.chests(worldKey).stream().anyMatch(chest -> chestId.equals(chest.id))
        ? this.repository.slotsForChest(chestId)
        : List.of());
    }
    if (parts.length == 3 && "inventory".equals(parts[0]) && "areas".equals(parts[1]) && "GET".equals(method)) {
      return this.currentWorldRead(query, List.of(), worldKey -> this.repository.inventoryForArea(worldKey, decode(parts[2])));
    }
    if (parts.length == 3 && "inventory".equals(parts[0]) && "items".equals(parts[1]) && "GET".equals(method)) {
      // The variant query parameter is optional and reaches the repository as null when it is
      // missing.
      return this.currentWorldRead(query, List.of(), worldKey -> this.repository.locationsForItemVariant(worldKey, decode(parts[2]), query.get("variant")));
    }
    // This path is matched for every method, but only PUT and DELETE return here. Any other method
    // falls through to the 404 below.
    if (parts.length == 3 && "storage".equals(parts[0]) && "chest-assignments".equals(parts[1])) {
      final String chestPos = decode(parts[2]);
      if ("PUT".equals(method)) return this.repository.upsertAssignment(chestPos, body);
      if ("DELETE".equals(method)) {
        this.repository.deleteAssignment(chestPos);
        return Map.of("ok", true);
      }
    }

    throw new HttpError(404, "No embedded storage route for " + method + " " + path);
  }

  // Runs the read only while the player is in the current world and that world matches any requested worldKey;
  // otherwise returns the given empty value.
  private Object currentWorldRead(final Map<String, String> query, final Object empty, final Function<String, ?> read)
  {
    // Holds the repository monitor so the world check and the read happen together, with no other
    // code that locks the repository running between them.
    synchronized (this.repository) {
      final StorageRepository.WorldRecord world = this.repository.currentWorld();
      final StorageRepository.PlayerPositionRecord player = this.repository.currentPlayerPosition();
      // For example, a current world keyed "a" with the player recorded in "b" returns the empty
      // value and never calls read.
      if (world == null || player == null || !Objects.equals(world.key, player.world_key)) {
        return empty;
      }
      final String requestedWorld = query.get("worldKey");
      // A blank worldKey counts as no request, and any current world passes.
      if (requestedWorld != null && !requestedWorld.isBlank() && !world.key.equals(requestedWorld)) {
        return empty;
      }
      return read.apply(world.key);
    }
  }

  /**
   * Copies the parsed query so that a worldKey or world_key in the body overrides the query's
   * worldKey without changing the shared query map.
   */
  private static Map<String, String> clientWorldScope(final Map<String, String> query, final JsonObject body)
  {
    final Map<String, String> scope = new LinkedHashMap<>(query);
    String world = nullableString(body, "worldKey");
    if (world == null) {
      world = nullableString(body, "world_key");
    }
    if (world != null) {
      scope.put("worldKey", world);
    }
    return scope;
  }

  private void handleWeb(final HttpExchange exchange) throws IOException
  {
    // Any method other than GET or HEAD gets a plain-text 405, because this context serves only
    // static content.
    if (!"GET".equals(exchange.getRequestMethod()) && !"HEAD".equals(exchange.getRequestMethod())) {
      send(exchange, 405, "Method not allowed.");
      return;
    }
    final String path = exchange.getRequestURI().getPath();
    if (path.startsWith("/minecraft-assets/item-icon/")) {
      this.serveItemIcon(exchange, path);
      return;
    }
    if (!path.startsWith("/theme-art/") && !path.startsWith("/brand/")) {
      // Every path that is neither an icon nor under /theme-art/ or /brand/ returns the app page,
      // so client-side routes still load the web app.
      this.serveResource(exchange, "/web/index.html", "text/html; charset=utf-8");
      return;
    }
    // Rejecting ".." keeps the classpath lookup inside /web.
    if (path.contains("..")) {
      send(exchange, 400, "Invalid asset path.");
      return;
    }
    this.serveResource(exchange, "/web" + path, contentType(path));
  }

  private void serveItemIcon(final HttpExchange exchange, final String path) throws IOException
  {
    // For example, "ns/stone.png" leaves withoutExtension "ns/stone", slash 2, namespace "ns" and
    // itemName "stone". "ns/" and "/stone" fail the slash check with 400.
    final String icon = path.substring("/minecraft-assets/item-icon/".length());
    final boolean webp = icon.endsWith(".webp");
    final boolean png = icon.endsWith(".png");
    if ((!webp && !png) || icon.contains("..")) {
      send(exchange, 400, "Invalid item icon path.");
      return;
    }
    final String withoutExtension = icon.substring(0, icon.length() - (webp ? ".webp".length() : ".png".length()));
    final int slash = withoutExtension.indexOf('/');
    if (slash <= 0 || slash + 1 >= withoutExtension.length()) {
      send(exchange, 400, "Invalid item icon path.");
      return;
    }
    final String namespace = withoutExtension.substring(0, slash);
    final String itemName = withoutExtension.substring(slash + 1);
    if (!isAssetNamespace(namespace) || !isAssetPath(itemName)) {
      send(exchange, 400, "Invalid item icon path.");
      return;
    }
    // A .webp request first looks for a pre-rendered webp icon. If there is none, it falls back to
    // the PNG texture and labels the response image/png.
    if (webp) {
      final String resource = "/web/minecraft-assets/item-icon/" + namespace + "/" + itemName + ".webp";
      if (resourceExists(resource)) {
        this.serveResource(exchange, resource, "image/webp");
        return;
      }
      final String fallbackResource = this.resolveItemTexture(namespace, itemName);
      if (fallbackResource == null) {
        send(exchange, 404, "Item icon not found.");
        return;
      }
      this.serveResource(exchange, fallbackResource, "image/png");
      return;
    }

    final String resource = this.resolveItemTexture(namespace, itemName);
    if (resource == null) {
      send(exchange, 404, "Item icon not found.");
      return;
    }
    this.serveResource(exchange, resource, "image/png");
  }

  /**
   * Tries, in order, a texture named after the item, the texture reached through the item model
   * chain, and a block texture of the same name. Returns null when none exists.
   */
  private String resolveItemTexture(final String namespace, final String itemName)
  {
    final String directItem = "/assets/" + namespace + "/textures/item/" + itemName + ".png";
    if (resourceExists(directItem)) {
      return directItem;
    }
    final String modelTexture = this.resolveModelTexture(namespace, "item/" + itemName, 0);
    if (modelTexture != null && resourceExists(modelTexture)) {
      return modelTexture;
    }
    final String directBlock = "/assets/" + namespace + "/textures/block/" + itemName + ".png";
    return resourceExists(directBlock) ? directBlock : null;
  }

  private String resolveModelTexture(final String namespace, final String modelPath, final int depth)
  {
    // The depth limit allows at most seven model files in a parent chain, which also ends cycles
    // where models name each other as parent.
    if (depth > 6 || !isAssetNamespace(namespace) || !isAssetPath(modelPath)) {
      return null;
    }

    final JsonObject model = this.readResourceJson("/assets/" + namespace + "/models/" + modelPath + ".json");
    if (model == null) {
      return null;
    }

    final JsonObject textures = model.has("textures") && model.get("textures").isJsonObject()
      ? model.getAsJsonObject("textures")
      : new JsonObject();
    // The texture keys are tried in this fixed priority, and the first one that resolves wins.
    String texture = textureReference(textures, "layer0");
    if (texture == null) {
      texture = textureReference(textures, "all");
    }
    if (texture == null) {
      texture = textureReference(textures, "side");
    }
    if (texture == null) {
      texture = textureReference(textures, "top");
    }
    if (texture == null) {
      texture = textureReference(textures, "front");
    }
    if (texture == null) {
      texture = textureReference(textures, "particle");
    }
    if (texture != null) {
      return this.textureResource(namespace, texture);
    }

    if (model.has("parent") && !model.get("parent").isJsonNull()) {
      // A parent without a namespace inherits the current model's namespace. An invalid reference
      // ends the search with null.
      final ModelReference parent = parseModelReference(namespace, model.get("parent").getAsString());
      return parent == null ? null : this.resolveModelTexture(parent.namespace(), parent.path(), depth + 1);
    }
    return null;
  }

  /**
   * Follows "#name" aliases within the same textures object for at most 8 hops. For example,
   * layer0 "#all" with all "ns:block/stone" gives "ns:block/stone". A missing target, or a value
   * still starting with "#" after 8 hops, gives null.
   */
  private static String textureReference(final JsonObject textures, final String key)
  {
    if (!textures.has(key) || textures.get(key).isJsonNull()) {
      return null;
    }

    String value = textures.get(key).getAsString();
    int depth = 0;
    while (value.startsWith("#") && depth < 8) {
      final String reference = value.substring(1);
      if (!textures.has(reference) || textures.get(reference).isJsonNull()) {
        return null;
      }
      value = textures.get(reference).getAsString();
      depth++;
    }
    return value.startsWith("#") ? null : value;
  }

  private String textureResource(final String defaultNamespace, final String texture)
  {
    // "block/stone" with default namespace "ns" becomes /assets/ns/textures/block/stone.png, and
    // "other:item/x" becomes /assets/other/textures/item/x.png. The path is returned only when
    // that resource exists.
    final int colon = texture.indexOf(':');
    final String namespace = colon >= 0 ? texture.substring(0, colon) : defaultNamespace;
    final String texturePath = colon >= 0 ? texture.substring(colon + 1) : texture;
    if (!isAssetNamespace(namespace) || !isAssetPath(texturePath)) {
      return null;
    }
    final String resource = "/assets/" + namespace + "/textures/" + texturePath + ".png";
    return resourceExists(resource) ? resource : null;
  }

  private JsonObject readResourceJson(final String resourcePath)
  {
    try (InputStream input = EmbeddedStorageServer.class.getResourceAsStream(resourcePath)) {
      if (input == null) {
        return null;
      }
      try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
        final JsonElement parsed = JsonParser.parseReader(reader);
        return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
      }
    } catch (IOException | RuntimeException ignored) {
      return null;
    }
  }

  private static ModelReference parseModelReference(final String defaultNamespace, final String reference)
  {
    final int colon = reference.indexOf(':');
    final String namespace = colon >= 0 ? reference.substring(0, colon) : defaultNamespace;
    final String modelPath = colon >= 0 ? reference.substring(colon + 1) : reference;
    return isAssetNamespace(namespace) && isAssetPath(modelPath)
      ? new ModelReference(namespace, modelPath)
      : null;
  }

  private static boolean resourceExists(final String resourcePath)
  {
    // Opens the resource only to test that it exists; try-with-resources closes the stream at
    // once.
    try (InputStream input = EmbeddedStorageServer.class.getResourceAsStream(resourcePath)) {
      return input != null;
    } catch (IOException ignored) {
      return false;
    }
  }

  /**
   * Namespaces allow no slash, while asset paths below may contain one. Both accept only lowercase
   * letters, so "Stone" is rejected.
   */
  private static boolean isAssetNamespace(final String value)
  {
    return value != null && value.matches("[a-z0-9_.-]+");
  }

  private static boolean isAssetPath(final String value)
  {
    return value != null && value.matches("[a-z0-9_./-]+") && !value.contains("..");
  }

  private void serveResource(final HttpExchange exchange, final String resourcePath, final String contentType) throws IOException
  {
    // The content type is set before the lookup, so it is in place when the 200 headers go out.
    exchange.getResponseHeaders().set("content-type", contentType);
    try (InputStream input = EmbeddedStorageServer.class.getResourceAsStream(resourcePath)) {
      if (input == null) {
        send(exchange, 404, "Embedded asset not found.");
        return;
      }
      final byte[] bytes = input.readAllBytes();
      // For HEAD, the full length is still sent in the headers but the body is not written.
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream output = exchange.getResponseBody()) {
        if (!"HEAD".equals(exchange.getRequestMethod())) {
          output.write(bytes);
        }
      }
    }
  }

  private static String contentType(final String path)
  {
    // Unknown extensions are served as application/octet-stream.
    final String lower = path.toLowerCase();
    if (lower.endsWith(".webp")) return "image/webp";
    if (lower.endsWith(".png")) return "image/png";
    if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
    if (lower.endsWith(".css")) return "text/css; charset=utf-8";
    if (lower.endsWith(".js")) return "application/javascript; charset=utf-8";
    return "application/octet-stream";
  }

  private static JsonObject readJson(final HttpExchange exchange) throws IOException
  {
    if (exchange.getRequestBody() == null) {
      return new JsonObject();
    }
    // Without a content-length header the body is not read at all and an empty object is returned.
    // A JSON value that is not an object also becomes an empty object.
    if (exchange.getRequestHeaders().getFirst("content-length") == null) {
      return new JsonObject();
    }
    try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
      final JsonElement parsed = JsonParser.parseReader(reader);
      return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
    }
  }

  private static Map<String, String> query(final URI uri)
  {
    final Map<String, String> values = new LinkedHashMap<>();
    // Splits the raw query before decoding, so an encoded "&" inside a value does not split it.
    // For example, "a=1&b&c=x%20y" gives a="1", b="" and c="x y"; for a repeated key the last
    // value wins.
    final String query = uri.getRawQuery();
    if (query == null || query.isBlank()) {
      return values;
    }
    for (final String pair : query.split("&")) {
      final int equals = pair.indexOf('=');
      if (equals >= 0) {
        values.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
      } else {
        values.put(decode(pair), "");
      }
    }
    return values;
  }

  private static String decode(final String value)
  {
    // URLDecoder turns "+" into a space and throws IllegalArgumentException on a bad escape, which
    // handleApi reports as 500.
    return URLDecoder.decode(value, StandardCharsets.UTF_8);
  }

  private static String worldKeyForMutation(final Map<String, String> query, final JsonObject body)
  {
    // A non-blank query worldKey wins, then body worldKey, then world_key. If those are missing or
    // blank, key, worldKey or world_key of a nested world object is used. A blank value may still
    // be returned, and the caller rejects it.
    String value = query.get("worldKey");
    if (value != null && !value.isBlank()) {
      return value;
    }
    value = nullableString(body, "worldKey");
    if (value == null) value = nullableString(body, "world_key");
    final JsonElement worldElement = body.get("world");
    if ((value == null || value.isBlank()) && worldElement != null && worldElement.isJsonObject()) {
      final JsonObject world = worldElement.getAsJsonObject();
      value = nullableString(world, "key");
      if (value == null) value = nullableString(world, "worldKey");
      if (value == null) value = nullableString(world, "world_key");
    }
    return value;
  }

  private static String nullableString(final JsonObject object, final String name)
  {
    final JsonElement value = object.get(name);
    // A missing or JSON null member gives null, and a primitive comes back as its string form; for
    // example, the number 5 gives "5".
    return value == null || value.isJsonNull() ? null : value.getAsString();
  }

  private static boolean booleanValue(final JsonObject object, final String name, final boolean fallback)
  {
    final JsonElement value = object.get(name);
    // A missing or null member returns the fallback, which lets callers chain several alias keys
    // down to a stored default.
    return value == null || value.isJsonNull() ? fallback : value.getAsBoolean();
  }

  private static List<String> strings(final JsonObject object, final String camelName, final String snakeName)
  {
    // The camelCase key is used unless it is missing, not an array, or empty, in which case the
    // snake_case key is read. Null elements are skipped.
    JsonArray values = array(object, camelName);
    if (values.isEmpty()) values = array(object, snakeName);
    final List<String> strings = new ArrayList<>();
    for (final JsonElement value : values) {
      if (value != null && !value.isJsonNull()) {
        strings.add(value.getAsString());
      }
    }
    return strings;
  }

  private static JsonArray array(final JsonObject object, final String name)
  {
    final JsonElement value = object.get(name);
    // Returns a new empty array for a missing or non-array member, so callers can iterate without
    // null checks.
    return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
  }

  private static void sendJson(final HttpExchange exchange, final int status, final Object value) throws IOException
  {
    exchange.getResponseHeaders().set("content-type", "application/json; charset=utf-8");
    send(exchange, status, GSON.toJson(value));
  }

  private static void send(final HttpExchange exchange, final int status, final String body) throws IOException
  {
    final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    // The exact byte length is declared before writing, and closing the stream ends the exchange.
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }

  private static boolean isAllowedBrowserOrigin(final HttpExchange exchange)
  {
    final String origin = exchange.getRequestHeaders().getFirst("origin");
    // Requests with no Origin header, for example from non-browser clients, are allowed.
    if (origin == null || origin.isBlank()) {
      return true;
    }
    try {
      final URI originUri = URI.create(origin);
      final String originHost = normalizeOriginHost(originUri.getHost());
      final int originPort = originUri.getPort();
      final String hostHeader = exchange.getRequestHeaders().getFirst("host");
      if (hostHeader == null || hostHeader.isBlank()) {
        return false;
      }
      final HostPort requestHost = parseHostHeader(hostHeader);
      return originPort == requestHost.port()
        && originHost.equals(normalizeOriginHost(requestHost.host()));
    } catch (IllegalArgumentException error) {
      // An Origin that URI cannot parse is rejected.
      return false;
    }
  }

  private static HostPort parseHostHeader(final String value)
  {
    final String host = value.trim();
    // "[::1]:8080" gives host "::1" and port 8080, and "[::1]" gives port -1. An unbracketed value
    // with several colons is kept whole with port -1.
    if (host.startsWith("[")) {
      final int closing = host.indexOf(']');
      if (closing > 0) {
        final int port = closing + 2 < host.length() && host.charAt(closing + 1) == ':'
          ? parsePort(host.substring(closing + 2))
          : -1;
        return new HostPort(host.substring(1, closing), port);
      }
    }
    final int colon = host.lastIndexOf(':');
    if (colon > 0 && host.indexOf(':') == colon) {
      return new HostPort(host.substring(0, colon), parsePort(host.substring(colon + 1)));
    }
    return new HostPort(host, -1);
  }

  private static int parsePort(final String value)
  {
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException ignored) {
      return -1;
    }
  }

  private static String normalizeOriginHost(final String host)
  {
    if (host == null || host.isBlank()) {
      return "";
    }
    final String normalized = host.trim().toLowerCase();
    return "localhost".equals(normalized) ? "127.0.0.1" : normalized;
  }

  private static void addCors(final HttpExchange exchange)
  {
    final Headers headers = exchange.getResponseHeaders();
    final String origin = exchange.getRequestHeaders().getFirst("origin");
    // Echoes the request Origin, which isAllowedBrowserOrigin has already accepted, and sets Vary
    // so caches key responses by Origin.
    if (origin != null && !origin.isBlank()) {
      headers.set("access-control-allow-origin", origin);
      headers.set("vary", "Origin");
    }
    headers.set("access-control-allow-methods", "GET,POST,PUT,DELETE,OPTIONS");
    headers.set("access-control-allow-headers", "content-type");
  }

  private static String version()
  {
    final String version = EmbeddedStorageServer.class.getPackage().getImplementationVersion();
    // Falls back to "production" when the package has no manifest implementation version.
    return version == null ? "production" : version;
  }

  private static Map<String, Object> strutrAapeUnavailableMaterials()
  {
    // Sends each flag in several spellings so clients reading any of these keys see StrutrAape as
    // absent.
    return Map.of(
      "available", false,
      "installed", false,
      "strutrAapeInstalled", false,
      "strutraape_installed", false,
      "rows", List.of(),
      "materials", List.of());
  }

  private static void requireStrutrAape()
  {
    // Reports the route as not found when StrutrAape is not installed.
    if (!StorageIndexerMod.strutrAapeInstalled()) {
      throw new HttpError(404, "StrutrAape is not installed.");
    }
  }

  /**
   * Unchecked, so lambdas inside currentWorldRead can throw it and handleApi turns it into its
   * status code.
   */
  private static final class HttpError extends RuntimeException
  {
    private final int status;

    HttpError(final int status, final String message)
    {
      super(message);
      this.status = status;
    }

    int status()
    {
      return this.status;
    }
  }

  private record ModelReference(String namespace, String path) {}

  private record HostPort(String host, int port) {}

  private static final class DaemonThreadFactory implements ThreadFactory
  {
    @Override
    public Thread newThread(final Runnable runnable)
    {
      // Every request thread shares this name and is a daemon, so it never keeps the JVM alive.
      final Thread thread = new Thread(runnable, "InvSearch storage web");
      thread.setDaemon(true);
      return thread;
    }
  }
}
