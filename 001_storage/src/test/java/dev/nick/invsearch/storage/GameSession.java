/*
 * Runs the game launcher in a child JVM on the test classpath, writes action lines to its stdin,
 * and lets a daemon thread collect its stdout into a shared list. expect scans that list from a
 * cursor, so lines are consumed in order and each is matched at most once. run brackets a batch of
 * actions with a unique marker command and returns exactly the output in between. http talks to
 * the mod's web server on the port chosen at start. The StrutrAape record runs a second child JVM
 * whose list file needs() rewrites, and close shuts the game down before stopping that server.
 */
package dev.nick.invsearch.storage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs the launcher of stubs/ (the stand-in game) with this module's mod part in a child JVM, as the README's
 * start command does, types actions into it and reads what it prints.
 */
final class GameSession implements AutoCloseable {
    /**
     * Worlds are resolved against this directory, a sibling of the module's working directory.
     */
    static final Path STUBS = Path.of("..", "stubs").toAbsolutePath().normalize();

    /**
     * The directory handed to the launcher with --config.
     */
    final Path configDir;
    /**
     * Passed as invsearch.storage.port; http() sends every request to it.
     */
    final int port;
    private final Process process;
    private final Writer input;
    /**
     * Every stdout line in order. Its own monitor guards it, and the reader thread notifies after
     * each add.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Index of the next unscanned line; it changes only inside expect, under the lines lock.
     */
    private int cursor;
    /** The StrutrAape replacement this game was started with, if any; close() stops it too. */
    StrutrAape strutrAape;

