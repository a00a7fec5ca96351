package net.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.SynchronousQueue;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;

/**
 * Stand-in for Minecraft's client, the game itself, which the loader stand-in starts. It joins a
 * world with the players named on the command line (the first is the own player), gets a tab
 * list from the stand-in server, and ticks 20 times a second on one client thread. Each tick it
 * takes at most one line typed on standard input: a /command, nametags, tab, screen, click LABEL;
 * wait MS and quit (or the end of input) are read as they come.
 */
public class class_310 {
    private static final int WIDTH = 480;
    private static final int HEIGHT = 270;
    private static class_310 instance;

    public class_638 field_1687;
    public class_746 field_1724;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final SynchronousQueue<String> input = new SynchronousQueue<>();
    private final List<class_640> tabList = new ArrayList<>();
    private final class_922 playerRenderer = new class_922();
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private class_437 screen;
    private Thread thread;
    private volatile boolean running = true;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    // Like the game, a task from the client thread runs at once, others on the next tick
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void method_1507(class_437 screen) {
        // Unlike the game, the screen being replaced is not told it is closed.
        this.screen = screen;
        if (screen != null) {
            // A fixed size of 480 by 270, where the game uses the window's scaled size.
            screen.field_22789 = WIDTH;
            screen.field_22790 = HEIGHT;
            screen.field_22793 = new class_327();
            screen.buttons.clear();
            screen.method_25426();
        }
        System.out.println("screen: " + (screen != null ? screen.title.getString() : "none"));
    }

    public void run(String[] playerNames) throws InterruptedException {
        thread = Thread.currentThread();
        field_1687 = new class_638();
        field_1724 = new class_746(playerNames[0]);
        field_1687.players.add(field_1724);
        for (int i = 1; i < playerNames.length; i++) {
            field_1687.players.add(new class_742(playerNames[i]));
        }
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_634(), new PacketSender() { }, this);
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() { });
        // The server's tab list gives each entry a display name, as servers with custom tab lists do
        for (class_742 player : field_1687.method_18456()) {
            String name = player.method_5820();
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            class_640 entry = new class_640(new GameProfile(id, name), false);
            entry.displayName = class_2561.method_43470(name);
            tabList.add(entry);
        }
        Thread reader = new Thread(this::readInput, "Input");
        reader.setDaemon(true);
        reader.start();
        System.out.println("joined the world as " + playerNames[0]);

        while (running) {
            long start = System.nanoTime();
            String line = input.poll();
            if (line != null) {
                handle(line.trim());
            }
            for (Runnable task; (task = tasks.poll()) != null; ) {
                task.run();
            }
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
            Thread.sleep(Math.max(1, 50 - (System.nanoTime() - start) / 1_000_000));
        }
    }

    private void readInput() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null && !line.trim().equals("quit"); ) {
                if (line.startsWith("wait ")) {
                    Thread.sleep(Long.parseLong(line.substring(5).trim()));
                } else {
                    input.put(line);
                }
            }
        } catch (Exception e) {
            System.out.println("input ended: " + e);
        }
        running = false;
    }

    private void handle(String line) {
        String argument = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        if (line.startsWith("/")) {
            try {
                // Every slash line goes to this client dispatcher; with Fabric in the game, a
                // command the client has not registered goes on to the server instead of failing
                // here.
                dispatcher.execute(line.substring(1), new FabricClientCommandSource() { });
            } catch (CommandSyntaxException e) {
                field_1724.method_7353(class_2561.method_43470("Unknown or incomplete command, see below for error").method_54663(0xFF5555), false);
                // The whole line, slash included, comes before the marker, where the game shows at
                // most ten characters up to the error's position.
                field_1724.method_7353(class_2561.method_43470(line + "<--[HERE]").method_54663(0xFF5555), false);
            }
        } else if (line.equals("nametags")) {
            for (class_742 player : field_1687.method_18456()) {
                System.out.println("label " + player.method_5820() + ": "
                        + (playerRenderer.method_4055(player, 16.0) ? format(player.method_5476()) : "(not shown)"));
            }
        } else if (line.equals("tab")) {
            tabList.forEach(entry -> System.out.println("tab: " + format(entry.method_2971())));
        } else if (line.equals("screen")) {
            if (screen == null) {
                System.out.println("no screen");
            } else {
                screen.method_25394(new class_332(), 0, 0, 0f);
            }
        } else if (line.startsWith("click ") && screen != null) {
            screen.buttons.stream().filter(button -> button.message.getString().equals(argument)).findFirst()
                    .ifPresentOrElse(button -> button.onPress.onPress(button), () -> System.out.println("no button " + argument));
        } else if (!line.isEmpty()) {
            System.out.println("unknown input: " + line);
        }
    }

    /** A text as printed: each part's string, as [string|#RRGGBB|font] where it has a colour or font. */
    static String format(class_2561 text) {
        if (text == null) {
            return "(none)";
        }
        StringBuilder out = new StringBuilder();
        format((class_5250) text, class_2583.field_24360, out);
        return out.toString();
    }

    private static void format(class_5250 text, class_2583 parentStyle, StringBuilder out) {
        class_2583 style = text.style.withParent(parentStyle);
        if (!text.content.isEmpty()) {
            StringBuilder string = new StringBuilder();
            // Characters beyond ASCII, such as the icon glyphs, print as \\uXXXX
            text.content.chars().forEach(c -> string.append(c < 0x7F ? String.valueOf((char) c) : String.format("\\u%04X", c)));
            if (style.color == null && style.font == null) {
                out.append(string);
            } else {
                out.append('[').append(string);
                if (style.color != null) {
                    out.append(String.format("|#%06X", style.color));
                }
                if (style.font instanceof class_11719.class_11721 font) {
                    out.append('|').append(font.id());
                }
                out.append(']');
            }
        }
        text.siblings.forEach(sibling -> format((class_5250) sibling, style, out));
    }
}
