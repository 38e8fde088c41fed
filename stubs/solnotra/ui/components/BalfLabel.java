/*
 * Stand-in for the maker's UI library, which cannot be had here: a small working replacement
 * with only the members this program calls.
 */
package solnotra.ui.components;

import java.awt.Color;

import javax.swing.JLabel;

/** A label whose text has the given colour. */
public class BalfLabel extends JLabel {

    private static final long serialVersionUID = 1L;

    public BalfLabel(String text, Color colour) {
        super(text);
        setForeground(colour);
    }
}
