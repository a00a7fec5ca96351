/*
 * Registers the client-side chat commands: a "void" command tree plus three aliases, "tiers",
 * "profile" and "tier", that look up a player. Each branch hands its work to static members of
 * VoidTaggerClient, which holds the flags, the config saving, the cache and the message output.
 * The toggle branches share one order of steps: flip a static flag, save the config, then echo the
 * new state. Every executes lambda returns 1, the success count Brigadier expects, including the
 * branches where nothing is done.
 */
package dratetro.isa.dev.client.command;

import com.mojang.brigadier.arguments.StringArgumentType;

import dratetro.isa.dev.client.VoidTaggerClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;

/**
 * The annotation limits this class to the client environment, since it uses only the client
 * command API.
 */
@Environment(EnvType.CLIENT)
public class CommandRegister {
    
    /**
     * Only adds a listener to the registration event. The command tree is built inside that
     * listener each time Fabric fires the event, so this should be called once during client
     * setup.
     */
    public static void registerCommands() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // The bare "/void" runs the same call as "/void toggle", so typing the root alone
            // toggles the mod.
            dispatcher.register(ClientCommandManager.literal("void")
                .executes(ctx -> {
                    VoidTaggerClient.toggleModCommand();
                    return 1;
                })
                .then(ClientCommandManager.literal("toggle")
                    .executes(ctx -> {
                        VoidTaggerClient.toggleModCommand();
                        return 1;
                    }))
                .then(ClientCommandManager.literal("toggleicons")
                    .executes(ctx -> {
                        // Reading and negating the static field in one step relies on commands
                        // running on the client thread. A concurrent writer could lose an update.
                        VoidTaggerClient.toggleIcons = !VoidTaggerClient.toggleIcons;
                        // Saving after the flip stores the new value. Swapping these two lines
                        // would persist the value from before the toggle.
                        VoidTaggerClient.saveConfig();
                        // The label and the value passed to method_54663 both follow the flag
                        // after the flip. If toggleIcons was false, the message reads "Icons: ON"
                        // and 0x00FF00 is passed.
                        VoidTaggerClient.sendMessage(net.minecraft.class_2561.method_43470("Icons: " + (VoidTaggerClient.toggleIcons ? "ON" : "OFF")).method_54663(VoidTaggerClient.toggleIcons ? 0x00FF00 : 0xFF0000));
                        return 1;
                    }))
                .then(ClientCommandManager.literal("toggletab")
                    .executes(ctx -> {
                        // Same flip, save and echo sequence as toggleicons, applied to toggleTab.
                        VoidTaggerClient.toggleTab = !VoidTaggerClient.toggleTab;
                        VoidTaggerClient.saveConfig();
                        VoidTaggerClient.sendMessage(net.minecraft.class_2561.method_43470("Tab: " + (VoidTaggerClient.toggleTab ? "ON" : "OFF")).method_54663(VoidTaggerClient.toggleTab ? 0x00FF00 : 0xFF0000));
                        return 1;
                    }))
                .then(ClientCommandManager.literal("toggleself")
                    .executes(ctx -> {
                        // Same sequence again for toggleOwnNametag. Only the label text differs.
                        VoidTaggerClient.toggleOwnNametag = !VoidTaggerClient.toggleOwnNametag;
                        VoidTaggerClient.saveConfig();
                        VoidTaggerClient.sendMessage(net.minecraft.class_2561.method_43470("Show own nametag: " + (VoidTaggerClient.toggleOwnNametag ? "ON" : "OFF")).method_54663(VoidTaggerClient.toggleOwnNametag ? 0x00FF00 : 0xFF0000));
                        return 1;
                    }))
                .then(ClientCommandManager.literal("displaymode")
                    .executes(ctx -> {
                        // Cycling and any feedback happen inside cycleDisplayMode, so this branch
                        // sends no message of its own.
                        VoidTaggerClient.cycleDisplayMode();
                        return 1;
                    }))
                .then(ClientCommandManager.literal("position")
                    .executes(ctx -> {
                        VoidTaggerClient.cyclePosition();
                        return 1;
                    }))
                .then(ClientCommandManager.literal("clear")
                    .executes(ctx -> {
                        // The confirmation is sent unconditionally after clearAllCache returns, so
                        // it prints even when there was nothing to clear.
                        VoidTaggerClient.clearAllCache();
                        VoidTaggerClient.sendMessage(net.minecraft.class_2561.method_43470("All cache cleared!").method_54663(0x00FF00));
                        return 1;
                    }))
                .then(ClientCommandManager.literal("check")
                    .executes(ctx -> {
                        // "check" and "refresh" call separate VoidTaggerClient methods; any
                        // difference in behaviour lies in those methods.
                        VoidTaggerClient.checkNearbyPlayers();
                        return 1;
                    }))
                .then(ClientCommandManager.literal("refresh")
                    .executes(ctx -> {
                        VoidTaggerClient.refreshNearbyPlayers();
                        return 1;
                    }))
                .then(ClientCommandManager.literal("help")
                    .executes(ctx -> {
                        // The help lines are hard-coded. A new literal added above needs a
                        // matching line here, or it will not appear in the list.
                        VoidTaggerClient.sendMessage(net.minecraft.class_2561.method_43470("=== VoidTagger Commands ===").method_54663(0x00FF00));
                        VoidTaggerClient.sendMessage(net.minecraft.class_2561.method_43470("/void toggle - Toggle mod on/off").method_54663(0xFFFFFF));
                        VoidTaggerClient.sendMessage(net.minecraft.class_2561.method_43470("/void toggleicons - Toggle icons on/off").method_54663(0xFFFFFF));
                        VoidTaggerClient.sendMessage(net.minecraft.class_2561.method_43470("/void toggletab - Toggle tablist on/off").method_54663(0xFFFFFF));
                        VoidTaggerClient.sendMessage(net.minecraft.class_2561.method_43470("/void toggleself - Toggle own nametag on/off").method_54663(0xFFFFFF));
                        VoidTaggerClient.sendMessage(net.minecraft.class_2561.method_43470("/void displaymode - Cycle display mode").method_54663(0xFFFFFF));
                        VoidTaggerClient.sendMessage(net.minecraft.class_2561.method_43470("/void position - Toggle position left/right").method_54663(0xFFFFFF));
                        VoidTaggerClient.sendMessage(net.minecraft.class_2561.method_43470("/void clear - Clear all cache").method_54663(0xFFFFFF));
                        VoidTaggerClient.sendMessage(net.minecraft.class_2561.method_43470("/void check - Check nearby players").method_54663(0xFFFFFF));
                        VoidTaggerClient.sendMessage(net.minecraft.class_2561.method_43470("/void refresh - Force refresh nearby").method_54663(0xFFFFFF));
                        VoidTaggerClient.sendMessage(net.minecraft.class_2561.method_43470("/void help - Show all commands").method_54663(0xFFFFFF));
                        return 1;
                    })));
            
