/*
 * Fetches player records from a Firestore REST endpoint and copies their fields onto a
 * PlayerProfile. It then sets the profile's status and fires its completion or failure callback. A
 * name lookup GETs one document and remembers the answer, present or absent, per lower-cased name;
 * a uuid lookup POSTs a runQuery and is never remembered. Any exception, whether from the network,
 * from parsing or from fill, ends in fail, which records the profile with its lookup kind so
 * recoverFailedLookups can repeat it. Requests run on the calling thread, and initialize must run
 * before the first request for a configured root to apply.
 */
package dratetro.isa.dev.client.firebase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dratetro.isa.dev.client.profile.PlayerProfile;
import dratetro.isa.dev.client.profile.Status;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks players up in the Firestore database through its REST API. A player is a document of the
 * collection players whose id is the lower-cased Minecraft name. Each name's answer is kept until
 * cleared; failed lookups are kept instead, for recoverFailedLookups to try again.
 */
@Environment(EnvType.CLIENT)
public class FirebaseClient {
    public static final Logger LOGGER = LoggerFactory.getLogger("VoidTagger-Firebase");

    private static final String DEFAULT_DOCUMENTS_ROOT = "https://firestore.googleapis.com/v1/projects/voidtagger/databases/(default)/documents";
    /**
     * Every request reads this afresh, so a new initialize call redirects only lookups started
     * after it.
     */
    private static String documentsRoot = DEFAULT_DOCUMENTS_ROOT;

    // The document for each lower-cased name, or empty when there is none
    private static final Map<String, Optional<JsonObject>> cache = new ConcurrentHashMap<>();
    // Profiles whose lookup failed, true for those looked up by uuid
    private static final Map<PlayerProfile, Boolean> failedLookups = new ConcurrentHashMap<>();

    /**
     * The documents root is the system property voidtagger.firestore when set.
     */
    public static void initialize() {
        // With the property unset this falls back to the default, so calling again after clearing
        // the property restores it.
        documentsRoot = System.getProperty("voidtagger.firestore", DEFAULT_DOCUMENTS_ROOT);
        LOGGER.info("Firestore documents root: {}", documentsRoot);
    }

    /**
     * The cache key is the lower-cased name, so "ALICE" and "alice" share one entry and one
     * request. An absent document is cached as empty, so a missing player is not asked for again
     * until its entry is cleared.
     */
    public static void lookupPlayerByUsername(String playerName, PlayerProfile profile) {
        String lowerName = playerName.toLowerCase();
        Optional<JsonObject> document;
        try {
            document = cache.get(lowerName);
            if (document == null) {
                document = getDocument("players/" + lowerName);
                // This is reached only when getDocument returned, so a failed request leaves no
                // entry and the next lookup asks again.
                cache.put(lowerName, document);
            }
            // fill sits inside the try, so a document missing its name or fields fails the same
            // way as a network error.
            document.ifPresent(found -> fill(profile, found));
        } catch (IOException | RuntimeException e) {
            fail(profile, false, e);
            // Returning here keeps finish from overwriting the TIMEOUTED or API_ISSUE status that
            // fail set.
            return;
        }
        // finish stays outside the try, so an exception from the profile's callbacks propagates
        // instead of being recorded as a failed lookup.
        finish(profile, document.isPresent());
    }

