/*
 * Checks the scheduling ThreadPool is expected to give: the order and thread for queued work,
 * running work on the caller when the pool cannot take it, and a worker that keeps serving after a
 * wakeup no execute caused.
 */
package runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class ThreadPoolTest {

    /**
     * Ignores a timeout and rethrows an interruption unchecked, so Runnable lambdas can call it.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void queuedWorkRunsNewestFirstOnTheSameThread() throws Exception {
        ThreadPool pool = new ThreadPool(1);
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(4);
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        Set<Thread> threads = ConcurrentHashMap.newKeySet();
        // With one worker, task 0 starts and blocks on the gate while tasks 1 to 3 queue; the
        // expected order 0, 3, 2, 1 means the queue is taken newest first.
        for (int i = 0; i < 4; i++) {
            int n = i;
            pool.execute(() -> {
                await(gate);
                order.add(n);
                threads.add(Thread.currentThread());
                done.countDown();
            });
        }
        gate.countDown();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(0, 3, 2, 1), order);
        assertEquals(1, threads.size());
        assertFalse(threads.contains(Thread.currentThread()));
    }

    @Test
    public void withoutQueueOverflowRunsInline() {
        ThreadPool pool = new ThreadPool(-1);
        CountDownLatch gate = new CountDownLatch(1);
        Thread[] ran = new Thread[2];
        try {
            // The first task holds a thread on the gate, so the second is expected to run on the
            // caller; finally opens the gate even if execute throws.
            pool.execute(() -> await(gate));
            pool.execute(() -> ran[0] = Thread.currentThread());
        } finally {
            gate.countDown();
        }
        // A pool built with 0 is also expected to run work inline.
        new ThreadPool(0).execute(() -> ran[1] = Thread.currentThread());
        assertEquals(Thread.currentThread(), ran[0]);
        assertEquals(Thread.currentThread(), ran[1]);
    }

    @Test
    public void aThreadWokenWithoutWorkKeepsServing() throws Exception {
        ThreadPool pool = new ThreadPool(1);
        Thread[] ran = new Thread[1];
        CountDownLatch first = new CountDownLatch(1);
        pool.execute(() -> {
            ran[0] = Thread.currentThread();
            first.countDown();
        });
        assertTrue(first.await(10, TimeUnit.SECONDS));
        // Polls for up to ten seconds until the worker is idle in WAITING, so the notify below
        // lands while it waits.
        for (int i = 0; i < 1000 && ran[0].getState() != Thread.State.WAITING; i++)
            Thread.sleep(10);
        // A wakeup that no execute caused, as wait() allows.
        synchronized (ran[0]) {
            ran[0].notifyAll();
        }
        // Gives the woken worker time to act; a new task must still run afterwards.
        ran[0].join(200);
        CountDownLatch second = new CountDownLatch(1);
        pool.execute(second::countDown);
        assertTrue(second.await(10, TimeUnit.SECONDS));
    }
}
