// Stand-in for Brigadier's dispatcher: holds the registered command trees and runs a whole typed line through them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = new ArgumentBuilder<>("", null);

    public void register(ArgumentBuilder<S> command) {
        this.root.then(command);
    }

    public boolean hasCommand(String name) {
        return this.root.children.stream().anyMatch(child -> child.name.equals(name));
    }

    /** Runs the command the whole line names (without its slash); a line that matches none runs nothing. */
    public int execute(String line) throws CommandSyntaxException {
        ArgumentBuilder<S> node = this.root;
        CommandContext<S> context = new CommandContext<>();
        String rest = line;

        while (!rest.isEmpty()) {
            String[] parsed = null;

            // The first child that parses wins, in registration order, whereas Brigadier tries
            // each relevant child, preferring a matching literal, and keeps the best parse.
            for (ArgumentBuilder<S> child : node.children) {
                parsed = child.parse(rest);

                if (parsed != null) {
                    node = child;
                    break;
                }
            }

            if (parsed == null) {
                throw new CommandSyntaxException("Unknown or incorrect argument at: " + rest);
            }

            context.put(node.name, parsed[0]);
            rest = parsed[1];

            if (!rest.isEmpty() && !rest.startsWith(" ")) {
                throw new CommandSyntaxException("Expected a space at: " + rest);
            }

            rest = rest.isEmpty() ? rest : rest.substring(1);
        }

        if (node.command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + line);
        }

        return node.command.run(context);
    }
}