    public static void lookupPlayerByUUID(String uuid, PlayerProfile profile) {
        Optional<JsonObject> document;
        try {
            // JsonPrimitive's toString renders the uuid as a quoted, escaped JSON string, so it
            // lands in the query as a string literal.
            String query = "{\"structuredQuery\": {\"from\": [{\"collectionId\": \"players\"}], \"where\": {\"fieldFilter\": {"
                + "\"field\": {\"fieldPath\": \"mcUuid\"}, \"op\": \"EQUAL\", \"value\": {\"stringValue\": " + new JsonPrimitive(uuid) + "}}}, \"limit\": 1}}";
            HttpURLConnection connection = open(documentsRoot + ":runQuery", "POST");
            // This must be set before getOutputStream so the POST can carry the query body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Closing the stream finishes the body before the response is read below.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query.getBytes(StandardCharsets.UTF_8));
            }
            // The answer is a list of results; with no match its one entry holds no document
            JsonObject result = read(connection).getAsJsonArray().get(0).getAsJsonObject();
            // getAsJsonObject returns null when the key is absent, so the no-match entry becomes
            // an empty Optional and the profile ends NOT_EXISTING.
            document = Optional.ofNullable(result.getAsJsonObject("document"));
            document.ifPresent(found -> fill(profile, found));
        } catch (IOException | RuntimeException e) {
            fail(profile, true, e);
            return;
        }
        finish(profile, document.isPresent());
    }

    /**
     * Looks each profile whose lookup failed up again, the same way as before.
     */
    public static void recoverFailedLookups() {
        // Each entry is removed before its retry, so a retry that fails again is re-added by fail;
        // ConcurrentHashMap allows this removal during forEach.
        failedLookups.forEach((profile, byUuid) -> {
            failedLookups.remove(profile);
            if (byUuid) {
                // For a uuid lookup, the profile's targetName holds the uuid itself.
                lookupPlayerByUUID(profile.targetName, profile);
            } else {
                lookupPlayerByUsername(profile.targetName, profile);
            }
        });
    }

    /**
     * This expects the already lower-cased key; "Bob" would miss the entry stored as "bob".
     */
    public static void clearCache(String lowerName) {
        cache.remove(lowerName);
    }

    public static void clearAllCache() {
        cache.clear();
    }

    /**
     * Only a 404 means no such player; any other error status makes read throw, which callers turn
     * into a failure. For example, players/zed answered with 404 gives empty, so Zed becomes
     * NOT_EXISTING.
     */
    private static Optional<JsonObject> getDocument(String path) throws IOException {
        HttpURLConnection connection = open(documentsRoot + "/" + path, "GET");
        if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            return Optional.empty();
        }
        return Optional.of(read(connection).getAsJsonObject());
    }

    private static HttpURLConnection open(String address, String method) throws IOException {
        // URI.create throws IllegalArgumentException for an address that is not a valid URI, and
        // callers catch it as a RuntimeException.
        HttpURLConnection connection = (HttpURLConnection) URI.create(address).toURL().openConnection();
        connection.setRequestProperty("User-Agent", "VoidTagger/1.0 (Minecraft Client Mod)");
        connection.setRequestMethod(method);
        // A connect or read taking over five seconds raises SocketTimeoutException, which fail
        // turns into TIMEOUTED; a refused connection gives API_ISSUE instead.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }

    // An HTTP error throws here as an IOException
    private static JsonElement read(HttpURLConnection connection) throws IOException {
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    private static void fill(PlayerProfile profile, JsonObject document) {
        // The document name is its full resource path, so the text after the last slash is the id:
        // a name ending in "players/alice" gives "alice".
        String name = document.get("name").getAsString();
        JsonObject fields = document.getAsJsonObject("fields");
        profile.documentId = name.substring(name.lastIndexOf('/') + 1);
        profile.mcUsername = string(fields, "mcUsername");
        profile.mcUuid = string(fields, "mcUuid");
        profile.headUrl = string(fields, "headUrl");
        profile.bodyUrl = string(fields, "bodyUrl");
        profile.discordId = string(fields, "discordId");
        profile.discordName = string(fields, "discordName");

        JsonObject mace = map(fields, "mace");
        // An empty mace map still counts as data; its fields are then all null and its tier is
        // 999.
        profile.hasMaceData = mace != null;
        if (mace != null) {
            profile.maceCurrentRank = string(mace, "currentRank");
            profile.maceTierNum = tierNumber(profile.maceCurrentRank);
            profile.maceTester = string(mace, "tester");
            profile.macePreferredServer = string(mace, "preferredServer");
        }

        JsonObject crystal = map(fields, "crystal");
        profile.hasCrystalData = crystal != null;
        if (crystal != null) {
            profile.crystalCurrentRank = string(crystal, "currentRank");
            profile.crystalTierNum = tierNumber(profile.crystalCurrentRank);
            profile.crystalTester = string(crystal, "tester");
            profile.crystalPreferredServer = string(crystal, "preferredServer");
        }
    }

    private static void finish(PlayerProfile profile, boolean found) {
        if (found) {
            profile.status = Status.READY;
            profile.onLookupComplete();
        } else {
            profile.status = Status.NOT_EXISTING;
            profile.onLookupFailed();
        }
    }

    private static void fail(PlayerProfile profile, boolean byUuid, Exception e) {
        LOGGER.warn("Lookup failed for {}: {}", profile.targetName, e.toString());
        profile.status = e instanceof SocketTimeoutException ? Status.TIMEOUTED : Status.API_ISSUE;
        // The flag records whether the lookup went by uuid, so recovery repeats the same kind of
        // request.
        failedLookups.put(profile, byUuid);
        profile.onLookupFailed();
    }

    /**
     * Firestore wraps each value by its type, and only a stringValue is read, so a field of
     * another type or an absent field gives null.
     */
    private static String string(JsonObject fields, String name) {
        JsonObject value = fields.getAsJsonObject(name);
        return value != null && value.has("stringValue") ? value.get("stringValue").getAsString() : null;
    }

    // A map field's own fields; an empty map has none
    private static JsonObject map(JsonObject fields, String name) {
        JsonObject value = fields.getAsJsonObject(name);
        if (value == null || !value.has("mapValue")) {
            return null;
        }
        JsonObject map = value.getAsJsonObject("mapValue");
        return map.has("fields") ? map.getAsJsonObject("fields") : new JsonObject();
    }

    // The number that ends a rank such as "High Tier 2"; 999 without one
    private static int tierNumber(String rank) {
        if (rank == null) {
            return 999;
        }
        try {
            // In "High Tier 2" the last space is at index 9, so "2" is parsed. A rank with no
            // space parses the whole text, and "High Tier" parses "Tier" and falls back to 999.
            return Integer.parseInt(rank.substring(rank.lastIndexOf(' ') + 1));
        } catch (NumberFormatException e) {
            return 999;
        }
    }
}
