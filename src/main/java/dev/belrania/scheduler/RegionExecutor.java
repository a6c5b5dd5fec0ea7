/*
 * Runs plugin tasks on the right thread. When the server exposes region-threaded schedulers, it
 * calls them by reflection; otherwise it hands the task to the Bukkit scheduler on the main
 * thread. Every public entry wraps the task so that a thrown error is logged instead of escaping,
 * then tries the reflective path and falls back when that path returns false. The first scheduling
 * call probes the server once under a lock and caches the result and the looked-up methods in
 * static volatile fields. A reflective failure later nulls the affected methods, so that kind of
 * task goes to the fallback from then on.
 */
package dev.belrania.scheduler;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Schedules work on Folia's global / regional / entity threads when available; otherwise uses Bukkit tasks.
 */
public final class RegionExecutor {

    /**
     * Null until the first probe, then fixed for the life of the class, even if cached methods are
     * later cleared.
     */
    private static volatile Boolean foliaDetected;
    /**
     * Methods found by the probe stay null when absent. A null method makes its schedule method
     * return false, so the caller falls back to Bukkit.
     */
    private static volatile Method serverGetRegionScheduler;
    private static volatile Method regionRun;
    private static volatile Method serverGetGlobalScheduler;
    private static volatile Method globalExecute;
    private static volatile Method globalRunDelayed;
    private static volatile Method entityGetScheduler;
    private static volatile Method entityExecute;

    private RegionExecutor() {
    }

    public static void runGlobally(JavaPlugin plugin, Runnable runnable) {
        Runnable safe = sanitize(runnable);
        if (scheduleGlobalImmediately(plugin, safe)) {
            return;
        }
        // The fallback runs the task on the main thread at the next tick.
        Bukkit.getScheduler().runTask(plugin, safe);
    }

    public static void runDelayedGlobally(JavaPlugin plugin, Runnable runnable, long delayTicks) {
        Runnable safe = sanitize(runnable);
        if (scheduleGlobalDelayed(plugin, safe, delayTicks)) {
            return;
        }
        // The delay is clamped to at least one tick, so 0 or -5 becomes 1, the same minimum
        // scheduleGlobalDelayed uses.
        Bukkit.getScheduler().runTaskLater(plugin, safe, Math.max(delayTicks, 1L));
    }

