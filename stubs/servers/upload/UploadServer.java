/*
 * STAND-IN for the server the SIP stack uploads its call recordings to (its uploadUrl), which
 * can't be had here. It listens on 127.0.0.1 and stores the body of each POST or PUT under the
 * last part of its path (of a multipart form, the part that carries the file), answering 200; a GET gets back what is stored under that name (404 none).
 * Run alone: UploadServer <port> <folder>.
 */
package upload;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class UploadServer
{
    public final HttpServer server;

    public UploadServer(int port, Path folder) throws Exception
    {
        Files.createDirectories(folder);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = folder.resolve(Paths.get(path).getFileName() == null ? "_" : Paths.get(path).getFileName().toString());
            try (InputStream in = exchange.getRequestBody()) {
                byte[] body = in.readAllBytes();
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("multipart/form-data"))
                    body = filePart(body, "\r\n--" + type.substring(type.indexOf("boundary=") + 9));
                if (!exchange.getRequestMethod().equals("GET"))
                    Files.write(file, body);
                System.out.println(exchange.getRequestMethod() + " " + path + ": " + body.length + " bytes");
            }
            if (exchange.getRequestMethod().equals("GET")) {
                byte[] stored = Files.exists(file) ? Files.readAllBytes(file) : null;
                exchange.sendResponseHeaders(stored == null ? 404 : 200, stored == null ? -1 : stored.length);
                if (stored != null)
                    exchange.getResponseBody().write(stored);
            } else {
                exchange.sendResponseHeaders(200, -1);
            }
            exchange.close();
        });
        server.start();
    }

    /** The content of the form's part that has a file name: after its headers, up to the next delimiter. */
    private static byte[] filePart(byte[] body, String delimiter)
    {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf("filename=")) + 4;
        return Arrays.copyOfRange(body, start, text.indexOf(delimiter, start));
    }

    public static void main(String[] args) throws Exception
    {
        new UploadServer(Integer.parseInt(args[0]), Paths.get(args[1]));
    }
}
