/*
 * Checks that settings saved by saveConfig come back through loadConfig, and that unknown values,
 * missing keys or an unreadable file fall back to defaults and rewrite the file.
 */
package dratetro.isa.dev.client;

import dratetro.isa.dev.client.profile.PlayerProfile;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VoidTaggerClientTest {
    private static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("VoidTagger.json");

    @Test
    void savedSettingsAreReadBackAndBadValuesFallBack() throws Exception {
        // Values are saved, then changed in memory, so only loadConfig can bring them back.
        VoidTaggerClient.toggleIcons = false;
        VoidTaggerClient.position = PlayerProfile.Position.LEFT;
        VoidTaggerClient.saveConfig();
        VoidTaggerClient.toggleIcons = true;
        VoidTaggerClient.position = PlayerProfile.Position.RIGHT;
        VoidTaggerClient.loadConfig();
        assertFalse(VoidTaggerClient.toggleIcons);
        assertEquals(PlayerProfile.Position.LEFT, VoidTaggerClient.position);

        Files.writeString(CONFIG, "{\"toggleTab\": false, \"displayMode\": \"SWORD\", \"position\": \"UP\"}");
        VoidTaggerClient.loadConfig();
        assertFalse(VoidTaggerClient.toggleTab);
        // toggleIcons is absent from this file, so it returns to its default true rather than
        // keeping the value in memory.
        assertTrue(VoidTaggerClient.toggleIcons);
        assertEquals(PlayerProfile.DisplayMode.ADAPTIVE, VoidTaggerClient.displayMode);
        assertEquals(PlayerProfile.Position.RIGHT, VoidTaggerClient.position);
        assertTrue(Files.readString(CONFIG).contains("\"displayMode\":\"ADAPTIVE\""));

        // Both malformed text and an empty file restore the defaults and rewrite the file with
        // them.
        for (String broken : new String[] {"{not json", ""}) {
            Files.writeString(CONFIG, broken);
            VoidTaggerClient.loadConfig();
            assertTrue(VoidTaggerClient.toggleTab);
            assertTrue(Files.readString(CONFIG).contains("\"toggleTab\":true"));
        }
    }
}
