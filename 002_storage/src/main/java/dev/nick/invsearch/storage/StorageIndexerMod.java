/*
 * Client-only entry point. It loads the storage repository from storage-state.json under the
 * config directory and, when the repository's web UI setting is on, runs an embedded HTTP server
 * for the dashboard and API. Server state (repository, server, active host and port, started flag)
 * is held in volatile static fields and read through static accessors, while starting and stopping
 * go through synchronized methods. Starting walks upward from the configured port and keeps the
 * first port that binds and answers the mod's own version check. The host and port come from a
 * system property, then an environment variable, then defaults. A shutdown hook stops the server
 * and flushes the repository.
 */
package dev.nick.invsearch.storage;

import java.io.IOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;

@Mod(value = StorageIndexerMod.MOD_ID, dist = Dist.CLIENT)
public final class StorageIndexerMod {
    public static final String MOD_ID = "invsearch_storage_indexer";

    /**
     * Counts the ports tried above the requested one. For example, 8788 leads to attempts on 8788
     * through 8808, capped at 65535.
     */
    private static final int PORT_FALLBACK_ATTEMPTS = 20;
    private static volatile StorageRepository repository;
    private static volatile String activeHost;
    /**
     * -1 means no server is running, and storageUrl then falls back to configuredPort.
     */
    private static volatile int activePort = -1;
    private static volatile boolean storageServerStarted;
    private static volatile EmbeddedStorageServer server;

    public StorageIndexerMod(IEventBus modEventBus) {
        // Storage is loaded before client handlers are registered, so repository() is already set,
        // or left null after a load failure, by the time registration happens.
        initializeStorage();
        StorageIndexerNeoForgeClient.register(modEventBus);
    }

    private static void initializeStorage() {
        String host = configuredHost();
        int requestedPort = configuredPort();
        Path dataFile = FMLPaths.CONFIGDIR.get().resolve("invsearch-storage").resolve("storage-state.json");
        try {
            StorageRepository loadedRepository = StorageRepository.load(dataFile);
            // The host is read again after loading, because before the load configuredHost had no
            // repository to take a bind host from. The earlier value only feeds the error message.
            host = configuredHost(loadedRepository);
            repository = loadedRepository;
            if (loadedRepository.webUiEnabled()) {
                if (startWebUi()) {
                    System.out.println("[InvSearch] Storage indexer web/API listening on " + activeHost + ":" + activePort + " at " + storageUrl());
                } else {
                    // As in setWebUiEnabled, a failed start resets the stored flag.
                    loadedRepository.setWebUiEnabled(false);
                }
            } else {
                storageServerStarted = false;
                System.out.println("[InvSearch] Storage indexer web/API is disabled in settings.");
            }
            // The hook is added only after a successful load, so after a load failure nothing is
            // flushed when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(StorageIndexerMod::shutdownStorage, "InvSearch storage shutdown"));
        } catch (Exception error) {
            storageServerStarted = false;
            System.err.println("[InvSearch] Could not start storage indexer web/API on " + host + ":" + requestedPort + ": " + error.getMessage());
            error.printStackTrace(System.err);
        }
    }

    static StorageRepository repository() {
        return repository;
    }

    static boolean storageServerStarted() {
        return storageServerStarted;
    }

    static boolean webUiEnabled() {
        StorageRepository loadedRepository = repository;
        return loadedRepository != null && loadedRepository.webUiEnabled();
    }

    static boolean strutrAapeInstalled() {
        return ModList.get().isLoaded("strutraape");
    }

    /**
     * The flag is stored before the start attempt and turned back off if the server cannot start,
     * so a failed start leaves the setting off. Disabling always returns true.
     */
    static synchronized boolean setWebUiEnabled(boolean enabled) {
        StorageRepository loadedRepository = repository;
        if (loadedRepository == null) {
            return false;
        }
        loadedRepository.setWebUiEnabled(enabled);
        if (enabled) {
            boolean started = startWebUi();
            if (!started) {
                loadedRepository.setWebUiEnabled(false);
            }
            return started;
        }
        stopWebUi();
        return true;
    }

    static String storageUrl() {
        // When no server is active, the URL uses the configured host and port instead. stopWebUi
        // does not clear activeHost, so the last bound host is kept.
        String host = activeHost == null || activeHost.isBlank() ? configuredHost(repository) : activeHost;
        int port = activePort > 0 ? activePort : configuredPort();
        return "http://" + displayHost(host) + ":" + port + "/";
    }

    static EmbeddedStorageServer startServer(String host, int requestedPort, StorageRepository repository) throws IOException {
        IOException lastError = null;
        int maxPort = Math.min(65535, requestedPort + PORT_FALLBACK_ATTEMPTS);
        // Each candidate port is first probed with a throwaway socket, then actually started, then
        // checked over HTTP. A port answered by another service is stopped and skipped.
        for (int port = requestedPort; port <= maxPort; port++) {
            if (!isPortAvailable(port)) {
                lastError = new BindException("Port " + port + " is already in use.");
                continue;
            }
            EmbeddedStorageServer candidate = new EmbeddedStorageServer(host, port, repository);
            try {
                candidate.start();
                if (!acceptsOwnTraffic(host, port)) {
                    candidate.stop();
                    lastError = new BindException("Port " + port + " is already handled by another service.");
                    continue;
                }
                activeHost = host;
                activePort = port;
                storageServerStarted = true;
                if (port != requestedPort) {
                    System.out.println("[InvSearch] Port " + requestedPort + " was busy; using " + port + " for the embedded storage dashboard.");
                }
                return candidate;
            } catch (IOException error) {
                candidate.stop();
                // Only port-in-use failures move on to the next port. Any other IOException ends
                // the whole search.
                if (!isPortInUse(error)) {
                    throw error;
                }
                lastError = error;
            }
        }
        // lastError is null only when no port is tried. For example, a requested port of 65536
        // gives maxPort 65535, so the loop never runs.
        throw lastError == null ? new IOException("No available storage dashboard port.") : lastError;
    }

