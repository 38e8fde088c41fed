/*
 * Checks the result of the ZENServer settings dialog. display() blocks the test thread while the
 * modal dialog is up, so a second thread waits for the dialog to show, fills the port, permission
 * and password fields on the EDT and presses a button. Submit should yield the typed values keyed
 * by port, permission and password, and Cancel an empty map.
 */
package solnotra.zpe.gui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static solnotra.zpe.gui.editor.ZPEEditorTest.onEdt;

import solnotra.ui.components.BalfPasswordField;
import solnotra.ui.components.BalfTextField;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The modal ZENServer dialog, driven from another thread while display() waits. */
class ZPEEditorZENServerUITest {

    @Test
    void submitReturnsTheTypedValues() throws Exception {
        assertEquals(Map.of("port", "8080", "permission", "3", "password", "secret"), typeAndPress("Submit"));
    }

    @Test
    void cancelReturnsAnEmptyMap() throws Exception {
        assertEquals(Map.of(), typeAndPress("Cancel"));
    }

    /** Shows the dialog, types values into its fields once it is up, presses the button and returns display()'s map. */
    private static Map<String, String> typeAndPress(String button) throws Exception {
        // The dialog is built on the EDT with no parent frame.
        ZPEEditorZENServerUI dialog = onEdt(() -> new ZPEEditorZENServerUI(null));
        Thread driver = new Thread(() -> {
            try {
                // The driver checks every 20 ms, with no time limit, until display() has made the
                // dialog visible.
                while (!dialog.isShowing()) {
                    Thread.sleep(20);
                }
                SwingUtilities.invokeAndWait(() -> {
                    // Fields are matched by the order they were added: the first text field takes
                    // the port and the second the permission.
                    List<BalfTextField> fields = all(dialog, BalfTextField.class);
                    fields.get(0).setText("8080");
                    fields.get(1).setText("3");
                    all(dialog, BalfPasswordField.class).get(0).setText("secret");
                    // The button is matched by its exact text; if none has it, get() throws and
                    // the catch below closes the dialog.
                    all(dialog, JButton.class).stream().filter(b -> b.getText().equals(button)).findFirst().get().doClick();
                });
            } catch (Exception e) {
                // Disposing the dialog on any failure releases display(), so the test thread does
                // not wait forever.
                dialog.dispose();
            }
        });
        driver.start();
        // This is called off the EDT and returns only once the dialog closes.
        Map<String, String> result = dialog.display();
        // Joining ensures the driver thread has ended before the result is checked.
        driver.join();
        return result;
    }

    /** Every component of the type in the tree, in the order they were added. */
    private static <T> List<T> all(Component root, Class<T> type) {
        // The root is added before its children, so the order is depth-first in the order the
        // components were added.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }
}
