package net.fabricmc.fabric.api.resource.v1.pack;

/** Stand-in for Fabric API's built-in pack activation type. */
public enum PackActivationType {
    ALWAYS_ENABLED
}
