package net.minecraft;

import java.util.Objects;

/** Stand-in for Minecraft's text style: a colour and a font, each unset or set. */
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null);

    final Integer color;
    final class_11719 font;

    private class_2583(Integer color, class_11719 font) {
        this.color = color;
        this.font = font;
    }

    public class_2583 method_27704(class_11719 font) {
        return new class_2583(color, font);
    }

    public class_2583 method_36139(int color) {
        return new class_2583(color & 0xFFFFFF, font);
    }

    // What is unset here is taken from the parent
    class_2583 withParent(class_2583 parent) {
        return new class_2583(color != null ? color : parent.color, font != null ? font : parent.font);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2583 style && Objects.equals(color, style.color) && Objects.equals(font, style.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, font);
    }
}
