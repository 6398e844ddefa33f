/*
 * Handles /unblacklist <player> [reason]. It checks the permission and resolves the name to a
 * UUID. If an entry exists it removes it and then announces the change through Utility.announce. A
 * trailing -s makes the announcement silent. Tab completion offers online player names.
 */
package com.valrolor.blacklist.command;

import com.valrolor.blacklist.util.BlacklistEntry;
import com.valrolor.blacklist.util.Conf;
import com.valrolor.blacklist.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class CmdUnblacklist extends Command implements TabExecutor {
    public CmdUnblacklist(String name) {
        super(name);

    }

    @Override
    public void execute(CommandSender commandSender, String[] args) {
        if (!commandSender.hasPermission("blacklist.unblacklist")) {
            commandSender.sendMessage(Utility.c(Conf.NO_PERMISSION));
            return;
        }
        if (args.length == 0) {
            commandSender.sendMessage(Utility.c(Conf.USAGE_UNBLACKLIST));
            return;
        }
        String playerName = args[0];
        String id = Utility.getUUIDFromIGN(playerName);
        if (id == null) {
            commandSender.sendMessage(Utility.c(Conf.TARGET_NOT_FOUND));
            return;
        }
        String name = Utility.getIGNfromUUID(id);
        BlacklistEntry blacklistEntry = Utility.getBlacklist(id);
        if (blacklistEntry == null) {
            commandSender.sendMessage(Utility.c(Conf.NOT_BLACKLISTED.replace("{player}", name)));
            return;
        }

        // Removal happens before the reason is parsed, so the entry is gone whatever reason text
        // follows, including none.
        blacklistEntry.remove();

        String reason = Utility.remainingArgFormatter(args, 1);
        // As in CmdBlacklist, "-s" only counts at the very end of the joined reason. For example,
        // "appeal-s" becomes "appeal" and the announcement is silent.
        boolean silent = reason.endsWith("-s");
        if (silent) reason = reason.substring(0, reason.length() - 2);

        List<String> announcement = new ArrayList<>();
        // A copy of the possibly trimmed reason is kept so the lambda below can capture it.
        String finalReason = reason;
        Conf.UNBLACKLIST_ANNOUNCE_MESSAGE.forEach(s -> {
            s = s.replace("{staff}", commandSender.getName()).replace("{player}", name).replace("{id}", id).replace("{reason}", finalReason);
            announcement.add(Utility.c(s));
        });
        Utility.announce(announcement, silent);
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender commandSender, String[] args) {
        // Only online players are suggested, so the name of an offline player on the blacklist
        // must be typed in full.
        List<String> names = new ArrayList<>();
        ProxyServer.getInstance().getPlayers().stream().filter(Objects::nonNull).forEach(proxiedPlayer -> names.add(proxiedPlayer.getName()));
        return names;
    }
}
