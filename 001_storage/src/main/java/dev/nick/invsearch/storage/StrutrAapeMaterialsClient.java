/*
 * Fetches remaining-material lists and material-rule data from an HTTP service with java.net.http,
 * and turns the replies into Gson objects or typed records. remainingMaterialsJson calls the
 * remaining-materials endpoint and normalizes the body so it carries a rows entry plus available
 * and source. remainingMaterialsSnapshot turns that JSON into a MaterialSnapshot, and
 * neededItemIds reduces its rows to distinct ids. Rule reads and writes go through
 * sendRulesRequest. Each request works out the base URL afresh, and failures come back as JSON
 * with available false and an error text instead of exceptions.
 */
package dev.nick.invsearch.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class StrutrAapeMaterialsClient {
    /**
     * Shared by every request; the 600 ms limit covers only connection setup, while each request
     * adds its own 2-second timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(600)).build();

    private StrutrAapeMaterialsClient() {
    }

    /**
     * Field values are taken as the service sends them; stacks and remainder are not computed from
     * count and maxStackSize here.
     */
    record MaterialRow(String blockId, String itemId, int count, int maxStackSize, int stacks, int remainder) {
    }

    /**
     * When available is false, error holds either an HTTP status message or the simple class name
     * of the caught exception.
     */
    record MaterialSnapshot(boolean available, String error, String placement, String dimension, List<MaterialRow> rows) {
    }

    static JsonObject remainingMaterialsJson() {
        String base = baseUrl();
        // Built before the request so every failure path returns the same shape with an empty rows
        // array; the success path returns the parsed object instead.
        JsonObject unavailable = new JsonObject();
        unavailable.addProperty("available", false);
        unavailable.addProperty("source", base);
        unavailable.add("rows", new JsonArray());
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/api/materials/remaining"))
                    .timeout(Duration.ofSeconds(2))
                    .GET()
                    .build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            // Any non-2xx status, e.g. 404, gives error "StrutrAape returned HTTP 404" and the
            // body is not parsed.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                unavailable.addProperty("error", "StrutrAape returned HTTP " + response.statusCode());
                return unavailable;
            }
            JsonElement parsed = JsonParser.parseString(response.body());
            JsonObject result = normalizeResponse(parsed);
            result.addProperty("available", true);
            result.addProperty("source", base);
            return result;
        } catch (IOException | InterruptedException | RuntimeException exception) {
            if (exception instanceof InterruptedException) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again for callers that check it.
                Thread.currentThread().interrupt();
            }
            unavailable.addProperty("error", exception.getClass().getSimpleName());
            return unavailable;
        }
    }

    static MaterialSnapshot remainingMaterialsSnapshot() {
        JsonObject json = remainingMaterialsJson();
        List<MaterialRow> rows = materialRows(rows(json));
        // remainingMaterialsJson always sets available; a missing error, placement or dimension
        // becomes an empty string.
        return new MaterialSnapshot(json.has("available") && json.get("available").getAsBoolean(),
                string(json, "error", ""),
                string(json, "placement", ""),
                string(json, "dimension", ""),
                List.copyOf(rows));
    }

    static JsonObject materialRulesJson() {
        return sendRulesRequest("GET", "/api/materials/rules", new JsonObject());
    }

    /**
     * The action is form-encoded into the path, so "set default" becomes "set+default"; a null
     * source is sent as an empty string, and a blank replacement is left out of the body.
     */
    static JsonObject applyMaterialRule(String action, String source, String replacement) {
        JsonObject body = new JsonObject();
        body.addProperty("source", source == null ? "" : source);
        if (replacement != null && !replacement.isBlank()) {
            body.addProperty("replacement", replacement);
        }
        return sendRulesRequest("POST", "/api/materials/rules/" + urlEncode(action), body);
    }

    static JsonObject proxyMaterialRulesRequest(String method, String action, JsonObject body) {
        // A null or blank action addresses the base rules path itself.
        String path = action == null || action.isBlank()
                ? "/api/materials/rules"
                : "/api/materials/rules/" + urlEncode(action);
        // sendRulesRequest sends GET only when method is exactly "GET"; any other value, such as
        // "get" or "DELETE", goes out as a POST with this body.
        return sendRulesRequest(method, path, body == null ? new JsonObject() : body);
    }

    /**
     * Accepts camelCase keys first and snake_case as the fallback, skips non-object elements, and
     * returns an empty mutable list for null input.
     */
    static List<MaterialRow> materialRows(JsonArray rowsJson) {
        List<MaterialRow> rows = new ArrayList<>();
        if (rowsJson == null) {
            return rows;
        }
        for (JsonElement element : rowsJson) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject row = element.getAsJsonObject();
            // Example: {"block_id":"stone","count":"5"} gives blockId "stone", itemId "", count 5
            // (Gson parses the numeric string), maxStackSize 64, and stacks and remainder 0.
            rows.add(new MaterialRow(
                    string(row, "blockId", string(row, "block_id", "")),
                    string(row, "itemId", string(row, "item_id", "")),
                    integer(row, "count", 0),
                    integer(row, "maxStackSize", integer(row, "max_stack_size", 64)),
                    integer(row, "stacks", 0),
                    integer(row, "remainder", 0)
            ));
        }
        return rows;
    }

    static List<String> neededItemIds(MaterialSnapshot snapshot) {
        return snapshot == null ? List.of() : neededItemIds(snapshot.rows());
    }

    /**
     * LinkedHashSet drops duplicate ids but keeps first-seen order; for rows (item "a", count 3),
     * (no item, block "b", count 2), (item "a", count 1), the result is ["a", "b"], and the
     * returned list is unmodifiable.
     */
    static List<String> neededItemIds(List<MaterialRow> rows) {
        Set<String> itemIds = new LinkedHashSet<>();
        if (rows == null) {
            return List.of();
        }
        for (MaterialRow row : rows) {
            // Rows with nothing left to gather, i.e. a count of zero or below, do not count as
            // needed.
            if (row == null || row.count() <= 0) {
                continue;
            }
            String itemId = row.itemId().isBlank() ? row.blockId() : row.itemId();
            if (!itemId.isBlank()) {
                itemIds.add(itemId);
            }
        }
        return List.copyOf(itemIds);
    }

    /**
     * A top-level array becomes the rows of a new object; an object without rows gets its
     * materials array, or an empty array; any other JSON, such as a number or null, yields an
     * object holding just an empty rows array.
     */
    private static JsonObject normalizeResponse(JsonElement parsed) {
        JsonObject result = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        if (parsed != null && parsed.isJsonArray()) {
            result.add("rows", parsed.getAsJsonArray());
        } else if (!result.has("rows")) {
            JsonElement materials = result.get("materials");
            result.add("rows", materials != null && materials.isJsonArray() ? materials.getAsJsonArray() : new JsonArray());
        }
        return result;
    }

    /**
     * Same pattern as remainingMaterialsJson, but a blank reply body counts as an empty object,
     * and a reply that is not a JSON object yields an object holding only available and source.
     */
    private static JsonObject sendRulesRequest(String method, String path, JsonObject body) {
        JsonObject unavailable = new JsonObject();
        unavailable.addProperty("available", false);
        unavailable.addProperty("source", baseUrl());
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl() + path))
                    .timeout(Duration.ofSeconds(2));
            if ("GET".equals(method)) {
                builder.GET();
            } else {
                builder.header("content-type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body == null ? "{}" : body.toString()));
            }
            HttpResponse<String> response = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                unavailable.addProperty("error", "StrutrAape returned HTTP " + response.statusCode());
                return unavailable;
            }
            JsonElement parsed = response.body() == null || response.body().isBlank()
                    ? new JsonObject()
                    : JsonParser.parseString(response.body());
            JsonObject result = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            result.addProperty("available", true);
            result.addProperty("source", baseUrl());
            return result;
        } catch (IOException | InterruptedException | RuntimeException exception) {
            if (exception instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            unavailable.addProperty("error", exception.getClass().getSimpleName());
            return unavailable;
        }
    }

    private static String urlEncode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static JsonArray rows(JsonObject json) {
        // rows is checked first, then materials, then an empty array, matching the order
        // normalizeResponse uses.
        JsonElement rows = json.get("rows");
        if (rows != null && rows.isJsonArray()) {
            return rows.getAsJsonArray();
        }
        JsonElement materials = json.get("materials");
        if (materials != null && materials.isJsonArray()) {
            return materials.getAsJsonArray();
        }
        return new JsonArray();
    }

    private static String baseUrl() {
        String explicitUrl = System.getProperty("strutraape.api.url", "").trim();
        if (!explicitUrl.isEmpty()) {
            return trimTrailingSlash(explicitUrl);
        }
        String envUrl = System.getenv("STRUTRAAPE_API_URL");
        if (envUrl != null && !envUrl.trim().isEmpty()) {
            return trimTrailingSlash(envUrl);
        }
        String host = System.getProperty("strutraape.api.host", "").trim();
        if (host.isEmpty()) {
            String envHost = System.getenv("STRUTRAAPE_API_HOST");
            host = envHost == null || envHost.trim().isEmpty() ? "127.0.0.1" : envHost.trim();
        }
        String portValue = System.getProperty("strutraape.api.port", "").trim();
        if (portValue.isEmpty()) {
            String envPort = System.getenv("STRUTRAAPE_API_PORT");
            portValue = envPort == null || envPort.trim().isEmpty() ? "8810" : envPort.trim();
        }
        int port = parsePort(portValue);
        return "http://" + host + ":" + port;
    }

    private static String trimTrailingSlash(String value) {
        String result = value.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static int parsePort(String value) {
        try {
            int port = Integer.parseInt(value);
            // Out-of-range or non-numeric values, e.g. "0", "70000" or "abc", all fall back to
            // 8810.
            return port > 0 && port <= 65535 ? port : 8810;
        } catch (NumberFormatException ignored) {
            return 8810;
        }
    }

    private static String string(JsonObject object, String name, String fallback) {
        JsonElement element = object.get(name);
        // Both a missing key and an explicit JSON null give the fallback; number and boolean
        // values come back in their string form.
        return element == null || element.isJsonNull() ? fallback : element.getAsString();
    }

    private static int integer(JsonObject object, String name, int fallback) {
        JsonElement element = object.get(name);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            // A decimal such as 2.7 is cut to 2, while a non-numeric string such as "abc" throws
            // NumberFormatException and gives the fallback.
            return element.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
