/*
 * Drives whole programs through Machine.load and a root Task, checking the value a parallel region
 * leaves behind and how failures surface: on a pool thread through the default uncaught exception
 * handler, and on the calling thread as a thrown exception.
 */
package runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;

public class TaskTest {

    /**
     * Runs a program as Main does and returns the value in slot 0 of the root's container.
     */
    private static Object run(String... lines) throws InterruptedException {
        Machine.load(Arrays.asList(lines));
        Semaphore semaphore = new Semaphore(0);
        Task root = new Task(semaphore);
        root.run();
        // Waits at most ten seconds for the root's permit, so a region that never finishes fails
        // the test instead of hanging it.
        assertTrue(semaphore.tryAcquire(10, TimeUnit.SECONDS));
        return ((ParallelContainer) ((Ref) root.getStack().get(0)).v).getRef(0).v;
    }

    @Test
    public void regionsShareLocalsAndGlobals() throws Exception {
        // Rewrite 4 skips the bad line at 3; six children at 13 each give 10+5=15, and the child
        // at 17 runs two children at 23, each giving 2+10=12, so the six adds sum 90+24=114.
        assertEquals(114, run(
                "push 10 ; local 1",
                "push 5 ; local 2",
                "rewrite 4",
                "unknown",
                "par 5 13 13 13 13 13 13 17 ; seven children, more than the pool's threads",
                "join",
                "add", "add", "add", "add", "add", "add",
                "end",
                "load 1 ; label 13: 10 + 5", "load 2", "add", "end",
                "push 2 ; label 17: a nested region", "gstore 0", "par 20 23 23",
                "join", "add", "end",
                "gload 0 ; label 23: 2 + 10", "load 1", "add", "end"));
    }

    @Test
    public void errorsStopTheTask() throws Exception {
        CountDownLatch failed = new CountDownLatch(1);
        AtomicReference<Throwable> error = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The child's store 1 targets the master's stack and fails on a pool thread, so the error
        // arrives only here; the old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            error.set(e);
            failed.countDown();
        });
        try {
            Machine.load(Arrays.asList("push 1", "par 2 3", "end", "push 2", "store 1", "end"));
            new Task(new Semaphore(0)).run();
            assertTrue(failed.await(10, TimeUnit.SECONDS));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertTrue(error.get() instanceof IllegalStateException);
        assertEquals("Cannot modify master stack!", error.get().getMessage());

        // jump is not an instruction, so work throws before any par and run passes the error
        // straight to the caller.
        Machine.load(Arrays.asList("push 1", "jump 0"));
        Task root = new Task(new Semaphore(0));
        assertTrue(assertThrows(IllegalStateException.class, root::run).getMessage().contains("jump"));
    }
}
