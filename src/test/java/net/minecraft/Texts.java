package net.minecraft;

/** Test helper: a text as the stand-in game prints it, each part with its colour and font. */
public final class Texts {
    public static String format(class_2561 text) {
        return class_310.format(text);
    }
}
