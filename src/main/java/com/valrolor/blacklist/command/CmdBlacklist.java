/*
 * Handles /blacklist <player> [reason]. It checks the permission and resolves the typed name to a
 * UUID and back to a name. It refuses if an entry already exists. blacklistPlayer then stores the
 * entry, kicks the target if online and fires PlayerBlacklistEvent. An option can extend this to
 * players on the same host. Last, the configured announcement goes through Utility.announce. Tab
 * completion offers online player names.
 */
package com.valrolor.blacklist.command;

import com.valrolor.blacklist.Blacklist;
import com.valrolor.blacklist.api.PlayerBlacklistEvent;
import com.valrolor.blacklist.util.BlacklistEntry;
import com.valrolor.blacklist.util.Conf;
import com.valrolor.blacklist.util.Configuration;
import com.valrolor.blacklist.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class CmdBlacklist extends Command implements TabExecutor {
    public CmdBlacklist(String name) {
        super(name);

    }

    @Override
    public void execute(CommandSender commandSender, String[] args) {
        if (!commandSender.hasPermission("blacklist.blacklist")) {
            commandSender.sendMessage(Utility.c(Conf.NO_PERMISSION));
            return;
        }
        if (args.length == 0) {
            commandSender.sendMessage(Utility.c(Conf.USAGE_BLACKLIST));
            return;
        }
        String playerName = args[0];
        String id = Utility.getUUIDFromIGN(playerName);
        if (id == null) {
            commandSender.sendMessage(Utility.c(Conf.TARGET_NOT_FOUND));
            return;
        }
        // The name is looked up again from the UUID, so messages and the entry use the name
        // Utility returns rather than args[0] as typed.
        String name = Utility.getIGNfromUUID(id);
        if (Utility.getBlacklist(id) != null) {
            commandSender.sendMessage(Utility.c(Conf.ALREADY_BLACKLISTED.replace("{player}", name)));
            return;
        }


        String reason = Utility.remainingArgFormatter(args, 1);
        // Only the last two characters are cut. For example, a reason "spam-s" becomes "spam" and
        // the blacklist is silent.
        boolean silent = reason.endsWith("-s");
        if (silent) reason = reason.substring(0, reason.length() - 2);
        // A copy is kept because reason may have been reassigned, and the lambdas below need an
        // effectively final variable.
        String finalReason = reason;
        // This is null when the target is offline. In that case there is no kick and no IP is
        // recorded, and the same-host step below is skipped.
        ProxiedPlayer player = ProxyServer.getInstance().getPlayer(name);

        blacklistPlayer(player, id, name, commandSender, reason);

        // With this option on, every other online player whose address host name matches the
        // target's is blacklisted with the same reason. The announcement below still names only the
        // first target.
        if (player != null && Configuration.getBoolean("general.blacklistEveryoneOnSameIpOnTimeOfBlacklist"))
            ProxyServer.getInstance().getPlayers().stream().filter(proxiedPlayer -> proxiedPlayer != null && proxiedPlayer != player && proxiedPlayer.getAddress().getHostName().equals(player.getAddress().getHostName())).forEach(proxiedPlayer -> {
                // Each matching player gets its own entry, kick and event, with the UUID looked up
                // from that player's current name.
                blacklistPlayer(proxiedPlayer, Utility.getUUIDFromIGN(proxiedPlayer.getName()), proxiedPlayer.getName(), commandSender, finalReason);
            });

        // Only {staff}, {player}, {id} and {reason} are filled in here. {date} is not replaced in
        // announcement lines.
        List<String> announcement = new ArrayList<>();
        Conf.ANNOUNCE_MESSAGE.forEach(s -> {
            s = s.replace("{staff}", commandSender.getName()).replace("{player}", name).replace("{id}", id).replace("{reason}", finalReason);
            announcement.add(Utility.c(s));
        });
        Utility.announce(announcement, silent);
    }

    /**
     * Builds the entry from the arguments and the sender. If the player is online it kicks them,
     * then fires the event, and stores the entry with add() last.
     */
    private static void blacklistPlayer(ProxiedPlayer player, String id, String name, CommandSender commandSender, String reason) {
        BlacklistEntry blacklistEntry = new BlacklistEntry();
        blacklistEntry.setId(id);
        blacklistEntry.setName(name);

        // Falls back to "null" when no UUID can be found for the sender's name
        blacklistEntry.setStaff_id(Utility.getUUIDFromIGN(commandSender.getName()) == null ? "null" : Utility.getUUIDFromIGN(commandSender.getName()));
        blacklistEntry.setStaff_name(commandSender.getName());

        blacklistEntry.setReason(reason);
        // The date is stored as epoch milliseconds in a decimal string. CmdCheckBlacklist parses
        // it back with Long.valueOf.
        blacklistEntry.setDate((System.currentTimeMillis()) + "");

        if (player != null) {
            StringBuilder display = new StringBuilder();
            // Each configured kick line is colour-converted and ends with a newline, so the
            // disconnect message carries a trailing newline.
            Conf.KICK_MESSAGE.forEach(s -> display.append(Utility.c(
                    s.replace("{staff}", commandSender.getName()).replace("{player}", name).replace("{id}", id).replace("{date}", Utility.formatDate(System.currentTimeMillis())).replace("{reason}", reason)
            )).append("\n"));
            // Only online targets get a host name recorded. Offline blacklists leave the IP unset.
            blacklistEntry.setIp(player.getAddress().getHostName());
            player.disconnect(display.toString());
        }

        // This differs from the entry's staff_id. The event gets the live UUID or "CONSOLE", while
        // the entry gets a name lookup or "null".
        String staffUUID = commandSender instanceof ProxiedPlayer ? ((ProxiedPlayer) commandSender).getUniqueId().toString() : "CONSOLE";
        Blacklist.get().getProxy().getPluginManager().callEvent(new PlayerBlacklistEvent(commandSender.getName(), staffUUID, name, id, reason));

        blacklistEntry.add();
    }


    @Override
    public Iterable<String> onTabComplete(CommandSender commandSender, String[] args) {
        List<String> names = new ArrayList<>();
        // args is ignored, so every argument position is offered the full list of online names.
        ProxyServer.getInstance().getPlayers().stream().filter(Objects::nonNull).forEach(proxiedPlayer -> names.add(proxiedPlayer.getName()));
        return names;
    }
}
