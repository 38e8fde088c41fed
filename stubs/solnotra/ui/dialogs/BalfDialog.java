/*
 * Stand-in for the maker's UI library, which cannot be had here: a small working replacement
 * with only the members this program calls.
 */
package solnotra.ui.dialogs;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;

/**
 * A dialog with a coloured title strip and a default (submit) button.
 */
public class BalfDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    public BalfDialog(JFrame parent, String title, boolean modal) {
        super(parent, title, modal);
    }

    /**
     * Shows the title in a strip of the given colours above the content. The strip sits in the
     * root pane's menu bar slot, so subclasses may replace the content pane freely.
     */
    protected void setTitleBarColours(Color background, Color foreground) {
        JLabel label = new JLabel(getTitle());
        label.setForeground(foreground);
        JMenuBar strip = new JMenuBar();
        strip.setOpaque(true);
        strip.setBackground(background);
        strip.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
        strip.add(label);
        getRootPane().setJMenuBar(strip);
    }

    /** Makes the button the one Enter presses. */
    protected void setSubmitButton(JButton button) {
        getRootPane().setDefaultButton(button);
    }
}
