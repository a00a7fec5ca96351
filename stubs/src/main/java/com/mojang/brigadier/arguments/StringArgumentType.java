package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for Brigadier's string argument: one unquoted word, or a quoted string with \ escapes. */
public class StringArgumentType implements ArgumentType<String> {
    public static StringArgumentType string() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String word) throws CommandSyntaxException {
        if (word.matches("\"(\\\\.|[^\"\\\\])*\"")) {
            // Any backslash-escaped character is kept here; Brigadier allows escaping only the
            // quote and backslash.
            return word.substring(1, word.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        if (!word.matches("[0-9A-Za-z_.+-]+")) {
            throw new CommandSyntaxException("Invalid string: " + word);
        }
        return word;
    }
}
