/*
 * A modal dialog that collects a port number, permission level and password for a ZENServer
 * instance. display() shows it and blocks until a button disposes it. It returns the three field
 * texts only when Submit was pressed. The submitted flag, set by the button listeners, carries
 * that choice from the event handlers back to display(). Values come back exactly as typed, with
 * no parsing or range checks.
 */
package solnotra.zpe.gui.editor;

import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfPasswordField;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.border.EmptyBorder;

/**
 * A dialog for ZENServer settings, this allows for users to specify the port, password and permission of a ZENServer instance.
 */
public class ZPEEditorZENServerUI extends BalfDialog {

    private static final long serialVersionUID = -314513574831819636L;
    private final JFrame parent;
    private final BalfTextField portField = new BalfTextField(12, Color.black);
    private final BalfTextField permissionField = new BalfTextField(12, Color.black);
    private final BalfPasswordField passwordField = new BalfPasswordField(12, Color.black);
    /**
     * Written by the button listeners and read by display() after setVisible returns. It is reset
     * at the start of each display() so the dialog can be shown again.
     */
    private boolean submitted = false;

    /**
     * Constructs the ZENServer settings dialog.
     *
     * @param parent parent frame used to position and own the dialog
     */
    public ZPEEditorZENServerUI(JFrame parent) {
        // The true flag makes the dialog modal, which is what lets display() wait on setVisible.
        super(parent, "ZENServer settings", true);
        this.parent = parent;

        setTitleBarColours(new Color(126, 76, 152), Color.white);

        BalfPanel container = new BalfPanel(new BorderLayout(0, 14));
        container.setBorder(new EmptyBorder(16, 18, 16, 18));
        setContentPane(container);

        BalfLabel message = new BalfLabel("The following are server settings.", Color.black);
        message.setFont(message.getFont().deriveFont(Font.BOLD, 15f));
        container.add(message, BorderLayout.NORTH);

        BalfPanel formPanel = new BalfPanel(new GridBagLayout());
        container.add(formPanel, BorderLayout.CENTER);

        portField.setPlaceholder("Port number");
        // The "0 to 5" text is only a hint; nothing here checks the entered value.
        permissionField.setPlaceholder("0 to 5");
        passwordField.setPlaceholder("Password");

        // One constraints object serves every row. addRow overwrites gridx, gridy and weightx each
        // time, while the insets, fill and anchor set here carry over to all cells.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 6, 6, 6);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;

        addRow(formPanel, gbc, 0, "Port number:", portField);
        addRow(formPanel, gbc, 1, "Permission level:", permissionField);
        addRow(formPanel, gbc, 2, "Password:", passwordField);

        BalfPanel buttonPanel = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        BalfButton cancel = new BalfButton("Cancel", 12);
        BalfButton submit = new BalfButton("Submit", 12);

        // Cancel leaves the flag false, so display() returns an empty map; closing the window any
        // other way also leaves it false.
        cancel.addActionListener(e -> {
            submitted = false;
            dispose();
        });

        submit.addActionListener(e -> {
            submitted = true;
            dispose();
        });

        buttonPanel.add(cancel);
        buttonPanel.add(submit);
        container.add(buttonPanel, BorderLayout.SOUTH);

        // Makes Enter in a field act as Submit.
        getRootPane().setDefaultButton(submit);
        setSize(new Dimension(460, 300));
        setMinimumSize(new Dimension(420, 260));
        setLocationRelativeTo(parent);
        setSubmitButton(submit);
    }

    /**
     * Adds one labelled field row to the settings form.
     */
    private void addRow(BalfPanel formPanel, GridBagConstraints gbc, int row, String labelText, JComponent field) {
        gbc.gridx = 0;
        gbc.gridy = row;
        // The label column gets weight 0 and the field column weight 1, so extra width goes only
        // to the fields.
        gbc.weightx = 0;
        BalfLabel label = new BalfLabel(labelText, Color.black);
        formPanel.add(label, gbc);

        gbc.gridx = 1;
        gbc.weightx = 1;
        formPanel.add(field, gbc);
    }

    /**
     * Shows the dialog and returns the entered settings when submitted.
     *
     * @return a map containing {@code port}, {@code permission}, and {@code password}; empty on cancel
     */
    public Map<String, String> display() {
        // Clears any earlier submit so it cannot leak into this call's result.
        submitted = false;
        setLocationRelativeTo(parent);
        // Blocks here until Submit or Cancel calls dispose, because the dialog is modal.
        setVisible(true);

        // The keys are always port, permission and password together; an empty map means the
        // dialog was not submitted.
        Map<String, String> output = new HashMap<>();
        if (submitted) {
            output.put("port", portField.getText());
            output.put("permission", permissionField.getText());
            output.put("password", new String(passwordField.getPassword()));
        }
        return output;
    }
}
