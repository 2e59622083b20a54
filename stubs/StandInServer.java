/*
 * Stand-in for the servers the SDK talks to, for its tests and example; not the real services.
 * Two JDK servers with the same paths, http on 127.0.0.1:80 and https on 127.0.0.1:443 (a
 * self-signed certificate for 127.0.0.1 that keytool makes into target/standin.p12 the first time):
 * - an HTTPDNS server: /httpdns/v2/d?domain=a,b resolves each name from zone.txt in this folder,
 *   else with this machine's resolver, and leaves out names it cannot resolve; /httpdns/v2/s
 *   lists this server itself;
 * - a plain sign-in stand-in: /yd/nonlogin/client/initSdk.do hands out a fresh random id and key,
 *   signed with the MD5 of id and key;
 * - any other path: the file of that name in this folder, 404 when there is none.
 * Start it from the project's root: java stubs/StandInServer.java (ports 80 and 443, so as root).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * start reads zone.txt once into a map from each name to its address list, skipping lines with
 * fewer than two words, and the http and https servers share that map and one handler. Each server
 * runs on its own cached thread pool and closes every exchange after handle returns or throws.
 * handle picks a reply by exact path and falls back to serving files. The https server needs
 * sslContext first, which uses the one PKCS12 store both for the server's key and as the set of
 * trusted certificates.
 */
public class StandInServer {

    private static final Path DIR = Paths.get("stubs").toAbsolutePath();
    private static final long UPDATED_AT = System.currentTimeMillis() / 1000;
    private static final int TTL = 60;
    private static final Path KEYSTORE = Paths.get("target", "standin.p12").toAbsolutePath();
    private static final String PASSWORD = "standin";

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stand-in listening on http://127.0.0.1:80 and https://127.0.0.1:443");
    }

    /**
     * The http server and the https server.
     */
    public static List<HttpServer> start() throws IOException {
        final Map<String, List<String>> zone = new HashMap<>();
        for (String line : Files.readAllLines(DIR.resolve("zone.txt"))) {
            String[] words = line.trim().split("\\s+");
            if (words.length > 1) {
                zone.put(words[0], Arrays.asList(words).subList(1, words.length));
            }
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        List<HttpServer> servers = Arrays.asList(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https);
        for (HttpServer server : servers) {
            server.createContext("/", exchange -> {
                try {
                    handle(exchange, zone);
                } finally {
                    exchange.close();
                }
            });
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        return servers;
    }

    /**
     * Holds the certificate of target/standin.p12 (made first if missing) and trusts it, so a
     * client that uses this context trusts the https server.
     */
    public static SSLContext sslContext() throws IOException {
        try {
            if (!Files.exists(KEYSTORE)) {
                Files.createDirectories(KEYSTORE.getParent());
                Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
                        "-ext", "san=ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
                        "-keystore", KEYSTORE.toString(), "-storepass", PASSWORD).inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(KEYSTORE)) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD.toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static void handle(HttpExchange exchange, Map<String, List<String>> zone) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        if (path.equals("/httpdns/v2/d")) {
            StringBuilder data = new StringBuilder();
            for (String name : param(query, "domain").split(",")) {
                List<String> ips = zone.containsKey(name) ? zone.get(name) : resolve(name);
                if (ips != null && !name.isEmpty()) {
                    data.append(data.length() == 0 ? "" : ",").append('"').append(name).append("\":{\"ip\":[\"")
                            .append(String.join("\",\"", ips)).append("\"],\"ttl\":").append(TTL).append('}');
                }
            }
            send(exchange, 200, "{\"data\":{" + data + "}}");
        } else if (path.equals("/httpdns/v2/s")) {
            send(exchange, 200, "{\"updated_at\":" + UPDATED_AT + ",\"data\":[{\"url\":\"127.0.0.1\",\"port\":\"443\"}]}");
        } else if (path.equals("/yd/nonlogin/client/initSdk.do")) {
            drain(exchange.getRequestBody());
            String id = UUID.randomUUID().toString();
            String key = UUID.randomUUID().toString().replace("-", "");
            send(exchange, 200, "{\"id\":\"" + id + "\",\"key\":\"" + key + "\",\"sign\":\"" + md5(id + key) + "\"}");
        } else {
            Path file = DIR.resolve(path.substring(1)).normalize();
            if (file.startsWith(DIR) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, "not found: " + path);
            }
        }
    }

    private static String param(String query, String name) {
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static List<String> resolve(String name) {
        try {
            InetAddress[] addresses = InetAddress.getAllByName(name);
            String[] ips = new String[addresses.length];
            for (int i = 0; i < ips.length; i++) {
                ips[i] = addresses[i].getHostAddress();
            }
            return Arrays.asList(ips);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        while (in.read(buffer) != -1) {
            // the request body is not needed
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
