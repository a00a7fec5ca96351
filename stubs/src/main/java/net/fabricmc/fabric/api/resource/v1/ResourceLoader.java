package net.fabricmc.fabric.api.resource.v1;

import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for Fabric API's resource loader: registers a mod's built-in pack, resourcepacks/PATH. */
public final class ResourceLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("ResourceLoader");

    // Answers whether the pack is in the mod
    public static boolean registerBuiltinPack(class_2960 id, ModContainer container, class_2561 displayName, PackActivationType activationType) {
        // Only checks and logs, looking through this class's loader and ignoring the container;
        // Fabric registers the pack from the mod's files.
        String folder = "resourcepacks/" + id.toString().substring(id.toString().indexOf(':') + 1);
        boolean found = ResourceLoader.class.getClassLoader().getResource(folder + "/pack.mcmeta") != null;
        if (found) {
            LOGGER.info("Registered built-in pack {} \"{}\" ({})", folder, displayName.getString(), activationType);
        } else {
            LOGGER.warn("No built-in pack at {}", folder);
        }
        return found;
    }
}
