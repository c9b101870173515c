package runtime;

import java.util.concurrent.Semaphore;

/**
 * A semaphore kept on the heap, so that a Ref on the master's stack hands it to the children.
 */
public class HeapSemaphore {
    private final Semaphore semaphore;

    public HeapSemaphore(int permits) {
        semaphore = new Semaphore(permits);
    }

    public Semaphore getSemaphore() {
        return semaphore;
    }
}
