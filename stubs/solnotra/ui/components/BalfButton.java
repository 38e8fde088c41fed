/*
 * Stand-in for the maker's UI library, which cannot be had here: a small working replacement
 * with only the members this program calls.
 */
package solnotra.ui.components;

import javax.swing.JButton;

/** A button whose text has the given font size. */
public class BalfButton extends JButton {

    private static final long serialVersionUID = 1L;

    public BalfButton(String text, int size) {
        super(text);
        setFont(getFont().deriveFont((float) size));
    }
}
