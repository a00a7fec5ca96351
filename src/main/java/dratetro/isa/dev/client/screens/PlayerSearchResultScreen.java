/*
 * Shows one player's looked-up profile as an overlay screen. method_25426 places Clear Cache,
 * Update and Back buttons near the bottom edge, and method_25394 redraws each frame from the
 * shared PlayerProfile. By its status it draws a loading line, a failure line, or the name header
 * with two stat columns. Fields are read fresh on every frame, so the screen always shows whatever
 * the profile holds at draw time. Column header colors come from the ColorControl keys high_1 and
 * high_2, and tier components appear only while VoidTaggerClient.toggleIcons is set.
 */
package dratetro.isa.dev.client.screens;

import dratetro.isa.dev.client.VoidTaggerClient;
import dratetro.isa.dev.client.profile.PlayerProfile;
import dratetro.isa.dev.client.profile.Status;
import dratetro.isa.dev.client.textures.ColorControl;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

@Environment(EnvType.CLIENT)
public class PlayerSearchResultScreen extends class_437 {
    /**
     * Held by reference, not copied; its status picks the branch drawn in method_25394, and its
     * targetName is the key passed to the cache and lookup calls.
     */
    private final PlayerProfile playerProfile;

    public PlayerSearchResultScreen(PlayerProfile playerProfile) {
        super(class_2561.method_43470("Player Profile"));
        this.playerProfile = playerProfile;
    }

