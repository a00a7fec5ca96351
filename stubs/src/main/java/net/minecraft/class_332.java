package net.minecraft;

/** Stand-in for Minecraft's draw context: prints each text it draws with its place and colour. */
public class class_332 {
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        draw("centred " + centerX, y, text, color);
    }

    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        draw("text " + x, y, text, color);
    }

    // Like the game, a text whose colour has alpha 0 is not drawn
    private void draw(String place, int y, class_2561 text, int color) {
        if ((color >>> 24) != 0) {
            System.out.println(place + "," + y + " " + String.format("#%08X", color) + " " + class_310.format(text));
        }
    }
}
