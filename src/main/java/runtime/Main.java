package runtime;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Semaphore;

/**
 * Runs a program file on a root task and prints its result.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -cp target/classes runtime.Main PROGRAM [THREADS]");
            System.exit(2);
        }
        // A task that fails on a pool thread never resumes its master, so nothing would end the wait.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            System.exit(1);
        });
        if (args.length > 1)
            ThreadPool.init(Integer.parseInt(args[1]));
        Machine.load(Files.readAllLines(Paths.get(args[0])));
        Semaphore semaphore = new Semaphore(0);
        Task root = new Task(semaphore);
        root.run();
        semaphore.acquire();
        System.out.println(((ParallelContainer) ((Ref) root.getStack().get(0)).v).getRef(0));
    }
}
