/*
 * These tests drive the mod end to end: start writes any given reminders as a JSON array to the
 * save file before a StandInClient is built, so the mod loads them at startup. type and tick clear
 * the shared chat list, run lines or one tick, and return only the lines that call produced,
 * joined by newlines. Calling start again in the same test builds a new client on the same game
 * directory, so the save file carries over as it would across a game restart.
 */
package com.ellelio.chatreminders.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInClient;

/**
 * Each test starts the mod through the stand-in client on a fresh game directory, as the game's
 * loader does, types lines and ticks, and reads back the chat lines and the save file.
 */
final class ChatRemindersClientTest {
    /**
     * One minute in milliseconds, the unit of intervalMillis, nextDueAt and lastNotifiedAt in the
     * save file.
     */
    private static final long MINUTE = 60_000;
    private static final String TIME_ERROR = "[Reminder] Time must look like 10m, 1h30m, 2d, or 1w.";
    private static final String NOT_FOUND = "[Reminder] No client reminder found with that id.";

    /**
     * JUnit gives each test method a new empty directory, so no test sees another's save file.
     */
    @TempDir
    Path gameDir;

    private final List<String> chat = new ArrayList<>();
    private StandInClient client;

    /** Saves these reminders, starts the client and joins a world. */
    private void start(String... reminders) throws Exception {
        // With no reminders given, no file is written, which lets tests check that the mod alone
        // never created one.
        if (reminders.length > 0) {
            // The config folder does not exist yet in a fresh game directory.
            Files.createDirectories(saveFile().getParent());
            Files.writeString(saveFile(), "[" + String.join(",", reminders) + "]");
        }

        // Building the client runs the mod's entrypoints, which read the save file; joinWorld then
        // registers the commands and sets the player.
        this.client = new StandInClient(this.gameDir, this.chat::add);
        this.client.joinWorld();
    }

    /** A saved reminder #id with message "m<id>"; due and notified times are relative to now. */
    private static String reminder(int id, String command, long intervalMillis, long dueIn, long notifiedAgo) {
        // Times are absolute epoch milliseconds, so dueIn -1000 means it fell due one second
        // before the test started.
        long now = System.currentTimeMillis();

        // A null command is written as the JSON literal null, and notifiedAgo 0 writes
        // lastNotifiedAt 0; for example reminder(4, null, MINUTE, -1000, 0) gives intervalMillis
        // 60000 and nextDueAt now - 1000.
        return String.format("{\"id\":%d,\"message\":\"m%d\",\"command\":%s,\"intervalMillis\":%d,"
                        + "\"nextDueAt\":%d,\"lastNotifiedAt\":%d,\"enabled\":true}",
                id, id, command == null ? null : "\"" + command + "\"", intervalMillis, now + dueIn,
                notifiedAgo == 0 ? 0 : now - notifiedAgo);
    }

    private String type(String... lines) {
        this.chat.clear();

        for (String line : lines) {
            this.client.type(line);
        }

        return String.join("\n", this.chat);
    }

    private String tick() {
        this.chat.clear();
        this.client.tick();
        return String.join("\n", this.chat);
    }

    private Path saveFile() {
        return this.gameDir.resolve("config/chat-reminders-client.json");
    }

    private String saved() throws IOException {
        return Files.readString(saveFile());
    }

    /**
     * Reads one field of the first saved reminder as a long, so the file must hold a non-empty
     * array.
     */
    private long firstSaved(String field) throws IOException {
        return JsonParser.parseString(saved()).getAsJsonArray().get(0).getAsJsonObject().get(field).getAsLong();
    }

    @Test
    void startLoadsSavedRemindersAndRegistersCommandsAndTicks() throws Exception {
        start(reminder(4, null, MINUTE, -1000, 0));

        assertEquals("[Reminder] Your client reminders:\n[Reminder] #4 due now - m4", type("/creminder list"));
        assertEquals("[Reminder] Reminder #4  m4", tick());

        // A truncated save file is reported, not thrown, so the client still starts.
        start("{\"id\":1,\"message\":\"m");

        assertEquals("[Reminder] You do not have any client reminders yet.", type("/creminder list"));
    }

