package com.mojang.authlib;

import java.util.UUID;

/** Stand-in for authlib's game profile: a player's id and name, the name in a private field. */
public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }
}
