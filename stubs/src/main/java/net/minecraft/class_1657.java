package net.minecraft;

/** Stand-in for Minecraft's player entity: a name, the display name built from it, chat. */
public abstract class class_1657 extends class_1309 {
    private final String name;

    protected class_1657(String name) {
        this.name = name;
    }

    public String method_5820() {
        return name;
    }

    // Like the game, a new text on every call
    public class_2561 method_5476() {
        return class_2561.method_43470(name);
    }

    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println("chat: " + class_310.format(message));
    }
}
