// Stand-in for Brigadier's command context: the argument values parsed from one typed line.
package com.mojang.brigadier.context;

import java.util.HashMap;
import java.util.Map;

public final class CommandContext<S> {
    private final Map<String, String> arguments = new HashMap<>();

    public void put(String name, String value) {
        this.arguments.put(name, value);
    }

    public String getArgument(String name) {
        return this.arguments.get(name);
    }
}
