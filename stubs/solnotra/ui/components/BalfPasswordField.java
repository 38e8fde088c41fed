/*
 * Stand-in for the maker's UI library, which cannot be had here: a small working replacement
 * with only the members this program calls.
 */
package solnotra.ui.components;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPasswordField;

/** A password field with the given text colour that shows a grey placeholder while it is empty. */
public class BalfPasswordField extends JPasswordField {

    private static final long serialVersionUID = 1L;

    private String placeholder;

    public BalfPasswordField(int columns, Color colour) {
        super(columns);
        setForeground(colour);
    }

    public void setPlaceholder(String text) {
        placeholder = text;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        BalfTextField.paintPlaceholder(this, g, placeholder);
    }
}
