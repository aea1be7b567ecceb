/*
 * Keeps a list of timed chat reminders, stores it as pretty-printed JSON in the Fabric config
 * directory, and exposes it through client commands under /creminder. onInitializeClient sets the
 * save path, loads the list, registers the commands and a hook on commands the player sends, then
 * starts a per-tick check. Adding, finishing, removing, a matching sent command and a fired
 * notification each end with save, which rewrites the whole file. Plain reminders fire once per
 * interval and reschedule themselves. Command reminders stay due and repeat every five minutes
 * until the player runs the matching command, which restarts the timer.
 */
package com.ellelio.chatreminders.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;

public final class ChatRemindersClient implements ClientModInitializer {
    /**
     * Matches one count-and-unit pair such as "90m" or "2D"; parseDuration chains these matches
     * and checks that they cover the whole input.
     */
    private static final Pattern TIME_PART = Pattern.compile("(\\d+)(w|d|h|m|s)", Pattern.CASE_INSENSITIVE);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The TypeToken keeps the List<Reminder> element type, so Gson builds Reminder objects when
     * reading instead of untyped maps.
     */
    private static final Type REMINDER_LIST_TYPE = new TypeToken<List<Reminder>>() {
    }.getType();
    /**
     * How often a due command reminder is repeated in chat until its command is run.
     */
    private static final long COMMAND_REPEAT_MILLIS = Duration.ofMinutes(5).toMillis();

    /**
     * The only store of reminders; save serializes it whole, and it stays in insertion or load
     * order, since listing sorts a stream rather than the list.
     */
    private final List<Reminder> reminders = new ArrayList<>();
    /**
     * Wall-clock millis of the last checkDue; it starts at 0, so the first tick with field_1724
     * set checks at once.
     */
    private long lastCheckAt;
    /**
     * Null until onInitializeClient sets it; load and save return early while it is null.
     */
    private Path saveFile;

    @Override
    public void onInitializeClient() {
        // The path must be set before load, or load returns at once and leaves the list empty;
        // loading before registration lets commands and ticks see the saved reminders.
        this.saveFile = FabricLoader.getInstance().getConfigDir().resolve("chat-reminders-client.json");
        load();
        registerCommands();
        registerCommandResetHook();
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
    }

