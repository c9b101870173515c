/*
 * Runs one branch of a parallel region as a task on the shared thread pool, seeing its parent's
 * stack through SharedStack. makemaster pushes a result container, a semaphore, a jump target and
 * an id; a child task built from that master reads the container and semaphore from those slots
 * and queues itself. A finished child stores its result in the container slot for its id and
 * releases the semaphore. The one task whose tryAcquire then succeeds pops the master's saved
 * state and runs the master on its own thread.
 */
package runtime;

import java.util.Stack;
import java.util.concurrent.Semaphore;

public class Task extends Machine implements Runnable {

    /**
     * Indexes below oldStackSize read the master's stack and may not be changed; higher indexes
     * map to this stack's own storage, so with a master size of 5, get(6) returns own element 1.
     */
    private static class SharedStack extends Stack<StackData> {
        private final Stack<StackData> masterStack;
        public final int oldStackSize;

        public SharedStack(Stack<StackData> masterStack) {
            this.masterStack = masterStack;
            oldStackSize = masterStack.size();
        }

        @Override
        public StackData get(int i) {
            if (i < oldStackSize) {
                return masterStack.get(i);
            } else {
                return super.get(i - oldStackSize);
            }
        }

        @Override
        public synchronized StackData set(int i, StackData v) {
            if (i < oldStackSize)
                throw new IllegalStateException("Cannot modify master stack!");

            return super.set(i - oldStackSize, v);
        }

        @Override
        public synchronized StackData remove(int i) {
            if (i < oldStackSize)
                throw new IllegalStateException("Cannot modify master stack!");

            return super.remove(i - oldStackSize);
        }

        @Override
        public synchronized void removeElementAt(int i) {
            if (i < oldStackSize)
                throw new IllegalStateException("Cannot modify master stack!");

            super.removeElementAt(i - oldStackSize);
        }

        @Override
        public synchronized StackData elementAt(int i) {
            return get(i);
        }

        @Override
        public synchronized int size() {
            return super.size() + oldStackSize;
        }

    }

    private int id = 0;
    private int jump = 0;
    private final Task master;
    private final Semaphore masterSemaphore;
    private final ParallelContainer container;

    public Task(Semaphore semaphore) {
        this.master = null;
        this.masterSemaphore = semaphore;
        this.container = new ParallelContainer(1);
        // The root task pushes a one-slot container so its savevalue has somewhere to store its
        // result.
        getStack().push(new Ref(container));
        sp++;
    }

    public Task(Task master, int id, int jump) {
        //share local variables with parent
        super(new SharedStack(master.getStack()), master.sp, master.getFramePointer(), master.getGlobal());
        this.id = id;
        this.jump = jump;
        this.master = master;
        // With id at sp and jump at sp-1, sp-2 and sp-3 hold the semaphore and container that
        // makemaster pushed below them.
        masterSemaphore = ((HeapSemaphore) ((Ref)getStack().get(sp-2)).v).getSemaphore();
        container = (ParallelContainer) ((Ref) getStack().get(sp-3)).v;
        // Queued last, because another thread may start run as soon as this returns and needs the
        // fields above.
        ThreadPool.getThreadPool().execute(this);
    }

    public void run() {
        try {
            if (work(jump)) {
                savevalue(); //copy result
                masterSemaphore.release();

                if (master != null && masterSemaphore.tryAcquire()) { //pick up semaphore
                    //reinit master state and start
                    master.id = ((Raw) master.stack.pop()).asInt();
                    master.jump = ((Raw) master.stack.pop()).asInt();
                    master.stack.pop(); //pop semaphore ref
                    // Matches the three pops, leaving the container reference on the master's
                    // stack.
                    master.sp -= 3;

                    master.run();
                }
            }
        } catch (RuntimeException e) {
            _pstack();
            throw e;
        }
    }

    @Override
    public void makemaster(int num_threads, int jump) {
        _debug("makemaster " + num_threads + " " + jump);
        stack.push(new Ref(new ParallelContainer(num_threads)));
        // The semaphore starts at 1 - num_threads, so with 3 threads it starts at -2 and reaches 1
        // only after the third release.
        stack.push(new Ref(new HeapSemaphore(-num_threads + 1)));
        stack.push(new Raw(jump));
        stack.push(new Raw(id)); //Thread id
        sp += 4;
    }

    @Override
    public void rewrite(int label) {
        super.rewrite(label);
    }

    protected void savevalue() {
        Ref r = (Ref) stack.pop();

        // Each task writes only its own id's slot.
        container.setRef(r, id);

        sp--;
    }


}
