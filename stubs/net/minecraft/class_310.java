// Stand-in for the game client: the one running instance and its player, null until a world is joined.
package net.minecraft;

import java.util.function.Consumer;

public final class class_310 {
    private static class_310 instance;

    public Player field_1724;

    /** The newest client is the running one. */
    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Stand-in for the player: each message is one chat line, in plain text. */
    public static final class Player {
        private final Consumer<String> chat;

        public Player(Consumer<String> chat) {
            this.chat = chat;
        }

        public void method_7353(class_2561 message, boolean unused) {
            this.chat.accept(message.toString());
        }
    }
}
