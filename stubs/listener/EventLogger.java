/*
 * Stand-in for another plug-in that depends on Blacklist: it tells the console of each
 * PlayerBlacklistEvent it receives. stubs/start.sh and the tests build it into plugins/EventLogger.jar.
 */
import com.valrolor.blacklist.api.PlayerBlacklistEvent;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public class EventLogger extends Plugin implements Listener {
    @Override
    public void onEnable() {
        getProxy().getPluginManager().registerListener(this, this);
    }

    @EventHandler
    @SuppressWarnings("deprecation")
    public void onBlacklist(PlayerBlacklistEvent e) {
        getProxy().getConsole().sendMessage("PlayerBlacklistEvent: " + e.getStaffIGN() + " " + e.getStaffUUID() + " " + e.getPlayerIGN() + " " + e.getPlayerUUID() + " " + e.getReason());
    }
}
