package runtime;

import java.util.ArrayDeque;

public class ThreadPool {

    private class ReusableThread extends Thread {
        Runnable worker;
        ThreadPool pool;
        private boolean isRunning = false;

        public ReusableThread(ThreadPool threadPool) {
            // Daemon threads do not keep the JVM alive.
            setDaemon(true);
            setPriority(Thread.MAX_PRIORITY);
            pool = threadPool;
        }

        public void execute(Runnable r) {
            worker = r;
            // A started thread waits in wait(). The interrupt ends the wait, and the swallowed
            // InterruptedException lets the loop run the new worker.
            if (isRunning)
                interrupt(); //wake the waiting thread
            else
                start();
        }

        public void run() {
            isRunning = true;
            while (true) {
                try {
                    worker.run();
                } catch (RuntimeException e) {
                    // The dying thread gives back its slot and hands queued work to a new thread.
                    synchronized (pool) {
                        pool.curThreads--;
                        Runnable next = pool.getWork();
                        if (next != null)
                            pool.execute(next);
                    }
                    throw e;
                }
                // Queued work is drained before parking, so a thread returns to the free list only
                // once the queue is empty.
                // Both steps hold the pool's lock, under which execute queues, so no work waits
                // while this thread parks.
                boolean idle;
                synchronized (pool) {
                    worker = pool.getWork();
                    idle = worker == null;
                    if (idle)
                        pool.retireThread(this);
                }
                // A wakeup that brings no worker, or an interrupt left from work already run,
                // waits again.
                while (idle) {
                    try {
                        synchronized (this) {
                            wait(); //wait indefinitely; we are re-awoken upon next execute
                        }
                    } catch (InterruptedException ex) {
                    }
                    idle = worker == null;
                }
            }
        }
    }

    private int maxSize;
    private boolean useQueue = true;
    private int curThreads = 0;
    private static ThreadPool pool;
    private final ArrayDeque<ReusableThread> freeList;
    private final ArrayDeque<Runnable> workQueue;

    private static final int DEFAULT_THREAD_AMOUNT = 6;

    /**
     * A size below 1 is negated and disables queuing. For example, -4 gives 4 threads, and
     * overflow work runs inline in the caller. 0 runs everything inline.
     */
    public ThreadPool(int size) {
        if (size < 1) {
            size = -size;
            useQueue = false;
        }
        maxSize = size;
        freeList = new ArrayDeque<ReusableThread>(size);
        workQueue = new ArrayDeque<Runnable>();
    }

    public void execute(Runnable r) {
        ReusableThread thread;
        synchronized (this) {
            thread = getThread();
            if (thread == null && useQueue) {//all threads are in use
                addWork(r);
                return;
            }
        }
        if (thread == null)
            r.run();
        else
            thread.execute(r);
    }

    /**
     * Reuses a parked thread first, then creates threads up to maxSize. Null means all are busy.
     */
    private synchronized ReusableThread getThread() {
        ReusableThread t = freeList.pollFirst();
        if (t != null)
            return t;
        if (curThreads < maxSize) {
            t = new ReusableThread(this);
            curThreads++;
            return t;
        }
        return null;
    }

    private synchronized void retireThread(ReusableThread thread) {
        freeList.offerFirst(thread);
    }

    public Runnable getWork() {
        synchronized (workQueue) {
            return workQueue.pollFirst();
        }
    }

    /**
     * offerFirst paired with pollFirst makes the queue LIFO, so the newest task runs first.
     */
    private void addWork(Runnable worker) {
        synchronized (workQueue) {
            workQueue.offerFirst(worker);
        }
    }

    /**
     * Creates the pool with DEFAULT_THREAD_AMOUNT threads when init was not called first.
     */
    public static ThreadPool getThreadPool() {
        if (pool == null)
            init(DEFAULT_THREAD_AMOUNT);
        return pool;
    }

    /**
     * Only the first call has effect; later sizes are ignored.
     */
    public static void init(int numThreads) {
        if (pool == null)
            pool = new ThreadPool(numThreads);
    }
}
