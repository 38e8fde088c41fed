package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.gui.editor.ZPEEditor;
import solnotra.zpe.hypr.HYPR;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;

/**
 * The program's start, and the messages and log every part of it shares.
 */
public class ZPE {

    /** The value of a name that is declared but holds nothing, and of {@code undefined}. */
    public static final ZPEType UNDEFINED = new ZPEType() {
        // The runtime tests for this value with ==, so it must stay the only instance.
        @Override
        public String toString() {
            return "undefined";
        }
    };

    private static final String USAGE = "Usage: zpe -r FILE                  compile the script FILE and run it\n"
            + "       zpe -r FILE -hypr            run it through HYPR's JVM compiler\n"
            + "       zpe -r FILE -hypr-portable   run it through HYPR's portable interpreter\n"
            + "       zpe -editor [FILE] [-basic]  open the editor (-basic: the basic interface)";

    private ZPE() {
    }

    public static void main(String[] args) {
        // Exactly two arguments. With a third argument other than -hypr or -hypr-portable, nothing
        // matches and the usage is printed with status 1.
        if (args.length == 2 && args[0].equals("-r")) {
            System.exit(runFile(args[1], null));
        }
        if (args.length == 3 && args[0].equals("-r") && (args[2].equals("-hypr") || args[2].equals("-hypr-portable"))) {
            System.exit(runFile(args[1], args[2]));
        }
        // Arguments after -editor may come in any order: -basic anywhere, and any other argument
        // is the file, the last one winning.
        if (args.length > 0 && args[0].equals("-editor")) {
            String file = null;
            boolean basic = false;
            for (int i = 1; i < args.length; i++) {
                if (args[i].equals("-basic")) {
                    basic = true;
                } else {
                    file = args[i];
                }
            }
            // Returns without System.exit, unlike the -r paths.
            ZPEEditor.StartEditor(file, basic);
            return;
        }
        // With no arguments the usage is printed and the status is 0; with unknown arguments it is
        // 1.
        System.out.println(USAGE);
        if (args.length > 0) {
            System.exit(1);
        }
    }

    /**
     * Compiles a script file and runs it at permission level 5, in the classic runtime or, with
     * -hypr or -hypr-portable, through HYPR's JVM compiler or its portable interpreter.
     *
     * @param tier null, "-hypr" or "-hypr-portable"
     * @return the exit status: 0, or 1 when the script could not be read, compiled or run
     */
    private static int runFile(String file, String tier) {
        try {
            String source = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
            // Level 5 is what start_process requires, so a script run from the command line may
            // start processes.
            runtime.setPermissionLevel(5);
            if (tier == null) {
                runtime.run(ZPEKit.compile(source));
            } else {
                // Any tier other than "-hypr" means the portable interpreter.
                HYPR.HYPRCallTarget entry = tier.equals("-hypr") ? HYPR.jitEntryPoint(source) : HYPR.portableEntryPoint(source);
                // The entry point takes no arguments.
                entry.invoke(runtime, new ZPEType[0]);
            }
            return 0;
        } catch (IOException e) {
            printError("The file " + file + " could not be read.");
        } catch (CompileException | ZPERuntimeException | ZPEException | ExitHalt | BreakPointHalt | InternalException
                | HYPR.HYPRUnsupportedNodeException e) {
            printError(e.getMessage());
        }
        return 1;
    }

    public static void printError(String message) {
        System.err.println(message);
    }

    public static void printWarning(String message) {
        System.err.println("Warning: " + message);
    }

    /** Appends a timestamped line to zpe.log in the install folder; a log that cannot be written is skipped. */
    public static void log(String message) {
        // The second FileWriter argument appends; the file is created on first use, and
        // try-with-resources closes it after each line.
        try (PrintWriter out = new PrintWriter(new FileWriter(ZPEInstance.getInstallPath() + "zpe.log", true))) {
            out.println(LocalDateTime.now() + " " + message);
        } catch (IOException e) {
            // Logging must never stop the program.
        }
    }
}
