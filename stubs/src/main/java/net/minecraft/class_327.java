package net.minecraft;

/** Stand-in for Minecraft's text renderer, handed to the draw calls. */
public class class_327 {
}
