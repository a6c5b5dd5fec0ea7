// Stand-in for the Bukkit API, which no registry here serves: only the members the plug-in,
// bStats and the stand-in server call.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, PIG, WOLF, CAT, OCELOT, PARROT, HORSE, DONKEY, MULE, LLAMA, CAMEL, SKELETON_HORSE, ZOMBIE_HORSE, FOX
}
