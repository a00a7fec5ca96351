/*
 * Holds one player's ranking data and turns it into the text tags placed beside names. A
 * constructor validates the target and, through CompletableFuture.runAsync, hands this object to a
 * FirebaseClient lookup. When status is READY, onLookupComplete registers the profile in
 * VoidTaggerClient.readyProfiles and bumps cacheVersion. It then builds the mace and crystal
 * components and refreshes toAppendLeft and toAppendRight, which getFullName wraps around a name.
 * Building also starts an avatar download that moves across IMAGE_HOSTS on failure and writes the
 * image to a cache folder and a resource pack folder.
 */
package dratetro.isa.dev.client.profile;

import dratetro.isa.dev.client.VoidTaggerClient;
import dratetro.isa.dev.client.firebase.FirebaseClient;
import dratetro.isa.dev.client.screens.PlayerSearchResultScreen;
import dratetro.isa.dev.client.textures.Icons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11719;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5250;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class PlayerProfile {
    public static final Logger LOGGER = LoggerFactory.getLogger("VoidTagger-Profile");
    
    // Statistics
    public static final AtomicInteger totalRequests = new AtomicInteger(0);
    /**
     * Counted by onLookupFailed. totalRequests counts every construction, including names rejected
     * before any lookup starts.
     */
    public static final AtomicInteger failedRequests = new AtomicInteger(0);
    
    /**
     * Font built from namespace minecraft and path voidtagger/gamemodes; buildRankComponent styles
     * its private-use icon characters with it.
     */
    private static final class_11719 VOIDTAGGER_FONT = new class_11719.class_11721(class_2960.method_60655("minecraft", "voidtagger/gamemodes"));
    
    // Profile data
    public Status status = Status.SEARCHING;
    public String documentId;
    public String mcUsername;
    public String mcUuid;
    public String headUrl;
    public String bodyUrl;
    public String discordId;
    public String discordName;
    
    // Mace rankings
    public boolean hasMaceData = false;
    public String maceCurrentRank;
    /**
     * Stays 999 when no tier number is set. In adaptive mode the lower number ranks higher.
     */
    public int maceTierNum = 999;
    public String maceTester;
    public String macePreferredServer;
    
    // Crystal rankings
    public boolean hasCrystalData = false;
    public String crystalCurrentRank;
    public int crystalTierNum = 999;
    public String crystalTester;
    public String crystalPreferredServer;
    
    public String targetName;
    /**
     * Value of numberOfImageRequests when a download last succeeded. 0 means no avatar yet; 3
     * means the third attempt, the first try on the second host, worked.
     */
    private int imageSaved = 0;
    private int numberOfImageRequests = 0;
    
    public class_2561 maceTierComponent;
    public class_2561 crystalTierComponent;
    public class_2561 displayedTierComponent;
    
    /**
     * Tag text placed before and after the name. Both stay empty until updateAppendingText fills
     * them, so getFullName() shows a bare name until then.
     */
    public class_5250 toAppendLeft = class_2561.method_43473().method_27661();
    public class_5250 toAppendRight = class_2561.method_43473().method_27661();
    
    /**
     * Fallback order, with two attempts per host: attempts 0–1 use host 0, 2–3 host 1, 4–5 host 2.
     * The system property voidtagger.imageHosts, a comma-separated list, replaces these hosts.
     */
    private static final String[] IMAGE_HOSTS = System.getProperty("voidtagger.imageHosts") != null ? System.getProperty("voidtagger.imageHosts").split(",") : new String[] {
        "https://mc-heads.net/avatar/",
        "https://visage.surgeplay.com/full/128/",
        "https://render.crafty.gg/3d/full/"
    };
    
    @Environment(EnvType.CLIENT)
    public enum DisplayMode {
        ADAPTIVE,
        MACE,
        CRYSTAL
    }
    
    @Environment(EnvType.CLIENT)
    public enum Position {
        LEFT,
        RIGHT
    }
    
    /**
     * Looks up by username. The name must be 3 to 16 letters, digits or underscores; "ab" or "a-b"
     * becomes NOT_PLAYER with no lookup started, though it still counts in totalRequests.
     */
    public PlayerProfile(String playerName) {
        this.targetName = playerName;
        totalRequests.incrementAndGet();
        
        // Validate player name format
        if (!playerName.matches("^[a-zA-Z0-9_]{3,16}$")) {
            this.status = Status.NOT_PLAYER;
            return;
        }
        
        // Start async lookup
        CompletableFuture.runAsync(() -> {
            FirebaseClient.lookupPlayerByUsername(playerName, this);
        });
    }
    
    /**
     * Looks up by UUID, and byUuid false only marks the profile NOT_PLAYER. The UUID text is not
     * validated here and is kept as targetName, which getFullName() shows until mcUsername is
     * known.
     */
    public PlayerProfile(String uuid, boolean byUuid) {
        this.targetName = uuid;
        totalRequests.incrementAndGet();
        
        if (!byUuid) {
            this.status = Status.NOT_PLAYER;
            return;
        }
        
        // Start async lookup
        CompletableFuture.runAsync(() -> {
            FirebaseClient.lookupPlayerByUUID(uuid, this);
        });
    }

    
    /**
     * Acts only on READY, so any other outcome leaves the profile unregistered. The registry key
     * is the lowercased mcUsername, so that field must be set before status becomes READY. Bumping
     * cacheVersion invalidates every name cache in the mixins.
     */
    public void onLookupComplete() {
        if (this.status == Status.READY) {
            VoidTaggerClient.readyProfiles.put(mcUsername.toLowerCase(), this);
            VoidTaggerClient.cacheVersion++;
            buildTierComponents();
            VoidTaggerClient.scheduleTagUpdate();
        }
    }

    public void onLookupFailed() {
        failedRequests.incrementAndGet();
    }
    
    /**
     * Mace is the initial displayedTierComponent. updateAppendingText must run after both builds
     * because it reads them, and the avatar download starts last.
     */
    private void buildTierComponents() {
        LOGGER.info("Building tier components for: " + mcUsername);
        
        // Build mace component
        maceTierComponent = buildRankComponent(maceCurrentRank, "mace");
        
        // Build crystal component
        crystalTierComponent = buildRankComponent(crystalCurrentRank, "crystal");
        
        // Set default display
        displayedTierComponent = maceTierComponent;
        
        updateAppendingText();
        savePlayerImage();
    }
    
    /**
     * Expects rank text of at least three space-separated words: the first is the tier type and
     * the third the number. "Low Tier 3" gives colorKey low_3 and label LT3, while any type other
     * than Low, such as "High Tier 2", gives HT2. Shorter text is shown whole in the default
     * colour, and a null or empty rank gives an empty component.
     */
    private class_5250 buildRankComponent(String rank, String mode) {
        class_5250 result = class_2561.method_43473().method_27661();
        if (rank == null || rank.isEmpty()) {
            return result;
        }

        String[] parts = rank.split(" ");
        if (parts.length < 3) {
            result.method_10852(Icons.colorText(rank, "default"));
            return result;
        }
        String tierType = parts[0];
        String tierNum = parts[2];
        String colorKey = tierType.toLowerCase() + "_" + tierNum;

        // Add gamemode icon if enabled
        if (VoidTaggerClient.toggleIcons) {
            // Any mode other than mace, compared ignoring case, gets the second icon. A white
            // space then separates the icon from the label.
            String icon;
            if (mode.equalsIgnoreCase("mace")) {
                icon = "\uF000"; // Mace icon
            } else {
                icon = "\uF001"; // Crystal icon
            }
            class_2561 iconComponent = class_2561.method_43470(icon)
                .method_10862(class_2583.field_24360.method_27704(VOIDTAGGER_FONT).method_36139(0xFFFFFF));
            result.method_10852(iconComponent);
            result.method_10852(class_2561.method_43470(" ").method_10862(class_2583.field_24360.method_36139(0xFFFFFF)));
        }

        // Add colored rank with LT/HT and number
        String shortRank = "HT" + tierNum;
        if (tierType.equalsIgnoreCase("Low")) {
            shortRank = "LT" + tierNum;
        }
        result.method_10852(Icons.colorText(shortRank, colorKey));
        return result;
    }
    
    /**
     * Rebuilds both sides from scratch, so a changed displayMode or position leaves no stale tag.
     * At most one tag is placed, on the side set by position, with a grey space between it and the
     * name.
     */
    public void updateAppendingText() {
        toAppendLeft = class_2561.method_43473().method_27661();
        toAppendRight = class_2561.method_43473().method_27661();
        
        if (VoidTaggerClient.displayMode == DisplayMode.ADAPTIVE) {
            // Determine which rank is higher
            boolean maceIsHigher = hasMaceData && (!hasCrystalData || maceTierNum < crystalTierNum);
            
            if (maceIsHigher && maceTierComponent != null) {
                if (VoidTaggerClient.position == Position.LEFT) {
                    toAppendLeft.method_10852(maceTierComponent.method_27661());
                    toAppendLeft.method_10852(class_2561.method_43470(" ").method_10862(class_2583.field_24360.method_36139(0xAAAAAA)));
                } else {
                    toAppendRight.method_10852(class_2561.method_43470(" ").method_10862(class_2583.field_24360.method_36139(0xAAAAAA)));
                    toAppendRight.method_10852(maceTierComponent.method_27661());
                }
            } else if (hasCrystalData && crystalTierComponent != null) {
                if (VoidTaggerClient.position == Position.LEFT) {
                    toAppendLeft.method_10852(crystalTierComponent.method_27661());
                    toAppendLeft.method_10852(class_2561.method_43470(" ").method_10862(class_2583.field_24360.method_36139(0xAAAAAA)));
                } else {
                    toAppendRight.method_10852(class_2561.method_43470(" ").method_10862(class_2583.field_24360.method_36139(0xAAAAAA)));
                    toAppendRight.method_10852(crystalTierComponent.method_27661());
                }
            }
        } else if (VoidTaggerClient.displayMode == DisplayMode.MACE && hasMaceData && maceTierComponent != null) {
            if (VoidTaggerClient.position == Position.LEFT) {
                toAppendLeft.method_10852(maceTierComponent.method_27661());
                toAppendLeft.method_10852(class_2561.method_43470(" ").method_10862(class_2583.field_24360.method_36139(0xAAAAAA)));
            } else {
                toAppendRight.method_10852(class_2561.method_43470(" ").method_10862(class_2583.field_24360.method_36139(0xAAAAAA)));
                toAppendRight.method_10852(maceTierComponent.method_27661());
            }
        } else if (VoidTaggerClient.displayMode == DisplayMode.CRYSTAL && hasCrystalData && crystalTierComponent != null) {
            if (VoidTaggerClient.position == Position.LEFT) {
                toAppendLeft.method_10852(crystalTierComponent.method_27661());
                toAppendLeft.method_10852(class_2561.method_43470(" ").method_10862(class_2583.field_24360.method_36139(0xAAAAAA)));
            } else {
                toAppendRight.method_10852(class_2561.method_43470(" ").method_10862(class_2583.field_24360.method_36139(0xAAAAAA)));
                toAppendRight.method_10852(crystalTierComponent.method_27661());
            }
        }
    }
    
    /**
     * Returns the original text unchanged when the profile is not READY or the text is null or
     * empty, so the mixins never lose a name. Otherwise it joins the left tag, the name and the
     * right tag under a new empty root.
     */
    public class_2561 getFullName(class_2561 original) {
        if (this.status != Status.READY) {
            return original;
        }

        if (original == null || original.getString() == null || original.getString().isEmpty()) {
            return original;
        }

        return class_2561.method_43473()
            .method_10852(toAppendLeft.method_27661())
            .method_10852(original.method_27661())
            .method_10852(toAppendRight.method_27661());
    }
    
    /**
     * Builds from mcUsername, or from targetName before the lookup fills it in. Unlike the other
     * overload it ignores status but honours toggleMod. Before READY the tags are still empty, so
     * only the name shows.
     */
    public class_2561 getFullName() {
        class_2561 playerText = class_2561.method_43470(mcUsername != null ? mcUsername : targetName);
        
        if (!VoidTaggerClient.toggleMod) {
            return playerText;
        }
        
        return class_2561.method_43473()
            .method_10852(toAppendLeft.method_27661())
            .method_10852(playerText)
            .method_10852(toAppendRight.method_27661());
    }
    
    /**
     * Attempt n uses host min(n/2, hosts-1), so with a single overriding host every attempt uses
     * it. The counter rises before the async work so that a retry picks the next slot, and the cap
     * of six ends retries.
     */
    public void savePlayerImage() {
        if (mcUuid == null || mcUuid.isEmpty()) {
            return;
        }
        
        if (numberOfImageRequests >= 6) {
            return;
        }
        
        // Determine which host to use
        int hostIndex = Math.min(numberOfImageRequests / 2, IMAGE_HOSTS.length - 1);
        String apiUrl = IMAGE_HOSTS[hostIndex] + mcUuid;
        
        numberOfImageRequests++;
        
        CompletableFuture.runAsync(() -> {
            try {
                // Create cache directory
                Path cacheDir = FabricLoader.getInstance().getGameDir().resolve("cache/voidtagger/players");
                Files.createDirectories(cacheDir);
                
                // Download image
                URL url = new URI(apiUrl).toURL();
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "VoidTagger/1.0 (Minecraft Client Mod)");
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                
                // getInputStream throws IOException on HTTP error codes, so a failed status takes
                // the same retry path as a network error.
                try (InputStream inputStream = connection.getInputStream()) {
                    byte[] imageBytes = inputStream.readAllBytes();
                    
                    // Save to cache
                    File outputFile = cacheDir.resolve(mcUuid + ".png").toFile();
                    try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                        fos.write(imageBytes);
                    }
                    
                    imageSaved = numberOfImageRequests;
                    LOGGER.info("Saved player image for: " + mcUsername);
                    
                    // Copy to resource pack
                    copyToResourcePack(imageBytes, mcUuid);
                }
                
            } catch (IOException | URISyntaxException e) {
                // Only IO and URI errors retry. Each retry is a new savePlayerImage call after 100
                // ms, so at most six downloads are tried in all.
                LOGGER.warn("Failed to save player image: " + e.getMessage());
                // Retry after a short delay
                CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS)
                    .execute(this::savePlayerImage);
            }
        });
    }
    
    /**
     * Writes the same bytes into the resource pack tree. A failure here is only logged and not
     * retried; the cache copy was written before this is called.
     */
    private void copyToResourcePack(byte[] imageBytes, String uuid) {
        try {
            Path resourcePackDir = FabricLoader.getInstance().getGameDir().resolve("resourcepacks/voidtagger/assets/voidtagger/textures/player");
            Files.createDirectories(resourcePackDir);
            
            File outputFile = resourcePackDir.resolve(uuid + ".png").toFile();
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                fos.write(imageBytes);
            }
            
            LOGGER.info("Copied avatar to resource pack: " + uuid);
        } catch (IOException e) {
            LOGGER.warn("Failed to copy avatar to resource pack: " + e.getMessage());
        }
    }
    
    public int getImageSaved() {
        return imageSaved;
    }
    
    /**
     * The screen change is queued through client.execute, so it runs there even when called from a
     * lookup thread.
     */
    public void openProfileScreen() {
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            client.method_1507(new PlayerSearchResultScreen(this));
        });
    }
    
    /**
     * Reports the three failure statuses to chat and returns false. SEARCHING and READY return
     * true. TIMEOUTED falls to default, so it also counts as valid and shows no message.
     */
    public boolean isPlayerValid() {
        switch (this.status) {
            case NOT_EXISTING:
                VoidTaggerClient.sendMessage(class_2561.method_43470(targetName + " was not found in the database")
                    .method_54663(0xFF0000));
                return false;
            case NOT_PLAYER:
                VoidTaggerClient.sendMessage(class_2561.method_43470("Not a valid player name")
                    .method_54663(0xFF0000));
                return false;
            case API_ISSUE:
                VoidTaggerClient.sendMessage(class_2561.method_43470("Database lookup failed. Please try again.")
                    .method_54663(0xFF0000));
                return false;
            case SEARCHING:
            case READY:
            default:
                return true;
        }
    }
}
