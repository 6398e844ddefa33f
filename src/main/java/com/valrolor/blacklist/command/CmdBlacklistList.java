/*
 * Handles /blacklistlist, which takes no arguments. It sends each configured list line with {list}
 * replaced by the formatted names of all blacklisted players.
 */
package com.valrolor.blacklist.command;

import com.valrolor.blacklist.util.Conf;
import com.valrolor.blacklist.util.Utility;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class CmdBlacklistList extends Command {
    public CmdBlacklistList(String name) {
        super(name);
    }

    @Override
    public void execute(CommandSender commandSender, String[] args) {
        if (!commandSender.hasPermission("blacklist.blacklistlist")) {
            commandSender.sendMessage(Utility.c(Conf.NO_PERMISSION));
            return;
        }
        if (args.length != 0) {
            commandSender.sendMessage(Utility.c(Conf.USAGE_BLACKLISTLIST));
            return;
        }
        // The names are fetched and formatted again for every configured line, not once per
        // command.
        Conf.BLACKLIST_LIST.forEach(s -> {
            commandSender.sendMessage(Utility.c(s.replace("{list}", Utility.FormatListString(Utility.getBlacklistedNames()))));
        });
    }
}
