import solnotra.zpe.gui.editor.ZPEEditorZENServerUI;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/**
 * Opens the ZENServer settings dialog and prints what it returns: the port, permission level and
 * password as typed after Submit, or an empty map after Cancel.
 *
 * Run from the project folder after {@code mvn package}:
 * {@code java -cp target/zpe.jar examples/ZENServerDialogExample.java}
 */
public class ZENServerDialogExample {

    public static void main(String[] args) throws Exception {
        // A lambda cannot assign a local, so the map returned from the event thread is passed out
        // through this reference.
        AtomicReference<Map<String, String>> settings = new AtomicReference<>();
        // The dialog is modal, so display() returns only once it is closed.
        SwingUtilities.invokeAndWait(() -> settings.set(new ZPEEditorZENServerUI(null).display()));
        // invokeAndWait has returned, so the event thread has already set the value.
        System.out.println(settings.get());
    }
}
