package runtime;

/**
 * A stack entry that refers to a heap object: a value, a container or a semaphore.
 */
public class Ref implements StackData {
    public final Object v;

    public Ref(Object v) {
        this.v = v;
    }

    @Override
    public String toString() {
        return String.valueOf(v);
    }
}
