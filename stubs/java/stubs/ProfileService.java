/*
 * Stand-in for Mojang's profile web API, on loopback, for the proxy stand-in and the tests. It answers
 * GET <profiles prefix><name> and GET <sessions prefix><undashed uuid> with
 * {"id":"<undashed uuid>","name":"<name>"} from stubs/accounts.txt, and 404 for anything unknown.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class ProfileService {
    /** Lower-case name to undashed UUID, and undashed UUID to the stored spelling of the name. */
    final Map<String, String> idsByName = new HashMap<>();
    final Map<String, String> namesById = new HashMap<>();
    HttpServer server;

    public ProfileService(Path accounts) throws IOException {
        for (String line : Files.readAllLines(accounts)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2 && !line.startsWith("#")) {
                idsByName.put(fields[0].toLowerCase(), fields[1]);
                namesById.put(fields[1], fields[0]);
            }
        }
    }

    public String idOf(String name) {
        return idsByName.get(name.toLowerCase());
    }

    /** Both prefixes are served by one server on the loopback port of the first. */
    public void start(String profilesUrl, String sessionUrl) throws IOException {
        URI profiles = URI.create(profilesUrl);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", profiles.getPort()), 0);
        serve(profiles.getPath(), this::idOf);
        serve(URI.create(sessionUrl).getPath(), id -> namesById.containsKey(id) ? id : null);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    void serve(String prefix, Function<String, String> toId) {
        server.createContext(prefix, exchange -> {
            String id = toId.apply(exchange.getRequestURI().getPath().substring(prefix.length()));
            if (id == null) {
                answer(exchange, 404, "");
            } else {
                answer(exchange, 200, "{\"id\":\"" + id + "\",\"name\":\"" + namesById.get(id) + "\"}");
            }
        });
    }

    static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
