package net.minecraft;

/** Stand-in for Minecraft's living entity renderer: whether an entity's label is drawn. */
public class class_922 {
    // The game draws no label over the own player
    protected boolean method_4055(class_1309 entity, double distance) {
        return entity != class_310.method_1551().field_1724;
    }
}
