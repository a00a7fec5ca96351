package net.minecraft;

/** Stand-in for Minecraft's client play network handler, handed to the join event. */
public class class_634 {
}
