/*
 * Abstract panel type whose subclasses must supply a public initComponents method.
 */
package net.dravono.launcher;

import javax.swing.JPanel;

public abstract class LauncherPanel extends JPanel {
    public abstract void initComponents();
}
