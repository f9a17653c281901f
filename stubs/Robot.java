/*
 * Stand-in for the robot, a device that is not here. Settings, on the command line in this order:
 * its host, which is the loopback address that it binds and announces (default 127.0.0.1; 127.0.0.2 makes a second robot),
 * the host that it announces to (default 127.0.0.1) and the file that a received firmware image goes to
 * (default target/robot-HOST.bin). It sends nothing off this machine.
 * - Once a second its host goes as a UDP datagram to port 8887 of the target.
 * - HTTP on port 80: POST /firmware with version_up=on puts it in update mode; POST /firmwaredata with seg, end
 *   and crc answers 400 outside update mode, else 200, and it awaits that segment.
 * - TCP port 9000 takes one segment a connection, read to its close, checks its CRC32 against the posted crc and
 *   keeps it at (seg-1) x 16384; after seg == end it writes the image, prints its size and CRC32 and leaves
 *   update mode.
 */
import com.dorravio.otto.MulticastReceiveThread;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

public class Robot {
    private static final int SEGMENT = 16384;

    private final String host;
    private final String imageFile;
    private boolean updating;
    private int seg;
    private int end;
    private String crc;
    private byte[] image;

    private Robot(String host, String imageFile) {
        this.host = host;
        this.imageFile = imageFile;
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        InetAddress target = InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.1");
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress() || !target.isLoopbackAddress()) {
            throw new IllegalArgumentException("the robot stays on this machine's loopback addresses");
        }
        Robot robot = new Robot(host, args.length > 2 ? args[2] : "target/robot-" + host + ".bin");

        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        http.createContext("/firmware", robot::firmware);
        http.createContext("/firmwaredata", robot::firmwareData);
        http.start();

        ServerSocket segments = new ServerSocket(9000, 50, address);
        Thread receiver = new Thread(() -> {
            while (true) {
                try (Socket socket = segments.accept(); InputStream in = socket.getInputStream()) {
                    robot.segment(in.readAllBytes());
                } catch (IOException e) {
                    robot.print("segment not received: " + e);
                }
            }
        });
        receiver.setDaemon(true);
        receiver.start();

        try (DatagramSocket announcer = new DatagramSocket(new InetSocketAddress(address, 0))) {
            byte[] text = host.getBytes(StandardCharsets.UTF_8);
            robot.print("announcing to " + target.getHostAddress() + ":" + MulticastReceiveThread.PORT);
            while (true) {
                announcer.send(new DatagramPacket(text, text.length, target, MulticastReceiveThread.PORT));
                Thread.sleep(1000);
            }
        }
    }

    private void firmware(HttpExchange exchange) throws IOException {
        boolean on = "on".equals(form(exchange).get("version_up"));
        synchronized (this) {
            if (on) {
                updating = true;
                seg = 0;
                image = null;
                print("update mode");
            }
        }
        answer(exchange, on ? 200 : 400);
    }

    private void firmwareData(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        int status = 400;
        synchronized (this) {
            if (updating) {
                seg = Integer.parseInt(form.get("seg"));
                end = Integer.parseInt(form.get("end"));
                crc = form.get("crc");
                print("awaiting segment " + seg + " of " + end + ", crc " + crc);
                status = 200;
            } else {
                print("firmwaredata outside update mode");
            }
        }
        answer(exchange, status);
    }

    private synchronized void segment(byte[] data) throws IOException {
        if (!updating || seg == 0) {
            print("segment not awaited, " + data.length + " bytes");
            return;
        }
        CRC32 check = new CRC32();
        check.update(data);
        if (check.getValue() != Long.parseLong(crc, 16)) {
            print("segment " + seg + " crc mismatch: " + Long.toHexString(check.getValue()) + " not " + crc);
            return;
        }
        if (image == null) {
            image = new byte[end * SEGMENT];
        }
        int offset = (seg - 1) * SEGMENT;
        System.arraycopy(data, 0, image, offset, Math.min(data.length, image.length - offset));
        print("segment " + seg + " of " + end + " kept");
        if (seg == end) {
            Files.write(Paths.get(imageFile), image);
            CRC32 whole = new CRC32();
            whole.update(image);
            print(String.format("image %s: %d bytes, crc %08x", imageFile, image.length, whole.getValue()));
            updating = false;
        }
        seg = 0;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private void print(String line) {
        System.out.println("robot " + host + ": " + line);
    }
}
