package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * Runs a script function every so many milliseconds on a thread of its own until it is
 * cancelled. The runtime counts the jobs that are live, and a program ends only once its last
 * job is cancelled.
 */
public class CronJob {

    private final ZPERuntimeEnvironment runtime;
    private final ZPEFunction function;
    private final long milliseconds;
    private volatile boolean cancelled = false;

    CronJob(ZPERuntimeEnvironment runtime, ZPEFunction function, long milliseconds) {
        this.runtime = runtime;
        this.function = function;
        this.milliseconds = milliseconds;
        // Registered before the thread starts, so the job already counts as live when the runtime
        // checks whether the program can end.
        runtime.addJob(this);
        Thread thread = new Thread(this::tick, "ZPE schedule " + function);
        // Daemon, so this thread alone never keeps the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    private void tick() {
        try {
            while (!cancelled) {
                // The first call comes one full period after scheduling, not at once.
                Thread.sleep(milliseconds);
                // Checked again because cancel() may have been called during the sleep.
                if (!cancelled) {
                    runtime.callFunction(function, new ZPEType[0], null);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        } catch (ZPERuntimeException | ExitHalt | BreakPointHalt e) {
            // An error in the scheduled function stops its job, as it would stop a program.
            ZPE.printError(e.getMessage());
        } finally {
            // Runs on every exit, including an unchecked error, so the job is always removed from
            // the runtime's count.
            cancel();
        }
    }

    /** Stops the job: the function is not called again. */
    public void cancel() {
        cancelled = true;
        runtime.removeJob(this);
    }
}
