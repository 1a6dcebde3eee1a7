package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Stand-in for a Bukkit-family server host, not a game server: it loads the jars in plugins/,
 * registers their commands and permissions, enables them with Vault and PlaceholderAPI present,
 * keeps players, fires events, runs the scheduler (main thread, other threads, 50 ms ticks) and
 * reads console lines:
 * join/quit NAME, chat NAME MESSAGE, as NAME COMMAND, tab NAME|console PARTIAL, op/deop NAME,
 * stop, or any other line as a console command.
 */
public class StandinServer implements Server, BukkitScheduler {
    private final File root;
    private final PrintStream out;
    private final Logger logger;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<PluginLoader> loaders = new CopyOnWriteArrayList<>();
    private final Map<UUID, CraftPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(named("Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, named("Scheduler"));
    private final CommandSender console;

    public StandinServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        this.logger = logger(null);
        this.console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                out.println(message);
            }

            @Override
            public boolean hasPermission(String name) {
                // Every node is granted here; a real console, though an operator, lacks the nodes
                // whose default is false.
                return true;
            }
        };
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandinServer server = new StandinServer(new File("."), out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.console(line);
        }
        server.stop();
    }

    /** Loads and enables the plugins of plugins/ in name order. */
    public void start() throws Exception {
        Bukkit.setServer(this);
        onMainThread(() -> {
            for (String name : new String[]{"Vault", "PlaceholderAPI"}) {
                JavaPlugin host = new JavaPlugin() {
                };
                host.init(this, new PluginDescriptionFile(name, "stand-in"), new File(root, "plugins/" + name), null, logger(name));
                plugins.add(host);
            }
            File[] jars = new File(root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
            if (jars != null) {
                // Plugins are enabled in file-name order here; a real server orders them by
                // depend, softdepend and loadbefore from plugin.yml.
                Arrays.sort(jars);
                for (File jar : jars) {
                    load(jar);
                }
            }
            for (JavaPlugin plugin : plugins) {
                pluginManager.addPlugin(plugin);
                logger.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
                try {
                    plugin.setEnabled(true);
                } catch (Throwable t) {
                    logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
                    plugin.setEnabled(false);
                }
            }
            logger.info("Done. Type stop to shut down.");
        });
    }

    private void load(File jar) {
        try (JarFile file = new JarFile(jar)) {
            YamlConfiguration description = new YamlConfiguration();
            description.options().pathSeparator('/');
            description.loadFromString(new String(file.getInputStream(file.getEntry("plugin.yml")).readAllBytes(), StandardCharsets.UTF_8));
            String name = description.getString("name");
            PluginLoader loader = new PluginLoader(jar);
            loaders.add(loader);
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getDeclaredConstructor().newInstance();
            plugin.init(this, new PluginDescriptionFile(name, description.getString("version")), new File(root, "plugins/" + name), loader, logger(name));
            ConfigurationSection declared = description.getConfigurationSection("commands");
            for (String command : declared == null ? Collections.<String>emptySet() : declared.getKeys(false)) {
                // Aliases, description and permission of a command are ignored here, unlike a real
                // server.
                commands.put(command.toLowerCase(), new PluginCommand(declared.getString(command + "/usage", "/" + command)));
            }
            ConfigurationSection permissions = description.getConfigurationSection("permissions");
            for (String node : permissions == null ? Collections.<String>emptySet() : permissions.getKeys(false)) {
                Map<String, Boolean> children = new LinkedHashMap<>();
                ConfigurationSection childSection = permissions.getConfigurationSection(node + "/children");
                for (String child : childSection == null ? Collections.<String>emptySet() : childSection.getKeys(false)) {
                    children.put(child, childSection.getBoolean(child));
                }
                // The node's default and description are not read here; a real server uses default
                // to decide who holds the node.
                pluginManager.addPermission(new Permission(node, children));
            }
            plugins.add(plugin);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not load " + jar.getName(), e);
        }
    }

    /** A plugin's class loader: it finds the classes of the other plugins' jars too, as on a server. */
    private final class PluginLoader extends URLClassLoader {
        PluginLoader(File jar) throws MalformedURLException {
            super(new URL[]{jar.toURI().toURL()}, StandinServer.class.getClassLoader());
        }

        private Class<?> findOwn(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return findOwn(name);
            } catch (ClassNotFoundException notOwn) {
                for (PluginLoader other : loaders) {
                    try {
                        if (other != this) {
                            return other.findOwn(name);
                        }
                    } catch (ClassNotFoundException ignored) {
                        // Not in that jar either.
                    }
                }
                throw notOwn;
            }
        }
    }

    /** Disables the plugins in reverse order, then lets the tasks already handed to other threads finish. */
    public void stop() throws Exception {
        onMainThread(() -> {
            for (int i = plugins.size() - 1; i >= 0; i--) {
                // Unlike a real server, disabling here does not cancel the plugin's tasks or
                // unregister its listeners and services.
                plugins.get(i).setEnabled(false);
            }
        });
        async.shutdown();
        async.awaitTermination(5, TimeUnit.SECONDS);
        mainThread.shutdown();
    }

    /** Runs one console line on the main thread and returns when it is done. */
    public void console(String line) throws Exception {
        onMainThread(() -> {
            String[] words = line.split(" ", 3);
            try {
                switch (words[0]) {
                    case "join" -> join(words[1]);
                    case "quit" -> quit(player(words[1]));
                    case "chat" -> chat(player(words[1]), words[2]);
                    case "as" -> dispatch(player(words[1]), words[2]);
                    case "tab" -> out.println(tabComplete(words[1].equals("console") ? console : player(words[1]), words[2]));
                    case "op", "deop" -> player(words[1]).setOp(words[0].equals("op"));
                    default -> dispatch(console, line);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                out.println("Incomplete line: " + line);
            } catch (IllegalArgumentException e) {
                out.println(e.getMessage());
            }
        });
    }

    private void onMainThread(Runnable task) throws Exception {
        try {
            mainThread.submit(task).get();
        } catch (ExecutionException e) {
            logger.log(Level.SEVERE, "Error on the main thread", e.getCause());
        }
    }

    private CraftPlayer player(String name) {
        CraftPlayer player = (CraftPlayer) getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online.");
        }
        return player;
    }

    private void join(String name) {
        CraftPlayer player = new CraftPlayer(name, offlineUuid(name), out);
        players.put(player.getUniqueId(), player);
        logger.info(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(CraftPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        logger.info(player.getName() + " left the game");
    }

    /** Unless a handler cancels it, the formatted line goes to every online player. */
    private void chat(CraftPlayer player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        // Fired on the main thread here; a real server fires this event off the main thread for a
        // player's chat.
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            String line = String.format(event.getFormat(), player.getName(), message);
            for (Player each : getOnlinePlayers()) {
                each.sendMessage(line);
            }
        }
    }

    /** Splits on single spaces, as a server does; a leading slash is dropped. */
    public void dispatch(CommandSender sender, String commandLine) {
        String[] words = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"help\" for help.");
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** What Tab offers; a trailing space completes the next, empty, word. */
    private List<String> tabComplete(CommandSender sender, String partial) {
        String[] words = partial.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        // A lone command word gets no suggestions here; a real server offers the matching command
        // names.
        if (command == null || words.length < 2) {
            return Collections.emptyList();
        }
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The UUID that a server in offline mode gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private Logger logger(String name) {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        created.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] " + (name == null ? "" : "[" + name + "] ") + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return created;
    }

    private static ThreadFactory named(String name) {
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    private Runnable logged(Plugin plugin, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Task of " + plugin.getName() + " threw an exception", t);
            }
        };
    }

    private static BukkitTask task(Future<?> future) {
        return () -> future.cancel(false);
    }

    /**
     * Bukkit's scheduler throws IllegalPluginAccessException for a disabled plugin; these three
     * methods schedule the task anyway.
     */
    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return task(mainThread.submit(logged(plugin, task)));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return task(async.submit(logged(plugin, task)));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // A period of zero or less makes scheduleAtFixedRate throw IllegalArgumentException here,
        // where Bukkit's scheduler accepts it.
        return task(async.scheduleAtFixedRate(logged(plugin, task), delay * 50, period * 50, TimeUnit.MILLISECONDS));
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    @Override
    public Player getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    @Override
    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The online player, else an offline player with the offline-mode UUID of the name. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        UUID uuid = offlineUuid(name);
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return uuid;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean isOnline() {
                return getPlayer() != null;
            }

            @Override
            public Player getPlayer() {
                return StandinServer.this.getPlayer(uuid);
            }
        };
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    @Override
    public boolean getOnlineMode() {
        // Always false here; a real server reports the online-mode setting of server.properties.
        return false;
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getName() {
        return "StandinServer";
    }
}
