/*
 * Stand-in for a browser's Java applet plug-in, which runs UpdaterApplet as a web page's applet.
 * Its command line holds the page's applet parameters as name=value pairs; code base and document
 * base are the download server's URL. It creates UpdaterApplet, gives it this stub, puts it in a
 * window and calls init() and then start().
 * Run with the launcher on the class path and GameServer as the proxy, as the README shows:
 *   java -cp target/launcher.jar --add-opens java.base/java.security=ALL-UNNAMED -Dhttp.proxyHost=localhost
 *       -Dhttp.proxyPort=8080 stubs/src/net/dravono/stubs/AppletPlugin.java urls=... options=... [debug=1] [force=1]
 */
package net.dravono.stubs;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import net.dravono.launcher.UpdaterApplet;

public class AppletPlugin implements AppletStub {
    private final Map<String, String> parameters = new HashMap<>();
    private final URL base;

    public AppletPlugin(String[] args) throws MalformedURLException {
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            parameters.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        base = new URL("http://downloads.example/game/");
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return base;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }

    public static void main(String[] args) throws MalformedURLException {
        UpdaterApplet applet = new UpdaterApplet();
        applet.setStub(new AppletPlugin(args));
        JFrame frame = new JFrame("Applet");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setContentPane(applet);
        frame.setSize(1024, 768);
        frame.setVisible(true);
        applet.init();
        applet.start();
    }
}
