/*
 * Enables the plugin by loading config.yml from the data folder, filling in any missing settings
 * and message texts, saving it, and then building one message source and one pet-transfer service
 * from that config. The service is handed to the three commands and the interact listener. Metrics
 * and the update notifier run last and read the same loaded config. Defaults are applied before
 * the config is passed on, so the message source, the metrics flag and the update settings all see
 * them. The accessors at the end return the service and config objects that onEnable created.
 */
package dev.belrania;

import dev.belrania.command.AcceptPetCommand;
import dev.belrania.command.DeclinePetCommand;
import dev.belrania.command.BelraNiaCommand;
import dev.belrania.config.ConfigManager;
import dev.belrania.config.YamlConfigManager;
import dev.belrania.libs.bstats.bukkit.Metrics;
import dev.belrania.libs.bstats.charts.SimplePie;
import dev.belrania.listener.BelraNiaInteractListener;
import dev.belrania.service.PetTransferService;
import dev.belrania.text.ConfiguredMessages;
import dev.belrania.update.ModrinthUpdateNotifier;

import java.nio.file.Path;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class BelraNiaPlugin extends JavaPlugin {

    /**
     * Created in onEnable, so it stays null until the plugin has been enabled.
     */
    private PetTransferService petTransfers;
    /**
     * Assigned only after load, the defaults and save have run, so callers of yamlConfig() never
     * get a config that lacks the default keys.
     */
    private YamlConfigManager yamlConfig;

    @Override
    public void onEnable() {
        // The file sits directly under the plugin's data folder, next to any other plugin data.
        Path cfgPath = getDataFolder().toPath().resolve("config.yml");
        YamlConfigManager loaded = new YamlConfigManager(cfgPath, "config.yml");
        loaded.load();

        // Runs between load and save, so keys the admin already has are read first and only the
        // missing ones get default values.
        bootstrapDefaults(loaded);

        // Saving after the defaults are applied means the saved state includes them.
        loaded.save();
        yamlConfig = loaded;

        ConfiguredMessages msgs = new ConfiguredMessages(loaded);
        // One service instance is shared by all three commands and the listener, so an offer
        // started by /belrania is seen by /acceptpet, /declinepet and the right-click handler.
        petTransfers = new PetTransferService(this, msgs);

        BelraNiaCommand belrania = new BelraNiaCommand(petTransfers, msgs);
        // BelraNiaCommand implements both interfaces, so the same object is passed as executor and
        // tab completer.
        registerCommand("belrania", belrania, belrania);
        AcceptPetCommand accept = new AcceptPetCommand(petTransfers, msgs);
        registerCommand("acceptpet", accept, accept);
        DeclinePetCommand decline = new DeclinePetCommand(petTransfers, msgs);
        registerCommand("declinepet", decline, decline);

        PluginManager pm = getServer().getPluginManager();
        // The listener gets the same service instance, so a right-click can finish an offer that
        // /belrania started.
        pm.registerEvents(new BelraNiaInteractListener(petTransfers), this);

        // Metrics are checked only after the defaults exist, so the metrics.enabled key is always
        // present when it is read.
        maybeEnableMetrics(loaded);
        ModrinthUpdateNotifier.checkAsync(this, loaded);

        // VERSION falls back to "dev" when the bundled properties are missing, so that is the text
        // logged in that case.
        getLogger().info("BelraNia enabled (build " + BuildProps.VERSION + ")");
    }

    /**
     * Value comes first and the key path follows, e.g. "messages", "prefix". {recipient} and
     * {sender} are placeholders; BelraNiaCommand passes "recipient" with the target's name for
     * selection-started.
     */
    private void bootstrapDefaults(ConfigManager cfg) {
        cfg.setIfAbsent(Boolean.TRUE, "metrics", "enabled");
        cfg.setIfAbsent(Boolean.TRUE, "update-checker", "enabled");
        cfg.setIfAbsent("belrania", "update-checker", "modrinth-project-slug");
        cfg.setIfAbsent("https://modrinth.com/plugin/belrania", "update-checker", "download-page-url");

        cfg.setIfAbsent("<yellow>[BelraNia]</yellow> ", "messages", "prefix");
        cfg.setIfAbsent("<red>No permission.</red>", "messages", "no-permission");
        cfg.setIfAbsent("<red>In-game only.</red>", "messages", "player-only");
        cfg.setIfAbsent("<red>They're not online.</red>", "messages", "recipient-offline");
        cfg.setIfAbsent("<red>Pick someone else.</red>", "messages", "self-offer");
        cfg.setIfAbsent(
                "<gray>Offering to </gray><white>{recipient}</white><gray>. Right-click your pet.</gray>",
                "messages",
                "selection-started");
        cfg.setIfAbsent("<gray>Nothing to cancel.</gray>", "messages", "idle-cancel");
        cfg.setIfAbsent("<red>Not your pet.</red>", "messages", "not-your-pet");
        cfg.setIfAbsent("<red>Can't transfer that mob.</red>", "messages", "unsupported-mob");
        cfg.setIfAbsent("<red>Transfer failed.</red>", "messages", "transfer-failed");
        cfg.setIfAbsent(
                "<green>{sender}</green><gray>: pet offer. </gray>"
                        + "<white>/acceptpet {sender}</white> <gray>|</gray>"
                        + " <white>/declinepet {sender}</white>",
                "messages",
                "offer-sent-to-recipient");
        cfg.setIfAbsent(
                "<gray>Offer sent to </gray><green>{recipient}</green><gray>.</gray>",
                "messages",
                "offer-sent-to-sender");
        cfg.setIfAbsent(
                "<gray>{recipient} declined.</gray>",
                "messages",
                "declined-by-recipient-sender");
        cfg.setIfAbsent("<gray>You declined.</gray>", "messages", "declined-by-recipient-recipient");
        cfg.setIfAbsent(
                "<gray>No offer from </gray><white>{sender}</white><gray>.</gray>",
                "messages",
                "no-pending-for-sender-from-you");
        cfg.setIfAbsent(
                "<gray>Offer from </gray><white>{sender}</white><gray> expired.</gray>",
                "messages",
                "expired");
        cfg.setIfAbsent("<gray>Your offer expired.</gray>", "messages", "offer-expired-sender-side");
        cfg.setIfAbsent(
                "<green>You got a pet from </green><white>{sender}</white><green>.</green>",
                "messages",
                "transfer-complete-recipient");
        cfg.setIfAbsent(
                "<green>Pet given to </green><white>{recipient}</white><green>.</green>",
                "messages",
                "transfer-complete-sender");
        cfg.setIfAbsent("<gray>Cancelled.</gray>", "messages", "cancelled-outgoing-notice");
    }

    /**
     * Looks the command up by name and attaches only the roles the given objects implement. If the
     * command is not declared, it logs a severe message and returns, so enabling continues and the
     * other commands are still registered. Because the parameters are Object, an argument that
     * implements neither interface is skipped without any message.
     */
    private void registerCommand(String name, Object executor, Object tab) {
        PluginCommand cmd = getCommand(name);
        if (cmd == null) {
            getLogger().severe("Required command /" + name + " is missing from plugin.yml.");
            return;
        }
        if (executor instanceof CommandExecutor ce) {
            cmd.setExecutor(ce);
        }
        if (tab instanceof TabCompleter tc) {
            cmd.setTabCompleter(tc);
        }
    }

    private void maybeEnableMetrics(ConfigManager cfg) {
        // BSTATS_ID is 0 when the property is absent or not a number, so in that case metrics
        // never start, whatever the config says.
        if (BuildProps.BSTATS_ID <= 0) {
            return;
        }
        // The leading true matches the default that bootstrapDefaults writes for this key.
        if (!cfg.getBoolean(true, "metrics", "enabled")) {
            return;
        }
        Metrics bstats = new Metrics(this, BuildProps.BSTATS_ID);
        // Adds a pie chart named belrania_version whose value is the build version.
        bstats.addCustomChart(
                new SimplePie("belrania_version", () -> BuildProps.VERSION));
    }

    /**
     * Returns null if called before onEnable has run.
     */
    public PetTransferService transfers() {
        return petTransfers;
    }

    public YamlConfigManager yamlConfig() {
        return yamlConfig;
    }
}
