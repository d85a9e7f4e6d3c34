// Stand-in host machinery: the en_us language, read from assets/<namespace>/lang/en_us.json on the class path.
package standin;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

/** Looks keys up as the game does: a missing key shows as the key itself. */
public final class Language {
    private static Map<String, String> table;

    private Language() {
    }

    public static synchronized boolean has(String key) {
        return table().containsKey(key);
    }

    public static synchronized String format(String key, Object... args) {
        String pattern = table().getOrDefault(key, key);
        try {
            // Uses String.format, so any Java conversion applies, while the game's translations
            // know only %s and %n$s.
            return args.length == 0 ? pattern : String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    private static Map<String, String> table() {
        if (table != null) return table;
        table = new HashMap<>();
        try {
            var urls = Thread.currentThread().getContextClassLoader().getResources("assets");
            while (urls.hasMoreElements()) {
                var root = urls.nextElement();
                if (!root.getProtocol().equals("file")) continue;
                for (var ns : java.nio.file.Files.list(java.nio.file.Path.of(root.toURI())).toList()) {
                    var file = ns.resolve("lang/en_us.json");
                    if (java.nio.file.Files.exists(file)) read(java.nio.file.Files.newInputStream(file));
                }
            }
            for (String ns : new String[] {"minecraft", "hematic"}) {
                InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("assets/" + ns + "/lang/en_us.json");
                if (in != null) read(in);
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot read languages", e);
        }
        return table;
    }

    private static void read(InputStream in) throws IOException {
        try (in) {
            JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
        }
    }
}
