/*
 * Holds the two gamemode icon components, each a single character in the voidtagger/gamemodes
 * font, plus helpers that wrap a string in one solid color. The icons start white and are public
 * and non-final so that ColorControl's initialization can replace them.
 */
package dratetro.isa.dev.client.textures;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11719;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
public class Icons {

    public static final class_2960 VOIDTAGGER_GAMEMODES = class_2960.method_60655("minecraft", "voidtagger/gamemodes");

    private static final class_11719 fontDescription =
            new class_11719.class_11721(
                    class_2960.method_60655("minecraft", "voidtagger/gamemodes")
            );

    public static class_2561 MACE_ICON = class_2561.method_43470("\uF000")
            .method_10862(class_2583.field_24360.method_27704(Icons.fontDescription).method_36139(0xFFFFFF));

    public static class_2561 CRYSTAL_ICON = class_2561.method_43470("\uF001")
            .method_10862(class_2583.field_24360.method_27704(Icons.fontDescription).method_36139(0xFFFFFF));

    /**
     * Resolves the name through ColorControl.getColor, so unknown names give 0xAAAAAA and the
     * stored alpha byte is kept.
     */
    public static class_2561 colorText(String string, String color) {
        return class_2561.method_43470(string).method_10862(class_2583.field_24360.method_36139(ColorControl.getColor(color)));
    }

    public static class_2561 colorText(String string, int color) {
        return class_2561.method_43470(string).method_10862(class_2583.field_24360.method_36139(color));
    }
}
