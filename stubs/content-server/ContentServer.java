// Stands in for the app's content server (lesson JSON and pictures under /resources/schoolTaillessBird/).
// On start it writes the served folder from the seed folder: the pictures as they are, and from each
// language's 25-item level-1 lesson and test files the six levels' files, with each level's ids
// (the ranges the app fixes) and hieroglyphLevel, the seed items cycled. Then it serves that folder
// over http (port 80) and https (port 443), the same tree for every host name.
// Run: java ContentServer.java <seed folder> <served folder> <PKCS12 keystore> <password>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer {

    private static Path root;

    /** The first and last hieroglyph id of levels 1 to 6. */
    private static final int[][] LEVEL_IDS = {{1, 80}, {81, 240}, {241, 440}, {441, 640}, {641, 825}, {826, 1006}};

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: java ContentServer.java <seed folder> <served folder> <keystore> <password>");
            System.exit(2);
        }
        root = Paths.get(args[1]).toAbsolutePath().normalize();
        writeLevels(Paths.get(args[0]).toAbsolutePath().normalize());
        char[] password = args[3].toCharArray();

        KeyStore keyStore = KeyStore.getInstance(args[2].endsWith(".jks") ? "JKS" : "PKCS12");
        try (InputStream in = new FileInputStream(args[2])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        ExecutorService pool = Executors.newCachedThreadPool();

        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ContentServer::serve);
        https.setExecutor(pool);
        https.start();

        HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
        http.createContext("/", ContentServer::serve);
        http.setExecutor(pool);
        http.start();

        System.out.println("content server: serving " + root + " on ports 80 and 443");
    }

    /** Copies the seed tree into root, writing each "...Level-1.json" seed (one item a line) as levels 1 to 6. */
    private static void writeLevels(Path seed) throws IOException {
        try (Stream<Path> files = Files.walk(seed)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = root.resolve(seed.relativize(file).toString());
                String name = file.getFileName().toString();
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else if (!name.endsWith("Level-1.json")) {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                } else {
                    List<String> items = new ArrayList<>();
                    for (String line : Files.readAllLines(file)) {
                        if (line.startsWith("{")) items.add(line.replaceAll(",$", ""));
                    }
                    for (int level = 1; level <= 6; level++) {
                        int[] ids = LEVEL_IDS[level - 1];
                        List<String> out = new ArrayList<>();
                        for (int id = ids[0]; id <= ids[1]; id++) {
                            out.add(items.get((id - ids[0]) % items.size())
                                .replaceFirst("\"hieroglyphID\":\\d+", "\"hieroglyphID\":" + id)
                                .replaceFirst("\"hieroglyphLevel\":\\d+", "\"hieroglyphLevel\":" + level));
                        }
                        Files.writeString(target.resolveSibling(name.replace("Level-1.json", "Level-" + level + ".json")),
                            "[\n" + String.join(",\n", out) + "\n]\n");
                    }
                }
            }
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            URI uri = exchange.getRequestURI();
            Path file = root.resolve("." + uri.getPath()).normalize();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + uri.getPath());
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                byte[] body = "404 Not Found\n".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(404, body.length);
                exchange.getResponseBody().write(body);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".gif")) return "image/gif";
        return "application/octet-stream";
    }
}
