/*
 * Stand-in for the maker's firmware server (the API host), which can't be had here. Serves the firmware file named
 * on its command line on port 8080 of this machine, where the string resource api_host points:
 * GET /app/firmware/newest answers {"url": the file's URL on this server, "crc": its CRC32 as 8 hex digits},
 * and GET of that URL answers the file's bytes.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.CRC32;

public class FirmwareServer {
    public static void main(String[] args) throws IOException {
        Path file = Paths.get(args[0]);
        String path = "/firmware/" + file.getFileName();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        server.createContext("/app/firmware/newest", exchange -> {
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(file));
            String host = exchange.getRequestHeaders().getFirst("Host");
            answer(exchange, String.format("{\"url\": \"http://%s%s\", \"crc\": \"%08X\"}",
                    host, path, crc.getValue()).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext(path, exchange -> answer(exchange, Files.readAllBytes(file)));
        server.start();
        System.out.println("firmware server: http://localhost:8080" + path);
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        System.out.println("firmware server: GET " + exchange.getRequestURI());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
