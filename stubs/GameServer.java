/*
 * Stand-in for the game's server, which can't be had: it keeps each pet's values in memory and
 * holds no game rules. GET /pet/<type> answers the four values "satiety drink mood education";
 * POST /pet/<type> stores the text it is sent. A pet not seen yet starts at START_VALUES.
 * Start it with: java stubs/GameServer.java <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {

    static final String START_VALUES = "50 50 50 50";

    public static void main(String[] args) throws IOException {
        Map<String, String> pets = new ConcurrentHashMap<>();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/pet/", exchange -> {
            String pet = exchange.getRequestURI().getPath().substring("/pet/".length());
            if (exchange.getRequestMethod().equals("POST")) {
                pets.put(pet, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).trim());
            }
            answer(exchange, pets.getOrDefault(pet, START_VALUES));
        });
        server.start();
        System.out.println("GameServer listening on " + address);
    }

    static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
