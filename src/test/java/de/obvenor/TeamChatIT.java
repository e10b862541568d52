/*
 * Tests the TeamChat plug-in end to end by typing console lines into one BungeeCord instance and
 * comparing what gets printed. start() builds that instance once and loads the jar. Each test
 * types join lines and /tc or /teamchat lines through type(), which returns only the lines printed
 * during those calls. to() then keeps the lines addressed to one receiver. The single output
 * buffer only grows, so each read begins at a byte offset taken just before typing. Output printed
 * later by scheduled tasks is read with printedSince().
 */
package de.obvenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives the plug-in jar from target/ as the proxy does: players join and leave, players and the console type
 * commands, and each test reads what was printed to whom. One proxy for all tests, each with its own players.
 */
class TeamChatIT {

    /**
     * Never cleared, so every test reads from an offset into it, and printedSince(0) still sees
     * the start-up log whatever order the tests run in.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static BungeeCord proxy;

    @BeforeAll
    static void start() throws Exception {
        // Autoflush and UTF-8 matter because the replies hold characters such as » and ➟, which
        // printedSince decodes back from the bytes as UTF-8.
        proxy = new BungeeCord(new PrintStream(printed, true, "UTF-8"));
        proxy.load(new File("target"));
    }

    @AfterEach
    void everyoneLeaves() {
        // The list is copied first because each leave line removes the player from the map behind
        // getPlayers(), and iterating that live view while removing from it would fail.
        for (ProxiedPlayer player : new ArrayList<>(proxy.getPlayers())) {
            proxy.type("leave " + player.getName());
        }
    }

    /** Types the console lines and returns the lines printed meanwhile. */
    private static List<String> type(String... lines) {
        // The offset is a byte count taken between whole println calls, so decoding from it never
        // starts inside a multi-byte character.
        int from = printed.size();
        for (String line : lines) {
            proxy.type(line);
        }
        return printedSince(from);
    }

    private static List<String> printedSince(int from) {
        // \R splits on any line break. If nothing was printed, the text is empty and split gives
        // one empty string, so the result is [""] rather than an empty list.
        return Arrays.asList(new String(printed.toByteArray(), from, printed.size() - from, StandardCharsets.UTF_8).split("\\R"));
    }

    /** What the receiver got, without the "[receiver] " in front. */
    private static List<String> to(String receiver, List<String> lines) {
        // The closing bracket keeps names apart: "[Jan] " does not match a line for Jana.
        String head = "[" + receiver + "] ";
        return lines.stream().filter(line -> line.startsWith(head)).map(line -> line.substring(head.length())).collect(Collectors.toList());
    }

    @Test
    void loadingRegistersTheCommands() {
        assertTrue(printedSince(0).contains("INFO: [TeamChat] Das Plugin wurde erfolgreich gestartet."));
        // The keys of getCommands() are the registered command names, aliases included, which is
        // why both tc and teamchat are expected.
        List<String> commands = proxy.getPluginManager().getCommands().stream().map(command -> command.getKey()).collect(Collectors.toList());
        assertTrue(commands.containsAll(Arrays.asList("tc", "teamchat")), commands.toString());
    }

    @Test
    void tcAloneShowsTheHelp() {
        List<String> lines = type("join Hugo lobby server.teamchat", "Hugo /tc");
        assertEquals(Arrays.asList("-------------------------", "[TeamChat] » /tc info", "[TeamChat] » /tc login", "[TeamChat] » /tc logout",
                "[TeamChat] » /tc toggle", "[TeamChat] » /tc <Nachricht>", "-------------------------"), to("Hugo", lines));
    }

    @Test
    void loginTellsTheLoggedInMembers() {
        // Lisa logs in first, so she is already on the logged-in list when Lars's login is
        // announced.
        type("join Lisa lobby server.teamchat", "join Lars lobby server.teamchat", "Lisa /tc login");
        List<String> lines = type("Lars /tc login");
        assertEquals(Arrays.asList("[TeamChat] Du hast dich erfolgreich eingeloggt.", "[TeamChat] Lars hat sich eingeloggt."), to("Lars", lines));
        assertEquals(Arrays.asList("[TeamChat] Lars hat sich eingeloggt."), to("Lisa", lines));
        lines = type("Lars /tc login");
        assertEquals(Arrays.asList("[TeamChat] Du bist bereits eingeloggt."), to("Lars", lines));
        // A repeated login notifies no one else, so Lisa receives nothing the second time.
        assertEquals(Arrays.asList(), to("Lisa", lines));
    }

    @Test
    void logoutTellsTheLoggedInMembers() {
        type("join Olga lobby server.teamchat", "join Otto lobby server.teamchat", "Olga /tc login", "Otto /tc login");
        List<String> lines = type("Olga /tc logout");
        assertEquals(Arrays.asList("[TeamChat] Du hast dich erfolgreich ausgeloggt."), to("Olga", lines));
        assertEquals(Arrays.asList("[TeamChat] Olga hat sich ausgeloggt."), to("Otto", lines));
        assertEquals(Arrays.asList("[TeamChat] Du bist bereits ausgeloggt."), to("Olga", type("Olga /tc logout")));
    }

    @Test
    void toggleTakesThePlayerOffBothLists() {
        type("join Tina lobby server.teamchat", "join Tom lobby server.teamchat", "Tina /tc login", "Tom /tc login");
        List<String> lines = type("Tina /tc toggle");
        assertEquals(Arrays.asList("[TeamChat] Du bist aus der TeamChat Liste entfernt und bekommst keine Nachrichten mehr!"), to("Tina", lines));
        assertEquals(Arrays.asList("[TeamChat] Tina hat sich ausgeloggt."), to("Tom", lines));
        // After toggle, sending a message is refused as if Tina were logged out.
        assertEquals(Arrays.asList("[TeamChat] Du bist nicht eingeloggt."), to("Tina", type("Tina /tc hallo")));
        assertEquals(Arrays.asList("[TeamChat] Du bist bereits aus der TeamChat-Liste entfernt."), to("Tina", type("Tina /tc toggle")));
    }

