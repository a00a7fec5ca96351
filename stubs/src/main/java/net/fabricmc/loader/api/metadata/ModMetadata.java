package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** Stand-in for Fabric Loader's mod metadata, read from fabric.mod.json. */
public interface ModMetadata {
    Version getVersion();
}