    /**
     * Runs inside the chunk/region owning the given block position (Folia) or on the main thread (Bukkit).
     */
    public static void runAtLocation(JavaPlugin plugin, Location location, Runnable runnable) {
        if (location == null || runnable == null) {
            return;
        }
        Runnable safe = sanitize(runnable);
        World world = location.getWorld();
        // The arithmetic shift floors toward negative infinity to give chunk coordinates: block 17
        // gives chunk 1, and block -1 gives chunk -1, not 0.
        int cx = location.getBlockX() >> 4;
        int cz = location.getBlockZ() >> 4;
        // A location without a world makes scheduleRegion return false, so the task runs on the
        // main thread.
        if (scheduleRegion(plugin, safe, world, cx, cz)) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, safe);
    }

    /**
     * Runs on the entity's home-region scheduler (Folia) when present.
     * <p>
     * Otherwise falls back to {@link #runAtLocation} at the entity's current location.
     */
    public static void runAtEntity(JavaPlugin plugin, LivingEntity entity, Runnable runnable) {
        if (entity == null || runnable == null) {
            return;
        }
        Runnable safe = sanitize(runnable);
        // If the entity scheduler is unavailable or returns null, the entity's position at call
        // time picks the region.
        if (scheduleEntity(plugin, entity, safe)) {
            return;
        }
        runAtLocation(plugin, entity.getLocation(), safe);
    }

    private static Runnable sanitize(Runnable runnable) {
        // Only the message is logged, not the stack trace, and a failing logger is swallowed too,
        // so the wrapper itself never throws.
        return () -> {
            try {
                runnable.run();
            } catch (Throwable throwable) {
                try {
                    Bukkit.getLogger().warning("[BelraNia] Task failed: " + throwable.getMessage());
                } catch (Throwable ignored) {
                }
            }
        };
    }

    private static boolean isFoliaLike(JavaPlugin plugin) {
        // This is double-checked locking: the volatile read skips the lock once detection is
        // cached, and the second read inside the lock keeps two first callers from probing twice.
        Boolean cached = foliaDetected;
        if (cached != null) {
            return cached;
        }
        synchronized (RegionExecutor.class) {
            cached = foliaDetected;
            if (cached != null) {
                return cached;
            }
            // The region and entity probes run only when a global execute method was found. If
            // they fail, only their own methods are left null; the detection result is unchanged.
            boolean detected = probeGlobalScheduler(plugin) && globalExecute != null;
            if (detected) {
                probeRegionalScheduler(plugin);
                probeEntityScheduler();
            }
            // Written last, after all method fields, so a thread that reads a non-null value
            // without the lock also sees the probed methods.
            foliaDetected = detected;
            return detected;
        }
    }

    private static boolean probeGlobalScheduler(JavaPlugin plugin) {
        try {
            serverGetGlobalScheduler = plugin.getServer().getClass().getMethod("getGlobalRegionScheduler");
            Object scheduler = serverGetGlobalScheduler.invoke(plugin.getServer());
            if (scheduler == null) {
                return false;
            }
            Class<?> cls = scheduler.getClass();
            // Prefers execute and accepts run with the same parameters instead. If neither exists,
            // the NoSuchMethodException from the second lookup reaches the outer catch.
            try {
                globalExecute = cls.getMethod("execute", Plugin.class, Consumer.class);
            } catch (NoSuchMethodException ignored) {
                globalExecute = cls.getMethod("run", Plugin.class, Consumer.class);
            }
            // Delayed scheduling is optional; without it, runDelayedGlobally uses the Bukkit
            // fallback even on a region-threaded server.
            try {
                globalRunDelayed = cls.getMethod("runDelayed", Plugin.class, Consumer.class, long.class);
            } catch (NoSuchMethodException ignored) {
                globalRunDelayed = null;
            }
            return globalExecute != null;
        } catch (ReflectiveOperationException reflectiveOperationException) {
            serverGetGlobalScheduler = null;
            globalExecute = null;
            globalRunDelayed = null;
            return false;
        }
    }

    private static void probeRegionalScheduler(JavaPlugin plugin) {
        try {
            serverGetRegionScheduler = plugin.getServer().getClass().getMethod("getRegionScheduler");
            // The method is looked up on the interface loaded by name rather than on an
            // implementation class, so invoking it works on whatever implementation the server
            // returns.
            Class<?> regionClass = Class.forName("io.papermc.paper.threadedregions.scheduler.RegionScheduler");
            regionRun = regionClass.getMethod("run", Plugin.class, World.class, int.class, int.class, Consumer.class);
        } catch (ReflectiveOperationException reflectiveOperationException) {
            serverGetRegionScheduler = null;
            regionRun = null;
        }
    }

    private static void probeEntityScheduler() {
        try {
            entityGetScheduler = Entity.class.getMethod("getScheduler");
            // The parameters are plugin, task, retired callback and delay. scheduleEntity passes
            // null as the retired callback and a delay of one tick.
            entityExecute = entityGetScheduler.getReturnType().getMethod(
                    "execute", Plugin.class, Runnable.class, Runnable.class, long.class);
        } catch (ReflectiveOperationException reflectiveOperationException) {
            entityGetScheduler = null;
            entityExecute = null;
        }
    }

    private static boolean scheduleRegion(JavaPlugin plugin, Runnable runnable, World world, int chunkX, int chunkZ) {
        if (!isFoliaLike(plugin) || serverGetRegionScheduler == null || regionRun == null || world == null) {
            return false;
        }
        try {
            Object regionScheduler = serverGetRegionScheduler.invoke(plugin.getServer());
            regionRun.invoke(regionScheduler, plugin, world, chunkX, chunkZ, asConsumer(runnable));
            return true;
        } catch (ReflectiveOperationException reflectiveOperationException) {
            regionRun = null;
            serverGetRegionScheduler = null;
            return false;
        }
    }

    /**
     * The global and region schedulers take a Consumer of the scheduled task; the task argument is
     * ignored.
     */
    private static Consumer<Object> asConsumer(Runnable runnable) {
        return unusedTask -> runnable.run();
    }

    private static boolean scheduleGlobalImmediately(JavaPlugin plugin, Runnable runnable) {
        if (!isFoliaLike(plugin) || globalExecute == null || serverGetGlobalScheduler == null) {
            return false;
        }
        try {
            Object scheduler = serverGetGlobalScheduler.invoke(plugin.getServer());
            globalExecute.invoke(scheduler, plugin, asConsumer(runnable));
            return true;
        } catch (ReflectiveOperationException reflectiveOperationException) {
            // Only the execute method is cleared; globalRunDelayed stays usable for delayed tasks.
            globalExecute = null;
            return false;
        }
    }

    private static boolean scheduleGlobalDelayed(JavaPlugin plugin, Runnable runnable, long delayTicks) {
        // For example, a delay of 0 becomes 1 tick here before it reaches runDelayed.
        long delay = Math.max(delayTicks, 1L);
        if (!isFoliaLike(plugin) || serverGetGlobalScheduler == null || globalRunDelayed == null) {
            return false;
        }
        try {
            Object scheduler = serverGetGlobalScheduler.invoke(plugin.getServer());
            globalRunDelayed.invoke(scheduler, plugin, asConsumer(runnable), delay);
            return true;
        } catch (ReflectiveOperationException reflectiveOperationException) {
            globalRunDelayed = null;
            return false;
        }
    }

    private static boolean scheduleEntity(JavaPlugin plugin, LivingEntity entity, Runnable runnable) {
        if (!isFoliaLike(plugin) || entityGetScheduler == null || entityExecute == null) {
            return false;
        }
        try {
            Object scheduler = entityGetScheduler.invoke(entity);
            // A null scheduler sends the caller to the location path without clearing the cached
            // methods.
            if (scheduler == null) {
                return false;
            }
            entityExecute.invoke(scheduler, plugin, runnable, null, 1L);
            return true;
        } catch (ReflectiveOperationException reflectiveOperationException) {
            entityExecute = null;
            entityGetScheduler = null;
            return false;
        }
    }
}
