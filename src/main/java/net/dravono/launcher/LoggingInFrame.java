/*
 * Builds a panel whose only content is a "Logging in..." label in the centre region of a
 * BorderLayout.
 */
package net.dravono.launcher;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class LoggingInFrame extends JPanel {
    public LoggingInFrame() {
        this.setLayout(new BorderLayout());
        
        JLabel l = new JLabel("Logging in...");
        
        this.add(l, BorderLayout.CENTER);
    }
}
