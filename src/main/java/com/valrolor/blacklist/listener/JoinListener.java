/*
 * Checks each connecting player against the blacklist table through Utility. Before login, a
 * connection whose host name matches a stored IP sends a staff warning. After login, a player
 * whose dash-free UUID has an entry is disconnected with the configured kick text. The static map
 * remembers names already reported, so a listed name is announced only once.
 */
package com.valrolor.blacklist.listener;

import com.valrolor.blacklist.util.BlacklistEntry;
import com.valrolor.blacklist.util.Conf;
import com.valrolor.blacklist.util.Configuration;
import com.valrolor.blacklist.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class JoinListener implements Listener {

    /**
     * Maps a player name to the time it was first reported. Once a name is present, onPreLogin
     * sends no more warnings for it. The map is static, so every listener instance shares it.
     */
    @Getter
    public static Map<String, Long> alreadyNotifiedMap = new ConcurrentHashMap<>();

    @EventHandler
    public void onPreLogin(PreLoginEvent e) {
        // The host name string is the same key that getUsersFromIP uses to filter online players.
        // The {list} placeholder therefore shows both players on that host and names stored with
        // that IP.
        if (Utility.isIpBlacklisted(e.getConnection().getAddress().getHostName())) {

            List<String> ann = new ArrayList<>();
            Configuration.getStringList("message.userJoinBlacklistedIP").forEach(s -> {
                ann.add(Utility.c(s.replace("{player}", e.getConnection().getName()).replace("{list}", Utility.FormatListString(Utility.getUsersFromIP(e.getConnection().getAddress().getHostName())))));
            });
            // A name that is not in the table gets the detailed list warning on every attempt. A
            // listed name gets the shorter message only once.
            if (Utility.getBlacklistByName(e.getConnection().getName()) == null) {
                Utility.warn(ann, "blacklist.notifyloginbadip");
            } else {
                if (alreadyNotifiedMap.containsKey(e.getConnection().getName())) return;
                List<String> warning = new ArrayList<>();
                warning.add(Configuration.getString("message.triedToJoinBlacklisted").replace("{player}", e.getConnection().getName()));
                Utility.warn(warning, "blacklist.notifyloginbadip");
                alreadyNotifiedMap.put(e.getConnection().getName(), System.currentTimeMillis());
            }

        }
    }

    @EventHandler
    public void onJoin(PostLoginEvent e) {
        // Stored IDs have no dashes, so the UUID is stripped the same way before the lookup.
        BlacklistEntry blacklistEntry = Utility.getBlacklist(e.getPlayer().getUniqueId().toString().replace("-", ""));
        if (blacklistEntry != null) {
            StringBuilder display = new StringBuilder();
            // Each kick line is colour-translated and ends with a newline. {date} is filled with
            // the current time, not with the entry's stored DATE.
            Conf.KICK_MESSAGE.forEach(s -> display.append(Utility.c(s
                    .replace("{staff}", blacklistEntry.getStaff_name())
                    .replace("{player}", blacklistEntry.getName())
                    .replace("{id}", blacklistEntry.getId())
                    .replace("{date}", Utility.formatDate(System.currentTimeMillis()))
                    .replace("{reason}", blacklistEntry.getReason()))).append("\n"));

            e.getPlayer().disconnect(display.toString());

        }
    }


}