    private GameSession(Process process, Path configDir, int port) {
        this.process = process;
        this.configDir = configDir;
        this.port = port;
        this.input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        // Reads until the child closes stdout; an IOException simply ends the thread.
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        }, "game output");
        // Daemon, so a hung child never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts `part` (fabric or neoforge) with a world file of stubs/ (or a path), a new config dir and a free port. */
    static GameSession start(String part, String world, String... jvmOptions) throws IOException {
        return start(part, world, Files.createTempDirectory("invsearch-config"), jvmOptions);
    }

    static GameSession start(String part, String world, Path configDir, String... jvmOptions) throws IOException {
        // The port is chosen here so the caller knows it before the game prints anything.
        int port = freePort();
        // The default StrutrAape URL points at port 1. Extra options follow it, so a later
        // -Dstrutraape.api.url from startWithStrutrAape takes effect instead.
        List<String> command = new ArrayList<>(List.of(java(),
                "-Dinvsearch.storage.port=" + port, "-Dstrutraape.api.url=http://127.0.0.1:1"));
        command.addAll(List.of(jvmOptions));
        // The child reuses the test classpath; the launcher takes the part, the world path and
        // --config.
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "standin.Launcher", part,
                STUBS.resolve(world).toString(), "--config", configDir.toString()));
        // stderr is discarded, so only stdout lines reach the list.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        GameSession session = new GameSession(process, configDir, port);
        // Returns only after the launcher names the part; this also moves the cursor past every
        // startup line before that one.
        session.expect("[launcher] " + part);
        return session;
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back and then released.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String java() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    /** The StrutrAape replacement server of stubs/, run in a child JVM on a free port with a materials list file. */
    record StrutrAape(Process process, String url, Path list) implements AutoCloseable {
        static StrutrAape start(Path list) throws IOException, InterruptedException {
            int port = freePort();
            Process process = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"),
                    "standin.strutraape.StrutrAapeServer", list.toString(), "--port", String.valueOf(port))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Polls every 100 ms for up to 20 s and returns as soon as a TCP connection succeeds;
            // it fails early if the process has already exited.
            for (long end = System.currentTimeMillis() + 20_000; ; Thread.sleep(100)) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    return new StrutrAape(process, "http://127.0.0.1:" + port, list);
                } catch (IOException notYet) {
                    if (System.currentTimeMillis() > end || !process.isAlive()) {
                        throw new AssertionError("the StrutrAape replacement did not start");
                    }
                }
            }
        }

        /** The JVM option that points the mod at this server (for GameSession.start). */
        String option() {
            return "-Dstrutraape.api.url=" + url;
        }

        @Override
        public void close() {
            process.destroyForcibly();
        }
    }

    /** Starts `part` with the StrutrAape replacement serving the materials list file `list`. */
    static GameSession startWithStrutrAape(String part, String world, Path list) throws IOException, InterruptedException {
        // The server starts first so option() can carry its URL; storing it lets close() stop it.
        StrutrAape server = StrutrAape.start(list);
        GameSession session = start(part, world, server.option());
        session.strutrAape = server;
        return session;
    }

    /** Rewrites the StrutrAape replacement's materials list, one "block_id item_id count" or "item_id count" a line. */
    void needs(String... lines) throws IOException {
        // Replaces the whole file. This works only for sessions from startWithStrutrAape;
        // otherwise strutrAape is null.
        Files.writeString(strutrAape.list(), String.join("\n", lines) + "\n");
    }

    /** Types action lines, one tick each. */
    GameSession send(String... actions) throws IOException {
        // All actions are written first, then flushed together.
        for (String action : actions) {
            input.write(action + "\n");
        }
        input.flush();
        return this;
    }

    /** Waits for the next printed line that contains `text` and returns it; earlier lines are passed over. */
    String expect(String text) {
        long end = System.currentTimeMillis() + 20_000;
        synchronized (lines) {
            while (true) {
                // Scans from the cursor; a match moves the cursor just past it, and scanned lines
                // that don't match are skipped for good.
                for (; cursor < lines.size(); cursor++) {
                    if (lines.get(cursor).contains(text)) {
                        return lines.get(cursor++);
                    }
                }
                long left = end - System.currentTimeMillis();
                // Gives up at the 20 s deadline, or earlier once the process has exited and every
                // line has been scanned.
                if (left <= 0 || !process.isAlive() && cursor >= lines.size()) {
                    throw new AssertionError("no line with \"" + text + "\" in:\n" + String.join("\n", lines));
                }
                try {
                    // Waits at most 200 ms per round so the deadline and the process state are
                    // rechecked even when no output arrives.
                    lines.wait(Math.min(left, 200));
                } catch (InterruptedException error) {
                    throw new AssertionError(error);
                }
            }
        }
    }

    /** Sends the actions followed by a marker command and returns the lines printed in between. */
    List<String> run(String... actions) throws IOException {
        int from;
        synchronized (lines) {
            // The batch starts at the current list size, so lines printed before this call are
            // never returned.
            from = lines.size();
        }
        send(actions);
        // nanoTime makes the marker unique to this batch; the first output line containing it ends
        // the batch.
        String marker = "mark-" + System.nanoTime();
        send("/" + marker);
        expect(marker);
        synchronized (lines) {
            // Returns a copy from the batch start up to and including the marker line, since
            // expect left the cursor just past it.
            return new ArrayList<>(lines.subList(from, cursor));
        }
    }

    String http(String method, String path, String body) throws IOException, InterruptedException {
        // Every request is marked as JSON, even a GET without a body.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json").build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // Status and body joined by one space; callers strip the "200 " prefix with substring(4).
        return response.statusCode() + " " + response.body();
    }

    /** Quits the game (the mod's shutdown path runs) and returns everything it printed. */
    String quit() throws IOException, InterruptedException {
        // Sends quit only to a live game, then waits up to 30 s for it to exit.
        if (process.isAlive()) {
            send("quit");
            process.waitFor(30, TimeUnit.SECONDS);
        }
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    @Override
    public void close() throws Exception {
        quit();
        // Forces down a game that did not exit within the wait; on an exited process this has no
        // effect.
        process.destroyForcibly();
        if (strutrAape != null) {
            strutrAape.close();
        }
    }
}
