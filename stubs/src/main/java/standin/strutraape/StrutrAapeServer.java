// Replacement (stubs/) for the StrutrAape materials HTTP server: serves a materials list file and applies material rules to it.
package standin.strutraape;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * Start: {@code stubs/run-strutraape <materials-list-file> [--port N]}, which runs
 * {@code java -cp <stubs classes>:<gson> standin.strutraape.StrutrAapeServer <materials-list-file> [--port N]}
 * (default port 8810, bound to 127.0.0.1; the mod finds it there by default, or through -Dstrutraape.api.port).
 * <p>
 * The list file is plain text, one needed material a line: {@code block_id item_id count}, or {@code item_id count}
 * for an item that is no block. Ids without a namespace get {@code minecraft:}; blank lines and lines starting
 * with # are skipped; rows with the same ids add up. The file is read again on every request.
 * <p>
 * Routes: GET /api/materials/remaining gives {"placement": file name, "rows": [{"blockId", "itemId", "count",
 * "maxStackSize", "stacks", "remainder"}]} with the rules applied: an ignored id is left out; a replaced id is
 * counted under its replacement item, with the rule's source as blockId. GET /api/materials/rules gives
 * {"rules": [{"source", "action", "replacement"?}]}; POST /api/materials/rules/ignore|replace|clear with a JSON
 * body (or query) {"source", "replacement"} changes the rules (kept in memory) and answers with the rules.
 */
public final class StrutrAapeServer {
    private final Path listFile;
    // source id -> replacement item id, or "" when the source is ignored
    private final Map<String, String> rules = new LinkedHashMap<>();

    private StrutrAapeServer(Path listFile) {
        this.listFile = listFile;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StrutrAapeServer <materials-list-file> [--port N]");
            System.exit(2);
        }
        int port = 8810;
        for (int i = 1; i < args.length - 1; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        StrutrAapeServer server = new StrutrAapeServer(Path.of(args[0]));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/materials/", server::handle);
        http.start();
        System.out.println("[StrutrAape] serving " + args[0] + " on http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject reply;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (method.equals("GET") && path.equals("/api/materials/remaining")) {
                reply = remaining();
            } else if (method.equals("GET") && path.equals("/api/materials/rules")) {
                reply = rulesJson();
            } else if (method.equals("POST") && path.startsWith("/api/materials/rules/")) {
                JsonObject body = requestBody(exchange);
                String source = id(string(body, "source"));
                String replacement = id(string(body, "replacement"));
                String action = path.substring("/api/materials/rules/".length());
                if (source.isEmpty()) {
                    throw new IllegalArgumentException("source is required");
                }
                synchronized (this) {
                    switch (action) {
                        case "ignore" -> rules.put(source, "");
                        case "replace" -> {
                            if (replacement.isEmpty()) {
                                throw new IllegalArgumentException("replacement is required");
                            }
                            rules.put(source, replacement);
                        }
                        case "clear" -> rules.remove(source);
                        default -> throw new IllegalStateException("unknown rule action: " + action);
                    }
                }
                reply = rulesJson();
            } else {
                throw new IllegalStateException("no route " + method + " " + path);
            }
        } catch (IllegalStateException error) {
            status = 404;
            reply = errorJson(error);
        } catch (RuntimeException | IOException error) {
            status = 400;
            reply = errorJson(error);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("content-type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private synchronized JsonObject remaining() throws IOException {
        // key "blockId|itemId" -> count, in list order
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String line : Files.readAllLines(listFile)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            String[] parts = trimmed.split("\\s+");
            if (parts.length < 2 || parts.length > 3) {
                throw new IllegalArgumentException("bad materials line: " + line);
            }
            String blockId = parts.length == 3 ? id(parts[0]) : "";
            String itemId = id(parts[parts.length - 2]);
            int count = Integer.parseInt(parts[parts.length - 1]);
            String source = rules.containsKey(blockId) ? blockId : itemId;
            String rule = rules.get(source);
            if (rule != null && rule.isEmpty()) {
                continue;
            }
            if (rule != null) {
                // the row keeps its source in blockId, so the rule can be cleared from it
                blockId = source;
                itemId = rule;
            }
            counts.merge(blockId + "|" + itemId, count, Integer::sum);
        }
        JsonArray rows = new JsonArray();
        counts.forEach((key, count) -> {
            String itemId = key.substring(key.indexOf('|') + 1);
            int max = maxStackSize(itemId);
            JsonObject row = new JsonObject();
            row.addProperty("blockId", key.substring(0, key.indexOf('|')));
            row.addProperty("itemId", itemId);
            row.addProperty("count", count);
            row.addProperty("maxStackSize", max);
            row.addProperty("stacks", count / max);
            row.addProperty("remainder", count % max);
            rows.add(row);
        });
        JsonObject result = new JsonObject();
        result.addProperty("placement", listFile.getFileName().toString());
        result.add("rows", rows);
        return result;
    }

    private synchronized JsonObject rulesJson() {
        JsonArray list = new JsonArray();
        rules.forEach((source, replacement) -> {
            JsonObject rule = new JsonObject();
            rule.addProperty("source", source);
            rule.addProperty("action", replacement.isEmpty() ? "ignore" : "replace");
            if (!replacement.isEmpty()) {
                rule.addProperty("replacement", replacement);
            }
            list.add(rule);
        });
        JsonObject result = new JsonObject();
        result.add("rules", list);
        return result;
    }

    // The JSON body, with query parameters added over it.
    private static JsonObject requestBody(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement parsed = text.isBlank() ? new JsonObject() : JsonParser.parseString(text);
        JsonObject body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    body.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return body;
    }

    private static JsonObject errorJson(Exception error) {
        JsonObject result = new JsonObject();
        result.addProperty("error", String.valueOf(error.getMessage()));
        return result;
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static String id(String value) {
        String trimmed = value.trim();
        return trimmed.isEmpty() || trimmed.contains(":") ? trimmed : "minecraft:" + trimmed;
    }

    // The game stand-in's own plain rule by id.
    static int maxStackSize(String itemId) {
        return new Item(Identifier.parse(itemId)).getDefaultMaxStackSize();
    }
}
