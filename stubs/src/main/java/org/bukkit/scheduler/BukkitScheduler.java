// Stand-in for the Bukkit scheduler (stubs/): tasks run on server ticks, which the stand-in server drives.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Queues tasks with the tick they are due on; each tick moves the count on, takes out the tasks
 * now due, and runs them after the lock is released.
 */
public class BukkitScheduler {

    private static final class Task {
        final JavaPlugin plugin;
        final Runnable runnable;
        final long period;
        final boolean async;
        long nextTick;

        Task(JavaPlugin plugin, Runnable runnable, long nextTick, long period, boolean async) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
            this.async = async;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTask(JavaPlugin plugin, Runnable task) {
        schedule(plugin, task, 0, -1, false);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        schedule(plugin, task, delay, -1, false);
    }

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        schedule(plugin, task, delay, period, false);
    }

    /** Runs off the main thread; the tick that starts it waits for it, so its effects are seen in order. */
    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        schedule(plugin, task, 0, -1, true);
    }

    private synchronized void schedule(JavaPlugin plugin, Runnable task, long delay, long period, boolean async) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        tasks.add(new Task(plugin, task, currentTick + Math.max(1, delay), period, async));
    }

    public synchronized void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    public synchronized long getCurrentTick() {
        return currentTick;
    }

    /** One server tick: every task due now runs, in the order it was scheduled. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.nextTick <= currentTick) {
                    due.add(task);
                    // A period of 0 runs only once here; Bukkit treats a timer period of 0 as 1
                    // and repeats it every tick.
                    if (task.period > 0) {
                        task.nextTick = currentTick + task.period;
                    } else {
                        tasks.remove(task);
                    }
                }
            }
        }
        for (Task task : due) {
            if (!task.plugin.isEnabled()) {
                continue;
            }
            Runnable guarded = () -> {
                try {
                    task.runnable.run();
                } catch (Throwable t) {
                    task.plugin.getLogger().log(Level.SEVERE, "Task for " + task.plugin.getName() + " generated an exception", t);
                }
            };
            if (task.async) {
                Thread thread = new Thread(guarded, "Scheduler async task");
                thread.start();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else {
                guarded.run();
            }
        }
    }
}
