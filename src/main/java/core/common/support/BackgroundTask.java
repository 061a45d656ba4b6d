/*
 * Runs a one-shot task: onPreExecute on the calling thread, doInBackground on a pool shared by all
 * tasks, then onPostExecute through the main looper. Status moves PENDING, RUNNING, FINISHED, and
 * the volatile cancelled flag is checked before each later stage.
 */
package core.common.support;

import android.os.Handler;
import android.os.Looper;
import core.common.util.ErrorLogger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs work on a shared background pool and delivers the result on the main thread. */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    /**
     * Daemon threads keep idle pool threads from holding the process open; the cached pool creates
     * threads on demand.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "BackgroundTask");
        t.setDaemon(true);
        return t;
    });

    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;
    private volatile Thread worker;

    public void onPreExecute() {}

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {}

    public void onPostExecute(Result result) {}

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        // A task runs once; a second execute throws, for example "Task already RUNNING".
        if (status != TaskStatus.PENDING) throw new IllegalStateException("Task already " + status);
        status = TaskStatus.RUNNING;
        onPreExecute();
        // Cancelling before or inside onPreExecute ends the task here as FINISHED, with nothing
        // queued.
        if (cancelled) {
            status = TaskStatus.FINISHED;
            return this;
        }
        POOL.execute(() -> {
            worker = Thread.currentThread();
            Result result = null;
            try {
                if (!cancelled) result = doInBackground(params);
            } catch (RuntimeException e) {
                ErrorLogger.log(e);
            } finally {
                worker = null;
            }
            Result r = result;
            new Handler(Looper.getMainLooper()).post(() -> {
                status = TaskStatus.FINISHED;
                if (!cancelled) onPostExecute(r);
            });
        });
        return this;
    }

    public final TaskStatus getStatus() {
        return status;
    }

    /**
     * Returns true whenever the task is not yet FINISHED, repeated calls included; only a thread
     * inside the worker body can be interrupted.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        Thread t = worker;
        if (mayInterruptIfRunning && t != null) t.interrupt();
        return status != TaskStatus.FINISHED;
    }

    public final boolean isCancelled() {
        return cancelled;
    }
}
