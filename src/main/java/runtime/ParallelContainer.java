package runtime;

/**
 * One result slot per task of a parallel region; slot id holds the result of task id.
 */
public class ParallelContainer {
    private final Ref[] refs;

    public ParallelContainer(int size) {
        refs = new Ref[size];
    }

    public void setRef(Ref r, int id) {
        refs[id] = r;
    }

    public Ref getRef(int id) {
        return refs[id];
    }

    public int size() {
        return refs.length;
    }
}
