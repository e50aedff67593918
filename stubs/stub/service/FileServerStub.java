/*
 * Stand-in for the content servers that host the case zip and the visual scheme, which cannot be
 * reached here. Serves the files under a folder by their path with GET on a loopback port (404 when
 * missing), using the JDK's HTTP server. Start it with new FileServerStub(dir).start(), then point
 * DigitalHuman.caseUrl and ServerUrls.baseUrl at url(...).
 */
package stub.service;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FileServerStub {
    public final File root;
    public final HttpServer server;

    public FileServerStub(File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(this.root, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = "GET".equals(exchange.getRequestMethod()) && file.isFile()
                    && file.getPath().startsWith(this.root.getPath());
            if (!found) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
    }

    public FileServerStub start() {
        server.start();
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }
}
