package net.minecraft;

/** Stand-in for Minecraft's living entity. */
public abstract class class_1309 {
}
