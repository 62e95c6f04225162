// Stand-in helper (stubs/): the en_us lang files found on the classpath, for translatable text.
package net.minecraft.network.chat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Only en_us files are read, once per run, from every directory and jar on the class path and the
 * context class loaders; later roots overwrite earlier keys, and the map is never reloaded, unlike
 * the game's language, which follows the chosen locale.
 */
final class Lang {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private static final Pattern LANG_ENTRY = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static Map<String, String> entries;

    private Lang() {
    }

    static String format(String key, Object[] args) {
        String pattern = entries().get(key);
        if (pattern == null) {
            return key;
        }
        StringBuilder out = new StringBuilder();
        Matcher matcher = ARG.matcher(pattern);
        int next = 0;
        while (matcher.find()) {
            String replacement;
            if ("%".equals(matcher.group(2))) {
                replacement = "%";
            } else {
                // %d is filled like %s here, while the game accepts only %s, %n$s and %% and
                // treats other specifiers as a format error.
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                Object arg = index >= 0 && index < args.length ? args[index] : "";
                replacement = arg instanceof Component component ? component.getString() : String.valueOf(arg);
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static synchronized Map<String, String> entries() {
        if (entries == null) {
            entries = new HashMap<>();
            for (File root : classpathRoots()) {
                try {
                    if (root.isDirectory()) {
                        Path assets = root.toPath().resolve("assets");
                        if (Files.isDirectory(assets)) {
                            try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
                                for (Path namespace : namespaces) {
                                    Path file = namespace.resolve("lang/en_us.json");
                                    if (Files.isRegularFile(file)) {
                                        try (InputStream in = Files.newInputStream(file)) {
                                            read(in);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (root.isFile()) {
                        try (ZipFile zip = new ZipFile(root)) {
                            Enumeration<? extends ZipEntry> zipEntries = zip.entries();
                            while (zipEntries.hasMoreElements()) {
                                ZipEntry entry = zipEntries.nextElement();
                                if (LANG_ENTRY.matcher(entry.getName()).matches()) {
                                    try (InputStream in = zip.getInputStream(entry)) {
                                        read(in);
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException | RuntimeException ignored) {
                    // An unreadable classpath entry adds no text.
                }
            }
        }
        return entries;
    }

    private static void read(InputStream in) {
        JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        if (json.isJsonObject()) {
            json.getAsJsonObject().entrySet().forEach(entry -> {
                if (entry.getValue().isJsonPrimitive()) {
                    entries.put(entry.getKey(), entry.getValue().getAsString());
                }
            });
        }
    }

    private static Set<File> classpathRoots() {
        Set<File> roots = new LinkedHashSet<>();
        for (String part : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!part.isBlank()) {
                roots.add(new File(part));
            }
        }
        for (ClassLoader loader = Thread.currentThread().getContextClassLoader(); loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader urls) {
                for (URL url : urls.getURLs()) {
                    try {
                        roots.add(new File(URI.create(url.toString())));
                    } catch (RuntimeException ignored) {
                        // Not a file URL.
                    }
                }
            }
        }
        return roots;
    }
}