    private void registerCommands() {
        // "time" is a single word, so a duration such as 1h30m has no spaces; "message" is greedy
        // and takes the rest of the line, which is why it is always the last argument.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommandManager.literal("creminder")
                        .then(ClientCommandManager.literal("add")
                                .then(ClientCommandManager.argument("time", StringArgumentType.word())
                                        .then(ClientCommandManager.argument("message", StringArgumentType.greedyString())
                                                .executes(context -> {
                                                    // A null command makes a plain, self-rescheduling
                                                    // reminder.
                                                    addReminder(
                                                            StringArgumentType.getString(context, "time"),
                                                            StringArgumentType.getString(context, "message"),
                                                            null
                                                    );
                                                    return 1;
                                                }))))
                        .then(ClientCommandManager.literal("addcmd")
                                .then(ClientCommandManager.argument("time", StringArgumentType.word())
                                        .then(ClientCommandManager.argument("command", StringArgumentType.string())
                                                .then(ClientCommandManager.argument("message", StringArgumentType.greedyString())
                                                        .executes(context -> {
                                                            addReminder(
                                                                    StringArgumentType.getString(context, "time"),
                                                                    StringArgumentType.getString(context, "message"),
                                                                    normalizeCommand(StringArgumentType.getString(context, "command"))
                                                            );
                                                            return 1;
                                                        })))))
                        .then(ClientCommandManager.literal("list")
                                .executes(context -> {
                                    listReminders();
                                    return 1;
                                }))
                        .then(ClientCommandManager.literal("done")
                                .then(ClientCommandManager.argument("id", StringArgumentType.word())
                                        .executes(context -> {
                                            resetReminder(StringArgumentType.getString(context, "id"));
                                            return 1;
                                        })))
                        .then(ClientCommandManager.literal("remove")
                                .then(ClientCommandManager.argument("id", StringArgumentType.word())
                                        .executes(context -> {
                                            removeReminder(StringArgumentType.getString(context, "id"));
                                            return 1;
                                        })))
                        .then(ClientCommandManager.literal("help")
                                .executes(context -> {
                                    sendHelp();
                                    return 1;
                                }))
                        .executes(context -> {
                            sendHelp();
                            return 1;
                        })
        ));
    }

    private void registerCommandResetHook() {
        // Every sent command is normalized and compared with each enabled command reminder, so
        // "/Kit  Hourly10" matches a stored "kit hourly10". Several reminders may share a command;
        // each one found is restarted and reported, and the list is saved once after the loop.
        ClientSendMessageEvents.COMMAND.register(command -> {
            String executedCommand = normalizeCommand(command);
            boolean changed = false;

            for (Reminder reminder : reminders) {
                if (reminder.command != null && reminder.enabled && executedCommand.equals(reminder.command)) {
                    reminder.nextDueAt = System.currentTimeMillis() + reminder.intervalMillis;
                    // Clearing lastNotifiedAt lets the next due notification appear immediately
                    // instead of waiting out the five-minute repeat.
                    reminder.lastNotifiedAt = 0;
                    changed = true;
                    sendSuccess("Timer restarted for reminder #" + reminder.id + ".");
                }
            }

            if (changed) {
                save();
            }
        });
    }

    private void tick(class_310 client) {
        // No checks run while field_1724 is null, so reminders that fall due then are handled on
        // the first check after it is set.
        if (client.field_1724 == null) {
            return;
        }

        long now = System.currentTimeMillis();

        // Ticks come far more often than once a second; this wall-clock throttle limits checkDue
        // to at most one run per 1000 ms.
        if (now - lastCheckAt < 1000) {
            return;
        }

        lastCheckAt = now;
        checkDue(now);
    }

    private void addReminder(String timeText, String message, String command) {
        // A null result covers every malformed or zero duration, so nothing is stored for bad
        // input.
        Duration duration = parseDuration(timeText);

        if (duration == null) {
            sendError("Time must look like 10m, 1h30m, 2d, or 1w.");
            return;
        }

        Reminder reminder = new Reminder();
        // Ids are the current maximum plus one, so removing the highest id lets it be reused: with
        // 1, 2 and 3, removing 3 makes the next id 3 again.
        reminder.id = nextId();
        reminder.message = message;
        reminder.intervalMillis = duration.toMillis();
        // The first notification comes one full interval after creation; lastNotifiedAt keeps its
        // default 0.
        reminder.nextDueAt = System.currentTimeMillis() + duration.toMillis();
        reminder.command = command;
        reminder.enabled = true;

        reminders.add(reminder);
        save();

        if (command == null) {
            sendSuccess("Reminder #" + reminder.id + " set for " + formatDuration(duration.toMillis()) + " from now.");
            return;
        }

        sendSuccess("Reminder #" + reminder.id + " will reset whenever you run /" + command + ".");
    }

    /**
     * Prints the reminders ordered by id with the time left; all lines share one captured "now".
     */
    private void listReminders() {
        if (reminders.isEmpty()) {
            sendInfo("You do not have any client reminders yet.");
            return;
        }

        sendHeader("Your client reminders:");

        long now = System.currentTimeMillis();

        reminders.stream()
                .sorted(Comparator.comparingInt(reminder -> reminder.id))
                .forEach(reminder -> {
                    // Overdue reminders read "due now"; otherwise 5,400,000 ms remaining prints
                    // "in 1h 30m".
                    String due = reminder.nextDueAt <= now
                            ? "due now"
                            : "in " + formatDuration(reminder.nextDueAt - now);

                    sendReminderLine(reminder, due);
                });
    }

    /**
     * Restarts the interval from now whether or not the reminder is due, and it also works on a
     * disabled reminder.
     */
    private void resetReminder(String idText) {
        Reminder reminder = findReminder(idText);

        if (reminder == null) {
            sendError("No client reminder found with that id.");
            return;
        }

        reminder.nextDueAt = System.currentTimeMillis() + reminder.intervalMillis;
        // Zero makes a command reminder notify at once the next time it falls due.
        reminder.lastNotifiedAt = 0;
        save();
        sendSuccess("Reminder #" + reminder.id + " restarted.");
    }

    /**
     * Ids of the remaining reminders are not renumbered, so later done and remove calls keep using
     * the ids shown by list.
     */
    private void removeReminder(String idText) {
        Reminder reminder = findReminder(idText);

        if (reminder == null) {
            sendError("No client reminder found with that id.");
            return;
        }

        reminders.remove(reminder);
        save();
        sendSuccess("Removed client reminder #" + reminder.id + ".");
    }

    private void checkDue(long now) {
        boolean changed = false;

        for (Reminder reminder : reminders) {
            // Disabled reminders never fire; addReminder sets enabled to true, and loaded entries
            // keep whatever value the file holds.
            if (!reminder.enabled || reminder.nextDueAt > now) {
                continue;
            }

            // Command reminders stay due and repeat until the command is run
            if (reminder.command != null) {
                // A new or restarted command reminder has lastNotifiedAt 0, so the difference is
                // large and it notifies on its first due check; nextDueAt is never advanced here,
                // so it stays due.
                if (now - reminder.lastNotifiedAt >= COMMAND_REPEAT_MILLIS) {
                    sendReminder(reminder);
                    reminder.lastNotifiedAt = now;
                    changed = true;
                }
                continue;
            }

            sendReminder(reminder);

            // Steps forward by whole intervals until the due time is in the future, so missed
            // periods give one message, not a burst: with a 10-minute interval due at minute 0 and
            // now at minute 35, nextDueAt moves to 10, 20, 30, then 40. The loop relies on
            // intervalMillis being positive, as parseDuration ensures for added reminders.
            do {
                reminder.nextDueAt += reminder.intervalMillis;
            } while (reminder.nextDueAt <= now);

            reminder.lastNotifiedAt = now;
            changed = true;
        }

        // Saving here keeps nextDueAt and lastNotifiedAt across restarts, so a reminder that
        // already fired does not fire again on the next launch.
        if (changed) {
            save();
        }
    }

    private void sendReminder(Reminder reminder) {
        class_5250 message = prefix()
                .method_10852(class_2561.method_43470("Reminder ").method_27692(class_124.field_1065))
                .method_10852(class_2561.method_43470("#" + reminder.id).method_27695(class_124.field_1054, class_124.field_1067))
                .method_10852(class_2561.method_43470("  " + reminder.message).method_27692(class_124.field_1075));

        if (reminder.command != null) {
            // The restart hint is appended to message in place, since the returned value is not
            // kept.
            message.method_10852(class_2561.method_43470("  Run /" + reminder.command + " to restart this timer.").method_27692(class_124.field_1080));
        }

        send(message);
    }

    private void sendHelp() {
        sendHeader("Client reminder commands:");
        sendCommand("/creminder add <time> <message>");
        sendCommand("/creminder addcmd <time> <command> <message>");
        sendInfo("Use quotes for commands with arguments: /creminder addcmd 1h \"kit hourly10\" Claim kit");
        sendCommand("/creminder list");
        sendCommand("/creminder done <id>");
        sendCommand("/creminder remove <id>");
    }

    private void load() {
        // Clearing first makes a repeated call replace the list rather than append to it.
        reminders.clear();

        if (saveFile == null || !Files.exists(saveFile)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(saveFile)) {
            List<Reminder> loaded = GSON.fromJson(reader, REMINDER_LIST_TYPE);

            // Gson returns null for an empty file, which leaves the list empty.
            if (loaded != null) {
                reminders.addAll(loaded);
            }
        } catch (IOException | JsonParseException exception) {
            // A malformed file is reported like an unreadable one, so the client still starts.
            // Like every message, this appears only when client.field_1724 is non-null.
            sendError("Could not load client reminders: " + exception.getMessage());
        }
    }

    private void save() {
        if (saveFile == null) {
            return;
        }

        try {
            // Creates the config directory if it is missing; Files.newBufferedWriter then
            // truncates any existing file, so the written JSON is the complete current list.
            Files.createDirectories(saveFile.getParent());

            try (Writer writer = Files.newBufferedWriter(saveFile)) {
                GSON.toJson(reminders, REMINDER_LIST_TYPE, writer);
            }
        } catch (IOException exception) {
            // On failure the in-memory list is kept as it is and only the error is shown.
            sendError("Could not save client reminders: " + exception.getMessage());
        }
    }

    private Reminder findReminder(String idText) {
        // Non-numeric or out-of-range text becomes -1, which matches no id that nextId assigns,
        // since those start at 1.
        int id = parseInt(idText, -1);

        return reminders.stream()
                .filter(reminder -> reminder.id == id)
                .findFirst()
                .orElse(null);
    }

    private int nextId() {
        // An empty list gives 0 + 1, so the first id is 1.
        return reminders.stream()
                .mapToInt(reminder -> reminder.id)
                .max()
                .orElse(0) + 1;
    }

    private Duration parseDuration(String input) {
        // Lower-casing and dropping spaces means "1H 30M" parses like "1h30m".
        String compact = input.toLowerCase(Locale.ROOT).replace(" ", "");
        Matcher matcher = TIME_PART.matcher(compact);
        long seconds = 0;
        int consumed = 0;

        // Parts must follow each other with nothing in between
        while (matcher.find()) {
            // A gap means unmatched text before or between parts: in "1hx30m" the second match
            // starts at 3 while consumed is 2, so the input is rejected. Units may repeat or come
            // in any order, so "30m1h" also gives 5400 seconds.
            if (matcher.start() != consumed) {
                return null;
            }

            // A digit run too long for a long, or a count or sum too large for Duration, is a bad
            // time like any other.
            try {
                long amount = Long.parseLong(matcher.group(1));

                // Each part becomes seconds and is added with addExact; the Duration factories and
                // multiplyExact throw ArithmeticException on overflow, which the catch turns into
                // null.
                seconds = Math.addExact(seconds, switch (matcher.group(2).toLowerCase(Locale.ROOT)) {
                    case "s" -> amount;
                    case "m" -> Duration.ofMinutes(amount).toSeconds();
                    case "h" -> Duration.ofHours(amount).toSeconds();
                    case "d" -> Duration.ofDays(amount).toSeconds();
                    case "w" -> Duration.ofDays(Math.multiplyExact(amount, 7)).toSeconds();
                    default -> 0;
                });
            } catch (NumberFormatException | ArithmeticException exception) {
                return null;
            }
            // Trailing junk such as "10mx" leaves consumed short of the length, which the final
            // check rejects.
            consumed = matcher.end();
        }

        // Empty input, "0m" and "0s" all sum to zero seconds and are rejected. "1h30m" gives 5400
        // seconds. Intervals are kept in milliseconds, so the total must fit a long in those too.
        return consumed == compact.length() && seconds > 0 && seconds <= Long.MAX_VALUE / 1000
                ? Duration.ofSeconds(seconds)
                : null;
    }

    /**
     * Turns millis into at most the two largest non-zero units among weeks, days, hours and
     * minutes, with seconds shown only when nothing larger is present. For 90,061,000 ms, 90,061 s
     * splits into 1d 1h 1m 1s and prints "1d 1h"; 500 ms rounds up to "1s".
     */
    private String formatDuration(long millis) {
        // Whole seconds rounded down, but never below 1, so a sub-second remainder still prints
        // "1s" rather than an empty string.
        long seconds = Math.max(1, millis / 1000);
        long weeks = seconds / (7 * 24 * 60 * 60);
        seconds %= 7 * 24 * 60 * 60;
        long days = seconds / (24 * 60 * 60);
        seconds %= 24 * 60 * 60;
        long hours = seconds / (60 * 60);
        seconds %= 60 * 60;
        long minutes = seconds / 60;
        seconds %= 60;
        List<String> parts = new ArrayList<>();

        addPart(parts, weeks, "w");
        addPart(parts, days, "d");
        addPart(parts, hours, "h");
        addPart(parts, minutes, "m");

        if (parts.isEmpty()) {
            addPart(parts, seconds, "s");
        }

        return String.join(" ", parts);
    }

    private void addPart(List<String> parts, long value, String suffix) {
        // The cap of two parts can join non-adjacent units, so 1 week and 3 hours prints "1w 3h".
        if (value > 0 && parts.size() < 2) {
            parts.add(value + suffix);
        }
    }

    private String normalizeCommand(String command) {
        // Trims, drops one leading slash, collapses whitespace runs to one space and lower-cases,
        // so "/Kit   Hourly10 " becomes "kit hourly10".
        String normalized = command.trim();

        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }

        return normalized.replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    private int parseInt(String text, int fallback) {
        try {
            // Empty text and values outside the int range also throw NumberFormatException and
            // give the fallback.
            return Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Each helper in this group appends its text, in its own style, to a fresh prefix and passes
     * the result to send.
     */
    private void sendHeader(String message) {
        send(prefix().method_10852(class_2561.method_43470(message).method_27695(class_124.field_1065, class_124.field_1067)));
    }

    private void sendSuccess(String message) {
        send(prefix().method_10852(class_2561.method_43470(message).method_27692(class_124.field_1060)));
    }

    private void sendError(String message) {
        send(prefix().method_10852(class_2561.method_43470(message).method_27692(class_124.field_1061)));
    }

    private void sendInfo(String message) {
        send(prefix().method_10852(class_2561.method_43470(message).method_27692(class_124.field_1080)));
    }

    private void sendCommand(String command) {
        send(prefix().method_10852(class_2561.method_43470(command).method_27692(class_124.field_1075)));
    }

    private void sendReminderLine(Reminder reminder, String due) {
        class_5250 message = prefix()
                .method_10852(class_2561.method_43470("#" + reminder.id).method_27695(class_124.field_1054, class_124.field_1067))
                .method_10852(class_2561.method_43470(" " + due).method_27692(
                        reminder.nextDueAt <= System.currentTimeMillis() ? class_124.field_1061 : class_124.field_1060
                ))
                .method_10852(class_2561.method_43470(" - ").method_27692(class_124.field_1063))
                .method_10852(class_2561.method_43470(reminder.message).method_27692(class_124.field_1075));

        if (reminder.command != null) {
            message.method_10852(class_2561.method_43470("  /" + reminder.command).method_27692(class_124.field_1080));
        }

        send(message);
    }

    /**
     * A new prefix is built for each call because messages are assembled by appending to the
     * returned object, so a shared one would gather pieces from earlier messages.
     */
    private class_5250 prefix() {
        return class_2561.method_43470("[Reminder] ").method_27695(class_124.field_1062, class_124.field_1067);
    }

    private void send(class_2561 message) {
        // The client is looked up on each call, and messages are dropped while field_1724 is null,
        // including load errors raised during initialization.
        class_310 client = class_310.method_1551();

        if (client.field_1724 != null) {
            client.field_1724.method_7353(message, false);
        }
    }

    /**
     * Gson stores these fields by name, so renaming one changes the saved format. The times are
     * epoch millis, lastNotifiedAt 0 means no notification since the reminder was added or
     * restarted, and command is null for plain reminders.
     */
    private static final class Reminder {
        private int id;
        private String message;
        private long intervalMillis;
        private long nextDueAt;
        private String command;
        private boolean enabled;
        private long lastNotifiedAt;
    }
}
