/*
 * Waiting notice that login places in the launcher's corner while the request runs. Its label text
 * is centred, and the panel is pre-sized to the corner's 203x117.
 */
package net.dravono.launcher;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class LoggingInPanel extends JPanel {
    public LoggingInPanel() {
        this.setLayout(new BorderLayout());
        
        JLabel l = new JLabel("Logging in...");
        this.setSize(new Dimension(203, 117));
        l.setHorizontalAlignment(SwingConstants.CENTER);
        
        this.add(l, BorderLayout.CENTER);
    }
}