    @Test
    void messagesReachTheLoggedInMembersOnly() {
        // Max is on another server and still gets the message. Moritz is online with the
        // permission but never logs in, so he gets nothing.
        type("join Mia lobby server.teamchat", "join Max survival server.teamchat", "join Moritz lobby server.teamchat", "Mia /tc login", "Max /tc login");
        for (String message : new String[]{"hallo", "hallo zusammen"}) {
            List<String> lines = type("Mia /tc " + message);
            assertEquals(Arrays.asList("[TeamChat] Mia ➟ " + message), to("Mia", lines));
            assertEquals(Arrays.asList("[TeamChat] Mia ➟ " + message), to("Max", lines));
            assertEquals(Arrays.asList(), to("Moritz", lines));
        }
        assertEquals(Arrays.asList("[TeamChat] Du bist nicht eingeloggt."), to("Moritz", type("Moritz /tc hallo zusammen")));
    }

    @Test
    void infoListsTheOnlineMembers() {
        // Kai leaves, so the count is 2. Jan is still listed after logging out, with the status
        // Ausgeloggt.
        type("join Ida lobby server.teamchat", "join Jan survival server.teamchat", "join Kai lobby server.teamchat",
                "Ida /tc login", "Jan /tc login", "Jan /tc logout", "Kai /tc login", "leave Kai");
        assertEquals(Arrays.asList("-----------------------------------------------------", "[TeamChat] Online Teammitglieder: 2", " ",
                "[TeamChat] Ida → Status: Eingeloggt, Server: lobby [click: /teamchat lobby]",
                "[TeamChat] Jan → Status: Ausgeloggt, Server: survival [click: /teamchat survival]",
                "-----------------------------------------------------"), to("Ida", type("Ida /tc info")));
    }

    @Test
    void teamchatMovesThePlayerToTheServer() {
        // Pia joins survival only so that the server exists: the proxy creates a server entry when
        // someone joins it.
        type("join Pia survival", "join Paul lobby server.teamchat");
        assertEquals(Arrays.asList("Paul -> survival"), type("Paul /teamchat survival"));
        // An unknown server prints nothing at all, which printedSince returns as [""].
        assertEquals(Arrays.asList(""), type("Paul /teamchat nirgendwo"));
        assertEquals("survival", proxy.getPlayer("Paul").getServer().getInfo().getName());
    }

    @Test
    void joinShowsTheStatusOneSecondLater() throws Exception {
        // The first round leaves Jana logged in and Jonas logged out. Both then leave, so the
        // rejoin below shows whether their state was kept.
        type("join Jana lobby server.teamchat", "join Jonas lobby server.teamchat", "Jana /tc login", "Jonas /tc login", "Jonas /tc logout",
                "leave Jana", "leave Jonas");
        // The offset is taken before the joins, so the later read covers both the immediate lines
        // and the delayed ones.
        int from = printed.size();
        List<String> now = type("join Jana lobby server.teamchat teamchat.joinmessage", "join Jonas lobby teamchat.*",
                "join Julia lobby teamchat.joinmessage", "join ExampleDev lobby");
        assertEquals(Arrays.asList("[TeamChat] Dieser Server benutzt dein Teamchat-Plugin :) ➟ Version: 1.0"), to("ExampleDev", now));
        assertEquals(Arrays.asList(), to("Jana", now));
        // 1500 ms waits past the one-second delay with some margin. The delayed messages come from
        // the scheduler's thread, not from type().
        Thread.sleep(1500);
        List<String> later = printedSince(from);
        assertEquals(Arrays.asList("[TeamChat] Du bist im TeamChat eingeloggt! [Ausloggen] [click: /tc logout]"), to("Jana", later));
        assertEquals(Arrays.asList("[TeamChat] Du bist aus dem TeamChat ausgeloggt! [Einloggen] [click: /tc login]"), to("Jonas", later));
        assertEquals(Arrays.asList("[TeamChat] Du bist aus dem Teamchat entfernt worden! [Einloggen] [click: /tc login]"), to("Julia", later));
        // One line means ExampleDev got only the immediate line and nothing delayed.
        assertEquals(1, to("ExampleDev", later).size());
    }

    @Test
    void commandsNeedAPlayerWithTheRights() {
        // Rosa joins only so that lobby exists. "tc" and "teamchat lobby" do not start with a
        // player name and "/", so they run as console commands.
        List<String> lines = type("join Rosa lobby", "join Rudi survival", "Rudi /tc", "Rudi /teamchat lobby", "tc", "teamchat lobby");
        assertEquals(Arrays.asList("[TeamChat] Dazu hast du keine Rechte!", "[TeamChat] Dazu hast du keine Rechte!"), to("Rudi", lines));
        assertEquals(Arrays.asList("[TeamChat] Nur für Spieler!", "[TeamChat] Nur für Spieler!"), to("CONSOLE", lines));
        assertEquals("survival", proxy.getPlayer("Rudi").getServer().getInfo().getName());
        lines = type("join Rita survival teamchat.*", "Rita /tc", "Rita /teamchat lobby");
        // 7 is the help block (two rule lines and five entries). The connect line "Rita -> lobby"
        // has no "[Rita] " prefix, so it is checked separately on the raw lines.
        assertEquals(7, to("Rita", lines).size());
        assertTrue(lines.contains("Rita -> lobby"));
    }
}
