package runtime;

/**
 * A raw int kept on the stack, such as a jump target or a thread id.
 */
public class Raw implements StackData {
    private final int value;

    public Raw(int value) {
        this.value = value;
    }

    public int asInt() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
