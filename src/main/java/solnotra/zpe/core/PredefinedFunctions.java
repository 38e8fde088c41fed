/*
 * Builds the table of predefined script functions, with one instance per name. start_process
 * checks permission level 5 and a single non-null argument, then starts the command and wraps the
 * Process in a ProcessObject. schedule_command checks for a function and a number, starts a
 * CronJob and wraps it in a ScheduledCommandObject. Each call to create returns a new map.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEFunctionInterface;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.objects.ProcessObject;
import solnotra.zpe.core.objects.ScheduledCommandObject;
import solnotra.zpe.core.types.ZPENumber;

import java.io.IOException;
import java.util.HashMap;

/**
 * The predefined functions a script calls by name, kept in ZPEEntity.methods.
 */
final class PredefinedFunctions {

    private PredefinedFunctions() {
    }

    /** The functions by name. */
    static HashMap<String, ZPEFunctionInterface> create() {
        HashMap<String, ZPEFunctionInterface> functions = new HashMap<>();
        functions.put("start_process", new start_process_Command());
        functions.put("schedule_command", new schedule_command_Command());
        return functions;
    }

    /** {@code start_process(command)}: starts the command (split on spaces) and gives its ProcessObject. */
    private static final class start_process_Command implements ZPEFunctionInterface {
        @Override
        public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment runtime) {
            // The permission check comes before the argument check, so a script below level 5 gets
            // the permission error even when its arguments are wrong.
            if (runtime.getPermissionLevel() < 5) {
                throw new ZPERuntimeException("The function start_process needs permission level 5.");
            }
            if (args.length != 1 || args[0] == null) {
                throw new ZPERuntimeException("The function start_process expects a command.");
            }
            String command = args[0].toString().trim();
            try {
                // The trimmed text is split on runs of spaces, so "ls  -l" gives ["ls", "-l"];
                // quotes are not parsed, so no argument can contain a space. inheritIO makes the
                // child share this program's console.
                Process process = new ProcessBuilder(command.split(" +")).inheritIO().start();
                ProcessObject object = new ProcessObject(runtime, runtime.globalFunction);
                object.setProcess(process);
                return object;
            } catch (IOException e) {
                throw new ZPERuntimeException("The process " + command + " could not be started.");
            }
        }
    }

    /** {@code schedule_command(function, milliseconds)}: runs the function every so often until interrupted. */
    private static final class schedule_command_Command implements ZPEFunctionInterface {
        @Override
        public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment runtime) {
            if (args.length != 2 || !(args[0] instanceof ZPEFunction) || !(args[1] instanceof ZPENumber)) {
                throw new ZPERuntimeException("The function schedule_command expects a function and a number of milliseconds.");
            }
            // A delay of zero or less becomes 1 ms. The CronJob constructor registers the job and
            // starts its thread, so scheduling is already running when this returns.
            CronJob job = new CronJob(runtime, (ZPEFunction) args[0], Math.max(1, ((ZPENumber) args[1]).currentValue().longValue()));
            return new ScheduledCommandObject(runtime, runtime.globalFunction, job);
        }
    }
}
