/*
 * Stand-in for the release host (the GitHub REST API and its release downloads), for local runs
 * and tests where that host can't be reached.
 *
 * Serves the releases found in a folder in the JSON form of GitHub's "latest release" endpoint,
 * which is what the app's ReleaseSource reads. Point the app at it with the system property
 *   pegel.release.url=http://127.0.0.1:<port>/repos/example-dev/pegel/releases/latest
 *
 * Run:  java stubs/ReleaseServer.java <folder> [port]     (port 0 or none = any free port)
 *
 * Every APK named like "pegel-1.2.0.apk" in the folder is a release; the newest by numeric version
 * comparison is the latest. The folder is read on every request, so files can be added, replaced or
 * damaged between requests. Listens on 127.0.0.1 only and prints one line with its address when
 * ready.
 *
 *   GET /repos/example-dev/pegel/releases/latest              latest release as JSON, or 404
 *   GET /example-dev/pegel/releases/tag/v<version>            a small release page (html_url)
 *   GET /example-dev/pegel/releases/download/v<version>/<apk> the APK (browser_download_url)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class ReleaseServer {
    private static final String REPO = "example-dev/pegel";
    private static final String LATEST = "/repos/" + REPO + "/releases/latest";
    private static final String TAG = "/" + REPO + "/releases/tag/v";
    private static final String DOWNLOAD = "/" + REPO + "/releases/download/v";
    private static final Pattern APK = Pattern.compile("pegel-(\\d+(?:\\.\\d+)*)\\.apk");

    /** An APK in the folder and the version its name carries. */
    private record Apk(Path path, String version) {}

    private final Path folder;

    private ReleaseServer(Path folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java stubs/ReleaseServer.java <folder> [port]");
            System.exit(2);
        }
        Path folder = Path.of(args[0]).toAbsolutePath();
        if (!Files.isDirectory(folder)) {
            System.err.println("not a folder: " + folder);
            System.exit(2);
        }
        int port = args.length == 2 ? Integer.parseInt(args[1]) : 0;
        ReleaseServer releases = new ReleaseServer(folder);
        HttpServer server =
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                releases.handle(exchange);
            } catch (IOException | RuntimeException e) {
                System.err.println("request failed: " + e);
            }
        });
        server.start();
        System.out.println("ReleaseServer listening on http://127.0.0.1:"
                + server.getAddress().getPort() + " (folder " + folder + ")");
        System.out.flush();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!exchange.getRequestMethod().equals("GET")) {
            send(exchange, 405, "application/json", message("Method Not Allowed"));
        } else if (path.equals(LATEST)) {
            Optional<Apk> latest = latest();
            if (latest.isEmpty()) {
                send(exchange, 404, "application/json", message("Not Found"));
            } else {
                send(exchange, 200, "application/json", releaseJson(base(exchange), latest.get()));
            }
        } else if (path.startsWith(TAG)) {
            Optional<Apk> apk = find(path.substring(TAG.length()));
            if (apk.isEmpty()) {
                send(exchange, 404, "text/plain", "Not Found\n".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "text/html; charset=utf-8", page(apk.get()));
            }
        } else if (path.startsWith(DOWNLOAD)) {
            // The rest is "<version>/<file name>"; both must name an APK that is in the folder now.
            String[] rest = path.substring(DOWNLOAD.length()).split("/", -1);
            Optional<Apk> apk = rest.length == 2 ? find(rest[0]) : Optional.empty();
            if (apk.isEmpty() || !apk.get().path().getFileName().toString().equals(rest[1])) {
                send(exchange, 404, "text/plain", "Not Found\n".getBytes(StandardCharsets.UTF_8));
            } else {
                sendFile(exchange, apk.get().path());
            }
        } else {
            send(exchange, 404, "application/json", message("Not Found"));
        }
    }

    /** The APKs the folder holds right now. */
    private List<Apk> apks() throws IOException {
        List<Apk> found = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Matcher m = APK.matcher(file.getFileName().toString());
                if (m.matches() && Files.isRegularFile(file)) found.add(new Apk(file, m.group(1)));
            }
        }
        return found;
    }

    private Optional<Apk> latest() throws IOException {
        return apks().stream().max(Comparator.comparing(Apk::version, ReleaseServer::compareVersions));
    }

    private Optional<Apk> find(String version) throws IOException {
        return apks().stream().filter(apk -> apk.version().equals(version)).findFirst();
    }

    /** Compares dotted numeric versions part by part; missing parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long l = i < left.length ? Long.parseLong(left[i]) : 0;
            long r = i < right.length ? Long.parseLong(right[i]) : 0;
            if (l != r) return Long.compare(l, r);
        }
        return 0;
    }

    /**
     * Addresses in the JSON use the Host the client asked for, so they work through whatever
     * address reaches this server (an emulator sees the host's loopback as 10.0.2.2).
     */
    private static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isBlank()) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    private static byte[] releaseJson(String base, Apk apk) throws IOException {
        String name = apk.path().getFileName().toString();
        String tag = "v" + apk.version();
        String json = "{"
                + "\"tag_name\":" + quote(tag) + ","
                + "\"name\":" + quote(tag) + ","
                + "\"html_url\":" + quote(base + TAG + apk.version()) + ","
                + "\"assets\":[{"
                + "\"name\":" + quote(name) + ","
                + "\"content_type\":\"application/vnd.android.package-archive\","
                + "\"size\":" + Files.size(apk.path()) + ","
                + "\"digest\":" + quote("sha256:" + sha256(apk.path())) + ","
                + "\"browser_download_url\":" + quote(base + DOWNLOAD + apk.version() + "/" + name)
                + "}]}";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] page(Apk apk) {
        String name = apk.path().getFileName().toString();
        String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>Pegel v"
                + apk.version() + "</title></head><body><h1>Pegel v" + apk.version()
                + "</h1><p><a href=\"" + DOWNLOAD + apk.version() + "/" + name + "\">" + name
                + "</a></p></body></html>\n";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] message(String text) {
        return ("{\"message\":" + quote(text) + "}").getBytes(StandardCharsets.UTF_8);
    }

    /** A JSON string literal; file names and versions here hold nothing beyond these escapes. */
    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String sha256(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }
}
