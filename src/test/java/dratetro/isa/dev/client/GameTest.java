/*
 * Runs the mod end to end in a separate JVM. The launcher class starts with the test classpath,
 * the local database's address and the player names; commands are written to its standard input,
 * and a daemon thread collects every printed line into output. Tests assert that lines ending with
 * the expected text appear after the command that caused them. All tests share one game process,
 * so settings carry over: the two @Order tests run first and leave tab decoration on, and each
 * later test restores the toggles it flips. Lookups and tier rebuilds finish after a command
 * returns, so such results are polled.
 */
package dratetro.isa.dev.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The jobs as a user runs them: the loader stand-in starts the mod from target/classes in the
 * stand-in game, once for these tests, with Steve as the own player beside Alice, Bob and Zed
 * (who is not stored); the tests type lines and read what the game prints.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameTest {
    private static final Path GAME_DIR = Path.of("target/game-process");
    /**
     * Expected labels are runs of bracketed text-and-colour segments, as the game prints them;
     * ALICE, BOB and STEVE are the labels in ADAPTIVE mode with the tier on the right.
     */
    private static final String MACE = "[\\uF000|#FFFFFF|minecraft:voidtagger/gamemodes][ |#FFFFFF]";
    private static final String CRYSTAL = "[\\uF001|#FFFFFF|minecraft:voidtagger/gamemodes][ |#FFFFFF]";
    private static final String GAP = "[ |#AAAAAA]";
    private static final String ALICE = "label Alice: Alice" + GAP + MACE + "[HT2|#BFCDD6]";
    private static final String BOB = "label Bob: Bob" + GAP + CRYSTAL + "[LT1|#F5CE4D]";
    private static final String STEVE = "label Steve: Steve" + GAP + MACE + "[LT4|#A0323D]";
    /**
     * The reader thread appends while tests read, so the list is synchronized and printedSince
     * copies it under its lock.
     */
    private static final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private static Process game;
    private static PrintWriter input;

    @BeforeAll
    static void start() throws IOException {
        // Loading TestDatabase starts the local database in this JVM before the game is told its
        // port.
        TestDatabase.init();
        Files.createDirectories(GAME_DIR.resolve("config"));
        // Saved by an earlier start: tab decoration off, and a display mode that is not known
        Files.writeString(GAME_DIR.resolve("config/VoidTagger.json"), "{\"toggleTab\": false, \"displayMode\": \"SWORD\"}");
        // The child uses this JVM's java and classpath, and redirectErrorStream merges log output
        // into the same stream, so log lines can be awaited too.
        game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-DgameDir=" + GAME_DIR, "-Dvoidtagger.firestore=" + TestDatabase.root(TestDatabase.PORT),
                "-Dvoidtagger.imageHosts=" + TestDatabase.AVATAR_HOSTS, "-cp", System.getProperty("java.class.path"),
                "net.fabricmc.loader.impl.Launch", "target/classes", "Steve", "Alice", "Bob", "Zed")
                .redirectErrorStream(true).start();
        input = new PrintWriter(new OutputStreamWriter(game.getOutputStream(), UTF_8), true);
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(game.getInputStream(), UTF_8)).lines().forEach(output::add));
        // As a daemon, this thread does not keep the test JVM alive if the game never closes its
        // output.
        reader.setDaemon(true);
        reader.start();
    }

    @AfterAll
    static void quit() throws InterruptedException {
        input.println("quit");
        // The game must exit within ten seconds of quit.
        assertTrue(game.waitFor(10, TimeUnit.SECONDS));
    }

    @Test
    @Order(1)
    void startLoadsTheSettingsAndJoiningLooksPlayersUpSilently() throws IOException {
        // Startup lines may print before the test runs, so the search starts at the first line.
        await(0, "INFO ResourceLoader - Registered built-in pack resourcepacks/voidtagger-resources \"VoidTagger Resources\" (ALWAYS_ENABLED)",
                "INFO VoidTagger - VoidTagger ready!", "joined the world as Steve");
        // The join looks up before the first scan at 100 ticks; with tab decoration off, no tab entry does
        poll("nametags", 4000, ALICE, BOB, STEVE, "label Zed: Zed");
        // Lookups on join print no chat lines.
        assertFalse(output.stream().anyMatch(line -> line.startsWith("chat:")));
        String config = Files.readString(GAME_DIR.resolve("config/VoidTagger.json"));
        // The saved file has been rewritten compactly, with the unknown SWORD mode fallen back to
        // ADAPTIVE and toggleTab keeping its saved false.
        assertTrue(config.contains("\"toggleTab\":false") && config.contains("\"displayMode\":\"ADAPTIVE\""), config);
        // With tab decoration off, Alice's tab entry is her bare name.
        type("tab", "tab: Alice");
    }

    @Test
    @Order(2)
    void toggleTabDecoratesTheTabListAndIsSaved() throws IOException {
        // This runs second and leaves tab decoration on for every later test; Zed, with no stored
        // data, gets no tier.
        type("/void toggletab", "chat: [Tab: ON|#00FF00]");
        type("tab", "tab: Alice" + GAP + MACE + "[HT2|#BFCDD6]", "tab: Bob" + GAP + CRYSTAL + "[LT1|#F5CE4D]", "tab: Zed");
        assertTrue(Files.readString(GAME_DIR.resolve("config/VoidTagger.json")).contains("\"toggleTab\":true"));
    }

    @Test
    void nametagsCarryEachReadyPlayersTier() {
        // This relies on the lookups from the first test; the order of the expected lines does not
        // matter.
        type("nametags", STEVE, ALICE, BOB, "label Zed: Zed");
    }

    @Test
    void voidTurnsTheModOffAndOn() {
        type("/void", "chat: [VoidTagger disabled|#FF0000]");
        // While the mod is disabled, nametags and tab entries show only the name.
        type("nametags", "label Alice: Alice");
        type("tab", "tab: Alice");
        type("/void toggle", "chat: [VoidTagger enabled|#00FF00]");
        type("nametags", ALICE);
    }

    @Test
    void tiersRefreshedWithIconsOffHaveNoGlyph() {
        type("/void toggleicons", "chat: [Icons: OFF|#FF0000]");
        // Four players are counted: Steve, Alice, Bob and Zed. The icon setting applies when tiers
        // are rebuilt, so the refreshed label is polled.
        type("/void refresh", "chat: [Refreshed 4 nearby player(s)|#00FF00]");
        poll("nametags", 5000, "label Alice: Alice" + GAP + "[HT2|#BFCDD6]");
        type("/void toggleicons", "chat: [Icons: ON|#00FF00]");
        type("/void refresh", "chat: [Refreshed 4 nearby player(s)|#00FF00]");
        poll("nametags", 5000, ALICE);
    }

    @Test
    void toggleSelfHidesAndShowsTheOwnLabel() {
        type("/void toggleself", "chat: [Show own nametag: OFF|#FF0000]");
        type("nametags", "label Steve: (not shown)", ALICE);
        type("/void toggleself", "chat: [Show own nametag: ON|#00FF00]");
        type("nametags", STEVE);
    }

    @Test
    void displayModeCyclesAndTagsFollowOnTheNextTick() {
        // Each call advances the mode: ADAPTIVE, MACE, CRYSTAL, then back to ADAPTIVE.
        type("/void displaymode", "chat: [Display mode: MACE|#00FF00]");
        // Bob has no mace tier, so in MACE mode his label is bare.
        type("nametags", ALICE, "label Bob: Bob");
        type("/void displaymode", "chat: [Display mode: CRYSTAL|#00FF00]");
        // In CRYSTAL mode Alice shows her LT3 crystal tier, and Steve, without crystal data, is
        // bare.
        type("nametags", "label Alice: Alice" + GAP + CRYSTAL + "[LT3|#B06453]", "label Steve: Steve", BOB);
        type("/void displaymode", "chat: [Display mode: ADAPTIVE|#00FF00]");
        type("nametags", ALICE, BOB, STEVE);
    }

    @Test
    void positionMovesTheTierLeftAndBack() {
        type("/void position", "chat: [Position: LEFT|#00FF00]");
        // LEFT puts the tier segments and the gap before the name.
        type("nametags", "label Alice: " + MACE + "[HT2|#BFCDD6]" + GAP + "Alice");
        type("/void position", "chat: [Position: RIGHT|#00FF00]");
        type("nametags", ALICE);
    }

    @Test
    void clearEmptiesTheCachesAndTheScanLooksUpAgain() {
        // The index is taken before the command, so the rebuild log that follows the clear is
        // found.
        int from = output.size();
        type("/void clear", "INFO VoidTagger - All cache cleared", "chat: [All cache cleared!|#00FF00]");
        await(from, "INFO VoidTagger-Profile - Building tier components for: Alice");
        poll("nametags", 2000, ALICE, BOB, STEVE);
    }

    @Test
    void checkCountsOnlyPlayersNotYetReady() {
        // Waiting until every stored player is ready leaves only Zed, who is not stored, to be
        // counted.
        poll("nametags", 6000, ALICE, BOB, STEVE);
        type("/void check", "chat: [Checking 1 nearby player(s) for tier data...|#00FF00]");
    }

    @Test
    void helpListsTheCommands() {
        type("/void help", "chat: [=== VoidTagger Commands ===|#00FF00]", "chat: [/void toggle - Toggle mod on/off|#FFFFFF]",
                "chat: [/void help - Show all commands|#FFFFFF]");
    }

    @Test
    void profileCommandsOpenTheScreenOrReportTheFailure() {
        type("/profile", "screen: Player Profile");
        // The own profile is Steve's, and he has no crystal data.
        type("screen", "centred 240,30 #FFFFFFFF Steve", "text 290,90 #FFFF0000 No Crystal data");
        // An unknown name and an invalid one report the same failure in chat.
        type("/tier Nobody_Here", "chat: [Failed to load profile for: Nobody_Here|#FF0000]");
        type("/tier a-b", "chat: [Failed to load profile for: a-b|#FF0000]");
        type("/tiers Alice", "screen: Player Profile");
        type("click Back", "screen: none");
    }

    @Test
    void theProfileScreenShowsBothModesAndItsButtonsWork() {
        // The quoted argument opens the profile for Alice without the quotes.
        type("/tiers \"Alice\"", "screen: Player Profile");
        type("screen", "centred 240,30 #FFFFFFFF Alice", "centred 240,45 #FF55CDFC Discord: alice.pvp",
                "text 90,90 #FFFFFFFF Rank: High Tier 2", "text 90,105 #FF808080 Tester: Marrow",
                "text 90,120 #FF808080 Server: eu.example.org", "text 90,135 #FFFFFFFF Display: " + MACE + "[HT2|#BFCDD6]",
                "text 290,90 #FFFFFFFF Rank: Low Tier 3", "text 290,105 #FF808080 Tester: Quill",
                "button 130,225 100x20 [Clear Cache] tooltip: Clear cached data for this player",
                "button 250,225 100x20 [Update] tooltip: Reload player data", "button 200,250 80x20 [Back]");
        // Clearing is both logged and confirmed in chat; Update then rebuilds Alice's tiers.
        type("click Clear Cache", "INFO VoidTagger - Cache cleared for player: Alice", "chat: Cache cleared for Alice");
        type("click Update", "INFO VoidTagger-Profile - Building tier components for: Alice");
        type("click Back", "screen: none");
    }

    // Types the line and waits for the expected lines among those printed after it
    private static void type(String line, String... expected) {
        // from is taken before the line is sent, so only later output counts, though lines printed
        // for other reasons can match too.
        int from = output.size();
        input.println(line);
        await(from, expected);
    }

    // Types the line again until what it prints holds every expected line
    private static void poll(String line, long millis, String... expected) {
        // Each attempt looks only at output printed since it was sent, and waits 300 ms. The
        // deadline is checked after an attempt, so at least one attempt runs and the last may end
        // about 300 ms past it.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            int from = output.size();
            input.println(line);
            sleep(300);
            if (List.of(expected).stream().allMatch(wanted -> printed(from, wanted))) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("after " + line + " no " + List.of(expected) + " in\n" + printedSince(from));
            }
        }
    }

    // Each expected line stands at the end of a line printed from index on
    private static void await(int from, String... expected) {
        // One ten-second budget covers all the expected lines together; each is searched from the
        // same start, so they may appear in any order.
        long end = System.currentTimeMillis() + 10_000;
        for (String wanted : expected) {
            while (!printed(from, wanted)) {
                if (System.currentTimeMillis() > end) {
                    fail("no line ending in " + wanted + " in\n" + printedSince(from));
                }
                sleep(20);
            }
        }
    }

    private static boolean printed(int from, String wanted) {
        // endsWith lets the expected text ignore the log prefix before it.
        return printedSince(from).stream().anyMatch(line -> line.endsWith(wanted));
    }

    private static List<String> printedSince(int from) {
        synchronized (output) {
            // subList is a view over the live list, so it is copied while holding the list's lock.
            return new ArrayList<>(output.subList(from, output.size()));
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }
}
