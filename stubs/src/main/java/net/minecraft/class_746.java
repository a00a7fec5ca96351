package net.minecraft;

/** Stand-in for Minecraft's own player on the client. */
public class class_746 extends class_742 {
    public class_746(String name) {
        super(name);
    }
}
