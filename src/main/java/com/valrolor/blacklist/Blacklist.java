/*
 * Runs the blacklist plugin on a BungeeCord proxy. onEnable loads config.json from the plugin's
 * data folder and registers the four commands and the join listener. It then initialises Utility
 * and Conf and starts a timer that prunes JoinListener's already-notified map. onDisable
 * unregisters the commands and listener and stops that timer. The static instance gives other
 * classes the plugin through get().
 */
package com.valrolor.blacklist;

import com.valrolor.blacklist.command.CmdBlacklist;
import com.valrolor.blacklist.command.CmdBlacklistList;
import com.valrolor.blacklist.command.CmdCheckBlacklist;
import com.valrolor.blacklist.command.CmdUnblacklist;
import com.valrolor.blacklist.listener.JoinListener;
import com.valrolor.blacklist.util.Conf;
import com.valrolor.blacklist.util.Configuration;
import com.valrolor.blacklist.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

public class Blacklist extends Plugin {

    private static Blacklist instance;
    private ScheduledExecutorService cleaner;

    @Override
    public void onEnable() {
        // Set before anything else so that get() returns this plugin to any code that runs later
        // in onEnable.
        instance = this;
        Configuration.reloadConfig(this.getDataFolder().getPath() + "/config.json", "Config.json");

        ProxyServer.getInstance().getPluginManager().registerCommand(this, new CmdBlacklist("blacklist"));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new CmdUnblacklist("unblacklist"));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new CmdCheckBlacklist("checkblacklist"));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new CmdBlacklistList("blacklistlist"));
        ProxyServer.getInstance().getPluginManager().registerListener(this, new JoinListener());

        Utility.init();
        Conf.init();

        getLogger().info(ChatColor.GREEN + "Blacklist Enabled!");
        // The first run starts one minute after enable and then repeats once a minute until
        // shutdown() is called in onDisable.
        cleaner = Executors.newScheduledThreadPool(5);
        cleaner.scheduleAtFixedRate(() -> {
            Map<String, Long> map = JoinListener.getAlreadyNotifiedMap();
            List<String> toRemove = new ArrayList<>();
            map.forEach((s, l) -> {
                // 1000 * 60 * 60 is 3,600,000 ms, which is one hour. An entry stamped at time T is
                // dropped on the first run after T + 3,600,000.
                if ((l + (1000 * 60 * 60)) < System.currentTimeMillis())
                    toRemove.add(s);
            });
            // Keys are gathered first and removed afterwards so the map is not changed while
            // forEach is still walking it.
            toRemove.forEach(map::remove);
        }, 1, 1, TimeUnit.MINUTES);
    }

    @Override
    public void onDisable() {
        getLogger().info(ChatColor.RED + "Blacklist Disabled!");
        ProxyServer.getInstance().getPluginManager().unregisterListeners(this);
        ProxyServer.getInstance().getPluginManager().unregisterCommands(this);
        // This only cancels tasks on the proxy scheduler. The cleaner is a separate executor and
        // is stopped on its own below.
        ProxyServer.getInstance().getScheduler().cancel(this);
        // Utility.init calls this before onEnable has started the cleaner.
        if (cleaner != null) cleaner.shutdown();
    }

    public static Blacklist get() {
        return instance;
    }
}
