// Stand-in for the Bukkit API, which no registry here serves: only the members the plug-in,
// bStats and the stand-in server call.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    boolean getOnlineMode();

    Logger getLogger();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    PluginCommand getPluginCommand(String name);

    List<World> getWorlds();

    Collection<? extends Player> getOnlinePlayers();

    /** An online player whose name starts with the given one, ignoring case. */
    Player getPlayer(String name);

    /** The online player of exactly that name, ignoring case. */
    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(UUID id);
}
