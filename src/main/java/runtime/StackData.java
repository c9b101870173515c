package runtime;

/**
 * An entry of a machine's stack: a Ref to a heap object or a Raw int.
 */
public interface StackData {
}
