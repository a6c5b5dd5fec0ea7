// Stand-in for the Bukkit/Paper game server, which no registry here serves: it loads one plug-in
// jar as a server does, ticks 20 times a second and takes the console lines that the README lists.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class ConsoleServer implements Server, PluginManager {
    private final Path folder;
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("Server");
    private final Ticker ticker = new Ticker(logger);
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, OnlinePlayer> known = new HashMap<>();
    private final Map<String, OnlinePlayer> online = new LinkedHashMap<>();
    private final List<Mob> mobs = new ArrayList<>();
    private final World world = () -> mobs.stream().filter(mob -> !mob.isDead()).map(LivingEntity.class::cast).toList();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            out.println(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private JavaPlugin plugin;

    /** A server whose plugins/ folder lies in the given folder; all it prints goes to out. */
    public ConsoleServer(Path folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    out.println("[" + record.getLevel() + "] " + record.getMessage());
                }
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        Bukkit.setServer(this);
    }

    /** java -jar standin-server.jar BelraNia.jar: runs the server in this folder on standard input. */
    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer(Path.of(""), System.out);
        server.load(Path.of(args[0]));
        server.run(new InputStreamReader(System.in));
    }

    /** Reads plugin.yml from the jar (or classes folder), creates its main class and enables it. */
    public void load(Path jar) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        String main = String.valueOf(yml.get("main"));
        PluginDescriptionFile description = new PluginDescriptionFile(name, String.valueOf(yml.get("version")));
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            // Only the command names become commands; aliases and permissions declared in
            // plugin.yml are ignored, unlike Bukkit.
            declared.keySet().forEach(command -> commands.put(String.valueOf(command), new PluginCommand()));
        }
        plugin = (JavaPlugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, folder.resolve("plugins").resolve(name).toFile());
        plugin.setEnabled(true);
    }

    /**
     * Ticks until "stop" or the end of input. A console line runs once the tasks that the lines
     * before it started have run, as when a person types them.
     */
    public void run(Reader input) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(input)) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                logger.warning("Console closed: " + e);
            }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        boolean running = true;
        while (running) {
            long start = System.nanoTime();
            ticker.tick();
            String line = ticker.busy() ? null : lines.poll();
            if (line != null) {
                running = console(line.stripLeading());
            }
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
        plugin.setEnabled(false);
    }

    /** Runs one console line; false once it is "stop". */
    public boolean console(String line) {
        String[] words = line.split("\\s+", 3);
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> {
                    return false;
                }
                case "join" -> online.put(key(words[1]), known.computeIfAbsent(key(words[1]), k -> new OnlinePlayer(words[1], world, out)));
                case "quit" -> online.remove(key(words[1]));
                case "deny" -> player(words[1]).denied.add(words[2]);
                case "spawn" -> {
                    Mob mob = Mob.spawn(EntityType.valueOf(words[1].toUpperCase()), world, words.length > 2 ? player(words[2]) : null);
                    mobs.add(mob);
                    out.println("#" + mobs.size() + " " + mob.getType());
                }
                case "click" -> callEvent(new PlayerInteractEntityEvent(player(words[1]), mob(words[2])));
                case "kill" -> mob(words[1]).kill();
                case "owner" -> out.println("#" + words[1] + " " + mob(words[1]).getType() + ": " + mob(words[1]).owners());
                case "as" -> dispatch(player(words[1]), words[2]);
                case "tab" -> {
                    String[] typed = words[2].split(" ", -1);
                    // With no completer, the stub's PluginCommand gives an empty list, while
                    // Bukkit falls back to an executor that completes and then to online player
                    // names.
                    out.println(command(typed[0]).tabComplete(player(words[1]), typed[0], Arrays.copyOfRange(typed, 1, typed.length)));
                }
                case "wait" -> {
                    for (long i = Long.parseLong(words[1]); i > 0; i--) {
                        ticker.tick();
                    }
                }
                default -> dispatch(console, line);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            out.println("Cannot run \"" + line + "\": " + e.getMessage());
        }
        return true;
    }

    private void dispatch(CommandSender sender, String typed) {
        String[] words = typed.split(" ");
        // The stub's PluginCommand checks no permission declared in plugin.yml and prints no usage
        // when the executor returns false, both of which Bukkit does.
        command(words[0]).execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand command(String label) {
        PluginCommand command = commands.get(label.toLowerCase());
        if (command == null) {
            throw new IllegalArgumentException("unknown command /" + label);
        }
        return command;
    }

    private OnlinePlayer player(String name) {
        OnlinePlayer player = online.get(key(name));
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private Mob mob(String number) {
        return mobs.get(Integer.parseInt(number) - 1);
    }

    private static String key(String name) {
        return name.toLowerCase();
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // The owning plug-in is ignored, whereas Bukkit refuses listeners of a plug-in that is not
        // enabled.
        listeners.add(listener);
    }

    @Override
    public void callEvent(Event event) {
        for (Listener listener : listeners) {
            // Only public methods are found, looked up each time an event is called, and handlers
            // run in registration order with no priorities; Bukkit also registers a listener's
            // non-public @EventHandler methods.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + ": " + e, e);
                    }
                }
            }
        }
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public boolean getOnlineMode() {
        // Fixed here; a real server reports its online-mode setting, which is true by default.
        return false;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Ticker getScheduler() {
        return ticker;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        // Case-sensitive here, unlike Bukkit, which lowercases the name first.
        return commands.get(name);
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        // The first online player in join order whose name starts with the text wins; Bukkit picks
        // the one whose name is closest in length.
        return exact != null ? exact : online.values().stream()
                .filter(p -> key(p.getName()).startsWith(key(name))).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.get(key(name));
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** The player while online; otherwise only an OfflinePlayer, named if they have joined once. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        if (player != null) {
            return player;
        }
        // Names are remembered only for players who joined during this run, whereas a real server
        // also keeps them on disk.
        String name = known.values().stream().filter(p -> p.getUniqueId().equals(id)).map(Player::getName).findFirst().orElse(null);
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }
        };
    }
}
