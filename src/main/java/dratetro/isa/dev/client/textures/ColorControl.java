/*
 * Keeps a name-to-RGB color map that is filled with built-in entries when the class loads and can
 * be rebuilt from a JSON object. Lookups lowercase the requested name and fall back to
 * DEFAULT_COLOR. Filling the defaults also replaces the two Icons components with versions tinted
 * by high_1 and high_2.
 */
package dratetro.isa.dev.client.textures;

import com.google.gson.JsonObject;

import java.util.HashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11719;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
public class ColorControl {

    private static final HashMap<String, Integer> colors = new HashMap<>();

    /**
     * Returned for unknown names and stored for JSON values that fail to parse.
     */
    private static final int DEFAULT_COLOR = 0xAAAAAA;
    private static final int STATIC_SEPARATOR = 0xAAAAAA;

    /**
     * Each high/low pair holds the same value, so the high and low variants of a tier look
     * identical.
     */
    private static final int HIGH_TIER_1 = 0xF5CE4D;
    private static final int LOW_TIER_1 = 0xF5CE4D;

    private static final int HIGH_TIER_2 = 0xBFCDD6;
    private static final int LOW_TIER_2 = 0xBFCDD6;

    private static final int HIGH_TIER_3 = 0xB06453;
    private static final int LOW_TIER_3 = 0xB06453;

    private static final int HIGH_TIER_4 = 0xA0323D;
    private static final int LOW_TIER_4 = 0xA0323D;

    private static final int HIGH_TIER_5 = 0xBCBBC1;
    private static final int LOW_TIER_5 = 0xBCBBC1;

    private static final int GREEN = 0x00DD00;
    private static final int RED = 0xDD0000;
    private static final int YELLOW = 0xFFFF00;
    private static final int WHITE = 0xFFFFFF;

    static {
        // Runs on first use of the class; assigning Icons fields makes Icons initialize first, so
        // its white icons are built and then overwritten here.
        initializeDefaultColors();
    }

    private static void initializeDefaultColors() {
        colors.put("static_separator", STATIC_SEPARATOR);
        colors.put("green", GREEN);
        colors.put("red", RED);
        colors.put("yellow", YELLOW);
        colors.put("white", WHITE);
        colors.put("default", DEFAULT_COLOR);
        colors.put("ht1", HIGH_TIER_1);
        colors.put("lt1", LOW_TIER_1);
        colors.put("ht2", HIGH_TIER_2);
        colors.put("lt2", LOW_TIER_2);
        colors.put("ht3", HIGH_TIER_3);
        colors.put("lt3", LOW_TIER_3);
        colors.put("ht4", HIGH_TIER_4);
        colors.put("lt4", LOW_TIER_4);
        colors.put("ht5", HIGH_TIER_5);
        colors.put("lt5", LOW_TIER_5);
        colors.put("high_1", HIGH_TIER_1);
        colors.put("low_1", LOW_TIER_1);
        colors.put("high_2", HIGH_TIER_2);
        colors.put("low_2", LOW_TIER_2);
        colors.put("high_3", HIGH_TIER_3);
        colors.put("low_3", LOW_TIER_3);
        colors.put("high_4", HIGH_TIER_4);
        colors.put("low_4", LOW_TIER_4);
        colors.put("high_5", HIGH_TIER_5);
        colors.put("low_5", LOW_TIER_5);

        // The single character is drawn in the voidtagger/gamemodes font, colored with the high_1
        // entry just put in the map.
        Icons.MACE_ICON = class_2561.method_43470("\uF000")
                .method_10862(class_2583.field_24360.method_27704(
                        new class_11719.class_11721(class_2960.method_60655("minecraft", "voidtagger/gamemodes"))
                ).method_36139(colors.get("high_1")));

        Icons.CRYSTAL_ICON = class_2561.method_43470("\uF001")
                .method_10862(class_2583.field_24360.method_27704(
                        new class_11719.class_11721(class_2960.method_60655("minecraft", "voidtagger/gamemodes"))
                ).method_36139(colors.get("high_2")));
    }

    public static void updateColors(JsonObject jsonObject) {
        // Clearing first drops earlier JSON keys; the defaults are re-added afterwards, so a JSON
        // value for a built-in name is overwritten. For example,
        // {"ht1":"#FF0000","accent":"#123456"} leaves ht1 at 0xF5CE4D and accent at 0x123456.
        colors.clear();
        for (String key : jsonObject.keySet()) {
            try {
                // The "#" is stripped and the rest is parsed as unsigned base 16, so eight-digit
                // values such as "FF123456" fit in an int. Any exception, including from
                // non-string or non-hex values, stores DEFAULT_COLOR instead.
                String colorHex = jsonObject.get(key).getAsString().replace("#", "");
                colors.put(key, Integer.parseUnsignedInt(colorHex, 16));
            } catch (Exception e) {
                colors.put(key, DEFAULT_COLOR);
            }
        }
        initializeDefaultColors();
    }

    public static int getColor(String colorName) {
        // Only the query is lowercased, so a JSON key with capital letters is stored but can never
        // be matched. The value is returned as stored, so six-digit colors carry a zero alpha
        // byte.
        return colors.getOrDefault(colorName.toLowerCase(), DEFAULT_COLOR);
    }

    // Same color with the alpha channel forced to fully opaque.
    public static int getColorMinecraftStandard(String colorName) {
        // For example, 0xF5CE4D becomes 0xFFF5CE4D, and a stored 0x80123456 becomes 0xFF123456.
        return 0xFF000000 | (colors.getOrDefault(colorName.toLowerCase(), DEFAULT_COLOR) & 0xFFFFFF);
    }
}
