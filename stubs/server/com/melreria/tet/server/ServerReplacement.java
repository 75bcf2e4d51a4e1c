// Stands in for the servers the app calls (news/tracks collections, track files, report and photo
// upload, news photos): an HTTPS server on port 443 of the address that stubs/hosts gives the servers'
// names (127.0.0.1), working on a data folder of its own.
// Run on its own: java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/servers.jks
//   -Djavax.net.ssl.trustStorePassword=changeit stubs/server/com/melreria/tet/server/ServerReplacement.java <dataDir>
package com.melreria.tet.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServerReplacement {
    public static final String PASSWORD = "changeit";

    private final File dataDir;
    private final HttpsServer server;
    private final List<String> reports = new ArrayList<>();
    private final List<String> queries = new ArrayList<>();

    private ServerReplacement(File dataDir, SSLContext ssl) throws IOException {
        this.dataDir = dataDir;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("www.tracks-server.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    /** Starts serving dataDir; the key comes from the trust store the JVM is told to use. */
    public static ServerReplacement start(File dataDir) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", PASSWORD).toCharArray();
        KeyStore keyStore = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore", "stubs/servers.jks")), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        ServerReplacement replacement = new ServerReplacement(dataDir, ssl);
        replacement.server.start();
        return replacement;
    }

    public void stop() {
        server.stop(0);
    }

    /** The decoded query of each request, in the order received. */
    public synchronized List<String> receivedQueries() {
        return new ArrayList<>(queries);
    }

    /** Bodies posted to report.php, in the order received. */
    public synchronized List<String> receivedReports() {
        return new ArrayList<>(reports);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            queries.add(exchange.getRequestURI().getQuery());
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] answer = new byte[0];
        int code = 200;
        int collection = path.indexOf("/collections/get/");
        if (collection >= 0) {
            File file = new File(dataDir, "collections/" + path.substring(collection + 17) + ".json");
            String entries = file.isFile() ? Files.readString(file.toPath()) : "[]";
            answer = ("{\"entries\": " + entries + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else if (path.equals("/TET/report.php")) {
            keepReport(new String(body, StandardCharsets.UTF_8));
        } else if (path.equals("/TET/pictureupload.php")) {
            // A photo that cannot be stored is answered 507 Insufficient Storage.
            try {
                storeUpload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } catch (IOException e) {
                code = 507;
            }
        } else {
            File file = new File(dataDir, path);
            if (file.isFile()) {
                answer = Files.readAllBytes(file.toPath());
            } else {
                code = 404;
            }
        }
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private synchronized void keepReport(String report) throws IOException {
        reports.add(report);
        File file = new File(dataDir, "reports/" + reports.size() + ".json");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), report);
    }

    /** Saves the first part of a multipart body under TET/images/, named by its file name alone. */
    private void storeUpload(String contentType, byte[] body) throws IOException {
        // ISO-8859-1 maps each byte to one char, so the file bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        int headersEnd = text.indexOf("\r\n\r\n");
        String headers = text.substring(0, headersEnd);
        int nameStart = headers.indexOf("filename=\"") + 10;
        String name = headers.substring(nameStart, headers.indexOf('"', nameStart));
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        String data = text.substring(headersEnd + 4, text.lastIndexOf("\r\n" + boundary));
        File file = new File(dataDir, "TET/images/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data.getBytes(StandardCharsets.ISO_8859_1));
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]));
        System.out.println("Serving " + args[0] + " on https://127.0.0.1:443");
    }
}
