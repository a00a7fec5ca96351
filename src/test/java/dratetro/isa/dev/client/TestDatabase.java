package dratetro.isa.dev.client;

import dratetro.isa.dev.client.firebase.FirebaseClient;
import dratetro.isa.dev.client.profile.PlayerProfile;
import dratetro.isa.dev.client.profile.Status;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import standin.firestore.FirestoreStandIn;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the database stand-in once for the test JVM, before any profile, and points the mod at
 * it: the avatar hosts are a dead one, then the stand-in.
 */
public final class TestDatabase {
    public static final int PORT = freePort();
    public static final String AVATAR_HOSTS;

    static {
        start(PORT);
        AVATAR_HOSTS = "http://127.0.0.1:" + freePort() + "/avatar/,http://127.0.0.1:" + PORT + "/avatar/";
        System.setProperty("voidtagger.firestore", root(PORT));
        System.setProperty("voidtagger.imageHosts", AVATAR_HOSTS);
        FirebaseClient.initialize();
    }

    // Nothing more than the start above, for test classes to call before any profile exists
    public static void init() {
    }

    public static String root(int port) {
        return "http://127.0.0.1:" + port + "/v1/projects/voidtagger/databases/(default)/documents";
    }

    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void start(int port) {
        try (Reader data = new InputStreamReader(FirestoreStandIn.class.getResourceAsStream("players.json"), StandardCharsets.UTF_8)) {
            new FirestoreStandIn(port, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // A profile looked up by name, once its lookup has ended and, when READY, its tiers are built
    public static PlayerProfile lookup(String name) {
        PlayerProfile profile = new PlayerProfile(name);
        await(() -> profile.status != Status.SEARCHING && (profile.status != Status.READY || profile.crystalTierComponent != null));
        return profile;
    }
}
