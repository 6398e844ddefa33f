/*
 * Handles /checkblacklist <player>. It checks the permission and resolves the name to a UUID. It
 * then reports either that the player is not blacklisted or the stored entry's staff, name, date,
 * id and reason, using the configured info lines.
 */
package com.valrolor.blacklist.command;

import com.valrolor.blacklist.util.BlacklistEntry;
import com.valrolor.blacklist.util.Conf;
import com.valrolor.blacklist.util.Utility;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class CmdCheckBlacklist extends Command {
    public CmdCheckBlacklist(String name) {
        super(name);
    }

    @Override
    public void execute(CommandSender commandSender, String[] args) {
        if (!commandSender.hasPermission("blacklist.checkblacklist")) {
            commandSender.sendMessage(Utility.c(Conf.NO_PERMISSION));
            return;
        }
        if (args.length == 0) {
            commandSender.sendMessage(Utility.c(Conf.USAGE_CHECKBLACKLIST));
            return;
        }
        String playerName = args[0];
        String id = Utility.getUUIDFromIGN(playerName);
        if (id == null) {
            commandSender.sendMessage(Utility.c(Conf.TARGET_NOT_FOUND));
            return;
        }
        String name = Utility.getIGNfromUUID(id);
        BlacklistEntry entry = Utility.getBlacklist(id);
        if (entry == null) {
            commandSender.sendMessage(Utility.c(Conf.NOT_BLACKLISTED.replace("{player}", name)));
            return;
        } else {
            List<String> announcement = new ArrayList<>();
            Conf.BLACKLIST_INFO.forEach(s -> {
                // {player} comes from the stored entry, which may not match the name just looked
                // up. Long.valueOf throws NumberFormatException if the stored date is not a plain
                // number.
                s = s.replace("{staff}", entry.getStaff_name()).replace("{player}", entry.getName()).replace("{date}", Utility.formatDate(Long.valueOf(entry.getDate()))).replace("{id}", entry.getId()).replace("{reason}", entry.getReason());
                announcement.add(Utility.c(s));
            });
            // All lines are built first and then sent in configured order.
            announcement.forEach(commandSender::sendMessage);
        }
    }
}
