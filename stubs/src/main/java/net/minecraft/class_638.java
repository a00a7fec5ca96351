package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's client world: its players, the own one included. */
public class class_638 {
    final List<class_742> players = new ArrayList<>();

    public List<class_742> method_18456() {
        return players;
    }
}
