/*
 * Runs submitted Runnables one at a time, in order of submission, on AsyncTask's shared thread
 * pool. execute queues a wrapper whose finally block starts the next task, so a task that throws
 * does not stall the queue. A new task starts at once only when none is active.
 */
package digital.simply.goalsandtasks.utils;

import android.os.AsyncTask;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {

    static final String TAG = "SerialExecutor";

    final Queue<Runnable> tasks = new ArrayDeque<Runnable>();
    final Executor executor;
    Runnable active;

    private String name = "";

    public SerialExecutor(String name) {
        this.name = name;
        executor = AsyncTask.THREAD_POOL_EXECUTOR;
    }

    public synchronized void execute(final Runnable task) {
        tasks.add(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        if (active == null) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        if ((active = tasks.poll()) != null) {
            executor.execute(active);
        }
    }
}
