// Stand-in for the Imgur album API, on the JDK's HTTP server at 127.0.0.1: GET /{album_hash}
// answers the album JSON built from the files of the folder of that name, GET /{album_hash}/{file}
// serves a file, and anything else is 404.
package imgur;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class AlbumServer {

    /** Serves the albums under root on a free port; the base URL is http://127.0.0.1:port/. */
    public static HttpServer start(final File root) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                File file = new File(root, path);
                int status = 200;
                byte[] body;
                if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                } else if (file.isDirectory() && path.length() > 1) {
                    body = albumJson(server, path, file).getBytes(StandardCharsets.UTF_8);
                } else {
                    status = 404;
                    body = "{\"data\":{\"error\":\"Not found\"},\"success\":false,\"status\":404}".getBytes(StandardCharsets.UTF_8);
                }
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    private static String albumJson(HttpServer server, String path, File album) {
        String[] names = album.list();
        Arrays.sort(names);
        StringBuilder images = new StringBuilder();
        for (String name : names) {
            images.append(images.length() == 0 ? "" : ",").append("{\"link\":\"http://127.0.0.1:")
                    .append(server.getAddress().getPort()).append(path).append('/').append(name).append("\"}");
        }
        return "{\"data\":{\"images\":[" + images + "]},\"success\":true,\"status\":200}";
    }
}