    @Test
    void addSavesAReminderAndRejectsABadTime() throws Exception {
        start();

        assertEquals("[Reminder] Reminder #1 set for 1h 30m from now.", type("/creminder add 1h30m Drink water"));
        // The mod writes the file with a space after each colon, which these exact substrings
        // depend on; 5400000 is 90 minutes.
        assertTrue(saved().contains("\"message\": \"Drink water\"") && saved().contains("\"intervalMillis\": 5400000"));
        // A number without a unit at the end is rejected and nothing is saved.
        assertEquals(TIME_ERROR, type("/creminder add 1h30 Stretch"));
        assertFalse(saved().contains("Stretch"));
    }

    @Test
    void addcmdSavesTheCommandNormalised() throws Exception {
        start();

        assertEquals("[Reminder] Reminder #1 will reset whenever you run /kit hourly10.",
                type("/creminder addcmd 1h \"/Kit   HOURLY10\" Claim kit"));
        // The command is stored lower-cased, with its slash dropped and runs of spaces squeezed to
        // one.
        assertTrue(saved().contains("\"command\": \"kit hourly10\""));
    }

    @Test
    void listShowsEachReminderByIdOrSaysThereAreNone() throws Exception {
        start();
        assertEquals("[Reminder] You do not have any client reminders yet.", type("/creminder list"));

        // The reminders are saved out of id order and the list still shows #1 first; 90 minutes 30
        // seconds away reads as 1h 30m.
        start(reminder(2, "kit", 60 * MINUTE, 90 * MINUTE + 30_000, 0), reminder(1, null, MINUTE, -1, 0));
        assertEquals("[Reminder] Your client reminders:\n[Reminder] #1 due now - m1\n[Reminder] #2 in 1h 30m - m2  /kit",
                type("/creminder list"));
    }

    @Test
    void doneRestartsTheTimer() throws Exception {
        start(reminder(1, null, 10 * MINUTE, -1000, 0));
        long before = System.currentTimeMillis();

        // An id that is not a number gets the same reply as an unknown id.
        assertEquals(NOT_FOUND, type("/creminder done one"));
        assertEquals("[Reminder] Reminder #1 restarted.", type("/creminder done 1"));
        // Restarting sets the next due time one whole interval after the moment done ran.
        assertTrue(firstSaved("nextDueAt") >= before + 10 * MINUTE);
    }

    @Test
    void removeDeletesFromListAndFile() throws Exception {
        start(reminder(1, null, MINUTE, MINUTE, 0), reminder(2, null, MINUTE, MINUTE, 0));

        assertEquals("[Reminder] Removed client reminder #1.", type("/creminder remove 1"));
        // The trailing comma keeps this from matching a larger id that begins with 1.
        assertFalse(saved().contains("\"id\": 1,"));
        assertFalse(type("/creminder list").contains("#1"));
        assertEquals(NOT_FOUND, type("/creminder remove 9"));
    }

    @Test
    void helpAndBareCommandShowTheCommandLines() throws Exception {
        start();
        String help = type("/creminder help");

        assertTrue(help.contains("[Reminder] /creminder addcmd <time> <command> <message>"));
        assertTrue(help.contains("[Reminder] /creminder remove <id>"));
        assertEquals(help, type("/creminder"));
    }

    @Test
    void sendingTheExactCommandRestartsItsReminder() throws Exception {
        start(reminder(1, "kit hourly10", 60 * MINUTE, -1000, 0));
        long before = System.currentTimeMillis();

        // /kit alone does not match the saved "kit hourly10", while the next line matches despite
        // its case and extra space.
        assertEquals("(sent to the server: /kit)", type("/kit"));
        assertEquals("(sent to the server: /KIT  Hourly10)\n[Reminder] Timer restarted for reminder #1.",
                type("/KIT  Hourly10"));
        assertTrue(firstSaved("nextDueAt") >= before + 60 * MINUTE);
    }

    @Test
    void dueRemindersShowOnlyOnceAPlayerIsSet() throws Exception {
        start(reminder(1, null, MINUTE, -1000, 0));
        String before = saved();
        // A client that has not joined a world has no player: the tick shows nothing and leaves
        // the file untouched.
        this.client = new StandInClient(this.gameDir, this.chat::add);

        assertEquals("", tick());
        assertEquals(before, saved());

        this.client.joinWorld();
        assertEquals("[Reminder] Reminder #1  m1", tick());
    }

