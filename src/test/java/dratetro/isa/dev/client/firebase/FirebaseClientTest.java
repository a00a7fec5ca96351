/*
 * Runs FirebaseClient against the local database started by TestDatabase. It covers lookups by
 * name and by uuid, absent players, invalid names, failure and recovery, caching, and avatar
 * download. The documents root is static and shared with every other test, so the tests that point
 * the client at a dead port restore the real one in finally.
 */
package dratetro.isa.dev.client.firebase;

import dratetro.isa.dev.client.TestDatabase;
import dratetro.isa.dev.client.VoidTaggerClient;
import dratetro.isa.dev.client.profile.PlayerProfile;
import dratetro.isa.dev.client.profile.Status;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

import static dratetro.isa.dev.client.TestDatabase.await;
import static dratetro.isa.dev.client.TestDatabase.lookup;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FirebaseClientTest {
    private static final String BOB_UUID = "8f0c2d4e-7a61-4b3c-a5d9-2e1f0b9c7d02";

    static {
        // Loading TestDatabase starts the database and points the client at it before any profile
        // is built.
        TestDatabase.init();
    }

    @Test
    void lookupByNameFillsTheProfile() {
        // The upper-cased name still finds the document stored under "alice".
        PlayerProfile alice = lookup("ALICE");
        assertEquals(Status.READY, alice.status);
        assertEquals("alice", alice.documentId);
        assertEquals("Alice", alice.mcUsername);
        assertEquals("5d3b6e2a-1c4f-4a8e-9b27-0e6f3c1a2b01", alice.mcUuid);
        assertEquals("100000000000000001", alice.discordId);
        assertEquals("alice.pvp", alice.discordName);
        assertTrue(alice.hasMaceData && alice.hasCrystalData);
        assertEquals("High Tier 2", alice.maceCurrentRank);
        assertEquals(2, alice.maceTierNum);
        assertEquals("Marrow", alice.maceTester);
        assertEquals("eu.example.org", alice.macePreferredServer);
        assertEquals("Low Tier 3", alice.crystalCurrentRank);
        assertEquals(3, alice.crystalTierNum);
        // The profile is registered under its lower-cased name.
        assertSame(alice, VoidTaggerClient.getPlayerProfile("alice"));
    }

    @Test
    void lookupByUuidFillsTheProfile() {
        // The second argument selects the uuid query instead of a name lookup.
        PlayerProfile bob = new PlayerProfile(BOB_UUID, true);
        await(() -> bob.status != Status.SEARCHING);
        assertEquals(Status.READY, bob.status);
        assertEquals("Bob", bob.mcUsername);
        assertFalse(bob.hasMaceData);
        // With no mace map the mace fields stay unset, and the tier reads 999.
        assertEquals(999, bob.maceTierNum);
        assertNull(bob.discordName);
        assertEquals(1, bob.crystalTierNum);
    }

    @Test
    void playersNotStoredAreNotExisting() {
        assertEquals(Status.NOT_EXISTING, lookup("Nobody_Here").status);
        PlayerProfile byUuid = new PlayerProfile("00000000-0000-0000-0000-000000000000", true);
        await(() -> byUuid.status != Status.SEARCHING);
        assertEquals(Status.NOT_EXISTING, byUuid.status);
    }

    @Test
    void invalidNamesAreNotPlayersWithoutALookup() {
        // These are rejected when the profile is built, with no request made; a uuid does not pass
        // as a name.
        assertEquals(Status.NOT_PLAYER, new PlayerProfile("ab").status);
        assertEquals(Status.NOT_PLAYER, new PlayerProfile("a-b").status);
        assertEquals(Status.NOT_PLAYER, new PlayerProfile(BOB_UUID, false).status);
    }

    @Test
    void aFailedLookupIsApiIssueUntilRecovered() {
        // A free port with nothing listening refuses the connection, which gives API_ISSUE rather
        // than TIMEOUTED.
        int port = TestDatabase.freePort();
        useDatabase(port);
        try {
            PlayerProfile steve = lookup("Steve");
            PlayerProfile byUuid = new PlayerProfile(BOB_UUID, true);
            await(() -> byUuid.status != Status.SEARCHING);
            assertEquals(Status.API_ISSUE, steve.status);
            assertEquals(Status.API_ISSUE, byUuid.status);

            // Starting a database on that port lets the retries succeed. recoverFailedLookups runs
            // them on this thread, so the statuses can be asserted at once.
            TestDatabase.start(port);
            FirebaseClient.recoverFailedLookups();
            assertEquals(Status.READY, steve.status);
            assertEquals(Status.READY, byUuid.status);
            assertEquals("Bob", byUuid.mcUsername);
        } finally {
            useDatabase(TestDatabase.PORT);
        }
    }

    @Test
    void aNameIsAskedOnceUntilItsCacheIsCleared() {
        // These answers, one present and one absent, are now cached under "bob" and "zed".
        assertEquals(Status.READY, lookup("Bob").status);
        assertEquals(Status.NOT_EXISTING, lookup("Zed").status);
        useDatabase(TestDatabase.freePort());
        try {
            // With the database gone, cached answers still come back, including Zed's absence.
            assertEquals(Status.READY, lookup("bob").status);
            assertEquals(Status.NOT_EXISTING, lookup("Zed").status);
            FirebaseClient.clearCache("bob");
            // Only after clearing does the name go to the network, where it fails.
            assertEquals(Status.API_ISSUE, lookup("Bob").status);
            FirebaseClient.clearAllCache();
            assertEquals(Status.API_ISSUE, lookup("Zed").status);
        } finally {
            useDatabase(TestDatabase.PORT);
        }
    }

    @Test
    void theAvatarIsSavedFromTheNextHostAfterAFailure() throws Exception {
        PlayerProfile alice = lookup("Alice");
        await(() -> alice.getImageSaved() > 0);
        // Two attempts on the dead first host, then the stand-in
        assertEquals(3, alice.getImageSaved());
        Path gameDir = FabricLoader.getInstance().getGameDir();
        byte[] avatar = Files.readAllBytes(gameDir.resolve("cache/voidtagger/players/" + alice.mcUuid + ".png"));
        // Bytes 1 to 3 of a PNG file spell PNG in its signature.
        assertEquals("PNG", new String(avatar, 1, 3));
        // The copy into the resource pack is awaited separately from the cached file.
        await(() -> Files.exists(gameDir.resolve("resourcepacks/voidtagger/assets/voidtagger/textures/player/" + alice.mcUuid + ".png")));
    }

    /**
     * Setting the property and calling initialize repoints every later request.
     */
    private static void useDatabase(int port) {
        System.setProperty("voidtagger.firestore", TestDatabase.root(port));
        FirebaseClient.initialize();
    }
}
