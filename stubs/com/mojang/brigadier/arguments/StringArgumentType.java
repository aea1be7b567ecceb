// Stand-in for Brigadier's string arguments: one word, one word or a quoted text, or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType {
    private enum Kind { WORD, STRING, GREEDY }

    private final Kind kind;

    private StringArgumentType(Kind kind) {
        this.kind = kind;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(Kind.WORD);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(Kind.STRING);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(Kind.GREEDY);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name);
    }

    /** Reads this argument from the start of text: its value and the text after it, or null when none is there. */
    public String[] parse(String text) throws CommandSyntaxException {
        if (this.kind == Kind.GREEDY) {
            return new String[] {text, ""};
        }

        if (this.kind == Kind.STRING && text.startsWith("\"")) {
            StringBuilder value = new StringBuilder();

            for (int i = 1; i < text.length(); i++) {
                char c = text.charAt(i);

                if (c == '"') {
                    return new String[] {value.toString(), text.substring(i + 1)};
                }

                // A backslash takes the next character as it is, so \" and \\ stay in the text.
                if (c == '\\' && i + 1 < text.length()) {
                    c = text.charAt(++i);
                }

                value.append(c);
            }

            throw new CommandSyntaxException("Unclosed quoted string: " + text);
        }

        String word = text.split(" ", 2)[0];
        return word.isEmpty() ? null : new String[] {word, text.substring(word.length())};
    }
}
