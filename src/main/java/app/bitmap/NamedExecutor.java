/*
 * Runs submitted tasks one at a time, in the order they arrive, on the shared AsyncTask thread
 * pool. Each worker thread is set to background priority. execute queues a command and starts the
 * chain only when nothing is running. Each task's wrapper then schedules the next task, and the
 * running field, guarded by the instance lock, marks whether that chain is active.
 */
package app.bitmap;

import android.os.AsyncTask;
import android.os.Process;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class NamedExecutor implements Executor {
    private final ArrayDeque<Runnable> queue = new ArrayDeque<Runnable>();
    private Runnable running;

    private boolean closed = false;
    private String name;

    /**
     * Takes the head of the queue; when the queue is empty, running becomes null so the next
     * execute restarts the chain.
     */
    private synchronized void scheduleNext(){
        running = queue.poll();
        if (running != null){
            final Runnable next = running;
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable(){
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    try {
                        next.run();
                    }finally {
                        // In a finally block so the queue keeps draining even when a task throws.
                        scheduleNext();
                    }
                }
            });
        }
    }

    public NamedExecutor(String name) {
        super();
        this.name = name;
    }

    @Override
    public synchronized void execute(final Runnable command) {
        // Commands arriving while closed is set are logged and dropped.
        if (closed) {
            Log.e("JGQueueExecutor", "can't execute runnable because " + name + " is closed");
            return;
        }
        if (command == null) {
            Log.e("JGQueueExecutor", "try to execute null runnable in " + name);
            return;
        }
        queue.offer(command);
        if (running == null) {
            scheduleNext();
        }
    }
}
