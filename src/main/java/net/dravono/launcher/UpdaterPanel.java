/*
 * Builds the updater screen: a heading, a file line and a progress bar stacked top to bottom on a
 * light gray background with a 10-pixel margin.
 */
package net.dravono.launcher;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class UpdaterPanel extends LauncherPanel {
    public JLabel updateLabel;
    public JLabel fileLabel;
    public JProgressBar progressBar;

    public UpdaterPanel() {
        initComponents();
    }

    public void initComponents() {
        updateLabel = new JLabel("Updating 2DWorlds", SwingConstants.CENTER);
        fileLabel = new JLabel(" ", SwingConstants.CENTER);
        progressBar = new JProgressBar();

        setBackground(new java.awt.Color(235, 235, 235));
        setBorder(new EmptyBorder(10, 10, 10, 10));
        // Three equal rows in one column with 6 pixels between them, filled in the order the
        // components are added below.
        setLayout(new GridLayout(3, 1, 0, 6));
        add(updateLabel);
        add(fileLabel);
        add(progressBar);
    }
}
