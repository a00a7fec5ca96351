/*
 * Checks the static colour table of ColorControl: updateColors loads names and hex strings from a
 * JSON object, and getColor, getColorMinecraftStandard and the icon texts printed by Texts.format
 * read it back.
 */
package dratetro.isa.dev.client.textures;

import com.google.gson.JsonParser;

import net.minecraft.Texts;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ColorControlTest {
    @Test
    void jsonColoursAreAddedAndBuiltInNamesKept() {
        ColorControl.updateColors(JsonParser.parseString("{\"custom\": \"#FF8800\", \"Mixed\": \"#123456\", \"high_1\": \"#000000\"}").getAsJsonObject());
        assertEquals(0xFF8800, ColorControl.getColor("CUSTOM"));
        // The standard form puts 0xFF above the colour, so 0xFF8800 becomes 0xFFFF8800.
        assertEquals(0xFFFF8800, ColorControl.getColorMinecraftStandard("custom"));
        // Look-ups lower-case the name, so a key written in capitals never matches
        assertEquals(0xAAAAAA, ColorControl.getColor("Mixed"));
        // A JSON entry does not replace a built-in name: high_1 stays 0xF5CE4D, not the given
        // #000000.
        assertEquals(0xF5CE4D, ColorControl.getColor("high_1"));
        assertEquals(0xBFCDD6, ColorControl.getColor("LT2"));
        assertEquals("[\\uF000|#F5CE4D|minecraft:voidtagger/gamemodes]", Texts.format(Icons.MACE_ICON));
    }

    @Test
    void unknownOrBrokenColoursAreGrey() {
        ColorControl.updateColors(JsonParser.parseString("{\"broken\": \"zz\", \"map\": {}}").getAsJsonObject());
        // Both an invalid hex string and an object value read back as grey 0xAAAAAA.
        assertEquals(0xAAAAAA, ColorControl.getColor("broken"));
        assertEquals(0xAAAAAA, ColorControl.getColor("map"));
        assertEquals(0xFFAAAAAA, ColorControl.getColorMinecraftStandard("no_such_colour"));
        assertEquals("[HT3|#AAAAAA]", Texts.format(Icons.colorText("HT3", "no_such_colour")));
        assertEquals("[LT1|#F5CE4D]", Texts.format(Icons.colorText("LT1", "low_1")));
    }
}
