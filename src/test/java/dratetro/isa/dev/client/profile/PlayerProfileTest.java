/*
 * Checks how a looked-up profile is rendered: the tier segment chosen by display mode, its side by
 * position, whether an icon is drawn, the full name with the mod on or off, and the red chat
 * message each status gives. Settings are static on VoidTaggerClient, so each test's changes are
 * undone afterwards.
 */
package dratetro.isa.dev.client.profile;

import dratetro.isa.dev.client.TestDatabase;
import dratetro.isa.dev.client.VoidTaggerClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.Texts;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static dratetro.isa.dev.client.TestDatabase.lookup;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayerProfileTest {
    private static final String MACE = "[\\uF000|#FFFFFF|minecraft:voidtagger/gamemodes][ |#FFFFFF]";
    private static final String CRYSTAL = "[\\uF001|#FFFFFF|minecraft:voidtagger/gamemodes][ |#FFFFFF]";
    private static final String GAP = "[ |#AAAAAA]";

    static {
        TestDatabase.init();
    }

    @AfterEach
    void defaults() {
        // This restores the defaults every test expects, since the settings outlive a test.
        VoidTaggerClient.toggleMod = true;
        VoidTaggerClient.toggleIcons = true;
        VoidTaggerClient.displayMode = PlayerProfile.DisplayMode.ADAPTIVE;
        VoidTaggerClient.position = PlayerProfile.Position.RIGHT;
    }

    @Test
    void theTierFollowsDisplayModeAndPosition() {
        PlayerProfile alice = lookup("Alice");
        PlayerProfile bob = lookup("Bob");
        // ADAPTIVE shows the better tier: Alice's mace HT2 over her crystal LT3, Bob's only crystal
        assertEquals("Alice" + GAP + MACE + "[HT2|#BFCDD6]", tags(alice));
        assertEquals("Bob" + GAP + CRYSTAL + "[LT1|#F5CE4D]", tags(bob));

        VoidTaggerClient.displayMode = PlayerProfile.DisplayMode.CRYSTAL;
        assertEquals("Alice" + GAP + CRYSTAL + "[LT3|#B06453]", tags(alice));
        VoidTaggerClient.displayMode = PlayerProfile.DisplayMode.MACE;
        // Bob has no mace data, so MACE mode leaves only his name.
        assertEquals("Bob", tags(bob));

        VoidTaggerClient.position = PlayerProfile.Position.LEFT;
        // LEFT moves the tier segments and the gap before the name.
        assertEquals(MACE + "[HT2|#BFCDD6]" + GAP + "Alice", tags(alice));
    }

    @Test
    void tiersBuiltWithIconsOffHaveNoGlyph() {
        VoidTaggerClient.toggleIcons = false;
        // The icon setting is read when tiers are built, so it is set before the lookup.
        assertEquals("Alice" + GAP + "[HT2|#BFCDD6]", tags(lookup("Alice")));
    }

    @Test
    void theFullNameWithoutOriginalText() {
        PlayerProfile alice = lookup("alice");
        // Without an argument, the full name uses the looked-up username.
        assertEquals("Alice" + GAP + MACE + "[HT2|#BFCDD6]", Texts.format(alice.getFullName()));
        VoidTaggerClient.toggleMod = false;
        assertEquals("Alice", Texts.format(alice.getFullName()));
        // Until a lookup fills the username, the searched name stands
        assertEquals("a-b", Texts.format(new PlayerProfile("a-b").getFullName()));
    }

    @Test
    void eachFailureStatusGivesItsRedMessage() {
        // Steve is made the client's player before the messages below are printed.
        new class_310().field_1724 = new class_746("Steve");
        PlayerProfile profile = new PlayerProfile("zz");
        // READY and SEARCHING are valid, and TIMEOUTED is reported valid too; none of the three
        // prints a message.
        assertEquals("", messages(profile, Status.READY, true) + messages(profile, Status.SEARCHING, true)
                + messages(profile, Status.TIMEOUTED, true));
        assertEquals("chat: [zz was not found in the database|#FF0000]", messages(profile, Status.NOT_EXISTING, false));
        assertEquals("chat: [Not a valid player name|#FF0000]", messages(profile, Status.NOT_PLAYER, false));
        assertEquals("chat: [Database lookup failed. Please try again.|#FF0000]", messages(profile, Status.API_ISSUE, false));
    }

    // The nametag of a player with this profile, rebuilt for the current settings
    private static String tags(PlayerProfile profile) {
        // The appended tier text is rebuilt for the current settings before the label is read.
        profile.updateAppendingText();
        return Texts.format(profile.getFullName(class_2561.method_43470(profile.mcUsername)));
    }

    private static String messages(PlayerProfile profile, Status status, boolean valid) {
        // Chat lines go to standard output here, so it is captured, then restored in finally even
        // when the assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream chat = new ByteArrayOutputStream();
        System.setOut(new PrintStream(chat, true, StandardCharsets.UTF_8));
        try {
            profile.status = status;
            assertEquals(valid, profile.isPlayerValid());
        } finally {
            System.setOut(out);
        }
        return chat.toString(StandardCharsets.UTF_8).trim();
    }
}
