// Stands in for the app's content server (lesson JSON and pictures under /resources/schoolTaillessBird/).
// Serves one folder of files over http (port 80) and https (port 443), the same tree for every host name.
// Run: java ContentServer.java <www folder> <PKCS12 keystore> <password>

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
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer {

    private static Path root;

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java ContentServer.java <www folder> <keystore> <password>");
            System.exit(2);
        }
        root = Paths.get(args[0]).toAbsolutePath().normalize();
        char[] password = args[2].toCharArray();

        KeyStore keyStore = KeyStore.getInstance(args[1].endsWith(".jks") ? "JKS" : "PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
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
