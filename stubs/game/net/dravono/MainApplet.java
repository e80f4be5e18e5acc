/*
 * Stand-in for the game, net.dravono.MainApplet, which is not part of this project.
 * It only shows the "options" parameter that the launcher hands over through its stub.
 * GameServer compiles it into the 2DWorlds.jar that it serves.
 */
package net.dravono;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Label;

public class MainApplet extends Applet {
    public void init() {
        setLayout(new BorderLayout());
        add(new Label(getParameter("options"), Label.CENTER), BorderLayout.CENTER);
    }
}
