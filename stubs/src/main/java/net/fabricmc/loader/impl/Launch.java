package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Stand-in for Fabric Loader's launcher: takes the mod (its jar, or a classes folder) as the game
 * takes it from mods/, applies the mixin configs its fabric.mod.json names, creates the game,
 * calls each client entrypoint's onInitializeClient and runs the game.
 * Usage: Launch MOD OWN_PLAYER [OTHER_PLAYER...]
 */
public final class Launch {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Launch MOD_JAR_OR_FOLDER OWN_PLAYER [OTHER_PLAYER...]");
            System.exit(2);
        }
        List<URL> urls = new ArrayList<>(List.of(Path.of(args[0]).toUri().toURL()));
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(Path.of(entry).toUri().toURL());
        }
        GameClassLoader loader = new GameClassLoader(urls.toArray(URL[]::new));
        MixinServiceStandIn.loader = loader;
        Thread.currentThread().setContextClassLoader(loader);

        MixinBootstrap.init();
        loader.transformer = MixinServiceStandIn.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();
        JsonObject mod;
        try (InputStreamReader reader = new InputStreamReader(loader.getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            // The environment field of an object entry is ignored here; Fabric Loader applies a
            // config only in the environment it names.
            Mixins.addConfiguration(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        // The game is created before any entrypoint runs; Fabric Loader runs client entrypoints
        // from within the game's constructor.
        Object client = loader.loadClass("net.minecraft.class_310").getConstructor().newInstance();
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            // Only plain class-name entries work here; Fabric also accepts objects naming a
            // language adapter.
            Object initializer = loader.loadClass(entrypoint.getAsString()).getConstructor().newInstance();
            initializer.getClass().getMethod("onInitializeClient").invoke(initializer);
        }
        client.getClass().getMethod("run", String[].class).invoke(client, (Object) Arrays.copyOfRange(args, 1, args.length));
        System.exit(0);
    }
}
