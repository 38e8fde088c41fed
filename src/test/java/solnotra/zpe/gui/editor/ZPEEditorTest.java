/*
 * Drives the Swing editor end to end: opening a file through ZPE's main, running scripts from the
 * Run menu and reading its console, keeping the recent-files list and parsing function signatures.
 * All Swing access goes through onEdt, which runs the work on the event dispatch thread and
 * rethrows its exception on the caller. Console text is polled with waitFor rather than read once.
 * Each test points zpe.home at a fresh temporary folder so the recent-files list starts empty, and
 * closeWindows disposes whatever editor and console a test opened.
 */
package solnotra.zpe.gui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.ImageIcon;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor window, its Run console, the recent-files list and the signature parser. */
class ZPEEditorTest {

    @TempDir
    Path home;

    /**
     * Set only by tests that open an editor; it stays null otherwise, so teardown skips the
     * disposing.
     */
    private ZPEEditorMain editor;

    @BeforeEach
    void useTemporaryHome() {
        // The property is set before each test and is not restored afterwards.
        System.setProperty("zpe.home", home.toString());
    }

    @AfterEach
    void closeWindows() throws Exception {
        if (editor != null) {
            onEdt(() -> {
                // The console window may not exist, so it is disposed only when set.
                if (editor.console != null) {
                    editor.console.dispose();
                }
                editor.dispose();
                return null;
            });
        }
    }

    @Test
    void opensTheGivenFileShowsItsTextAndRecordsIt() throws Exception {
        String path = script("hello.zpe");
        // As `zpe -editor FILE` does: ZPE's main starts the editor through ZPEEditor.StartEditor.
        ZPE.main(new String[]{"-editor", path});
        // main does not hand back the window, so the first showing ZPEEditorMain among all frames
        // is taken; orElseThrow fails the test when there is none.
        editor = onEdt(() -> (ZPEEditorMain) Arrays.stream(Frame.getFrames())
                .filter(frame -> frame instanceof ZPEEditorMain && frame.isShowing()).findFirst().orElseThrow());

        assertEquals(Files.readString(Paths.get(path)), onEdt(editor.text::getText));
        assertTrue(editor.isShowing());
        // The recent-files list was empty in the fresh home, so opening one file leaves exactly
        // that path.
        assertEquals(List.of(path), ZPEEditor.getRecentFiles(""));
    }

    @Test
    void runShowsWhatTheScriptPrints() throws Exception {
        assertEquals("Hello from the editor\n", runInEditor("hello.zpe", "editor\n"));
    }

    @Test
    void runShowsTheErrorMessageOfAFailingScript() throws Exception {
        // The expected message comes from running the same source in the classic runtime with its
        // output thrown away, so the test does not hard-code the error text.
        String source = Files.readString(Paths.get(script("failing.zpe")));
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
        runtime.setOutput(new PrintStream(new ByteArrayOutputStream()));
        String message = assertThrows(Exception.class, () -> runtime.run(ZPEKit.compile(source))).getMessage();

        // The console should show the script's own output first and then the error message on a
        // line of its own.
        assertEquals("before the error\n" + message + "\n", runInEditor("failing.zpe", message + "\n"));
    }

    @Test
    void recentFilesKeepTheLastSevenDistinctPaths() throws Exception {
        // Trace: ten entries with "a" repeated leave nine distinct paths a to i, with "a" kept
        // where it first appeared; keeping the last seven drops "a" and "b" and leaves c to i.
        ZPEEditor.storeRecentFiles(new ArrayList<>(List.of("a", "b", "c", "a", "d", "e", "f", "g", "h", "i")), "");

        assertEquals(List.of("c", "d", "e", "f", "g", "h", "i"), ZPEEditor.getRecentFiles(""));
    }

    @Test
    void getParamsReadsOptionalGroupsAndRestParameters() {
        // The bracketed group yields both of its parameters, the trailing "..." marks a rest
        // parameter named args, and every parameter comes back as a name-type pair in source
        // order.
        assertEquals(List.of(new SimpleEntry<>("a", "string"), new SimpleEntry<>("b", "number"),
                new SimpleEntry<>("c", "boolean"), new SimpleEntry<>("args", "list")),
                ZPEEditor.getParams("f({string} a, [{number} b, {boolean} c], {list} args...)"));
    }

    /** Opens the script in an editor, chooses Run and returns the console's text once it ends with the given text. */
    private String runInEditor(String name, String ending) throws Exception {
        String path = script(name);
        editor = onEdt(() -> new ZPEEditorMain("ZPE Editor", path, 12, new ImageIcon()));
        onEdt(() -> {
            // Menu 1, item 0 is taken to be Run; if the menu layout changes, this clicks some
            // other item.
            editor.getJMenuBar().getMenu(1).getItem(0).doClick();
            return null;
        });
        // The first JTextArea found in the console holds the script's output.
        JTextArea output = find(editor.console.getContentPane(), JTextArea.class);
        // Each poll reads the text on the EDT; if the ending never appears, the last text is still
        // returned so the caller's assertion shows it.
        return waitFor(() -> onEdtUnchecked(output::getText), text -> text.endsWith(ending));
    }

    static String script(String name) throws Exception {
        // The scripts live under /editor/ in the test resources.
        return Paths.get(ZPEEditorTest.class.getResource("/editor/" + name).toURI()).toString();
    }

    /** Polls the value on this thread for up to ten seconds until it passes the check, and returns it. */
    static <T> T waitFor(Supplier<T> value, Predicate<T> check) throws InterruptedException {
        T current = value.get();
        // At most 200 polls 50 ms apart gives the ten seconds; the last value is returned whether
        // or not it passed.
        for (int i = 0; i < 200 && !check.test(current); i++) {
            Thread.sleep(50);
            current = value.get();
        }
        return current;
    }

    /** The first component of the type in the tree, depth first. */
    static <T> T find(Component root, Class<T> type) {
        // The root itself is checked before its children, and null comes back when nothing
        // matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T> T onEdt(Callable<T> action) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // invokeAndWait blocks until the work is done and must not be called from the EDT itself.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(action.call());
            } catch (Exception e) {
                // The Runnable cannot throw a checked exception, so it is held here and rethrown
                // on the calling thread.
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    private static <T> T onEdtUnchecked(Callable<T> action) {
        try {
            return onEdt(action);
        } catch (Exception e) {
            // The exception is wrapped unchecked so the call fits the Supplier that waitFor takes.
            throw new IllegalStateException(e);
        }
    }
}
