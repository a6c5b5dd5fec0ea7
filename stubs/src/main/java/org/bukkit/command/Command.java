// Stand-in for the Bukkit API, which no registry here serves: only the members the plug-in,
// bStats and the stand-in server call.
package org.bukkit.command;

public abstract class Command {
}