    @Override
    protected void method_25426() {
        int centerX = this.field_22789 / 2;

        int buttonWidth = 100;
        int buttonHeight = 20;
        int buttonSpacing = 25;

        // With a height of 300 the top row sits at y 255 and Back sits buttonSpacing lower at 280,
        // so Back's bottom edge lands exactly on the screen edge (280 + 20 = 300).
        int buttonY = this.field_22790 - 45;

        // Placed left of center with a 10-pixel margin: with centerX 200 this button spans x 90 to
        // 190 and Update spans 210 to 310, leaving a 20-pixel gap between them.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Clear Cache"), btn -> {
            VoidTaggerClient.clearPlayerCache(playerProfile.targetName);
            VoidTaggerClient.sendMessage(class_2561.method_43470("Cache cleared for " + playerProfile.targetName));
        }).method_46434(centerX - buttonWidth - 10, buttonY, buttonWidth, buttonHeight)
                .method_46436(class_7919.method_47407(class_2561.method_43470("Clear cached data for this player")))
                .method_46431());

        // Clears the cached entry, then requests a new lookup for the same name; the screen stays
        // open and keeps drawing from the same playerProfile object.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Update"), btn -> {
            VoidTaggerClient.clearPlayerCache(playerProfile.targetName);
            VoidTaggerClient.lookupPlayer(playerProfile.targetName);
        }).method_46434(centerX + 10, buttonY, buttonWidth, buttonHeight)
                .method_46436(class_7919.method_47407(class_2561.method_43470("Reload player data")))
                .method_46431());

        // Back is 80 wide and starts at centerX - 40, so it is exactly centered below the other
        // two.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), btn -> this.method_25419())
                .method_46434(centerX - 40, buttonY + buttonSpacing, 80, buttonHeight).method_46431());
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float partialTick) {
        // Covers the whole screen with black at alpha 0x90 (144 of 255), dimming whatever lies
        // behind it.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0x90000000);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The background is drawn first so that the text and the superclass call at the end paint
        // over it.
        this.method_25420(context, mouseX, mouseY, delta);

        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;

        // Both early-return branches still make the superclass call, just as the full layout does
        // at its end, so the buttons keep drawing while loading or after a failure.
        if (playerProfile.status == Status.SEARCHING) {
            context.method_27534(this.field_22793, class_2561.method_43470("Loading profile..."), centerX, centerY, 0xFFFFFFFF);
            super.method_25394(context, mouseX, mouseY, delta);
            return;
        }

        // Any status other than SEARCHING and READY falls here and is shown as a failure in red.
        if (playerProfile.status != Status.READY) {
            context.method_27534(this.field_22793, class_2561.method_43470("Failed to load profile"), centerX, centerY, 0xFFFF0000);
            super.method_25394(context, mouseX, mouseY, delta);
            return;
        }

        int startY = 30;
        int lineHeight = 15;

        int leftX = centerX - 150;
        int rightX = centerX + 50;

        // Falls back to the searched name when no username came back.
        String playerName = playerProfile.mcUsername != null ? playerProfile.mcUsername : playerProfile.targetName;
        context.method_27534(this.field_22793, class_2561.method_43470(playerName), centerX, startY, 0xFFFFFFFF);

        if (playerProfile.discordName != null) {
            context.method_27534(this.field_22793, class_2561.method_43470("Discord: " + playerProfile.discordName), centerX, startY + lineHeight, 0xFF55CDFC);
        }

        // Stats start at y 75, below the name at 30 and the optional Discord line at 45.
        int statsY = startY + 45;

        // Rows sit on fixed offsets: rank at 90, tester at 105, server at 120 and display at 135.
        // A missing tester leaves its row blank rather than moving the rows below it up.
        context.method_27535(this.field_22793, class_2561.method_43470("--- Mace ---"), leftX, statsY, ColorControl.getColorMinecraftStandard("high_1"));
        if (playerProfile.hasMaceData) {
            // A null rank with data present is shown as "Unranked", not as missing data.
            String maceRank = playerProfile.maceCurrentRank != null ? playerProfile.maceCurrentRank : "Unranked";
            context.method_27535(this.field_22793, class_2561.method_43470("Rank: " + maceRank), leftX, statsY + lineHeight, 0xFFFFFFFF);

            if (playerProfile.maceTester != null) {
                context.method_27535(this.field_22793, class_2561.method_43470("Tester: " + playerProfile.maceTester), leftX, statsY + lineHeight * 2, 0xFF808080);
            }
            if (playerProfile.macePreferredServer != null) {
                context.method_27535(this.field_22793, class_2561.method_43470("Server: " + playerProfile.macePreferredServer), leftX, statsY + lineHeight * 3, 0xFF808080);
            }
            // method_10852 appends the tier component after the "Display: " label.
            if (VoidTaggerClient.toggleIcons && playerProfile.maceTierComponent != null) {
                context.method_27535(this.field_22793, class_2561.method_43470("Display: ").method_10852(playerProfile.maceTierComponent), leftX, statsY + lineHeight * 4, 0xFFFFFFFF);
            }
        } else {
            // Without data, only this red line is drawn, on the rank row.
            context.method_27535(this.field_22793, class_2561.method_43470("No Mace data"), leftX, statsY + lineHeight, 0xFFFF0000);
        }

        // The Crystal column starts 200 pixels right of the Mace column (centerX + 50 versus
        // centerX - 150) and uses the same row offsets.
        context.method_27535(this.field_22793, class_2561.method_43470("--- Crystal ---"), rightX, statsY, ColorControl.getColorMinecraftStandard("high_2"));
        if (playerProfile.hasCrystalData) {
            String crystalRank = playerProfile.crystalCurrentRank != null ? playerProfile.crystalCurrentRank : "Unranked";
            context.method_27535(this.field_22793, class_2561.method_43470("Rank: " + crystalRank), rightX, statsY + lineHeight, 0xFFFFFFFF);

            if (playerProfile.crystalTester != null) {
                context.method_27535(this.field_22793, class_2561.method_43470("Tester: " + playerProfile.crystalTester), rightX, statsY + lineHeight * 2, 0xFF808080);
            }
            if (playerProfile.crystalPreferredServer != null) {
                context.method_27535(this.field_22793, class_2561.method_43470("Server: " + playerProfile.crystalPreferredServer), rightX, statsY + lineHeight * 3, 0xFF808080);
            }
            if (VoidTaggerClient.toggleIcons && playerProfile.crystalTierComponent != null) {
                context.method_27535(this.field_22793, class_2561.method_43470("Display: ").method_10852(playerProfile.crystalTierComponent), rightX, statsY + lineHeight * 4, 0xFFFFFFFF);
            }
        } else {
            context.method_27535(this.field_22793, class_2561.method_43470("No Crystal data"), rightX, statsY + lineHeight, 0xFFFF0000);
        }

        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
