// Stand-in for the Modrinth API, which cannot be reached here. It answers the one call the plug-in
// makes, GET /v2/project/<slug>/version?limit=N[&loaders=<JSON array>], over HTTPS on
// 127.0.0.1:443 with a self-signed certificate for api.modrinth.com.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each project is a file {@code <slug>.txt} in the data folder, one version a line:
 * {@code <version_number> <loader,loader...> <date published>}, e.g. {@code 2.1.0 paper,spigot 2026-11-02}.
 */
public final class ModrinthApi {
    private static final Pattern PATH = Pattern.compile("/v2/project/([^/]+)/version");
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");
    private static final char[] PASSWORD = "standin".toCharArray();

    private ModrinthApi() {}

    /** java -cp standin-server.jar standin.ModrinthApi DATA_FOLDER */
    public static void main(String[] args) throws Exception {
        Path data = Path.of(args.length > 0 ? args[0] : "modrinth");
        start(data);
        System.out.println("Modrinth stand-in on https://127.0.0.1:443, projects in " + data.toAbsolutePath());
    }

    public static HttpsServer start(Path data) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = ModrinthApi.class.getResourceAsStream("/modrinth-keystore.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> answer(exchange, data));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path data) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        // The project is found only by slug, as a file name; the real endpoint also accepts a
        // project ID.
        Path file = path.matches() ? data.resolve(path.group(1) + ".txt") : null;
        int status = 404;
        String body = "{\"error\":\"not_found\"}";
        if (file != null && Files.isRegularFile(file)) {
            List<String> loaders = new ArrayList<>();
            Matcher quoted = QUOTED.matcher(params.getOrDefault("loaders", ""));
            while (quoted.find()) {
                loaders.add(quoted.group(1));
            }
            List<String[]> versions = new ArrayList<>();
            for (String line : Files.readAllLines(file)) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length == 3 && (loaders.isEmpty()
                        || Arrays.stream(fields[1].split(",")).anyMatch(loaders::contains))) {
                    versions.add(fields);
                }
            }
            versions.sort(Comparator.comparing((String[] fields) -> fields[2]).reversed());
            StringBuilder json = new StringBuilder("[");
            int limit = Integer.parseInt(params.getOrDefault("limit", "10"));
            for (String[] fields : versions.subList(0, Math.min(limit, versions.size()))) {
                // Each version carries only these three fields, and date_published is the file's
                // text as is; the real API's version objects also include an ID, files, game
                // versions and more, with a full timestamp.
                json.append(json.length() > 1 ? "," : "")
                        .append("{\"version_number\":\"").append(fields[0])
                        .append("\",\"loaders\":[\"").append(String.join("\",\"", fields[1].split(",")))
                        .append("\"],\"date_published\":\"").append(fields[2]).append("\"}");
            }
            status = 200;
            body = json.append(']').toString();
        }
        System.out.println("GET " + exchange.getRequestURI() + " -> " + status + " " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
