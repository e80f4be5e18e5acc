/*
 * Offers two ways forward after LauncherFrame's login request fails: retrying or starting the game
 * that was downloaded earlier. The constructor builds a message label and two buttons. It disables
 * offline play when the launcher reports no downloaded game, and it keeps the launcher so that
 * each button's listener simply forwards the click to the launcher's tryAgain or playOffline
 * method.
 */
package net.dravono.launcher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

public class ConnectionErrorPanel extends JPanel {
    private LauncherFrame launcher;
    
    /**
     * The launcher argument is queried before it is stored in the field. No button can be clicked
     * until the panel is on screen, so the field is set before any listener needs it.
     */
    public ConnectionErrorPanel(LauncherFrame launcher) {
        initComponents();
        
        // The button stays disabled for the panel's whole life; isGameDownloaded only checks
        // whether the urls file exists in the game folder.
        if(!launcher.isGameDownloaded())
            playOfflineButton.setEnabled(false);
        this.launcher = launcher;
    }
    
    private void initComponents() {

        errorLabel = new JLabel();
        tryAgainButton = new JButton();
        playOfflineButton = new JButton();

        errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
        errorLabel.setText("Can't connect to launcher.example");

        tryAgainButton.setText("Try again");
        tryAgainButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                tryAgainButtonActionPerformed(evt);
            }
        });

        playOfflineButton.setText("Play offline");
        playOfflineButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                playOfflineButtonActionPerformed(evt);
            }
        });

        // Puts the label across the top with the two buttons side by side beneath it. There is a
        // fixed 33-pixel gap above the label, while the right and bottom gaps prefer 25 and 41
        // pixels and may grow, keeping the content at the upper left.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.TRAILING, false)
                    .addComponent(errorLabel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(tryAgainButton)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(playOfflineButton)))
                .addContainerGap(25, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(33, 33, 33)
                .addComponent(errorLabel)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(tryAgainButton)
                    .addComponent(playOfflineButton))
                .addContainerGap(41, Short.MAX_VALUE))
        );
    }
    
    private void tryAgainButtonActionPerformed(ActionEvent evt) {
        launcher.tryAgain();
    }
    
    private void playOfflineButtonActionPerformed(ActionEvent evt) {
        launcher.playOffline();
    }

    private JLabel errorLabel;
    private JButton playOfflineButton;
    private JButton tryAgainButton;

}
