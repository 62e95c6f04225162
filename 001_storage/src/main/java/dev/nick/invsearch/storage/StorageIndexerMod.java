/*
 * Loads the saved storage repository when the mod starts and, if its settings allow, starts an
 * embedded HTTP dashboard and API over it. The repository, the server and the bound address live
 * in shared volatile static fields that other classes read through package-level accessors. Host
 * and port come from a system property, then an environment variable, then a default; the host's
 * final default is the repository's bind setting. Starting walks upward from the requested port,
 * skipping ports that cannot be bound and ports whose /api/version reply lacks this mod's marker.
 * Start, stop and toggle are synchronized on the class, and a shutdown hook stops the server
 * before flushing the repository.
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

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class StorageIndexerMod implements ModInitializer {
    public static final String MOD_ID = "invsearch_storage_indexer";
    /**
     * Extra ports tried after the requested one; with the default 8788, ports 8788 through 8808
     * are attempted.
     */
    private static final int PORT_FALLBACK_ATTEMPTS = 20;

    private static volatile StorageRepository repository;
    private static volatile String activeHost;
    /**
     * -1 means no server is bound, and storageUrl then falls back to the configured port.
     */
    private static volatile int activePort = -1;
    private static volatile boolean storageServerStarted;
    private static volatile EmbeddedStorageServer server;

    @Override
    public void onInitialize() {
        // Computed before loading so the catch block can still report an address if loading
        // throws; the host is recomputed once the repository can supply its bind host.
        String host = configuredHost();
        int requestedPort = configuredPort();
        Path dataFile = FabricLoader.getInstance().getConfigDir()
                .resolve("invsearch-storage")
                .resolve("storage-state.json");

        try {
            StorageRepository loadedRepository = StorageRepository.load(dataFile);
            host = configuredHost(loadedRepository);
            repository = loadedRepository;
            if (loadedRepository.webUiEnabled()) {
                if (startWebUi()) {
                    System.out.println("[InvSearch] Storage indexer web/API listening on "
                            + activeHost + ":" + activePort + " at " + storageUrl());
                } else {
                    // As in setWebUiEnabled, a failed start resets the stored flag.
                    loadedRepository.setWebUiEnabled(false);
                }
            } else {
                storageServerStarted = false;
                System.out.println("[InvSearch] Storage indexer web/API is disabled in settings.");
            }
            // Registered only after a successful load, so a load failure registers no hook.
            Runtime.getRuntime().addShutdownHook(new Thread(StorageIndexerMod::shutdownStorage, "InvSearch storage shutdown"));
        } catch (Exception error) {
            // Reached mainly when loading throws, since startWebUi handles its own IOExceptions;
            // the repository may then stay null, which every accessor treats as disabled.
            storageServerStarted = false;
            System.err.println("[InvSearch] Could not start storage indexer web/API on "
                    + host + ":" + requestedPort + ": " + error.getMessage());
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
        // Reads the volatile field once so the null check and the call use the same instance.
        StorageRepository loadedRepository = repository;
        return loadedRepository != null && loadedRepository.webUiEnabled();
    }

    static boolean strutrAapeInstalled() {
        return FabricLoader.getInstance().isModLoaded("strutraape");
    }

    /**
     * Persists the requested flag first, then starts or stops the server. If starting fails, the
     * flag is written back to false so the stored setting matches what is running. The return
     * value tells the caller whether the requested state was reached, and it is false with nothing
     * changed when no repository is loaded.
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
        String host = activeHost != null && !activeHost.isBlank() ? activeHost : configuredHost(repository);
        int port = activePort > 0 ? activePort : configuredPort();
        return "http://" + displayHost(host) + ":" + port + "/";
    }

    /**
     * Tries ports from requestedPort upward until one both binds and answers its own version
     * probe; the min with 65535 keeps the range valid, so 65530 tries only 65530 to 65535. A
     * non-bind IOException aborts at once, otherwise the last recorded error is rethrown when the
     * range runs out. On success it sets the active host, port and started flag.
     */
    static EmbeddedStorageServer startServer(String host, int requestedPort, StorageRepository repository) throws IOException {
        IOException lastError = null;
        int maxPort = Math.min(65535, requestedPort + PORT_FALLBACK_ATTEMPTS);
        for (int port = requestedPort; port <= maxPort; port++) {
            // A throwaway socket checks the port first, so a busy port is skipped before any
            // server object is built.
            if (!isPortAvailable(port)) {
                lastError = new BindException("Port " + port + " is already in use.");
                continue;
            }
            EmbeddedStorageServer candidate = new EmbeddedStorageServer(host, port, repository);
            try {
                candidate.start();
                // Binding alone does not prove requests reach this server, so the port is kept
                // only if its own /api/version reply carries this mod's marker.
                if (!acceptsOwnTraffic(host, port)) {
                    candidate.stop();
                    lastError = new BindException("Port " + port + " is already handled by another service.");
                    continue;
                }
                activeHost = host;
                activePort = port;
                storageServerStarted = true;
                if (port != requestedPort) {
                    System.out.println("[InvSearch] Port " + requestedPort + " was busy; using "
                            + port + " for the embedded storage dashboard.");
                }
                return candidate;
            } catch (IOException error) {
                // Stops the half-started candidate before deciding whether to retry or rethrow.
                candidate.stop();
                if (!isPortInUse(error)) {
                    throw error;
                }
                lastError = error;
            }
        }
        // lastError stays null only when the loop body never runs, which happens when
        // requestedPort is above 65535.
        throw lastError == null ? new IOException("No available storage dashboard port.") : lastError;
    }

    private static synchronized boolean startWebUi() {
        StorageRepository loadedRepository = repository;
        if (loadedRepository == null) {
            storageServerStarted = false;
            return false;
        }
        // An already running server counts as success, so repeated enables do not rebind.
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
            System.err.println("[InvSearch] Could not start storage indexer web/API on "
                    + host + ":" + requestedPort + ": " + error.getMessage());
            return false;
        }
    }

    /**
     * Clears state even when no server exists; activeHost is kept, so storageUrl after a stop
     * joins the last bound host with the configured port.
     */
    static synchronized void stopWebUi() {
        EmbeddedStorageServer runningServer = server;
        if (runningServer != null) {
            runningServer.stop();
        }
        server = null;
        storageServerStarted = false;
        activePort = -1;
    }

    static void shutdownStorage() {
        // Stopping first means the server no longer handles requests by the time the repository is
        // flushed and shut down.
        stopWebUi();
        StorageRepository loadedRepository = repository;
        if (loadedRepository != null) {
            loadedRepository.flushAndShutdown();
        }
    }

    /**
     * Walks the whole cause chain. A BindException or an "address already in use" message at any
     * depth counts as a busy port, and anything else is treated by startServer as a real failure.
     */
    private static boolean isPortInUse(Throwable error) {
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
        // Binds the wildcard address with reuse disabled and closes at once, so the port is
        // checked on all interfaces rather than only on the configured host; any bind failure
        // counts as unavailable.
        try (ServerSocket socket = new ServerSocket()) {
            socket.setReuseAddress(false);
            socket.bind(new InetSocketAddress(port));
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Any exception, a timeout of 500 ms on connect or read, or a non-200 status counts as not
     * this mod's server.
     */
    private static boolean acceptsOwnTraffic(String host, int port) {
        HttpURLConnection connection = null;
        try {
            URI uri = URI.create("http://" + displayHost(host) + ":" + port + "/api/version");
            connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(500);
            connection.setReadTimeout(500);
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() != 200) {
                return false;
            }
            String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return body.contains("invsearch-storage-indexer-mod");
        } catch (Exception ignored) {
            return false;
        } finally {
            // Closes the socket; closing the stream first would only park it for reuse.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static String configuredHost() {
        return configuredHost(null);
    }

    static String configuredHost(StorageRepository repository) {
        String value = System.getProperty("invsearch.storage.host");
        if (value == null || value.isBlank()) {
            value = System.getenv("INVSEARCH_STORAGE_HOST");
        }
        if (value != null && !value.isBlank()) {
            return normalizeHost(value);
        }
        return repository == null ? "127.0.0.1" : repository.configuredServerBindHost();
    }

    /**
     * Uses the same override order as the host. The value is trimmed, and a missing, non-numeric
     * or out-of-range value such as 0 or 70000 yields 8788.
     */
    static int configuredPort() {
        String value = System.getProperty("invsearch.storage.port");
        if (value == null || value.isBlank()) {
            value = System.getenv("INVSEARCH_STORAGE_PORT");
        }
        if (value != null && !value.isBlank()) {
            try {
                int port = Integer.parseInt(value.trim());
                return port > 0 && port <= 65535 ? port : 8788;
            } catch (NumberFormatException ignored) {
                return 8788;
            }
        }
        return 8788;
    }

    /**
     * Makes a bind host usable in a URL. Wildcard binds are reached through loopback, and bare
     * IPv6 literals get brackets, so fe80::1 becomes [fe80::1] while [::1] is left unchanged.
     */
    private static String displayHost(String host) {
        if ("0.0.0.0".equals(host) || "::".equals(host) || "[::]".equals(host)) {
            return "127.0.0.1";
        }
        if (host.contains(":") && !host.startsWith("[")) {
            return "[" + host + "]";
        }
        return host;
    }

    private static String normalizeHost(String value) {
        if (value == null || value.isBlank()) {
            return "127.0.0.1";
        }
        String host = value.trim();
        if ("0.0.0.0".equals(host) || "::".equals(host) || "[::]".equals(host)) {
            return "0.0.0.0";
        }
        return host;
    }
}
