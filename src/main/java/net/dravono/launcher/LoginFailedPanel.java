/*
 * Notice that loginFailed shows in the launcher's corner for two seconds before the login form
 * returns; like LoggingInPanel, it centres its label and pre-sizes itself to 203x117.
 */
package net.dravono.launcher;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class LoginFailedPanel extends JPanel {
    public LoginFailedPanel() {
        this.setLayout(new BorderLayout());
        
        JLabel l = new JLabel("Login failed");
        this.setSize(new Dimension(203, 117));
        l.setHorizontalAlignment(SwingConstants.CENTER);
        
        this.add(l, BorderLayout.CENTER);
    }
}
