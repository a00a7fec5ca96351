package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Stand-in for Minecraft's tab list entry: a profile and the display name a server gives it. */
public class class_640 {
    private final GameProfile profile;
    class_2561 displayName;

    public class_640(GameProfile profile, boolean secureChatEnforced) {
        this.profile = profile;
    }

    public GameProfile method_2966() {
        return profile;
    }

    // Null unless the server set a display name
    public class_2561 method_2971() {
        return displayName;
    }
}
