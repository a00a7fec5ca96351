/*
 * Client-side entrypoint that keeps a map of player profiles keyed by lower-cased name, starts
 * lookups for players it has not yet seen, and holds the display settings that the commands
 * change. Initialization loads the JSON config, calls FirebaseClient.initialize, registers the
 * built-in pack, commands, a tick handler and a join handler, then starts a once-a-minute recovery
 * task on its own thread. Commands either start lookups or change a static setting, save the
 * config and call scheduleTagUpdate. That call only raises a flag, which the next tick consumes by
 * regenerating the text of every READY profile.
 */
package dratetro.isa.dev.client;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import dratetro.isa.dev.client.command.CommandRegister;
import dratetro.isa.dev.client.firebase.FirebaseClient;
import dratetro.isa.dev.client.profile.PlayerProfile;
import dratetro.isa.dev.client.profile.Status;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_742;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main client entrypoint for VoidTagger mod.
 */
@Environment(EnvType.CLIENT)
public class VoidTaggerClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("VoidTagger");

    // Thread-safe player profile cache
    public static final Map<String, PlayerProfile> readyProfiles = new ConcurrentHashMap<>();

    // Display settings - show icons and colors by default
    public static boolean toggleMod = true;
    public static boolean toggleIcons = true;  // Icon mode by default
    public static boolean toggleTab = true;    // Tab icons/colors
    public static boolean toggleOwnNametag = true;  // Show own tier
    public static PlayerProfile.DisplayMode displayMode = PlayerProfile.DisplayMode.ADAPTIVE;
    public static PlayerProfile.Position position = PlayerProfile.Position.RIGHT;
    /**
     * Only ever incremented: by checkNearbyPlayers, refreshNearbyPlayers and updateAllPlayerTags.
     * A check command therefore raises it by one at once and by one more when the scheduled update
     * runs on the next tick.
     */
    public static int cacheVersion = 0;
    
    // Set when player tags need regenerating on the next tick
    private static boolean pendingTagUpdate = false;

    /**
     * Holds the Config last parsed by loadConfig. saveConfig does not write this object back; it
     * builds a new one from the static fields.
     */
    private static Config config;
    /**
     * Resolved once when the class loads. loadConfig and saveConfig both read and write only this
     * JSON file.
     */
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("VoidTagger.json");

    /**
     * A single worker thread, used here only for the recurring FirebaseClient.recoverFailedLookups
     * task.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    
    // Rate limiting - scan for new players every 5 seconds (100 ticks) instead of every tick
    private static int tickCounter = 0;
    private static final int TICK_SCAN_INTERVAL = 100; // 5 seconds at 20 ticks/sec

    @Override
    public void onInitializeClient() {
        // loadConfig runs before any callback is registered, so the static toggles and modes
        // already hold their saved values when a command, tick or join handler first reads them.
        LOGGER.info("Initializing VoidTagger...");

        // Load config
        loadConfig();

        // Initialize Firebase
        FirebaseClient.initialize();

        // Register built-in resource pack for icons via Fabric's ResourceLoader API.
        FabricLoader.getInstance().getModContainer("voidtagger").ifPresent(container -> {
            // Runs only when a mod container with id "voidtagger" is found. Otherwise neither the
            // pack is registered nor the version line logged.
            ResourceLoader.registerBuiltinPack(
                    class_2960.method_60655("resourcepacks", "voidtagger-resources"),
                    container,
                    class_2561.method_43470("VoidTagger Resources"),
                    PackActivationType.ALWAYS_ENABLED
            );
            LOGGER.info("VoidTagger v{} initialized", container.getMetadata().getVersion().getFriendlyString());
        });

        // Register commands
        CommandRegister.registerCommands();

        // Register tick handler
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);

        // Scan nearby players when joining a server (silent, no chat message)
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Starts lookups for uncached names without sending chat messages, raising
            // cacheVersion or scheduling a tag update.
            checkNearbyPlayersSilent();
        });

        // Start recovery task for failed lookups
        scheduler.scheduleAtFixedRate(() -> {
            // The first run comes one minute after initialization, then one every minute. It runs
            // on the scheduler thread, not inside the tick handler.
            FirebaseClient.recoverFailedLookups();
        }, 1, 1, TimeUnit.MINUTES);

        LOGGER.info("VoidTagger ready!");
    }

    private void onTick(class_310 client) {
        // Returns while field_1687 is null. A pending tag update then waits, and the scan counter
        // does not advance.
        if (client.field_1687 == null) return;

        // Regenerate player tags if needed
        if (pendingTagUpdate) {
            // The flag is consumed before the toggleMod check, so display changes are applied even
            // while the mod is disabled. It is cleared before regenerating, so a request raised
            // later is handled on a following tick.
            pendingTagUpdate = false;
            updateAllPlayerTags();
        }

        if (!toggleMod) return;

        // Auto-scan for new players with rate limiting (every 5 seconds)
        tickCounter++;
        // Trace: calls 1 to 99 return here. On the 100th counted tick the counter reaches 100, is
        // reset to 0 and the scan runs. Ticks that returned earlier, for example while toggleMod
        // is false, do not count.
        if (tickCounter < TICK_SCAN_INTERVAL) return;
        tickCounter = 0;

        // Scan for new players only
        for (class_742 player : client.field_1687.method_18456()) {
            String playerName = player.method_5820();
            // Lower-casing makes "Steve" and "steve" share one entry in readyProfiles.
            String key = playerName.toLowerCase();

            // Only lookup if we haven't seen this player before
            if (!readyProfiles.containsKey(key)) {
                // lookupPlayer repeats the containsKey check and also ignores null or empty names.
                lookupPlayer(playerName);
            }
        }

        // Also check self
        if (client.field_1724 != null) {
            String selfName = client.field_1724.method_5820();
            String selfKey = selfName.toLowerCase();
            if (!readyProfiles.containsKey(selfKey)) {
                lookupPlayer(selfName);
            }
        }
    }

    // ==================== PUBLIC API ====================

    public static void checkNearbyPlayers() {
        // Both failure cases are reported in chat and stop before any lookup starts.
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            sendMessage(class_2561.method_43470("Not in a world").method_54663(0xFF0000));
            return;
        }

        List<class_742> players = mc.field_1687.method_18456();
        if (players.isEmpty()) {
            sendMessage(class_2561.method_43470("No players in render distance").method_54663(0xFFAA00));
            return;
        }

        int count = 0;
        for (class_742 p : players) {
            String name = p.method_5820();
            // count covers only new PlayerProfile instances. Cached players get
            // updateAppendingText instead. Example: three listed players with one cached, plus an
            // uncached self, gives "Checking 3".
            if (!readyProfiles.containsKey(name.toLowerCase())) {
                new PlayerProfile(name);
                count++;
            } else {
                // Update appending text for existing profiles
                PlayerProfile profile = readyProfiles.get(name.toLowerCase());
                profile.updateAppendingText();
            }
        }

        // Also check self
        if (mc.field_1724 != null) {
            String selfName = mc.field_1724.method_5820();
            if (!readyProfiles.containsKey(selfName.toLowerCase())) {
                new PlayerProfile(selfName);
                count++;
            } else {
                readyProfiles.get(selfName.toLowerCase()).updateAppendingText();
            }
        }

        // Update tags to reflect any styling changes
        cacheVersion++;
        // Regeneration is deferred to the next tick, where updateAllPlayerTags raises cacheVersion
        // again.
        scheduleTagUpdate();

        sendMessage(class_2561.method_43470("Checking " + count + " nearby player(s) for tier data...").method_54663(0x00FF00));
    }

    // Silent version - no chat message, used on join
    public static void checkNearbyPlayersSilent() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;

        List<class_742> players = mc.field_1687.method_18456();

        // Scan nearby players for new players only
        for (class_742 p : players) {
            String name = p.method_5820();
            if (!readyProfiles.containsKey(name.toLowerCase())) {
                new PlayerProfile(name);
            }
        }

        // Also check self if not cached
        if (mc.field_1724 != null) {
            String selfName = mc.field_1724.method_5820();
            if (!readyProfiles.containsKey(selfName.toLowerCase())) {
                new PlayerProfile(selfName);
            }
        }
    }

    public static void refreshNearbyPlayers() {
        // Unlike checkNearbyPlayers, every listed player is counted, cached or not. Each entry is
        // dropped from readyProfiles and FirebaseClient before a new profile is created. Only the
        // method_18456() list is walked; field_1724 gets no separate step.
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            sendMessage(class_2561.method_43470("Not in a world").method_54663(0xFF0000));
            return;
        }

        List<class_742> players = mc.field_1687.method_18456();
        if (players.isEmpty()) {
            sendMessage(class_2561.method_43470("No players in render distance").method_54663(0xFFAA00));
            return;
        }

        int count = 0;
        for (class_742 p : players) {
            String name = p.method_5820();

            // Clear the existing cache for this player
            clearPlayerCache(name);

            // Lookup the player again
            new PlayerProfile(name);
            count++;
        }

        cacheVersion++;
        scheduleTagUpdate();

        sendMessage(class_2561.method_43470("Refreshed " + count + " nearby player(s)").method_54663(0x00FF00));
    }

    public static void scheduleTagUpdate() {
        // Only sets the flag, so several calls within one tick produce a single regeneration in
        // onTick.
        pendingTagUpdate = true;
    }

    public static void lookupPlayer(String playerName) {
        if (playerName == null || playerName.isEmpty()) return;
        String lowerName = playerName.toLowerCase();
        if (readyProfiles.containsKey(lowerName)) return;

        new PlayerProfile(playerName);
    }

    public static PlayerProfile getPlayerProfile(String playerName) {
        // Lower-cases the name, matching how the keys are written. It returns null when no entry
        // exists and throws on a null name.
        return readyProfiles.get(playerName.toLowerCase());
    }

    // Update all existing player tags with current display mode/position settings
    private void updateAllPlayerTags() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;

        // Raised even when no player has a READY profile. Profiles in any other status are skipped
        // and keep their current text.
        cacheVersion++;

        mc.field_1687.method_18456().forEach(player -> {
            PlayerProfile profile = getPlayerProfile(player.method_5820());
            if (profile != null && profile.status == Status.READY) {
                // This will regenerate the text with new settings
                profile.updateAppendingText();
            }
        });
    }

    public static void sendMessage(class_2561 message) {
        class_310 mc = class_310.method_1551();
        // Messages are dropped without notice while field_1724 is null.
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(message, false);
        }
    }

    public static void sendMessage(String message, int color) {
        sendMessage(class_2561.method_43470(message).method_54663(color));
    }

    public static void toggleModCommand() {
        // The new state is saved at once, so it survives a restart through loadConfig.
        toggleMod = !toggleMod;
        saveConfig();
        sendMessage(class_2561.method_43470("VoidTagger " + (toggleMod ? "enabled" : "disabled"))
                .method_54663(toggleMod ? 0x00FF00 : 0xFF0000));
    }

    public static void showProfile(String playerName) {
        PlayerProfile profile = getPlayerProfile(playerName);
        if (profile != null && profile.status == Status.READY) {
            profile.openProfileScreen();
        } else {
            // The polling thread keeps the caller from blocking. It checks every 100 ms for up to
            // 300 rounds, about 30 seconds, and stops early when the status leaves SEARCHING or
            // when the thread is interrupted.
            PlayerProfile newProfile = new PlayerProfile(playerName);

            Thread lookupThread = new Thread(() -> {
                int maxWait = 300;
                int waited = 0;
                while (newProfile.status == Status.SEARCHING && waited < maxWait) {
                    try {
                        Thread.sleep(100);
                        waited++;
                    } catch (InterruptedException e) {
                        break;
                    }
                }

                // The final check goes through method_1551().execute rather than the polling
                // thread. A profile still SEARCHING after the timeout, or in any other non-READY
                // status, produces the failure message.
                class_310.method_1551().execute(() -> {
                    if (newProfile.status == Status.READY) {
                        newProfile.openProfileScreen();
                    } else {
                        sendMessage(class_2561.method_43470("Failed to load profile for: " + playerName)
                                .method_54663(0xFF0000));
                    }
                });
            }, "VoidTagger-ProfileLookup");

            lookupThread.start();
        }
    }

    // ==================== CONFIG ====================

    @Environment(EnvType.CLIENT)
    private static class Config {
        /**
         * The defaults match the static fields' initial values. Enums are stored by name so that
         * valueOf in loadConfig can read them back.
         */
        boolean toggleMod = true;
        boolean toggleIcons = true;
        boolean toggleTab = true;
        boolean toggleOwnNametag = true;
        String displayMode = "ADAPTIVE";
        String position = "RIGHT";
    }

    public static void loadConfig() {
        Gson gson = new Gson();
        File configFile = CONFIG_PATH.toFile();

        // A missing file, an unreadable file or malformed JSON each fall back to a default Config.
        // Only the read and parse failures log a warning.
        if (configFile.exists()) {
            try (FileReader reader = new FileReader(configFile)) {
                config = gson.fromJson(reader, Config.class);
            } catch (IOException | JsonSyntaxException e) {
                LOGGER.warn("Failed to load config, using defaults");
                config = new Config();
            }
            // An empty file parses to null
            if (config == null) {
                config = new Config();
            }
        } else {
            config = new Config();
        }

        toggleMod = config.toggleMod;
        toggleIcons = config.toggleIcons;
        toggleTab = config.toggleTab;
        toggleOwnNametag = config.toggleOwnNametag;

        try {
            // An unknown stored name such as "FOO" makes valueOf throw IllegalArgumentException,
            // and ADAPTIVE is used instead.
            displayMode = PlayerProfile.DisplayMode.valueOf(config.displayMode);
        } catch (IllegalArgumentException e) {
            displayMode = PlayerProfile.DisplayMode.ADAPTIVE;
        }

        try {
            position = PlayerProfile.Position.valueOf(config.position);
        } catch (IllegalArgumentException e) {
            position = PlayerProfile.Position.RIGHT;
        }

        // Writes the resolved values back. A missing file is created this way, and an invalid mode
        // or position in the file is replaced by its default.
        saveConfig();
    }

    public static void saveConfig() {
        Gson gson = new Gson();
        File configFile = CONFIG_PATH.toFile();

        Config data = new Config();
        data.toggleMod = toggleMod;
        data.toggleIcons = toggleIcons;
        data.toggleTab = toggleTab;
        data.toggleOwnNametag = toggleOwnNametag;
        data.displayMode = displayMode.name();
        data.position = position.name();

        // FileWriter replaces the whole file. A write failure is only logged, and the in-memory
        // settings stay as they are.
        try (FileWriter writer = new FileWriter(configFile)) {
            gson.toJson(data, writer);
        } catch (IOException e) {
            LOGGER.error("Failed to save config");
        }
    }

    // ==================== DISPLAY MODE ====================

    public static void cycleDisplayMode() {
        PlayerProfile.DisplayMode[] modes = PlayerProfile.DisplayMode.values();
        // Advances by ordinal and wraps: with N modes, the last one (ordinal N-1) gives (N-1+1) %
        // N = 0, the first mode.
        displayMode = modes[(displayMode.ordinal() + 1) % modes.length];
        saveConfig();
        sendMessage(class_2561.method_43470("Display mode: " + displayMode.name()).method_54663(0x00FF00));
        scheduleTagUpdate();
    }

    public static void cyclePosition() {
        // Only LEFT maps to RIGHT; any other value maps to LEFT.
        position = (position == PlayerProfile.Position.LEFT)
                ? PlayerProfile.Position.RIGHT
                : PlayerProfile.Position.LEFT;
        saveConfig();
        sendMessage(class_2561.method_43470("Position: " + position.name()).method_54663(0x00FF00));
        scheduleTagUpdate();
    }


    // ==================== CACHE MANAGEMENT ====================

    public static void clearPlayerCache(String playerName) {
        String lowerName = playerName.toLowerCase();
        // With the key gone, containsKey no longer short-circuits, so the next tick scan or
        // lookupPlayer creates a fresh profile.
        readyProfiles.remove(lowerName);
        FirebaseClient.clearCache(lowerName);
        LOGGER.info("Cache cleared for player: " + playerName);
    }

    public static void clearAllCache() {
        // Empties both the local map and FirebaseClient's cache, so every visible player is looked
        // up again on the next scan.
        readyProfiles.clear();
        FirebaseClient.clearAllCache();
        LOGGER.info("All cache cleared");
    }
}
