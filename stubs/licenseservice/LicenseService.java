/*
 * STAND-IN for the license service, which can't be had here; it is not the real service.
 * It holds no subscription, so it refuses every license check and every license file
 * download, its answer computed from the request:
 *   GET /rest/2017-01-01/licensecheck?product=..  (headers HC_SUBSCRIPTION_ID, HC_EMAIL_ADDRESS)
 *       <licensecheckresponse><failed code="12">..</failed></licensecheckresponse>, or
 *       <licensecheckresponse><error>..</error></licensecheckresponse> when the request
 *       lacks the subscription id, the e-mail address or the product;
 *   GET /rest/2017-01-01/licensefile  401, always.
 * It serves HTTPS on 127.0.0.1:443 for license1.example and license2.example. When it starts
 * it makes, with the JDK's keytool, target/stand-in/keystore.p12 (its certificate for both
 * names) and target/stand-in/truststore.p12 (that certificate), if they are missing.
 *
 * Start it from the project's root:  java stubs/licenseservice/LicenseService.java
 */
package licenseservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class LicenseService {
    public static final Path DIR = Path.of("target", "stand-in");
    public static final Path TRUST_STORE = DIR.resolve("truststore.p12");
    public static final String PASSWORD = "changeit";
    /** The refusal's reason code: the service holds no such subscription. */
    static final int NO_SUBSCRIPTION = 12;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("License service stand-in: https://license1.example and https://license2.example on 127.0.0.1:443");
    }

    public static HttpsServer start() throws Exception {
        Path keyStore = DIR.resolve("keystore.p12");
        if (!Files.exists(keyStore) || !Files.exists(TRUST_STORE)) {
            Files.createDirectories(DIR);
            Path cert = DIR.resolve("service.cer");
            Files.deleteIfExists(keyStore);
            Files.deleteIfExists(TRUST_STORE);
            keytool("-genkeypair", "-alias", "license-service", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=license1.example", "-ext", "SAN=dns:license1.example,dns:license2.example",
                    "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            keytool("-exportcert", "-alias", "license-service", "-file", cert.toString(),
                    "-keystore", keyStore.toString(), "-storepass", PASSWORD);
            keytool("-importcert", "-noprompt", "-alias", "license-service", "-file", cert.toString(),
                    "-keystore", TRUST_STORE.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", LicenseService::answer);
        server.start();
        return server;
    }

    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/rest/2017-01-01/licensecheck")) {
            String product = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String parameter : query == null ? new String[0] : query.split("&")) {
                if (parameter.startsWith("product=")) product = URLDecoder.decode(parameter.substring(8), StandardCharsets.UTF_8);
            }
            String missing = blank(exchange.getRequestHeaders().getFirst("HC_SUBSCRIPTION_ID")) ? "subscription id"
                    : blank(exchange.getRequestHeaders().getFirst("HC_EMAIL_ADDRESS")) ? "e-mail address"
                    : blank(product) ? "product" : null;
            String body = missing != null ? "<error>the request names no " + missing + "</error>"
                    : "<failed code=\"" + NO_SUBSCRIPTION + "\"><reason>no such subscription</reason></failed>";
            send(exchange, 200, "<licensecheckresponse>" + body + "</licensecheckresponse>");
        } else if (path.equals("/rest/2017-01-01/licensefile")) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"license files\"");
            send(exchange, 401, "");
        } else {
            send(exchange, 404, "");
        }
    }

    private static boolean blank(String s) {
        return s == null || s.isEmpty();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
