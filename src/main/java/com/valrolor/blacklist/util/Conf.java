/*
 * Holds the plugin's message texts as static fields that init fills in. Command messages are fixed
 * colour-coded strings, with a {player} placeholder where needed. The announce, kick, info and
 * list lines and the default reason are read from Configuration, so init must run after
 * Configuration is loaded. Every field stays null until init runs.
 */
package com.valrolor.blacklist.util;

import java.util.List;

public class Conf {


    /*
     *  Command Messages
     * */
    public static String NO_PERMISSION, USAGE_BLACKLIST, USAGE_CHECKBLACKLIST, USAGE_BLACKLISTLIST, USAGE_UNBLACKLIST, TARGET_NOT_FOUND, BLACKLISTED_PLAYER, UNBLACKLISTED_PLAYER, ALREADY_BLACKLISTED, NOT_BLACKLISTED;

    /*
     * Announce Messages
     * */
    public static List<String> BLACKLIST_INFO, ANNOUNCE_MESSAGE, UNBLACKLIST_ANNOUNCE_MESSAGE, KICK_MESSAGE, BLACKLIST_LIST;


    public static String DEFAULT_REASON;

    /**
     * Calling init again rereads the list messages and the default reason from Configuration and
     * reassigns the same text to the fixed strings.
     */
    public static void init() {


        NO_PERMISSION = "&cNo Permission";
        USAGE_BLACKLIST = "&cUsage: &f/blacklist <user>";
        USAGE_UNBLACKLIST = "&cUsage: &f/unblacklist <user>";
        USAGE_CHECKBLACKLIST = "&cUsage: &f/checkblacklist <user>";
        USAGE_BLACKLISTLIST = "&cUsage: &f/blacklistlist";
        TARGET_NOT_FOUND = "&cCould not find the target player";
        BLACKLISTED_PLAYER = "&aYou have blacklisted &c{player}";
        UNBLACKLISTED_PLAYER = "&aYou have un-blacklisted &c{player}";
        ALREADY_BLACKLISTED = "&c{player} &7is already blacklisted.";
        NOT_BLACKLISTED = "&c{player} &7is not blacklisted.";

        ANNOUNCE_MESSAGE = Configuration.getStringList("message.blacklistAnnounce");
        KICK_MESSAGE = Configuration.getStringList("message.kickMessage");
        UNBLACKLIST_ANNOUNCE_MESSAGE = Configuration.getStringList("message.unblacklistAnnounce");
        BLACKLIST_INFO = Configuration.getStringList("message.blacklistInfo");
        BLACKLIST_LIST = Configuration.getStringList("message.blacklistList");
        DEFAULT_REASON = Configuration.getString("message.defaultReason");


    }

}
