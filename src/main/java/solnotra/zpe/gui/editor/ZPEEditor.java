/*
 * Starts the editor GUI. StartEditor makes sure gui.properties exists under the install path and
 * reads it. It then sets macOS system properties and look-and-feel choices from its keys, shows a
 * splash screen and opens the main editor window. Alongside this, the class keeps a recent-files
 * list as a newline-separated file under a work folder: it is written in list order and read back
 * with duplicates dropped and trimmed to the last seven. It also parses a function signature
 * string into parameter name and type pairs.
 */
package solnotra.zpe.gui.editor;

import solnotra.helpers.FileHelperFunctions;
import solnotra.helpers.HelperFunctions;
import solnotra.ui.BalfLafManager;
import solnotra.ui.windows.BalfSplashScreen;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.interfaces.GenericEditor;
import solnotra.zpe.gui.ZPEConsole;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.ImageIcon;

/**
 * The editor class. Presents the editor interface to the user. Allows the user
 * to edit ZPE scripts.
 *
 */
public class ZPEEditor {

    /**
     * Initialises the IDE.
     *
     * @param basicMode whether to start with the basic interface
     */
    public static void StartEditor(boolean basicMode) {
        // Passes a null file, so the editor opens with nothing loaded.
        StartEditor(null, basicMode);
    }

    /**
     * Starts the ZPE Editor.
     *
     * @param fileToOpen the file to open, or null
     * @param basicMode whether to start with the basic interface
     */
    public static void StartEditor(String fileToOpen, boolean basicMode) {
        String path = ZPEInstance.getInstallPath() + "gui.properties";
        Properties gui = new Properties();

        File f = new File(path);

        // An empty properties file is written when none exists, so the read below finds a file. A
        // failure here is ignored and leaves gui as the empty Properties created above.
        if (!f.exists()) {
            try (FileOutputStream outputStream = new FileOutputStream(path)) {
                new Properties().store(outputStream, "");
            } catch (IOException ex) {

            }
        }

        // If the read fails, gui keeps its earlier value, so the key checks below fall through to
        // their defaults.
        try {
            gui = HelperFunctions.readProperties(path);
        } catch (IOException ex) {

        }

        // The screen menu bar is turned on only on macOS and only when USE_MAC_MENUBAR is exactly
        // "true"; any other value, including "TRUE", turns it off. These properties are set before
        // the splash and editor windows below are created.
        if (HelperFunctions.isMac() && gui.containsKey("USE_MAC_MENUBAR") && gui.get("USE_MAC_MENUBAR").toString().equals("true")) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
        } else {
            System.setProperty("apple.laf.useScreenMenuBar", "false");
        }

        if (HelperFunctions.isMac()) {
            System.setProperty("apple.awt.application.name", "ZPE Editor");
        }

        // USE_SYSTEM_UI wins when present, and DARK_MODE is then never read. basicMode forces the
        // system UI even when the key is "false", but only if the key exists at all.
        if (gui.containsKey("USE_SYSTEM_UI")) {
            boolean useSystem = (gui.get("USE_SYSTEM_UI").toString().equals("true") || basicMode);
            BalfLafManager.getInstance().setSystemUI(useSystem);
        } else if (gui.containsKey("DARK_MODE")) {
            // Dark appearance is asked for only on macOS, only with DARK_MODE "true", only outside
            // basic mode, and only when USE_SYSTEM_UI is absent.
            if (gui.get("DARK_MODE").toString().equals("true") && !basicMode) {
                if (HelperFunctions.isMac()) {
                    System.setProperty("apple.awt.application.appearance", "NSAppearanceNameDarkAqua");
                }
            }
        }

        BalfLafManager.getInstance().setWindowControlStyle(BalfLafManager.MacWindowControls.CUSTOM);

