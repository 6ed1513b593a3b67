/*
 * Stands in for the app's content servers (metadata, channel lists, tokens and their link lists,
 * webAuthen, link scripts, schedules, the football documents): a small HTTP server on this machine
 * that serves the files of the folder it is given. GET /path answers the file root/path, "/" answers
 * root/index.json; a missing file is a 404. Nothing is canned: every answer comes from the folder.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public class ContentServer implements HttpHandler {
    private final HttpServer server;
    private final AtomicReference<File> root;

    private ContentServer(HttpServer server, AtomicReference<File> root) {
        this.server = server;
        this.root = root;
    }

    /**
     * Serves root on the port, or points the server already running on that port at root. The
     * running server is found through the system properties, so test classes loaded by different
     * class loaders in one JVM share it.
     */
    @SuppressWarnings("unchecked")
    public static synchronized ContentServer start(File root, int port) throws IOException {
        String key = ContentServer.class.getName() + ":" + port;
        Object[] running = (Object[]) System.getProperties().get(key);
        if (running == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            running = new Object[]{server, new AtomicReference<File>()};
            server.createContext("/", new ContentServer(server, (AtomicReference<File>) running[1]));
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.getProperties().put(key, running);
        }
        ContentServer contentServer = new ContentServer((HttpServer) running[0], (AtomicReference<File>) running[1]);
        contentServer.setRoot(root);
        return contentServer;
    }

    public void setRoot(File root) {
        this.root.set(root.getAbsoluteFile());
    }

    public synchronized void stop() {
        System.getProperties().remove(ContentServer.class.getName() + ":" + server.getAddress().getPort());
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File dir = root.get();
        String path = exchange.getRequestURI().getPath();
        File file = new File(dir, "/".equals(path) ? "index.json" : path);
        byte[] body;
        int status = 200;
        if (file.isFile() && file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        } else {
            status = 404;
            body = ("Not found: " + path).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "json": return "application/json; charset=utf-8";
            case "html": return "text/html; charset=utf-8";
            case "js": return "application/javascript; charset=utf-8";
            case "m3u8": return "application/vnd.apple.mpegurl";
            case "ts": return "video/mp2t";
            case "mp4": return "video/mp4";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            default: return "text/plain; charset=utf-8";
        }
    }

    /** Arguments: the data folder (default stubs/sample) and the port (default 18089). */
    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "stubs/sample");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18089;
        start(dir, port);
        System.out.println("Serving " + dir.getAbsolutePath() + " on http://localhost:" + port + "/");
    }
}
