/*
 * Stand-in for the maker's UI library, which cannot be had here: a small working replacement
 * with only the members this program calls.
 */
package solnotra.ui;

import javax.swing.UIManager;

/**
 * Chooses the look and feel of the program's windows.
 */
public class BalfLafManager {

    /** How the close, minimise and zoom buttons of a window are drawn on macOS. */
    public enum MacWindowControls {
        CUSTOM
    }

    private static final BalfLafManager INSTANCE = new BalfLafManager();

    private BalfLafManager() {
    }

    public static BalfLafManager getInstance() {
        return INSTANCE;
    }

    /** Switches to the system look and feel, or to the cross-platform one; a failure keeps the current one. */
    public void setSystemUI(boolean useSystemUI) {
        try {
            UIManager.setLookAndFeel(useSystemUI ? UIManager.getSystemLookAndFeelClassName()
                    : UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
            // The look and feel is cosmetic: the windows work with whichever one is in place.
        }
    }

    /** Does nothing: this stand-in leaves every window with the platform's own controls. */
    public void setWindowControlStyle(MacWindowControls style) {
    }
}
