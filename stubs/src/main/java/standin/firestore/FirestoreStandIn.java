package standin.firestore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for Firestore's REST API and for the avatar hosts, on the loopback address. It loads
 * documents in Firestore's JSON form from a data file (players.json beside this class unless one
 * is named) and answers:
 *   GET  .../documents/COLLECTION/ID    the document, or 404
 *   POST .../documents:runQuery         a structured query with an EQUAL field filter
 *   GET  /avatar/UUID                   a small PNG for a stored player's mcUuid, or 404
 * Usage: FirestoreStandIn PORT [DATA_FILE]
 */
public class FirestoreStandIn {
    private static final String DOCUMENTS = "/documents";
    // Documents by their path below the documents root, such as players/alice
    private final Map<String, JsonObject> documents = new LinkedHashMap<>();

    public FirestoreStandIn(int port, Reader data) throws IOException {
        for (JsonElement document : JsonParser.parseReader(data).getAsJsonObject().getAsJsonArray("documents")) {
            String name = document.getAsJsonObject().get("name").getAsString();
            documents.put(name.substring(name.indexOf(DOCUMENTS + "/") + DOCUMENTS.length() + 1), document.getAsJsonObject());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        try (Reader data = args.length > 1 ? new FileReader(args[1], StandardCharsets.UTF_8)
                : new InputStreamReader(FirestoreStandIn.class.getResourceAsStream("players.json"), StandardCharsets.UTF_8)) {
            new FirestoreStandIn(port, data);
        }
        System.out.println("Firestore stand-in on http://127.0.0.1:" + port + "/v1/projects/voidtagger/databases/(default)/documents");
    }

    private void handle(HttpExchange exchange) throws IOException {
        // No header is read, so no credentials are checked, unlike Firestore.
        String path = exchange.getRequestURI().getPath();
        try (exchange) {
            if (path.startsWith("/avatar/")) {
                String uuid = path.substring("/avatar/".length());
                boolean stored = documents.values().stream()
                        .anyMatch(document -> uuid.equals(stringField(document.getAsJsonObject("fields"), "mcUuid")));
                if (stored) {
                    send(exchange, 200, "image/png", avatar(uuid));
                } else {
                    sendError(exchange, 404, "NOT_FOUND", "No avatar for " + uuid);
                }
            } else if (path.endsWith(DOCUMENTS + ":runQuery") && exchange.getRequestMethod().equals("POST")) {
                JsonObject query;
                try (Reader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                    query = JsonParser.parseReader(body).getAsJsonObject().getAsJsonObject("structuredQuery");
                }
                runQuery(exchange, query);
            } else if (path.contains(DOCUMENTS + "/") && exchange.getRequestMethod().equals("GET")) {
                // Only the part after /documents/ picks the document, whatever project and
                // database the path names, where Firestore serves each database apart.
                String key = path.substring(path.indexOf(DOCUMENTS + "/") + DOCUMENTS.length() + 1);
                JsonObject document = documents.get(key);
                if (document != null) {
                    send(exchange, 200, "application/json", document.toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    sendError(exchange, 404, "NOT_FOUND", "Document \"" + path + "\" not found.");
                }
            } else {
                // Writes, deletes and other methods get this 400, as the data file is read only
                // once at start, where Firestore would serve them.
                sendError(exchange, 400, "INVALID_ARGUMENT", "Unsupported request " + exchange.getRequestMethod() + " " + path);
            }
        } catch (RuntimeException e) {
            sendError(exchange, 400, "INVALID_ARGUMENT", "Invalid request: " + e);
        }
    }

    private void runQuery(HttpExchange exchange, JsonObject query) throws IOException {
        // Only the first from entry is read and allDescendants is ignored; results come in the
        // data file's order, with no orderBy or limit applied.
        String collection = query.getAsJsonArray("from").get(0).getAsJsonObject().get("collectionId").getAsString();
        JsonObject filter = query.getAsJsonObject("where").getAsJsonObject("fieldFilter");
        if (!filter.get("op").getAsString().equals("EQUAL")) {
            sendError(exchange, 400, "INVALID_ARGUMENT", "Only EQUAL filters are served here");
            return;
        }
        String field = filter.getAsJsonObject("field").get("fieldPath").getAsString();
        JsonArray results = new JsonArray();
        String readTime = Instant.now().toString();
        documents.forEach((key, document) -> {
            // Values match only when their JSON is identical, so an integerValue never equals a
            // doubleValue of the same number, as Firestore would count it; the key prefix also
            // takes documents in deeper subcollections.
            if (key.startsWith(collection + "/") && filter.get("value").equals(document.getAsJsonObject("fields").get(field))) {
                JsonObject result = new JsonObject();
                result.add("document", document);
                result.addProperty("readTime", readTime);
                results.add(result);
            }
        });
        if (results.isEmpty()) {
            JsonObject result = new JsonObject();
            result.addProperty("readTime", readTime);
            results.add(result);
        }
        send(exchange, 200, "application/json", results.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String stringField(JsonObject fields, String name) {
        return fields.has(name) ? fields.getAsJsonObject(name).get("stringValue").getAsString() : null;
    }

    // An 8x8 face in one colour drawn from the uuid
    private static byte[] avatar(String uuid) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, uuid.hashCode() & 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void sendError(HttpExchange exchange, int code, String status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.addProperty("status", status);
        JsonObject body = new JsonObject();
        body.add("error", error);
        send(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
