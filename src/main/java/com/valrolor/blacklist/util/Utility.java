/*
 * Static helpers for the blacklist. They cover one MySQL connection with lookups, inserts and
 * deletes on a single table, HTTP lookups that turn a player name into a profile id and back, and
 * chat helpers for colour codes and broadcasts. init must run first: it reads the database
 * settings, opens the connection and creates the table, and every query method uses that static
 * connection. Lookup, insert and delete methods catch SQLException, print it, and return null,
 * false or whatever list they had built. Broadcasts run as async scheduler tasks, so the methods
 * return before any message is sent.
 */
package com.valrolor.blacklist.util;

import com.valrolor.blacklist.Blacklist;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Utility {


    static String username;
    static String password;
    static String address;
    static String database;
    static String port;
    /**
     * The table name is joined into every SQL string as text rather than bound as a parameter.
     */
    static String tableName = "Blacklist";

    /**
     * Shared by every query method. It is set only by connect(), so it is null until a connection
     * succeeds.
     */
    static Connection connection;

    /**
     * Turns '&' codes into the proxy's colour codes, so "&cNo Permission" becomes red text.
     */
    public static String c(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }


    /**
     * Returns null for the two console names, for a 403 response, or on an IO or JSON parse
     * failure. Otherwise it joins the body lines into one string, parses it as a JSON object and
     * returns its id field as a string.
     */
    public static String getUUIDFromIGN(String ign) {
        if (ign.equals("@console") || ign.equals("console")) {
            return null;
        }
        try {
            StringBuilder result = new StringBuilder();
            // The name is appended directly to the configured base URL.
            URL url = new URL(Configuration.getString("mojang.profilesUrl") + ign);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Only a 403 status is handled here; the body is read for any other status.
            if (conn.getResponseCode() == 403) {
                return null;
            }
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }
            }
            JSONObject obj = (JSONObject) new JSONParser().parse(result.toString());

            return obj.get("id").toString();
        } catch (ParseException | IOException exception) {
            return null;
        }
    }

    /**
     * Mirrors getUUIDFromIGN: it appends the id to the configured session URL and returns the JSON
     * name field, or null on a 403 response or a failure.
     */
    public static String getIGNfromUUID(String id) {
        try {
            StringBuilder result = new StringBuilder();
            URL url = new URL(Configuration.getString("mojang.sessionUrl") + id);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() == 403) {
                return null;
            }
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }
            }
            JSONObject obj = (JSONObject) new JSONParser().parse(result.toString());

            return obj.get("name").toString();
        } catch (ParseException | IOException exception) {
            return null;
        }
    }


    /**
     * Loads the five connection settings, then runs connect before makeTable, because makeTable
     * needs the open connection. A failure in either logs a warning and calls the plugin's
     * onDisable.
     */
    public static void init() {
        username = Configuration.getString("database.username");
        password = Configuration.getString("database.password");
        address = Configuration.getString("database.address");
        database = Configuration.getString("database.database");
        port = Configuration.getString("database.port");

        try {
            connect();
            makeTable();
        } catch (SQLException e) {
            ProxyServer.getInstance().getLogger().warning("MySQL for Blacklist did not connect properly. Disabling...");
            Blacklist.get().onDisable();
        }
    }
    /**
     * Joins the words from startPos onward with single spaces. For example, ["bob","being","rude"]
     * with startPos 1 gives "being rude". A null array or startPos equal to the length gives
     * DEFAULT_REASON. A startPos past the end gives an empty string.
     */
    public static String remainingArgFormatter(String[] message, int startPos) {
        StringBuilder sb = new StringBuilder();
        if (message == null || message.length == startPos) {
            sb.append(Conf.DEFAULT_REASON);
            return sb.toString();
        }

        for (int i = startPos; i < message.length; i++) {
            sb.append(message[i]);
            // Adds a space only between words, so there is no trailing space.
            if (message.length - 1 > i) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }


    public static void connect() throws SQLException {
        try {
            final String url = "jdbc:mysql://" + address + ":" + port + "/" + database;
            System.out.println(url);
            connection = DriverManager.getConnection(url, username, password);
            System.out.println("Connected to the [$$] database successfully!".replace("$$", database));
        } catch (SQLException e) {
            e.printStackTrace();
            // The exception is rethrown after printing so that init can log the warning and
            // disable the plugin.
            throw e;
        }
    }

    public static void makeTable() throws SQLException {
        // Seven VARCHAR(100) columns with ID as the primary key. IF NOT EXISTS keeps existing rows
        // when init runs again. putBlacklist inserts by position, so its parameter order must
        // match this column order.
        String query = "CREATE TABLE IF NOT EXISTS "+tableName+" (`ID` VARCHAR(100),`NAME` VARCHAR(100),`IP` VARCHAR(100),`STAFF_ID` VARCHAR(100),`STAFF_NAME` VARCHAR(100),`REASON` VARCHAR(100),`DATE` VARCHAR(100),PRIMARY KEY (ID));";
        connection.prepareStatement(query).execute();
    }

    /**
     * Returns null when no row matches or on an SQLException. Because ID is the primary key, the
     * loop fills at most one entry.
     */
    public static BlacklistEntry getBlacklist(String id) {
        BlacklistEntry blacklistEntry = null;
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM " + tableName + " WHERE ID=?")) {
            ps.setString(1, id);
            ResultSet set = ps.executeQuery();
            while (set.next()) {
                blacklistEntry = new BlacklistEntry();
                blacklistEntry.setId(set.getString("ID"));
                blacklistEntry.setName(set.getString("NAME"));
                blacklistEntry.setIp(set.getString("IP"));
                blacklistEntry.setStaff_id(set.getString("STAFF_ID"));
                blacklistEntry.setStaff_name(set.getString("STAFF_NAME"));
                blacklistEntry.setReason(set.getString("REASON"));
                blacklistEntry.setDate(set.getString("DATE"));
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return blacklistEntry;
    }

    public static List<String> getBlacklistedNames() {
        List<String> ret = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM " + tableName)) {
            ResultSet set = ps.executeQuery();
            while (set.next()) {
                // Each stored name is wrapped in red (&c) and reset to grey (&7) for display.
                ret.add("&c" + set.getString("name") + "&7");
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return ret;
    }

    /**
     * NAME is not a key, so if several rows share a name, the entry built from the last row read
     * is returned. The result is null when no row matches.
     */
    public static BlacklistEntry getBlacklistByName(String name) {
        BlacklistEntry blacklistEntry = null;
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM " + tableName + " WHERE NAME=?")) {
            ps.setString(1, name);
            ResultSet set = ps.executeQuery();
            while (set.next()) {
                blacklistEntry = new BlacklistEntry();
                blacklistEntry.setId(set.getString("ID"));
                blacklistEntry.setName(set.getString("NAME"));
                blacklistEntry.setIp(set.getString("IP"));
                blacklistEntry.setStaff_id(set.getString("STAFF_ID"));
                blacklistEntry.setStaff_name(set.getString("STAFF_NAME"));
                blacklistEntry.setReason(set.getString("REASON"));
                blacklistEntry.setDate(set.getString("DATE"));
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return blacklistEntry;
    }

    /**
     * Converts epoch milliseconds to New York local time with no zero-padding. For example, 0
     * becomes 1969-12-31 19:00:00 there and prints as "[12/31/1969 19:0:0]".
     */
    public static String formatDate(Long instant) {
        ZonedDateTime time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(instant), ZoneId.of("America/New_York"));
        String Month = time.getMonth().getValue() + "";
        String Day = time.getDayOfMonth() + "";
        String Year = time.getYear() + "";
        String Hour = time.getHour() + "";
        String Minute = time.getMinute() + "";
        String Second = time.getSecond() + "";
        return "[" + Month + "/" + Day + "/" + Year + " " + Hour + ":" + Minute + ":" + Second + "]";
    }

    public static void putBlacklist(BlacklistEntry blacklistEntry) {
        // The positional values fill ID, NAME, IP, STAFF_ID, STAFF_NAME, REASON and DATE in that
        // order. Reusing an existing ID breaks the primary key, so the SQLException is printed and
        // no row is added.
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO " + tableName + " VALUES(?,?,?,?,?,?,?)")) {
            ps.setString(1, blacklistEntry.getId());
            ps.setString(2, blacklistEntry.getName());
            ps.setString(3, blacklistEntry.getIp());
            ps.setString(4, blacklistEntry.getStaff_id());
            ps.setString(5, blacklistEntry.getStaff_name());
            ps.setString(6, blacklistEntry.getReason());
            ps.setString(7, blacklistEntry.getDate());
            ps.execute();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }


    /**
     * Only the entry's ID is read, and at most one row is deleted.
     */
    public static void removeBlacklist(BlacklistEntry blacklistEntry) {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM " + tableName + " WHERE ID=?")) {
            ps.setString(1, blacklistEntry.getId());
            ps.execute();

        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    /**
     * Deletes every row stored with this IP, whatever its ID or name.
     */
    public static void removeBlacklistByIP(String ipAddress) {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM " + tableName + " WHERE IP=?")) {
            ps.setString(1, ipAddress);
            ps.execute();

        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    /**
     * Returns true when at least one row has this IP. An SQLException returns false.
     */
    public static boolean isIpBlacklisted(String IPAddress) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM " + tableName + " WHERE IP=?")) {
            ps.setString(1, IPAddress);
            ResultSet resultSet = ps.executeQuery();

            if (!resultSet.next()) {
                return false;
            }

        } catch (SQLException throwables) {
            throwables.printStackTrace();
            return false;
        }
        return true;
    }

    public static List<String> getUsersFromIP(String IPAddress) {
        List<String> ret = new ArrayList<>();
        // Online players whose host name equals the given string are listed first in green. Stored
        // names for that IP follow in red, so a player who is both online and stored there appears
        // twice.
        ProxyServer.getInstance().getPlayers().stream().filter(Objects::nonNull).filter(proxiedPlayer -> proxiedPlayer.getAddress().getHostName().equals(IPAddress)).forEach(proxiedPlayer -> ret.add("&a" + proxiedPlayer.getName() + "&7"));
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM " + tableName + " WHERE IP=?")) {
            ps.setString(1, IPAddress);
            ResultSet resultSet = ps.executeQuery();

            while (resultSet.next()) {
                ret.add("&c" + resultSet.getString("name") + "&7");
            }

        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return ret;
    }


    /**
     * When silent, the reverse, add, reverse sequence puts silentLine first. For example, [a,b]
     * becomes [b,a], then [b,a,s], then [s,a,b]. This changes the caller's list, which must
     * therefore be mutable. Silent messages go only to holders of blacklist.silentnotify;
     * otherwise every online player receives each line.
     */
    public static void announce(List<String> announcement, boolean silent) {
        if (silent) {
            Collections.reverse(announcement);
            announcement.add(c(Configuration.getString("message.silentLine")));
            Collections.reverse(announcement);
        }
        ProxyServer.getInstance().getScheduler().runAsync(Blacklist.get(), () -> ProxyServer.getInstance().getPlayers().stream().filter(Objects::nonNull).filter(proxiedPlayer -> {
            if (silent) return proxiedPlayer.hasPermission("blacklist.silentnotify");
            return true;
        }).forEach(proxiedPlayer -> announcement.forEach(s -> proxiedPlayer.sendMessage(c(s)))));


    }

    /**
     * Joins the items with ", " and no trailing separator. An empty list gives an empty string.
     */
    public static String FormatListString(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i));
            if (list.size() - 1 > i) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    public static void warn(List<String> announcement, String permission) {
        // Sends each line, colour-translated, to every online player holding the given permission.
        // This runs on an async task after the method has returned.
        ProxyServer.getInstance().getScheduler().runAsync(Blacklist.get(), () -> ProxyServer.getInstance().getPlayers().stream().filter(Objects::nonNull).filter(proxiedPlayer -> proxiedPlayer.hasPermission(permission)).forEach(proxiedPlayer -> announcement.forEach(s -> proxiedPlayer.sendMessage(c(s)))));

    }

    /**
     * Returns the shared connection, which is null until connect has succeeded.
     */
    public static Connection getConnection() {
        return connection;
    }

}
