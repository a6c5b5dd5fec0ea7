// Stand-in for the game server's scheduler: tasks wait for their tick; asynchronous ones then run
// on a pool of daemon threads.
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Ticker implements BukkitScheduler {
    private record Task(long due, Runnable work, boolean async) implements BukkitTask {}

    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger running = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(work -> {
        Thread thread = new Thread(work, "standin-async");
        thread.setDaemon(true);
        return thread;
    });
    private final Logger logger;
    private long now;

    Ticker(Logger logger) {
        this.logger = logger;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // The plugin argument is ignored in this stub, and in the two methods below, unlike
        // Bukkit, which rejects a null or disabled plugin with an exception.
        return add(1, task, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        return add(delayTicks, task, false);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delayTicks) {
        return add(delayTicks, task, true);
    }

    private synchronized Task add(long delay, Runnable work, boolean async) {
        Task task = new Task(now + Math.max(1, delay), work, async);
        tasks.add(task);
        return task;
    }

    /** One tick: the tasks due run here, the asynchronous ones due start on the pool. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            now++;
            for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
                Task task = it.next();
                if (task.due() <= now) {
                    due.add(task);
                    it.remove();
                }
            }
        }
        for (Task task : due) {
            if (task.async()) {
                running.incrementAndGet();
                pool.execute(() -> {
                    try {
                        run(task);
                    } finally {
                        running.decrementAndGet();
                    }
                });
            } else {
                run(task);
            }
        }
    }

    private void run(Task task) {
        try {
            task.work().run();
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "Task failed: " + e, e);
        }
    }

    /** True while a task is due on the next tick or an asynchronous one still runs. */
    synchronized boolean busy() {
        return running.get() > 0 || tasks.stream().anyMatch(task -> task.due() <= now + 1);
    }
}
