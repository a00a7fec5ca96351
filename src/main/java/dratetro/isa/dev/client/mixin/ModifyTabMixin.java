/*
 * Mixin into class_640 that decorates the text returned by method_2971 with tier tags. At the end
 * of construction it reads the GameProfile's declared field name by reflection. When toggleMod and
 * toggleTab are both on, it asks VoidTaggerClient.lookupPlayer to start a lookup for that name.
 * The text hook then fetches the profile through getPlayerProfile under the same name. Its
 * per-instance cache works like the one on class_1657: it is keyed on the identity of the original
 * text and on cacheVersion, and it is filled only on success.
 */
package dratetro.isa.dev.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.authlib.GameProfile;

import dratetro.isa.dev.client.VoidTaggerClient;
import dratetro.isa.dev.client.profile.PlayerProfile;
import dratetro.isa.dev.client.profile.Status;

import java.lang.reflect.Field;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_640.class)
public abstract class ModifyTabMixin {

    @Shadow
    public abstract GameProfile method_2966();

    /**
     * Name read from the GameProfile. It is null when reflection failed, and modifyPlayerName then
     * tries again.
     */
    @Unique
    private String voidtagger_playerName;

    @Unique
    private int voidtagger_cacheVersion;
    @Unique
    private class_2561 voidtagger_lastOriginal;
    @Unique
    private class_2561 voidtagger_cached;

    @Inject(at = @At("TAIL"), method = "<init>")
    private void onConstruct(GameProfile profile, boolean enforcesSecureChat, CallbackInfo ci) {
        // Read the player name from the GameProfile via reflection
        try {
            // Reflection needs authlib's GameProfile to declare a field literally named name. If
            // it does not, NoSuchFieldException lands in the catch and the name stays null.
            Field nameField = GameProfile.class.getDeclaredField("name");
            nameField.setAccessible(true);
            voidtagger_playerName = (String) nameField.get(profile);
        } catch (Exception e) {
            VoidTaggerClient.LOGGER.warn("Failed to get player name from GameProfile: {}", e.getMessage());
            voidtagger_playerName = null;
        }

        // Request profile lookup
        if (VoidTaggerClient.toggleMod && VoidTaggerClient.toggleTab && voidtagger_playerName != null) {
            // A lookup is requested here only when both toggles are on at construction time.
            VoidTaggerClient.lookupPlayer(voidtagger_playerName);
        }
    }

    @ModifyReturnValue(at = @At("RETURN"), method = "method_2971")
    private class_2561 modifyPlayerName(class_2561 original) {
        if (!VoidTaggerClient.toggleMod || !VoidTaggerClient.toggleTab || original == null)
            return original;

        // Try to get player name again if it wasn't available during construction
        if (voidtagger_playerName == null) {
            // The retry uses method_2966 because the constructor's GameProfile argument is out of
            // reach here. A second failure is swallowed and the entry keeps returning its original
            // text.
            GameProfile profile = this.method_2966();
            if (profile != null) {
                try {
                    Field nameField = GameProfile.class.getDeclaredField("name");
                    nameField.setAccessible(true);
                    voidtagger_playerName = (String) nameField.get(profile);
                } catch (Exception e) {
                    // Silent fallback - no logging needed
                }
            }
        }

        if (voidtagger_playerName == null || voidtagger_playerName.isEmpty())
            return original;

        // The same identity-and-version check as on class_1657. A null cached value, meaning no
        // READY profile yet, forces a fresh profile fetch on every call.
        if (original == voidtagger_lastOriginal && voidtagger_cacheVersion == VoidTaggerClient.cacheVersion && voidtagger_cached != null) {
            return voidtagger_cached;
        }
        
        voidtagger_cacheVersion = VoidTaggerClient.cacheVersion;
        voidtagger_lastOriginal = original;
        voidtagger_cached = null;

        PlayerProfile profile = VoidTaggerClient.getPlayerProfile(voidtagger_playerName);

        if (profile != null && profile.status == Status.READY) {
            class_2561 modified = profile.getFullName(original);
            if (modified != null && !modified.getString().isEmpty()) {
                voidtagger_cached = modified;
                return modified;
            }
        }
        return original;
    }
}
