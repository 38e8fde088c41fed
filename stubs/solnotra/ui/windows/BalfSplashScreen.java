/*
 * Stand-in for the maker's UI library, which cannot be had here: a small working replacement
 * with only the members this program calls.
 */
package solnotra.ui.windows;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * An undecorated window showing an icon, a heading, a copyright line and a status line, shown
 * for a while as a program starts.
 */
public class BalfSplashScreen {

    private final JFrame window = new JFrame();

    public BalfSplashScreen(String title, String heading, String copyright, String status, ImageIcon icon,
            Color background, ImageIcon windowIcon) {
        window.setTitle(title);
        window.setUndecorated(true);
        window.setIconImage(windowIcon.getImage());

        JPanel panel = new JPanel(new BorderLayout(16, 0));
        panel.setBackground(background);
        panel.setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));
        panel.add(new JLabel(icon), BorderLayout.WEST);

        JPanel lines = new JPanel(new GridLayout(3, 1));
        lines.setOpaque(false);
        JLabel headingLabel = new JLabel(heading, SwingConstants.LEFT);
        headingLabel.setFont(headingLabel.getFont().deriveFont(Font.BOLD, 24f));
        for (JLabel label : new JLabel[] { headingLabel, new JLabel(copyright), new JLabel(status) }) {
            label.setForeground(Color.white);
            lines.add(label);
        }
        panel.add(lines, BorderLayout.CENTER);

        window.setContentPane(panel);
        window.pack();
        window.setLocationRelativeTo(null);
    }

    /** Shows the window, waits the given number of milliseconds, then closes it. */
    public void showFor(int milliseconds) throws InterruptedException {
        window.setVisible(true);
        try {
            Thread.sleep(milliseconds);
        } finally {
            window.dispose();
        }
    }
}
