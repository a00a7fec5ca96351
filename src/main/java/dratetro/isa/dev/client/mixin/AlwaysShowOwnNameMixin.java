/*
 * Mixin into class_922 that cuts method_4055 short at its head. When the entity passed in is the
 * client's field_1724 and VoidTaggerClient.toggleOwnNametag is on, the boolean result is forced to
 * true and the method's own body never runs. Otherwise the method runs as it would without the
 * mixin.
 */
package dratetro.isa.dev.client.mixin;

import dratetro.isa.dev.client.VoidTaggerClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_922.class)
public class AlwaysShowOwnNameMixin {

	@Inject(method = "method_4055", at = @At("HEAD"), cancellable = true)
	private void alwaysShowOwnName(class_1309 entity, double distance, CallbackInfoReturnable<Boolean> cir) {
		class_310 client = class_310.method_1551();
		if (entity == client.field_1724 && VoidTaggerClient.toggleOwnNametag)
			cir.setReturnValue(true);
	}

}
