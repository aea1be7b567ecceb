// Stand-in for Brigadier's command nodes: a literal word (no type) or a string argument, its children and what it runs.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

public final class ArgumentBuilder<S> {
    public final String name;
    public final List<ArgumentBuilder<S>> children = new ArrayList<>();
    public Command<S> command;
    private final StringArgumentType type;

    public ArgumentBuilder(String name, StringArgumentType type) {
        this.name = name;
        this.type = type;
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        this.children.add(child);
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    /** Matches this node at the start of text: its value and the text after it, or null. */
    public String[] parse(String text) throws CommandSyntaxException {
        if (this.type != null) {
            return this.type.parse(text);
        }

        String[] word = StringArgumentType.word().parse(text);
        return word != null && word[0].equals(this.name) ? word : null;
    }
}
