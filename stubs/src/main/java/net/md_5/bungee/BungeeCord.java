/*
 * Stand-in for the BungeeCord proxy, which no registry we reach serves. It does the proxy's part and no more:
 * it loads the plug-in jars of a folder through the API's own PluginManager, lets players join, leave and type
 * commands from console lines, runs scheduled tasks, and prints what the players and the console receive.
 * Of the interfaces that it hands out, only the members that are called are answered; every other member,
 * here and there, throws UnsupportedOperationException.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeCord extends ProxyServer {

    private final PrintStream out;
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final Map<String, ProxiedPlayer> players = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, ServerInfo> servers = new HashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Only the four-argument one-shot schedule is served. Repeating, asynchronous and cancel
     * calls, which the real TaskScheduler supports, throw here.
     */
    private final TaskScheduler scheduler = stand(TaskScheduler.class, (proxy, method, args) -> {
        if (!method.getName().equals("schedule") || args.length != 4) throw unsupported(method);
        executor.schedule((Runnable) args[1], (Long) args[2], (TimeUnit) args[3]);
        return null;
    });
    /**
     * Always false here instead of being read from the proxy's configuration, so PluginManager
     * never logs dispatched commands.
     */
    private final ProxyConfig config = stand(ProxyConfig.class, (proxy, method, args) -> {
        if (!method.getName().equals("isLogCommands")) throw unsupported(method);
        return false;
    });
    private final CommandSender console = stand(CommandSender.class, (proxy, method, args) -> {
        if (!method.getName().equals("sendMessage")) throw unsupported(method);
        print("CONSOLE", args[0]);
        return null;
    });
    private final PluginManager pluginManager;

    /** Starts the proxy: everything that players and the console receive, and the log, is printed to out. */
    public BungeeCord(PrintStream out) {
        this.out = out;
        Formatter formatter = new SimpleFormatter();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println(record.getLevel() + ": " + ChatColor.stripColor(formatter.formatMessage(record)));
                if (record.getThrown() != null) record.getThrown().printStackTrace(out);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        ProxyServer.setInstance(this);
        pluginManager = new PluginManager(this);
    }

    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }

    /** The start: loads the plug-ins of the folder given, takes console lines from standard input, then stops. */
    public static void main(String[] args) throws Exception {
        BungeeCord proxy = new BungeeCord(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        proxy.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            proxy.type(line);
        }
        proxy.stop();
    }

    public void load(File folder) {
        pluginManager.detectPlugins(folder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /**
     * One console line: "join player server [permission ...]", "leave player", "player /command [args]",
     * or else a command that the console types.
     */
    public void type(String line) {
        String[] words = line.trim().split(" +");
        if (words[0].isEmpty()) return;
        if (words[0].equals("join") && words.length >= 3) {
            join(words[1], words[2], Arrays.asList(words).subList(3, words.length));
        } else if (words[0].equals("leave") && words.length == 2) {
            // Leaving only drops the player from the map. The real proxy fires
            // PlayerDisconnectEvent, which plug-ins here never receive.
            players.remove(words[1]);
        } else if (words.length >= 2 && words[1].startsWith("/")) {
            ProxiedPlayer player = players.get(words[0]);
            if (player == null) out.println(words[0] + " is not online");
            else dispatch(player, line.substring(line.indexOf('/') + 1));
        } else {
            dispatch(console, line.trim());
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        if (!pluginManager.dispatchCommand(sender, commandLine)) out.println("Command not found: " + commandLine);
    }

    /** As on the real proxy: the player is online when PostLoginEvent is called, and then connects to its server. */
    private void join(String name, String serverName, List<String> permissions) {
        ServerInfo[] server = new ServerInfo[1];
        Server connection = stand(Server.class, (proxy, method, args) -> {
            if (!method.getName().equals("getInfo")) throw unsupported(method);
            return server[0];
        });
        ProxiedPlayer player = stand(ProxiedPlayer.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getName":
                    return name;
                case "hasPermission":
                    return permissions.contains(args[0]);
                case "getServer":
                    return connection;
                case "connect":
                    // The server switches at once and synchronously. On the real proxy, connecting
                    // is asynchronous and fires ServerConnectEvent first.
                    server[0] = (ServerInfo) args[0];
                    out.println(name + " -> " + server[0].getName());
                    return null;
                case "sendMessage":
                    print(name, args[0]);
                    return null;
                default:
                    throw unsupported(method);
            }
        });
        players.put(name, player);
        // Servers come into being only when a player first joins one. The real proxy takes them
        // from its configuration, so getServerInfo here gives null for any server nobody has
        // joined.
        ServerInfo target = servers.computeIfAbsent(serverName, serverInfoName -> stand(ServerInfo.class, (proxy, method, args) -> {
            if (!method.getName().equals("getName")) throw unsupported(method);
            return serverInfoName;
        }));
        pluginManager.callEvent(new PostLoginEvent(player, target, (event, error) -> player.connect(event.getTarget())));
    }

    /** Prints a message as "[receiver] text" without colour codes, followed by the command that a click runs. */
    private void print(String receiver, Object message) {
        if (message instanceof BaseComponent) {
            BaseComponent component = (BaseComponent) message;
            ClickEvent click = component.getClickEvent();
            boolean runs = click != null && click.getAction() == ClickEvent.Action.RUN_COMMAND;
            out.println("[" + receiver + "] " + ChatColor.stripColor(component.toPlainText()) + (runs ? " [click: " + click.getValue() + "]" : ""));
        } else {
            out.println("[" + receiver + "] " + ChatColor.stripColor((String) message));
        }
    }

    private static <T> T stand(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(BungeeCord.class.getClassLoader(), new Class<?>[]{type}, handler));
    }

    private static UnsupportedOperationException unsupported(Method method) {
        return new UnsupportedOperationException(method.getDeclaringClass().getSimpleName() + "." + method.getName());
    }

    /** Tasks already scheduled still run when due; then each plug-in's onDisable. */
    @Override
    public void stop() {
        executor.shutdown();
        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty here, whereas the real proxy returns the disabled commands from its
        // configuration.
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override public String getName() { throw new UnsupportedOperationException(); }
    @Override public String getVersion() { throw new UnsupportedOperationException(); }
    @Override public String getTranslation(String name, Object... args) { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
    @Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    /**
     * Throws here, while the real proxy returns its console sender. The console field above is
     * reached only through dispatch.
     */
    @Override public CommandSender getConsole() { throw new UnsupportedOperationException(); }
    @Override public File getPluginsFolder() { throw new UnsupportedOperationException(); }
    @Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
