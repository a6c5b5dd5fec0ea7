// Stand-in for the Bukkit API, which no registry here serves: only the members the plug-in,
// bStats and the stand-in server call.
package org.bukkit;

public class Location {
    private final World world;
    private final double x;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }
}
