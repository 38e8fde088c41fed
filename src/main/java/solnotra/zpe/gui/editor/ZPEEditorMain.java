package solnotra.zpe.gui.editor;

import solnotra.helpers.FileHelperFunctions;
import solnotra.zpe.core.interfaces.GenericEditor;
import solnotra.zpe.gui.ZPEConsole;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

/**
 * The main editor window: a text area holding the script, a File menu and a Run menu that runs the
 * script in a console.
 */
class ZPEEditorMain extends JFrame implements GenericEditor {

    private static final long serialVersionUID = 1L;

    /** The recent-files list sits straight in the install folder. */
    private static final String WORKFOLDER = "";

    /** Consoles opened by Run let scripts do anything. */
    private static final int PERMISSION_LEVEL = 5;

    private final String title;
    final JTextArea text = new JTextArea();
    private final JMenu recentMenu = new JMenu("Open Recent");
    /** The file being edited, or null for a new script. */
    private String currentFile;
    /** The console of the last run. */
    ZPEConsole console;

    /**
     * Creates and shows the editor.
     *
     * @param title the window title
     * @param fileToOpen the script to load, or null for an empty one; a path that does not exist
     *                   yet opens empty and Save creates it
     * @param fontSize the font size of the text area
     * @param icon the window icon
     * @throws IOException when the file exists but cannot be read
     */
    ZPEEditorMain(String title, String fileToOpen, int fontSize, ImageIcon icon) throws IOException {
        super(title);
        this.title = title;
        // The icon must not be null.
        setIconImage(icon.getImage());
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, fontSize));
        text.setTabSize(4);
        add(new JScrollPane(text));
        setJMenuBar(createMenuBar());
        // Fills the menu now; a file opened below refills it.
        fillRecentMenu();

        if (fileToOpen != null) {
            if (new File(fileToOpen).exists()) {
                open(fileToOpen);
            } else {
                setCurrentFile(fileToOpen);
            }
        }

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(900, 650);
        setLocationRelativeTo(null);
        setVisible(true);
    }

    private JMenuBar createMenuBar() {
        // The platform's shortcut modifier, e.g. Command on macOS and Ctrl elsewhere.
        int shortcut = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

        JMenu file = new JMenu("File");
        file.add(item("New", KeyStroke.getKeyStroke(KeyEvent.VK_N, shortcut), e -> {
            text.setText("");
            setCurrentFile(null);
        }));
        file.add(item("Open...", KeyStroke.getKeyStroke(KeyEvent.VK_O, shortcut), e -> {
            String path = choose(false);
            if (path != null) {
                report(() -> open(path));
            }
        }));
        file.add(recentMenu);
        file.add(item("Save", KeyStroke.getKeyStroke(KeyEvent.VK_S, shortcut), e -> {
            // Save writes to the current file without asking; only a new script asks, and a cancel
            // saves nothing.
            String path = currentFile != null ? currentFile : choose(true);
            if (path != null) {
                report(() -> save(path));
            }
        }));
        file.add(item("Save As...", null, e -> {
            String path = choose(true);
            if (path != null) {
                report(() -> save(path));
            }
        }));

        JMenu run = new JMenu("Run");
        // F5 with no modifier key.
        run.add(item("Run", KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), e -> {
            // Each Run opens a new console; this field keeps only the newest, and older ones stay
            // open.
            console = ZPEEditor.createConsole(this, title + " console", text.getFont(), PERMISSION_LEVEL);
            // Runs the text as it stands, unsaved edits included.
            console.run(text.getText());
        }));

        JMenuBar bar = new JMenuBar();
        bar.add(file);
        bar.add(run);
        return bar;
    }

    private static JMenuItem item(String name, KeyStroke key, ActionListener action) {
        JMenuItem item = new JMenuItem(name);
        // A null key stroke leaves the item without a shortcut.
        item.setAccelerator(key);
        item.addActionListener(action);
        return item;
    }

    /** Loads the file into the text area and records it as recently opened. */
    void open(String path) throws IOException {
        // Read before anything changes, so a failed read leaves the text and current file as they
        // were.
        text.setText(FileHelperFunctions.readFileAsString(path, "utf-8"));
        // Shows the start of the file rather than its end.
        text.setCaretPosition(0);
        // Must come before recordRecentFile, which records currentFile.
        setCurrentFile(path);
        recordRecentFile();
    }

    /** Writes the text area to the file, which becomes the one being edited, and records it. */
    void save(String path) throws IOException {
        // Written first, so a failed write neither switches the current file nor records it.
        FileHelperFunctions.writeFile(path, text.getText(), false);
        setCurrentFile(path);
        recordRecentFile();
    }

    private void setCurrentFile(String path) {
        // Stored absolute, so one file reached by different relative paths matches a single
        // recent-files entry.
        currentFile = path == null ? null : new File(path).getAbsolutePath();
        // The title shows only the file name, not its folder.
        setTitle(path == null ? title : title + " - " + new File(path).getName());
    }

    /** Puts the current file last in the recent-files list, the place of the newest entry. */
    private void recordRecentFile() {
        ArrayList<String> recent = ZPEEditor.getRecentFiles(WORKFOLDER);
        // getRecentFiles keeps a repeated path at its first place, so it is moved here instead.
        recent.remove(currentFile);
        // Last in the stored list is the newest entry.
        recent.add(currentFile);
        try {
            ZPEEditor.storeRecentFiles(recent, WORKFOLDER);
        } catch (IOException e) {
            // The list is only a convenience; the file itself was opened or saved.
        }
        // Refilled so the menu shows the new order at once.
        fillRecentMenu();
    }

    /** Lists the recent files, newest first. */
    private void fillRecentMenu() {
        recentMenu.removeAll();
        ArrayList<String> recent = ZPEEditor.getRecentFiles(WORKFOLDER);
        Collections.reverse(recent);
        for (String path : recent) {
            // Each item captures its own path and reports a failed open in a message box.
            recentMenu.add(item(path, null, e -> report(() -> open(path))));
        }
        // Disabled rather than shown empty when there are no recent files.
        recentMenu.setEnabled(!recent.isEmpty());
    }

    /** Asks for a file to open or to save to; null when the user cancels. */
    private String choose(boolean forSaving) {
        // Starts in the current file's folder; with no current file the chooser picks its own
        // default.
        JFileChooser chooser = new JFileChooser(currentFile == null ? null : new File(currentFile).getParentFile());
        int answer = forSaving ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
        // Absolute, like every path setCurrentFile stores.
        return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().getAbsolutePath() : null;
    }

    /** A file operation that may fail. */
    private interface FileAction {
        void run() throws IOException;
    }

    /** Runs a file operation and shows its error, if any, in a message box. */
    private void report(FileAction action) {
        try {
            // Only IOException is caught; any other exception goes on to the event thread.
            action.run();
        } catch (IOException e) {
            // toString gives the exception class as well as its message.
            JOptionPane.showMessageDialog(this, e.toString(), title, JOptionPane.ERROR_MESSAGE);
        }
    }
}
