package solnotra.zpe.gui;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.GenericEditor;

import java.awt.Component;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * An interpreter console: a window that runs a script at a fixed permission level and shows what
 * it prints, and its error message when it fails.
 */
public class ZPEConsole extends JFrame {

    private static final long serialVersionUID = 1L;

    private final int permissionLevel;
    /** What the script printed, then its error message if it failed. */
    private final JTextArea output = new JTextArea();

    /**
     * Creates and shows the console.
     *
     * @param owner the editor that opened it, or null
     * @param title the window title
     * @param font the font of the output
     * @param permissionLevel the permission level scripts run at
     */
    public ZPEConsole(GenericEditor owner, String title, Font font, int permissionLevel) {
        super(title);
        this.permissionLevel = permissionLevel;
        output.setEditable(false);
        output.setFont(font);
        add(new JScrollPane(output));
        // Closing disposes of the window only; a script still running keeps going on its thread.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(640, 400);
        // The owner only places the window; without a Component owner it is centred on the screen.
        setLocationRelativeTo(owner instanceof Component ? (Component) owner : null);
        setVisible(true);
    }

    /**
     * Clears the console and runs the script on a background thread, so the window stays
     * responsive while it runs.
     *
     * @param source the script's text
     */
    public void run(String source) {
        // Clearing first means each run shows only its own output.
        output.setText("");
        // A daemon thread, so a script that never ends does not keep the program alive once its
        // windows are closed.
        Thread thread = new Thread(() -> execute(source), "ZPE console");
        thread.setDaemon(true);
        thread.start();
    }

    /** Compiles and runs the script, sending its output and any error message to the window. */
    private void execute(String source) {
        // Autoflush pushes each println to the window as it happens rather than at the end.
        PrintStream out = new PrintStream(new ConsoleStream(), true, StandardCharsets.UTF_8);
        try {
            IAST program = ZPEKit.compile(source);
            // A fresh runtime each run, so nothing carries over from an earlier run.
            ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
            runtime.setPermissionLevel(permissionLevel);
            // The permission level and output are set before run, so they are in force from the
            // script's first statement.
            runtime.setOutput(out);
            runtime.run(program);
        } catch (Exception e) {
            // Some exceptions have no message, such as a bare NullPointerException, so toString
            // stands in.
            out.println(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // Pushes out text printed without a trailing newline.
        out.flush();
    }

    /**
     * Collects the bytes the script prints and, at each flush, appends them as text to the
     * window on the event thread.
     */
    private final class ConsoleStream extends OutputStream {

        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        @Override
        public synchronized void write(int b) {
            // Synchronized with flush, so no write lands between reading the buffer and resetting
            // it.
            buffer.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            buffer.write(b, off, len);
        }

        @Override
        public synchronized void flush() {
            // Decoding the whole buffer at once keeps a character whose bytes came in separate
            // writes in one piece.
            String text = buffer.toString(StandardCharsets.UTF_8);
            buffer.reset();
            if (!text.isEmpty()) {
                // Swing components must be touched on the event thread; text is a local copy, so
                // the reset does not affect it.
                SwingUtilities.invokeLater(() -> output.append(text));
            }
        }
    }
}
