/*
 * Stand-in for the maker's UI library, which cannot be had here: a small working replacement
 * with only the members this program calls.
 */
package solnotra.ui.components;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/** A panel with the given layout. */
public class BalfPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public BalfPanel(LayoutManager layout) {
        super(layout);
    }
}
