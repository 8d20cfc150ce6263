package com.fenrovia.engine;

/**
 * A worker thread that sleeps on its own monitor while it has no work. Subclasses wake it with
 * notify() on this object; interrupt() ends it, after which afterRun() runs on the thread.
 */
public abstract class PausableThread extends Thread {
    protected enum ThreadPriority {
        BELOW_NORMAL((Thread.MIN_PRIORITY + Thread.NORM_PRIORITY) / 2);

        final int priority;

        ThreadPriority(int priority) {
            this.priority = priority;
        }
    }

    @Override
    public final void run() {
        setName(getThreadName());
        setPriority(getThreadPriority().priority);
        while (!isInterrupted()) {
            synchronized (this) {
                while (!isInterrupted() && !hasWork()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        interrupt();
                    }
                }
            }
            if (isInterrupted()) {
                break;
            }
            doWork();
        }
        afterRun();
    }

    protected abstract void afterRun();

    protected abstract void doWork();

    protected abstract String getThreadName();

    protected abstract ThreadPriority getThreadPriority();

    protected abstract boolean hasWork();
}
