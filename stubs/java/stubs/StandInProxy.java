/*
 * Stand-in for the BungeeCord proxy that hosts the plug-in; no registry serves the proxy itself.
 * The real bungeecord-api PluginManager loads the jars in <folder>/plugins and does commands and
 * events; this class plays the rest of the proxy's part: a console named CONSOLE that holds every
 * permission, online players, and a scheduler whose runAsync runs the task at once. It also starts
 * the profile-service stand-in at the two URLs that plugins/Blacklist/config.json names.
 * main reads console lines from standard input:
 *   <command line>                         runs a plug-in command as the console
 *   join <name> <address> [permission ...] fires PreLoginEvent, then, unless it was cancelled,
 *                                          puts the player online and fires PostLoginEvent
 *   leave <name>
 *   as <name> <command line>               runs a command as that player
 *   tab <name|CONSOLE> <command line>      prints the completions
 *   end                                    disables the plug-ins and exits (also at end of input)
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class StandInProxy extends ProxyServer {
    final Logger logger = Logger.getLogger("Proxy");
    final File pluginsFolder;
    final ProfileService profiles;
    final PluginManager pluginManager;
    /** Everyone who has joined, by lower-case name, and the players online now. */
    public final Map<String, Sender> senders = new HashMap<>();
    final Map<String, ProxiedPlayer> online = new LinkedHashMap<>();
    /** Disconnected players, who stay online until the console line ends, as a real proxy's stay until the connection closes. */
    final Set<String> leaving = new HashSet<>();
    public final Sender consoleSender = new Sender("CONSOLE", null, null, null);
    final CommandSender console = implement(CommandSender.class, consoleSender);
    /**
     * Runs the task on the calling thread, where BungeeCord hands runAsync to a thread pool, so a
     * command's asynchronous work is done before console returns.
     */
    final TaskScheduler scheduler = implement(TaskScheduler.class, (p, m, a) -> {
        if (m.getName().equals("runAsync")) {
            ((Runnable) a[1]).run();
            return null;
        }
        if (m.getName().equals("cancel")) {
            // Tasks run at once, so none is ever left to cancel.
            return m.getReturnType() == int.class ? 0 : null;
        }
        throw new UnsupportedOperationException(m.getName());
    });
    /**
     * Each boolean setting reads false and every other getter gives null, where BungeeCord's
     * ProxyConfig gives the values from config.yml.
     */
    final ProxyConfig config = implement(ProxyConfig.class, (p, m, a) -> m.getReturnType() == boolean.class ? false : null);

    public StandInProxy(File folder, Path accounts) throws IOException {
        ProxyServer.setInstance(this);
        pluginsFolder = new File(folder, "plugins");
        JSONObject urls = (JSONObject) ((JSONObject) JSONValue.parse(Files.readString(pluginsFolder.toPath().resolve("Blacklist/config.json")))).get("mojang");
        profiles = new ProfileService(accounts);
        profiles.start((String) urls.get("profilesUrl"), (String) urls.get("sessionUrl"));
        pluginManager = new PluginManager(this);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInProxy proxy = new StandInProxy(new File("."), Path.of(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.equals("end"); line = in.readLine()) {
            proxy.console(line);
        }
        proxy.stop();
        // Exits even if a plug-in has left a thread running.
        System.exit(0);
    }

    public void console(String line) {
        String[] words = line.split(" ");
        String[] parts = line.split(" ", 3);
        switch (words[0]) {
            case "":
                break;
            case "join":
                join(words[1], words[2], Arrays.asList(words).subList(3, words.length));
                break;
            case "leave":
                // Drops the player without firing PlayerDisconnectEvent, which BungeeCord fires
                // when a player leaves, so plug-in handlers for it never run here.
                online.remove(words[1].toLowerCase());
                break;
            case "as":
            case "tab":
                CommandSender sender = parts[1].equals("CONSOLE") ? console : online.get(parts[1].toLowerCase());
                if (sender == null) {
                    System.out.println(parts[1] + " is not online");
                } else if (words[0].equals("as")) {
                    command(sender, parts[2]);
                } else {
                    List<String> completions = new ArrayList<>();
                    pluginManager.dispatchCommand(sender, parts[2], completions);
                    System.out.println("completions: " + completions);
                }
                break;
            default:
                command(console, line);
        }
        leaving.forEach(online::remove);
        leaving.clear();
    }

    void command(CommandSender sender, String line) {
        if (!pluginManager.dispatchCommand(sender, line)) {
            System.out.println("Unknown command: " + line);
        }
    }

    void join(String name, String address, List<String> permissions) {
        String id = profiles.idOf(name);
        UUID uuid = id == null ? UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes())
                : new UUID(Long.parseUnsignedLong(id.substring(0, 16), 16), Long.parseUnsignedLong(id.substring(16), 16));
        // Unresolved, so that getHostName gives the typed address back without a lookup.
        Sender sender = new Sender(name, uuid, InetSocketAddress.createUnresolved(address, 25565), new HashSet<>(permissions));
        senders.put(name.toLowerCase(), sender);
        // BungeeCord fires LoginEvent between PreLoginEvent and PostLoginEvent; this stub skips
        // it, so a plug-in's LoginEvent handlers never run.
        if (pluginManager.callEvent(new PreLoginEvent(implement(PendingConnection.class, sender), (e, t) -> { })).isCancelled()) {
            return;
        }
        ProxiedPlayer player = implement(ProxiedPlayer.class, sender);
        online.put(name.toLowerCase(), player);
        pluginManager.callEvent(new PostLoginEvent(player, null, (e, t) -> { }));
    }

    @SuppressWarnings("unchecked")
    static <T> T implement(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /** A console, connection or player: what the plug-in calls on one, and what it was sent. */
    public class Sender implements InvocationHandler {
        final String name;
        final UUID uuid;
        final SocketAddress address;
        /** null holds every permission. */
        final Set<String> permissions;
        public final List<String> messages = new ArrayList<>();

        Sender(String name, UUID uuid, SocketAddress address, Set<String> permissions) {
            this.name = name;
            this.uuid = uuid;
            this.address = address;
            this.permissions = permissions;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "getUniqueId":
                    return uuid;
                case "getAddress":
                case "getSocketAddress":
                    return address;
                case "hasPermission":
                    return permissions == null || permissions.contains(args[0]);
                case "sendMessage":
                    receive(String.valueOf(args[0]));
                    return null;
                case "disconnect":
                    leaving.add(name.toLowerCase());
                    receive("disconnected:\n" + args[0]);
                    return null;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }

        void receive(String text) {
            // A real client gets the text as one coloured message; here colours are stripped and
            // each line is recorded on its own, so a three-line kick reason becomes three entries
            // after "disconnected:".
            for (String line : ChatColor.stripColor(text).split("\n")) {
                messages.add(line);
                System.out.println("[" + name + "] " + line);
            }
        }
    }

    @Override
    public String getName() {
        return "StandInProxy";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Gives the key back unchanged and ignores args, where BungeeCord formats the message its
        // translation bundle holds for that key.
        return name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return new ArrayList<>(online.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return online.get(name.toLowerCase());
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Disables the plug-ins as a stopping proxy does. */
    @Override
    public void stop() {
        // Unlike BungeeCord's stop, this neither disconnects players nor ends the process, so
        // players can still join afterwards.
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
            scheduler.cancel(plugin);
        }
        profiles.stop();
    }

    @Override
    public void stop(String reason) {
        // The reason is ignored; BungeeCord uses it as the message that players are kicked with.
        stop();
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    // What the plug-in and the PluginManager never call.

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOnlineCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
