// Stand-in for the Bukkit API, which no registry here serves: only the members the plug-in,
// bStats and the stand-in server call.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** An Adventure audience, as on Paper. */
public interface CommandSender extends Audience {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