    private static synchronized boolean startWebUi() {
        StorageRepository loadedRepository = repository;
        if (loadedRepository == null) {
            storageServerStarted = false;
            return false;
        }
        // Returns early when a server is already running, so repeated enables do not start a
        // second one.
        if (server != null && storageServerStarted) {
            return true;
        }
        String host = configuredHost(loadedRepository);
        int requestedPort = configuredPort();
        try {
            server = startServer(host, requestedPort, loadedRepository);
            return true;
        } catch (IOException error) {
            server = null;
            storageServerStarted = false;
            System.err.println("[InvSearch] Could not start storage indexer web/API on " + host + ":" + requestedPort + ": " + error.getMessage());
            return false;
        }
    }

    static synchronized void stopWebUi() {
        EmbeddedStorageServer runningServer = server;
        if (runningServer != null) {
            runningServer.stop();
        }
        server = null;
        storageServerStarted = false;
        // Resetting activePort makes storageUrl fall back to the configured port.
        activePort = -1;
    }

    private static void shutdownStorage() {
        // The server is stopped before the repository is flushed.
        stopWebUi();
        StorageRepository loadedRepository = repository;
        if (loadedRepository != null) {
            loadedRepository.flushAndShutdown();
        }
    }

    private static boolean isPortInUse(Throwable error) {
        // Walks the whole cause chain. A BindException, or an "address already in use" message at
        // any level, counts as a busy port.
        for (Throwable cursor = error; cursor != null; cursor = cursor.getCause()) {
            if (cursor instanceof BindException) {
                return true;
            }
            String message = cursor.getMessage();
            if (message != null && message.toLowerCase().contains("address already in use")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPortAvailable(int port) {
        try (ServerSocket socket = new ServerSocket()) {
            // InetSocketAddress(port) binds the wildcard address, so the probe fails if any
            // interface holds the port. Try-with-resources closes the socket before the real
            // server binds.
            socket.setReuseAddress(false);
            socket.bind(new InetSocketAddress(port));
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    // Confirms the port is served by this mod by checking its version endpoint.
    private static boolean acceptsOwnTraffic(String host, int port) {
        HttpURLConnection connection = null;
        try {
            URI uri = URI.create("http://" + displayHost(host) + ":" + port + "/api/version");
            connection = (HttpURLConnection) uri.toURL().openConnection();
            // The 500 ms connect and read timeouts limit each probe to about one second.
            connection.setConnectTimeout(500);
            connection.setReadTimeout(500);
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // A 200 reply alone is not enough; the body must also contain the mod's marker string.
            return body.contains("invsearch-storage-indexer-mod");
        } catch (Exception error) {
            return false;
        } finally {
            // Closes the socket; closing the stream first would only park it for reuse.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static String configuredHost() {
        return configuredHost(repository);
    }

    static String configuredHost(StorageRepository loadedRepository) {
        String value = System.getProperty("invsearch.storage.host");
        if (value == null || value.isBlank()) {
            value = System.getenv("INVSEARCH_STORAGE_HOST");
        }
        if (value != null && !value.isBlank()) {
            return normalizeHost(value);
        }
        return loadedRepository == null ? "127.0.0.1" : loadedRepository.configuredServerBindHost();
    }

    static int configuredPort() {
        String value = System.getProperty("invsearch.storage.port");
        if (value == null || value.isBlank()) {
            value = System.getenv("INVSEARCH_STORAGE_PORT");
        }
        if (value == null || value.isBlank()) {
            // Uses the same property-then-environment order as the host, after trimming. Missing,
            // non-numeric or out-of-range values such as "0" or "70000" all give 8788.
            return 8788;
        }
        try {
            int port = Integer.parseInt(value.trim());
            return port > 0 && port <= 65535 ? port : 8788;
        } catch (NumberFormatException ignored) {
            return 8788;
        }
    }

    private static String displayHost(String host) {
        // Wildcard bind addresses are swapped for loopback in URLs. A bare IPv6 literal gets
        // brackets, so "::1" becomes "[::1]", while "[::1]" is left unchanged.
        if ("0.0.0.0".equals(host) || "::".equals(host) || "[::]".equals(host)) {
            return "127.0.0.1";
        }
        return host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
    }

    private static String normalizeHost(String value) {
        if (value == null || value.isBlank()) {
            return "127.0.0.1";
        }
        String host = value.trim();
        return "0.0.0.0".equals(host) || "::".equals(host) || "[::]".equals(host) ? "0.0.0.0" : host;
    }
}
