/*
 * Integration tests that load the built plug-in jar into StandInProxy against a live MariaDB
 * database and drive it through console lines. start builds the plugin folder once per class,
 * compiles a dependent listener plug-in beside it, and drops the table so the plug-in's enable
 * creates it afresh. reset empties the table, takes every player offline and clears the console
 * log before each test, so tests share only the proxy and the connection. The test that stops the
 * proxy is ordered after all others, since no plug-in command or listener works once it has run.
 */
package com.valrolor.blacklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.spi.ToolProvider;

import net.md_5.bungee.api.CommandSender;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.StandInProxy;

/**
 * Runs the plug-in jar in the proxy stand-in against MariaDB (start-mariadb.sh), with stubs/config.json
 * and the same-address option on, and EventLogger from stubs/listener beside it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BlacklistIT {
    /**
     * The undashed UUID the tests expect the plug-in to store and report for Alice's account.
     */
    static final String ALICE = "94db228e5bef40ee97b126ab9a1ab129";
    static StandInProxy proxy;
    static Connection db;

    @BeforeAll
    static void start() throws Exception {
        // Makes <temp root>/plugins/Blacklist; StandInProxy is given the temp root and adds
        // plugins itself, and reads the Mojang URLs from config.json in this folder.
        Path plugins = Files.createDirectories(Files.createTempDirectory("proxy").resolve("plugins/Blacklist"));
        // Sets to true every option whose text reads "OfBlacklist": false with exactly one space;
        // any other spacing in stubs/config.json leaves the file unchanged and the option off.
        Files.writeString(plugins.resolve("config.json"), Files.readString(Path.of("stubs/config.json"))
                .replace("OfBlacklist\": false", "OfBlacklist\": true"));
        // Needs the packaged jar at target/Blacklist-1.0.jar relative to the working directory;
        // the copy goes into plugins beside the Blacklist folder.
        Path jar = Files.copy(Path.of("target/Blacklist-1.0.jar"), plugins.resolveSibling("Blacklist-1.0.jar"));
        Path listener = plugins.resolveSibling("listener");
        // Compiles EventLogger against the test classpath plus the plug-in jar, because it imports
        // PlayerBlacklistEvent from that jar.
        ToolProvider.findFirst("javac").get().run(System.out, System.err, "-cp", System.getProperty("java.class.path") + File.pathSeparator + jar,
                "-d", listener.toString(), "stubs/listener/EventLogger.java");
        // Packs those classes with stubs/listener/bungee.yml into plugins/EventLogger.jar, so
        // PluginManager loads it as a second plug-in.
        ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", plugins.resolveSibling("EventLogger.jar").toString(),
                "-C", listener.toString(), ".", "-C", "stubs/listener", "bungee.yml");
        db = DriverManager.getConnection("jdbc:mysql://localhost:3306/blacklist", "blacklist", "blacklist");
        // Dropped before the proxy starts, so enableMakesTableAndCommands sees only the table the
        // plug-in creates on enable.
        db.prepareStatement("DROP TABLE IF EXISTS Blacklist").execute();
        // Calling getParent twice climbs from plugins/Blacklist back to the temp root; the
        // constructor loads and enables both plug-ins and starts the profile service.
        proxy = new StandInProxy(plugins.getParent().getParent().toFile(), Path.of("stubs/accounts.txt"));
    }

    @BeforeEach
    void reset() throws Exception {
        // DELETE rather than DROP keeps the plug-in's table, which must already exist for this
        // statement to succeed.
        db.prepareStatement("DELETE FROM Blacklist").execute();
        // Each leave takes a player offline without a kick; the senders map keeps the entry, but
        // the next join replaces it, so a rejoining player's messages start empty.
        new ArrayList<>(proxy.getPlayers()).forEach(p -> proxy.console("leave " + p.getName()));
        proxy.consoleSender.messages.clear();
    }

    /**
     * Gives the messages of the latest Sender under that name; a name that never joined gets null
     * from the map, and this line then throws NullPointerException.
     */
    static List<String> got(String name) {
        return proxy.senders.get(name.toLowerCase()).messages;
    }

    /**
     * Returns the live console list, which keeps earlier lines until it is cleared; refusals
     * relies on this.
     */
    static List<String> console(String line) {
        proxy.console(line);
        return proxy.consoleSender.messages;
    }

    /**
     * Null when no row has that NAME; otherwise the first matching row's other six columns, with
     * SQL NULL read as Java null.
     */
    static Map<String, String> row(String name) throws Exception {
        PreparedStatement ps = db.prepareStatement("SELECT * FROM Blacklist WHERE NAME=?");
        ps.setString(1, name);
        ResultSet set = ps.executeQuery();
        if (!set.next()) {
            return null;
        }
        Map<String, String> row = new HashMap<>();
        for (String column : new String[]{"ID", "IP", "STAFF_ID", "STAFF_NAME", "REASON", "DATE"}) {
            row.put(column, set.getString(column));
        }
        return row;
    }

    static void insert(String id, String name, String ip) throws Exception {
        // Values go in column order ID, NAME, IP, STAFF_ID, STAFF_NAME, REASON, DATE; STAFF_ID is
        // the text null, as console blacklisting stores it, and DATE is in epoch milliseconds.
        PreparedStatement ps = db.prepareStatement("INSERT INTO Blacklist VALUES(?,?,?,'null','Trent','spam','1700000000000')");
        ps.setString(1, id);
        ps.setString(2, name);
        ps.setString(3, ip);
        ps.execute();
    }

    @Test
    void enableMakesTableAndCommands() throws Exception {
        // After reset the table exists and holds no rows.
        assertFalse(db.prepareStatement("SELECT * FROM Blacklist").executeQuery().next());
        for (String command : new String[]{"blacklist", "unblacklist", "checkblacklist", "blacklistlist"}) {
            assertTrue(proxy.getPluginManager().isExecutableCommand(command, proxy.getConsole()), command);
        }
    }

    @Test
    void blacklistStoresKicksAndAnnouncesWithEveryoneOnTheAddress() throws Exception {
        proxy.console("join Alice 10.1.0.1");
        proxy.console("join Carol 10.1.0.1");
        proxy.console("join Bob 10.1.0.2");
        // before bounds the stored DATE from below. Each event line reads "PlayerBlacklistEvent:
        // <staff> <staff id> <player> ...", so word 3 is the target: Alice, then Carol; Bob is on
        // another address and gets no event.
        long before = System.currentTimeMillis();
        // One event each: the target is not blacklisted again as one of those on its address.
        assertEquals(List.of("Alice", "Carol"), console("blacklist alice hacking").stream().map(s -> s.split(" ")[3]).toList());
        // Alice's row takes her ID from the profile lookup and her IP from her connection.
        Map<String, String> row = row("Alice");
        assertEquals(List.of(ALICE, "10.1.0.1", "null", "CONSOLE", "hacking"),
                List.of(row.get("ID"), row.get("IP"), row.get("STAFF_ID"), row.get("STAFF_NAME"), row.get("REASON")));
        // The stored time must fall between before and now, which ties it to this command's run.
        long date = Long.parseLong(row.get("DATE"));
        assertTrue(date >= before && date <= System.currentTimeMillis());
        // Carol shares Alice's address and gets a row of her own with that IP.
        assertEquals("10.1.0.1", row("Carol").get("IP"));
        // A disconnect is recorded as "disconnected:" followed by each line of the kick message.
        assertTrue(got("Alice").containsAll(List.of("disconnected:", "You are blacklisted from this network.", "Reason: hacking")));
        assertTrue(got("Carol").contains("Reason: hacking"));
        // Kicked players leave the online list once the console line ends, so only Bob remains.
        assertEquals(List.of("Bob"), proxy.getPlayers().stream().map(CommandSender::getName).toList());
        // Bob receives one announcement, for Alice; Carol's row brings none.
        assertEquals(List.of("Alice was blacklisted by CONSOLE: hacking"), got("Bob"));
    }

    @Test
    void silentBlacklistReachesOnlySilentNotifyHolders() throws Exception {
        proxy.console("join Trent 10.2.0.1 blacklist.silentnotify");
        proxy.console("join Bob 10.2.0.2");
        // The trailing -s makes the command silent, and the expected text keeps a space after
        // spam.
        console("blacklist Dave spam -s");
        assertEquals(List.of("[Silent]", "Dave was blacklisted by CONSOLE: spam "), got("Trent"));
        assertEquals(List.of(), got("Bob"));
        // Dave never joined, so no address is known and IP is SQL NULL.
        assertNull(row("Dave").get("IP"));
    }

    @Test
    void eventReachesDependingPlugin() {
        // Trent holds only blacklist.blacklist, which is enough to run the command as a player.
        proxy.console("join Trent 10.2.0.1 blacklist.blacklist");
        proxy.console("as Trent blacklist Alice cheating");
        // The event carries Trent's proxy UUID as staff and Alice's looked-up UUID, even though
        // Alice is offline.
        assertEquals(List.of("PlayerBlacklistEvent: Trent " + proxy.getPlayer("Trent").getUniqueId() + " Alice " + ALICE + " cheating"),
                proxy.consoleSender.messages);
    }

    @Test
    void unblacklistDeletesAndAnnounces() throws Exception {
        insert(ALICE, "Alice", null);
        proxy.console("join Bob 10.2.0.2");
        // Bob holds no permissions, yet he still receives the unblacklist announcement.
        console("unblacklist Alice appeal");
        assertNull(row("Alice"));
        assertEquals(List.of("Alice was unblacklisted by CONSOLE: appeal"), got("Bob"));
    }

    @Test
    void checkblacklistShowsEntryInNewYorkTime() throws Exception {
        insert(ALICE, "Alice", null);
        // 1700000000000 ms is 22:13:20 UTC; New York, five hours behind UTC on that day, shows
        // 17:13:20.
        assertEquals(List.of("Player: Alice (" + ALICE + ")", "Blacklisted by Trent on [11/14/2023 17:13:20]", "Reason: spam"),
                console("checkblacklist alice"));
    }

    @Test
    void blacklistlistJoinsNames() throws Exception {
        insert(ALICE, "Alice", null);
        insert("x", "Bob", null);
        assertEquals(List.of("Blacklisted: Alice, Bob"), console("blacklistlist"));
    }

    @Test
    void completionOffersOnlinePlayers() {
        proxy.console("join Alice 10.2.0.1");
        proxy.console("join Bob 10.2.0.2");
        for (String line : new String[]{"blacklist ", "unblacklist A"}) {
            List<String> completions = new ArrayList<>();
            // Passing a completions list makes dispatchCommand collect tab completions instead of
            // running the command.
            proxy.getPluginManager().dispatchCommand(proxy.getConsole(), line, completions);
            // Both lines expect every online player, so the typed prefix A does not narrow the
            // list.
            assertEquals(List.of("Alice", "Bob"), completions);
        }
    }

    @Test
    void loginOfBlacklistedAccountIsKicked() throws Exception {
        insert(ALICE, "Alice", null);
        proxy.console("join Alice 10.2.0.1");
        // Index 2 holds the staff and date line, which the next line checks by its prefix only.
        assertEquals(List.of("disconnected:", "You are blacklisted from this network.", "Reason: spam"), List.of(got("Alice").get(0), got("Alice").get(1), got("Alice").get(3)));
        assertTrue(got("Alice").get(2).startsWith("By: Trent on ["));
        // The kicked player is not online afterwards.
        assertNull(proxy.getPlayer("Alice"));
    }

    @Test
    void loginFromBlacklistedAddressWarnsStaff() throws Exception {
        insert("x", "Mallory", "10.3.0.1");
        proxy.console("join Trent 10.2.0.1 blacklist.notifyloginbadip");
        proxy.console("join Bob 10.2.0.2");
        proxy.console("join Eve 10.3.0.1");
        proxy.console("join Carol 10.3.0.1");
        proxy.console("join Mallory 10.3.0.1");
        proxy.console("join Mallory 10.3.0.1");
        // Each warning lists the accounts on that address, and Carol's now includes Eve, who
        // joined before her; Mallory joins twice but produces a single line.
        assertEquals(List.of("Eve is joining from a blacklisted IP.", "Accounts on it: Mallory",
                "Carol is joining from a blacklisted IP.", "Accounts on it: Eve, Mallory",
                "Mallory tried to join but is blacklisted."), got("Trent"));
        // Bob lacks blacklist.notifyloginbadip, so none of the warnings reach him.
        assertEquals(List.of(), got("Bob"));
    }

    @Test
    void refusals() throws Exception {
        proxy.console("join Bob 10.2.0.2");
        for (String command : new String[]{"blacklist Alice", "unblacklist Alice", "checkblacklist Alice", "blacklistlist"}) {
            proxy.console("as Bob " + command);
        }
        // Bob holds no permissions, so each of the four commands is refused.
        assertEquals(List.of("No Permission", "No Permission", "No Permission", "No Permission"), got("Bob"));
        // Run as the console, which holds every permission: missing or extra arguments, unknown
        // names, and a known name with no row.
        for (String line : new String[]{"blacklist", "unblacklist", "checkblacklist", "blacklistlist x",
                "blacklist Nobody", "unblacklist Nobody", "checkblacklist Nobody", "unblacklist Alice", "checkblacklist Alice"}) {
            console(line);
        }
        assertEquals(List.of("Usage: /blacklist <user>", "Usage: /unblacklist <user>", "Usage: /checkblacklist <user>", "Usage: /blacklistlist",
                "Could not find the target player", "Could not find the target player", "Could not find the target player",
                "Alice is not blacklisted.", "Alice is not blacklisted."), proxy.consoleSender.messages);
        // Without a reason, the row stores the default text.
        console("blacklist Alice");
        assertEquals("No reason given", row("Alice").get("REASON"));
        // Cleared so that the next assertion sees only the reply to the repeated command.
        proxy.consoleSender.messages.clear();
        assertEquals(List.of("Alice is already blacklisted."), console("blacklist Alice"));
    }

    /**
     * Ordered last because it stops the proxy, which every other test needs running.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void disableRemovesCommandsAndListeners() throws Exception {
        insert(ALICE, "Alice", null);
        proxy.stop();
        assertFalse(proxy.getPluginManager().isExecutableCommand("blacklist", proxy.getConsole()));
        // Alice has a row yet gets no kick, since stopping disabled the plug-in's login handling.
        proxy.console("join Alice 10.2.0.1");
        assertEquals(List.of(), got("Alice"));
    }
}
