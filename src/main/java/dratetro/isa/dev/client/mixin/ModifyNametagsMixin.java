/*
 * Mixin into class_1657 that rewrites the text returned by method_5476, surrounding it with the
 * tier tags of a READY PlayerProfile found under the method_5820 name. Each instance remembers its
 * last result, keyed on the identity of the original text and on VoidTaggerClient.cacheVersion. A
 * new cacheVersion therefore makes every instance rebuild its text.
 */
package dratetro.isa.dev.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dratetro.isa.dev.client.VoidTaggerClient;
import dratetro.isa.dev.client.profile.PlayerProfile;
import dratetro.isa.dev.client.profile.Status;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_2561;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Environment(EnvType.CLIENT)
@Mixin(class_1657.class)
public abstract class ModifyNametagsMixin {

    @Shadow
    public abstract String method_5820();

    @Unique
    private int voidtagger_cacheVersion;
    @Unique
    private class_2561 voidtagger_lastOriginal;
    @Unique
    private class_2561 voidtagger_cached;

    @ModifyReturnValue(at = @At("RETURN"), method = "method_5476")
    private class_2561 modifyDisplayName(class_2561 original) {
        if (!VoidTaggerClient.toggleMod || original == null)
            return original;

        // This is an identity check, not equals, so a freshly built original text always misses
        // the cache. Only successful decorations are stored, so a player without a READY profile
        // is looked up again on every call.
        if (original == voidtagger_lastOriginal && voidtagger_cacheVersion == VoidTaggerClient.cacheVersion && voidtagger_cached != null) {
            return voidtagger_cached;
        }
        
        voidtagger_cacheVersion = VoidTaggerClient.cacheVersion;
        voidtagger_lastOriginal = original;
        voidtagger_cached = null;

        String playerName = this.method_5820();
        if (playerName == null || playerName.isEmpty()) {
            return original;
        }

        PlayerProfile profile = VoidTaggerClient.getPlayerProfile(playerName);

        if (profile != null && profile.status == Status.READY) {
            class_2561 modified = profile.getFullName(original);
            // An empty decorated string would hide the name, so the code falls back to the
            // original text.
            if (modified != null && !modified.getString().isEmpty()) {
                voidtagger_cached = modified;
                return modified;
            }
        }
        
        return original;
    }
}
