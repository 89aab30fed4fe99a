import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's services, on this machine only:
 * the update service (GET /version answers the newest version this was started with),
 * the license service (POST /license refuses every key, always)
 * and the log collector (prints each UDP datagram received on ports 5040 and 514).
 * Arguments: the newest version, the HTTP port (8090).
 */
public final class MakerServices {

    public static void main(String[] args) throws IOException {
        String newestVersion = args.length > 0 ? args[0] : "1.0.0";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/version", exchange -> answer(exchange, "text/plain", newestVersion));
        server.createContext("/license", exchange -> answer(exchange, "application/json",
                "{\"accepted\": false, \"text\": \"License key is not valid\"}"));
        server.start();
        for (int collectorPort : new int[] {5040, 514}) {
            DatagramSocket socket = new DatagramSocket(collectorPort, InetAddress.getLoopbackAddress());
            new Thread(() -> {
                byte[] buffer = new byte[65536];
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    System.out.println(collectorPort + " " + new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                }
            }).start();
        }
    }

    private static void answer(HttpExchange exchange, String contentType, String body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
