package net.fabricmc.fabric.api.networking.v1;

/** Stand-in for Fabric API's packet sender, handed to the join event. */
public interface PacketSender {
}
