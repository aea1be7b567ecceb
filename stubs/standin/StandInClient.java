// Stand-in for the game client and its mod loader: starts the mod's client entrypoints, joins a world,
// runs typed lines and ticks. Chat lines go to standard output when started from main.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

public final class StandInClient {
    private static final long TICK_NANOS = TimeUnit.SECONDS.toNanos(1) / 20;

    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final Consumer<String> chat;
    private final class_310 client;

    /** Creates the client with no player yet, then each class under entrypoints.client of fabric.mod.json, as the loader does. */
    public StandInClient(Path gameDir, Consumer<String> chat) throws Exception {
        this.chat = chat;
        ClientCommandRegistrationCallback.EVENT.clear();
        ClientTickEvents.END_CLIENT_TICK.clear();
        ClientSendMessageEvents.COMMAND.clear();
        new FabricLoader(gameDir);
        this.client = new class_310();

        try (Reader manifest = new InputStreamReader(StandInClient.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            for (JsonElement entrypoint : JsonParser.parseReader(manifest).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance()).onInitializeClient();
            }
        }
    }

    /** Registers the client commands with a new dispatcher and sets the player, whose chat lines go to chat. */
    public void joinWorld() {
        ClientCommandRegistrationCallback.EVENT.invoke(callback -> callback.register(this.dispatcher, null));
        this.client.field_1724 = new class_310.Player(this.chat);
    }

    /** A "/word ..." line naming a client command runs here; any other line goes to the server. */
    public void type(String line) {
        String command = line.startsWith("/") ? line.substring(1) : null;

        if (command != null && this.dispatcher.hasCommand(command.split(" ", 2)[0])) {
            try {
                this.dispatcher.execute(command);
            } catch (CommandSyntaxException exception) {
                this.chat.accept(exception.getMessage());
            }
            return;
        }

        this.chat.accept("(sent to the server: " + line + ")");

        if (command != null) {
            ClientSendMessageEvents.COMMAND.invoke(listener -> listener.onSendCommand(command));
        }
    }

    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoke(listener -> listener.onEndTick(this.client));
    }

    /** Game directory from the first argument, run/ by default; 20 ticks a second on the thread that runs typed lines. */
    public static void main(String[] args) throws Exception {
        StandInClient game = new StandInClient(Path.of(args.length > 0 ? args[0] : "run"), System.out::println);
        BlockingQueue<Optional<String>> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                in.lines().forEach(line -> typed.add(Optional.of(line)));
            } catch (Exception ignored) {
                // The input ends here either way.
            }
            typed.add(Optional.empty());
        });

        game.joinWorld();
        reader.setDaemon(true);
        reader.start();

        for (long nextTick = System.nanoTime(); ; ) {
            Optional<String> line = typed.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);

            if (line == null) {
                game.tick();
                nextTick += TICK_NANOS;
            } else if (line.isPresent()) {
                game.type(line.get());
            } else {
                return;
            }
        }
    }
}
