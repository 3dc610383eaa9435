package io.a;

import io.a.e.g.e;

import java.util.concurrent.TimeUnit;

/**
 * Schedules tasks on workers.
 */
public abstract class f_2 {

    /**
     * Drift tolerance in nanoseconds.
     * <p>
     * It can be configured via the {@code rx2.scheduler.drift-tolerance} system property in minutes.
     */
    static final long a = TimeUnit.MINUTES.toNanos(
            Long.getLong("rx2.scheduler.drift-tolerance", 15L));

    /**
     * Schedules a task without delay.
     * @param runnable the task to schedule
     * @return the handle that disposes this task
     */
    public io.a.b.b a(Runnable runnable) {
        // A zero delay still goes through the delayed form, so every call gets a new worker.
        return a(runnable, 0L, TimeUnit.NANOSECONDS);
    }

    /**
     * Schedules a task after the given delay on a newly created worker.
     * @param runnable the task to schedule
     * @param delay time to wait before running the task
     * @param unit time unit of the delay
     * @return the handle that disposes this task
     */
    public io.a.b.b a(Runnable runnable, long delay, TimeUnit unit) {
        // Each call creates its own worker, owned by the returned task and disposed once the task
        // has run.
        b worker = a();
        Runnable wrapped = io.a.g.a_2.a(runnable);
        a_2 task = new a_2(wrapped, worker);
        worker.a(task, delay, unit);
        // The wrapper is returned rather than the worker's handle, so disposing it disposes the
        // worker.
        return task;
    }

    /**
     * Creates a worker that runs scheduled tasks.
     * @return the worker instance
     */
    public abstract b a();

    public void b() { }

    /**
     * A task bound to the worker that runs it; the worker is disposed once the task has run.
     */
    static final class a_2 implements io.a.b.b, Runnable {
        /**
         * Holds the running thread only while run() executes, and is null otherwise.
         */
        Thread c;
        final Runnable a;
        final b b;

        a_2(Runnable runnable, b worker) {
            this.a = runnable;
            this.b = worker;
        }

        @Override
        public void a() {
            // When disposal comes from the task's own thread on an e worker, d() is called. Every
            // other caller goes through b.a().
            if (c == Thread.currentThread() && b instanceof e) {
                ((e) b).d();
            } else {
                b.a();
            }
        }

        @Override
        public boolean b() {
            return b.b();
        }

        @Override
        public void run() {
            // Set before the task runs, so a dispose from inside the task sees its own thread.
            c = Thread.currentThread();
            try {
                a.run();
            } finally {
                // The finally block disposes the worker even when the task throws. c is cleared
                // only afterwards, so a() still sees the running thread.
                a();
                c = null;
            }
        }
    }

    /**
     * A worker that runs scheduled tasks.
     */
    public abstract static class b implements io.a.b.b {
        /**
         * Returns the current time in the given unit.
         * @param unit the time unit
         * @return the current time in the provided time unit
         */
        public long a(TimeUnit unit) {
            // This is a millisecond wall clock. NANOSECONDS gives multiples of 1,000,000, and
            // SECONDS truncates, so 1,999 ms becomes 1.
            return unit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        /**
         * Schedules a task on this worker without delay.
         * @param runnable the task to schedule
         * @return the handle that disposes this task
         */
        public io.a.b.b a(Runnable runnable) {
            return a(runnable, 0L, TimeUnit.NANOSECONDS);
        }

        /**
         * Schedules a task on this worker after the given delay.
         * @param runnable the task to schedule
         * @param delay time to wait before running the task
         * @param unit time unit of the delay
         * @return the handle that disposes this task
         */
        public abstract io.a.b.b a(Runnable runnable, long delay, TimeUnit unit);
    }
}