        try {
            URL iconURL;
            // The logo chosen here is used both by the splash and, scaled down, as the editor
            // window icon.
            if (HelperFunctions.isMac()) {
                iconURL = ZPEEditorMain.class.getResource("/files/ZPELogomacOS.png");
            } else {
                iconURL = ZPEEditorMain.class.getResource("/files/ZPELogoLighter.png");
            }

            ImageIcon logo = new ImageIcon(iconURL);

            BalfSplashScreen splash = new BalfSplashScreen("ZPE Editor", "ZPE Editor",
                    "Copyright Example Author 2015 - 2026", "Loading ZPE Editor", logo, new Color(69, 22, 110), logo);
            splash.showFor(1000);

            // The logo is rescaled to a 20 by 20 icon with smooth scaling; the same 20 is also
            // passed on to ZPEEditorMain as its own argument.
            new ZPEEditorMain("ZPE Editor", fileToOpen, 20, new ImageIcon(logo.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH)));
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            System.err.println("The editor could not be started. This is possibly due to being in a headless (non-GUI supporting) environment.");
        } catch (NoSuchMethodError ex) {
            ex.printStackTrace();
            System.err.println("The editor could not be started. This is possibly due to being in a headless (non-GUI supporting) environment.");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Other type of error occurred.");
        }
    }

    /**
     * Creates an interpreter console.
     *
     * @param owner the owning editor
     * @param title the console title
     * @param font the console font
     * @param permissionLevel the permission level
     * @return the interpreter console
     */
    public static ZPEConsole createConsole(GenericEditor owner, String title, Font font, int permissionLevel) {
        return new ZPEConsole(owner, title, font, permissionLevel);
    }

    /**
     * Gets a list of the most recently opened files.
     *
     * @return an array list of the most recent file paths
     */
    public static ArrayList<String> getRecentFiles(String workfolder) {
        // The path is plain string concatenation, so a non-empty workfolder must carry its own
        // trailing separator. Any failure, including a missing file, ends in the catch and yields
        // an empty list.
        try (BufferedReader in = new BufferedReader(new FileReader(ZPEInstance.getInstallPath() + workfolder + "recent-files.lst"))) {
            String str;

            ArrayList<String> lst = new ArrayList<>();

            // A repeated line keeps only its first position. For example, lines a, b, a, c give
            // [a, b, c].
            while ((str = in.readLine()) != null) {
                if (!lst.contains(str)) {
                    lst.add(str);
                }
            }

            ArrayList<String> lastSeven = new ArrayList<>();

            // With ten unique paths, start = 10 - 7 = 3 and indices 3 to 9 are copied, which keeps
            // the last seven.
            if (lst.size() <= 7) {
                return lst;
            } else {
                int start = (lst.size() - 7);
                for (int k = start; k < lst.size(); k++) {
                    lastSeven.add(lst.get(k));
                }
                return lastSeven;
            }
        } catch (Exception ex) {
            return new ArrayList<>();
        }
    }

    /**
     * Paths are written in list order, one per line, which is the format getRecentFiles reads back
     * from the same file name.
     */
    public static void storeRecentFiles(ArrayList<String> recentFiles, String workfolder) throws IOException {
        StringBuilder b = new StringBuilder();
        for (String path : recentFiles) {
            b.append(path);
            b.append('\n');
        }

        FileHelperFunctions.writeFile(ZPEInstance.getInstallPath() + workfolder + "recent-files.lst", b.toString(), false);
    }

    /**
     * Turns a signature such as "f({int} a, [{string} b])" into entries keyed by name with the
     * brace text as value, here (a, int) then (b, string). Parsing starts after the first '(';
     * with no '(' the result is empty. A parameter that runs to the end of the string without ',',
     * ')' or ']' throws StringIndexOutOfBoundsException at the character checks below.
     */
    static ArrayList<AbstractMap.SimpleEntry<String, String>> getParams(String signature) {
        ArrayList<AbstractMap.SimpleEntry<String, String>> array = new ArrayList<>();
        boolean inOptional = false;
        int i = 0;
        for (i = 0; i < signature.length(); i++) {
            if (signature.charAt(i) == '(') {
                i++;
                break;
            }
        }

        while (i < signature.length()) {
            if (signature.charAt(i) == ')') {
                break;
            }

            // A '[' opens an optional group and is stepped over, so a '{' right after it is read
            // as the next parameter.
            if (signature.charAt(i) == '[') {
                inOptional = true;
                i++;
            }
            if (signature.charAt(i) == '{') {
                StringBuilder type = new StringBuilder();
                StringBuilder name = new StringBuilder();

                i++;

                // The type is every character between the braces, copied as is, including spaces.
                while (i < signature.length() && signature.charAt(i) != '}') {
                    type.append(signature.charAt(i));
                    i++;
                }

                i++;

                while (i < signature.length() && signature.charAt(i) == ' ') {
                    i++;
                }

                // The name stops at ',', ')', '[', ']' or '.', and trailing dots are skipped after
                // it. For example, "{int} nums...)" gives the name "nums".
                while (i < signature.length() && signature.charAt(i) != ',' && signature.charAt(i) != ')' && signature.charAt(i) != '[' && signature.charAt(i) != ']') {

                    if (signature.charAt(i) == '.') {
                        break;
                    }
                    name.append(signature.charAt(i));
                    i++;
                }
                while (i < signature.length() && signature.charAt(i) == '.') {
                    i++;
                }
                // Stepping back onto '[' cancels the i++ at the loop end, so the next pass sees
                // the '[' and opens the optional group.
                if (signature.charAt(i) == '[') {
                    i--;
                }
                array.add(new AbstractMap.SimpleEntry<>(name.toString(), type.toString()));
                // A closing ']' is consumed here; together with the i++ at the loop end, the
                // character right after it is skipped too.
                if (signature.charAt(i) == ']') {
                    inOptional = false;
                    i++;
                }
            }
            i++;
        }
        return array;
    }

    public static ImageIcon getIcon() {
        // Builds a new icon from the light logo on each call, whatever the platform.
        return new ImageIcon(ZPEEditorMain.class.getResource("/files/ZPELogoLighter.png"));
    }
}