            // With no argument, the lookup uses the name returned by method_5820 on field_1724.
            // With an argument, it uses the given name.
            dispatcher.register(ClientCommandManager.literal("tiers")
                .executes(ctx -> {
                    net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                    // When field_1724 is null, no profile is shown and no message is sent, yet the
                    // command still returns 1.
                    if (mc.field_1724 != null) {
                        String playerName = mc.field_1724.method_5820();
                        VoidTaggerClient.showProfile(playerName);
                    }
                    return 1;
                })
                .then(ClientCommandManager.argument("player", StringArgumentType.string())
                    .executes(ctx -> {
                        String playerName = StringArgumentType.getString(ctx, "player");
                        VoidTaggerClient.showProfile(playerName);
                        return 1;
                    })));
            
            // An exact copy of the "tiers" tree under a different literal. Changes to one alias
            // have to be repeated in the others.
            dispatcher.register(ClientCommandManager.literal("profile")
                .executes(ctx -> {
                    net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                    if (mc.field_1724 != null) {
                        String playerName = mc.field_1724.method_5820();
                        VoidTaggerClient.showProfile(playerName);
                    }
                    return 1;
                })
                .then(ClientCommandManager.argument("player", StringArgumentType.string())
                    .executes(ctx -> {
                        String playerName = StringArgumentType.getString(ctx, "player");
                        VoidTaggerClient.showProfile(playerName);
                        return 1;
                    })));
            
            // The third copy of the same tree. All three aliases end in showProfile with the same
            // name resolution.
            dispatcher.register(ClientCommandManager.literal("tier")
                .executes(ctx -> {
                    net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                    if (mc.field_1724 != null) {
                        String playerName = mc.field_1724.method_5820();
                        VoidTaggerClient.showProfile(playerName);
                    }
                    return 1;
                })
                .then(ClientCommandManager.argument("player", StringArgumentType.string())
                    .executes(ctx -> {
                        String playerName = StringArgumentType.getString(ctx, "player");
                        VoidTaggerClient.showProfile(playerName);
                        return 1;
                    })));
        });
    }
}