    @Test
    void remindersSurviveARestart() throws Exception {
        start();
        type("/creminder addcmd 2d kit Claim");
        // start with no reminders leaves the earlier file in place for the new client to load.
        start();

        assertTrue(type("/creminder list").endsWith("- Claim  /kit"));
    }

    @Test
    void timeParsingAcceptsJoinedPartsInAnyCaseAndRejectsZeroGapsAndTooLarge() throws Exception {
        start();

        // Rejected in turn: a zero length, a gap between parts, a number too big for a long, and
        // two that fit in a long but whose millisecond totals do not.
        for (String time : List.of("0m", "1hx30m", "99999999999999999999m", "999999999999999m",
                "2635249153387078803w")) {
            assertEquals(TIME_ERROR, type("/creminder add " + time + " Stretch"), time);
        }
        assertFalse(Files.exists(saveFile()));

        type("/creminder add 1W2d3h4m5s Stretch");
        // 1w2d3h4m5s is 604800 + 172800 + 10800 + 240 + 5 = 788645 seconds, and the upper-case W
        // is accepted.
        assertEquals(788_645_000, firstSaved("intervalMillis"));
    }

    @Test
    void durationTextKeepsTheTwoLargestUnitsAndSecondsOnlyAlone() throws Exception {
        start();

        // 1w2d3h keeps only 1w 2d, and 1w3h shows 1w 3h, skipping the empty day unit; seconds show
        // for 45s but are dropped from 1m5s.
        assertEquals("[Reminder] Reminder #1 set for 1w 2d from now.", type("/creminder add 1w2d3h a"));
        assertEquals("[Reminder] Reminder #2 set for 1w 3h from now.", type("/creminder add 1w3h b"));
        assertEquals("[Reminder] Reminder #3 set for 45s from now.", type("/creminder add 45s c"));
        assertEquals("[Reminder] Reminder #4 set for 1m from now.", type("/creminder add 1m5s d"));
    }

    @Test
    void longMissedPlainReminderShowsOnceAndMovesOnByWholeIntervals() throws Exception {
        // Due 25 minutes ago with a 10 minute interval: one notice, then due moves on by whole
        // intervals past now: -15, -5, then +5 minutes, 30 minutes in all.
        start(reminder(1, null, 10 * MINUTE, -25 * MINUTE, 0));
        long due = firstSaved("nextDueAt");

        assertEquals("[Reminder] Reminder #1  m1", tick());
        assertEquals(due + 30 * MINUTE, firstSaved("nextDueAt"));
    }

    @Test
    void commandReminderRepeatsAfterFiveMinutesAndAtOnceAfterItsCommand() throws Exception {
        // #1 has interval 0, so typing /kit makes it due again at once and it shows although
        // notified a minute ago; #2, notified a minute ago and not run, stays quiet; #3, notified
        // over five minutes ago, shows again.
        start(reminder(1, "kit", 0, -1000, MINUTE), reminder(2, "vote", MINUTE, -1000, MINUTE),
                reminder(3, "home", MINUTE, -1000, 5 * MINUTE + 1000));
        type("/kit");

        assertEquals("[Reminder] Reminder #1  m1  Run /kit to restart this timer.\n"
                + "[Reminder] Reminder #3  m3  Run /home to restart this timer.", tick());
    }

    @Test
    void removedHighestIdIsGivenOutAgain() throws Exception {
        start();
        type("/creminder add 1m a", "/creminder add 1m b", "/creminder remove 2");

        // After #2 is removed, #1 is the highest id left, so the next reminder is #2 again.
        assertEquals("[Reminder] Reminder #2 set for 1m from now.", type("/creminder add 1m c"));
    }

    @Test
    void dispatcherErrorsRunNothing() throws Exception {
        start();

        assertEquals("Unknown or incorrect argument at: bogus", type("/creminder bogus"));
        assertEquals("Unknown or incomplete command: creminder add 10m", type("/creminder add 10m"));
        assertFalse(Files.exists(saveFile()));
    }
}
