/*
 * Stand-in for the vendor's update web server, which cannot be reached here: a small HTTP server
 * (the JDK's own) on 127.0.0.1 that serves an update manifest at /latest.json and the files of one
 * folder by name. The manifest names the first .apk file of the folder, with the sha256 and size
 * of that file as it is when the manifest is asked for. The app is pointed here with the system
 * property jkexport.update.manifest=http://127.0.0.1:<port>/latest.json.
 *
 * Command line: UpdateServer <port> <folder> <versionCode> <versionName> [notes]   (README)
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

public final class UpdateServer implements AutoCloseable {
    private final HttpServer http;
    private final File folder;
    private final int versionCode;
    private final String versionName, notes;

    private UpdateServer(int port, File folder, int versionCode, String versionName, String notes) throws IOException {
        this.folder = folder;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.notes = notes;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one). */
    public static UpdateServer start(int port, File folder, int versionCode, String versionName, String notes) throws IOException {
        return new UpdateServer(port, folder, versionCode, versionName, notes);
    }

    public String manifestUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/latest.json";
    }

    @Override
    public void close() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: UpdateServer <port> <folder> <versionCode> <versionName> [notes]");
            System.exit(2);
        }
        UpdateServer server = start(Integer.parseInt(args[0]), new File(args[1]), Integer.parseInt(args[2]), args[3],
                args.length > 4 ? args[4] : "");
        System.out.println("Update stand-in: " + server.manifestUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String name = exchange.getRequestURI().getPath().substring(1);
            File file = new File(folder, name);
            if (name.equals("latest.json")) {
                byte[] manifest = manifest(exchange).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                reply(exchange, 200, manifest);
            } else if (!name.contains("/") && file.isFile()) {
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                reply(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private String manifest(HttpExchange exchange) throws IOException {
        File[] apks = folder.listFiles((dir, n) -> n.endsWith(".apk"));
        if (apks == null || apks.length == 0) throw new IOException("no .apk file in " + folder);
        Arrays.sort(apks);
        byte[] apk = Files.readAllBytes(apks[0].toPath());
        String url = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/" + apks[0].getName();
        return "{\"versionCode\": " + versionCode + ", \"versionName\": " + quote(versionName)
                + ", \"apkUrl\": " + quote(url) + ", \"sha256\": \"" + sha256(apk) + "\", \"sizeBytes\": " + apk.length
                + ", \"minVersionCode\": 1, \"notes\": " + quote(notes) + "}";
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
