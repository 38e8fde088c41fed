/*
 * Stand-in for the maker's UI library, which cannot be had here: a small working replacement
 * with only the members this program calls.
 */
package solnotra.ui.components;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/** A text field with the given text colour that shows a grey placeholder while it is empty. */
public class BalfTextField extends JTextField {

    private static final long serialVersionUID = 1L;

    private String placeholder;

    public BalfTextField(int columns, Color colour) {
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
        paintPlaceholder(this, g, placeholder);
    }

    /** Draws the placeholder in grey where the text would start, when the field is empty. */
    static void paintPlaceholder(JTextComponent field, Graphics g, String placeholder) {
        if (placeholder == null || field.getDocument().getLength() > 0) {
            return;
        }
        Insets insets = field.getInsets();
        g.setColor(Color.gray);
        g.setFont(field.getFont());
        g.drawString(placeholder, insets.left + 2, insets.top + g.getFontMetrics().getAscent());
    }
}
