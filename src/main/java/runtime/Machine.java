package runtime;

import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stack machine that runs one program, shared by every task. sp is the index of the top entry,
 * and local K is the entry at fp+K.
 */
public abstract class Machine {

    private static String[][] program;

    protected final Stack<StackData> stack;
    protected int sp;
    private final int fp;
    private final Map<Integer, StackData> global;
    private int pc;

    public Machine() {
        this(new Stack<StackData>(), -1, 0, new ConcurrentHashMap<Integer, StackData>());
    }

    public Machine(Stack<StackData> stack, int sp, int fp, Map<Integer, StackData> global) {
        this.stack = stack;
        this.sp = sp;
        this.fp = fp;
        this.global = global;
    }

    /**
     * One instruction a line, words split on blanks; a line's index is its label. Text after ; is
     * a comment.
     */
    public static void load(List<String> lines) {
        program = new String[lines.size()][];
        for (int i = 0; i < program.length; i++)
            program[i] = lines.get(i).replaceFirst(";.*", "").trim().split("\\s+");
    }

    /**
     * Runs from label jump. True at end, with the result on top; false after par, when this task
     * stops and its last child resumes it.
     */
    public boolean work(int jump) {
        pc = jump;
        while (true) {
            String[] w = program[pc++];
            int n = w.length > 1 ? Integer.parseInt(w[1]) : 0;
            switch (w[0]) {
                case "push":
                    push(new Ref(n));
                    break;
                case "load":
                    push(stack.get(fp + n));
                    break;
                case "store":
                    stack.set(fp + n, pop());
                    break;
                case "gload":
                    push(global.get(n));
                    break;
                case "gstore":
                    global.put(n, pop());
                    break;
                case "add":
                    push(new Ref((Integer) ((Ref) pop()).v + (Integer) ((Ref) pop()).v));
                    break;
                case "rewrite":
                    rewrite(n);
                    break;
                case "par":
                    makemaster(w.length - 2, n);
                    for (int i = 0; i < w.length - 2; i++)
                        new Task((Task) this, i, Integer.parseInt(w[i + 2]));
                    return false;
                case "join":
                    ParallelContainer c = (ParallelContainer) ((Ref) pop()).v;
                    for (int i = 0; i < c.size(); i++)
                        push(c.getRef(i));
                    break;
                case "end":
                    return true;
                case "":
                    break;
                default:
                    throw new IllegalStateException("Unknown instruction " + w[0]);
            }
        }
    }

    private void push(StackData d) {
        stack.push(d);
        sp++;
    }

    private StackData pop() {
        sp--;
        return stack.pop();
    }

    public abstract void makemaster(int num_threads, int jump);

    public void rewrite(int label) {
        pc = label;
    }

    public Stack<StackData> getStack() {
        return stack;
    }

    public int getFramePointer() {
        return fp;
    }

    public Map<Integer, StackData> getGlobal() {
        return global;
    }

    /**
     * Prints entries 0..sp to stderr, one a line.
     */
    public void _pstack() {
        for (int i = 0; i <= sp; i++)
            System.err.println(i + ": " + stack.get(i));
    }

    /**
     * Prints msg to stderr when the system property debug is true.
     */
    public void _debug(String msg) {
        if (Boolean.getBoolean("debug"))
            System.err.println(msg);
    }
}
