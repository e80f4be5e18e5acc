package net.dravono.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import net.dravono.stubs.AppletPlugin;
import net.dravono.stubs.GameServer;

/** The launcher's jobs against the server stand-in, reached through the proxy settings. */
class LauncherTest {
    /**
     * Matches the prefix GameServer puts before each download in its login answer, which is what
     * the launcher stores in its urls file.
     */
    private static final String GAME = "http://downloads.example/game/";
    /**
     * Kept from class load so closeWindows can restore them if the launcher has redirected
     * System.out or System.err.
     */
    private static final PrintStream OUT = System.out, ERR = System.err;
    /**
     * Shared by all tests; it holds the version file the server reads on every request, so
     * rewriting that file changes the served version at once.
     */
    @TempDir
    static Path serverDir;
    @TempDir
    Path cacheDir;
    private static HttpServer server;
    private static Path version;

    @BeforeAll
    static void startServer() throws IOException {
        // Version "1" is the baseline; a test that serves "2" writes "1" back in a finally block
        // so later tests see the same state.
        version = Files.writeString(serverDir.resolve("version.txt"), "1");
        // The stubs folder is resolved against the working directory, so tests must run from the
        // project root where accounts.txt and the game source live. Port 0 lets the system pick a
        // free port, which is read back for the proxy setting.
        server = new GameServer(new File("stubs"), version.toFile()).start(0);
        // Every http URL the launcher opens, for the login host and the download host alike, then
        // goes to this local server, which looks only at the path.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void useCache() {
        // Set before each test so all launcher files land in this test's own temporary folder.
        System.setProperty("deployment.user.cachedir", cacheDir.toString());
        System.clearProperty("http.nonProxyHosts");
    }

    @AfterEach
    void closeWindows() {
        System.setOut(OUT);
        System.setErr(ERR);
        for (Frame frame : Frame.getFrames())
            frame.dispose();
    }

    @Test
    void windowOpensPrefilledFromSettings() throws Exception {
        LauncherFrame frame = open();
        assertEquals("2DWorlds", frame.getTitle());
        // With no settings file the fields hold the placeholder texts "Username" and "Password".
        assertEquals("Username", usernameField(frame).getText());
        assertEquals("Password", new String(find(frame, JPasswordField.class, f -> true).getPassword()));
        frame.dispose();

        // Relies on the first window having created the .2dworlds folder, since writeString does
        // not create parent folders.
        Files.writeString(cache("settings.properties").toPath(), "username=bob\npassword=builder\nremember=true\n");
        LauncherFrame remembered = open();
        assertEquals("bob", usernameField(remembered).getText());
        assertEquals("builder", new String(find(remembered, JPasswordField.class, f -> true).getPassword()));
        assertTrue(find(remembered, JCheckBox.class, c -> true).isSelected());
    }

    @Test
    void logInDownloadsTheGameAndRemembersThePlayer() throws Exception {
        assertTrue(logIn("alice", "wonderland", true).matches("17 alice [0-9a-f]+"));
        assertTrue(cache("2DWorlds.jar").isFile() && cache("lib/resources.jar").isFile());
        assertEquals("1", Files.readString(cache("version").toPath()));
        // Each URL is followed by a '|', the last one included.
        assertEquals(GAME + "2DWorlds.jar|" + GAME + "lib/resources.jar|", Files.readString(cache("urls").toPath()));
        Properties settings = settings();
        assertEquals("alice", settings.getProperty("username"));
        assertEquals("wonderland", settings.getProperty("password"));
        assertEquals("true", settings.getProperty("remember"));
        // The settings file holds the password as plain text, and the test requires that group and
        // others have no read right; reading POSIX permissions throws on file systems without
        // them.
        Set<PosixFilePermission> rights = Files.getPosixFilePermissions(cache("settings.properties").toPath());
        assertFalse(rights.contains(PosixFilePermission.GROUP_READ) || rights.contains(PosixFilePermission.OTHERS_READ));
    }

    @Test
    void wrongPasswordShowsLoginFailedThenTheLoginPanel() throws Exception {
        LauncherFrame frame = clickLogIn("alice", "wrong", true);
        // First the failure label must be visible, then the login panel returns with that label no
        // longer showing; no settings file is written despite remember being ticked.
        await(() -> find(frame, JLabel.class, l -> l.getText().equals("Login failed") && l.isShowing()));
        await(() -> button(frame, "Log in"));
        assertNull(find(frame, JLabel.class, l -> l.getText().equals("Login failed") && l.isShowing()));
        assertFalse(cache("settings.properties").exists());
    }

    @Test
    void unreachableOrEmptyLoginServerOffersTryAgain() throws Exception {
        // The more specific context wins over the server's "/" context, so the login answers 200
        // with an empty body; the finally block removes it so later logins reach the real handler.
        HttpContext empty = server.createContext("/game/login.php", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        try {
            LauncherFrame frame = clickLogIn("alice", "wonderland", false);
            await(() -> button(frame, "Try again"));
            frame.dispose();
        } finally {
            server.removeContext(empty);
        }
        System.setProperty("http.nonProxyHosts", "launcher.example");
        LauncherFrame frame = clickLogIn("alice", "wonderland", false);
        JButton tryAgain = await(() -> button(frame, "Try again"));
        // Play offline stays disabled because this test's fresh cache holds no downloaded game.
        assertFalse(button(frame, "Play offline").isEnabled());
        SwingUtilities.invokeAndWait(tryAgain::doClick);
        await(() -> button(frame, "Log in"));
    }

    @Test
    void playOfflineStartsTheCachedGame() throws Exception {
        logIn("alice", "wonderland", false);
        File jar = cache("2DWorlds.jar");
        // A timestamp of 1000 ms marks the cached jar, so a later download would show as a changed
        // modification time.
        jar.setLastModified(1000);
        System.setProperty("http.nonProxyHosts", "launcher.example");
        LauncherFrame frame = clickLogIn("alice", "wonderland", false);
        JButton playOffline = await(() -> button(frame, "Play offline"));
        SwingUtilities.invokeAndWait(playOffline::doClick);
        // The game starts with the launcher's offline options instead of a server key, and the
        // cached jar is not fetched again.
        assertEquals("0 Player X", gameText(frame));
        assertEquals(1000, jar.lastModified());
    }

    @Test
    void sameVersionStartsFromTheCacheAndANewOneDownloadsAgain() throws Exception {
        logIn("bob", "builder", true);
        File jar = cache("2DWorlds.jar");
        jar.setLastModified(1000);
        // The same served version starts the game straight from the cache (42 is bob's uid); with
        // remember off the placeholders are written back into the settings.
        assertTrue(logIn("bob", "builder", false).startsWith("42 bob "));
        assertEquals(1000, jar.lastModified());
        assertEquals("Username", settings().getProperty("username"));
        assertEquals("Password", settings().getProperty("password"));

        Files.writeString(version, "2");
        try {
            logIn("bob", "builder", false);
        } finally {
            Files.writeString(version, "1");
        }
        // Serving version 2 makes the launcher download the jar again and store the new version
        // number.
        assertNotEquals(1000, jar.lastModified());
        assertEquals("2", Files.readString(cache("version").toPath()));
    }

    @Test
    void failedDownloadOrMissingGameClassShowsTheErrorScreen() {
        // The first list names a file the server answers with 404; the second has no 2DWorlds.jar,
        // so the game class cannot be found.
        for (String urls : new String[] { GAME + "missing.jar|" + GAME + "lib/resources.jar", GAME + "lib/resources.jar" }) {
            UpdaterApplet updater = new UpdaterApplet(1024, 768, "17 alice key", true);
            updater.setParameter("urls", urls);
            updater.init();
            updater.start();
            await(() -> find(updater, JButton.class, b -> b.getText().equals("Redownload")));
            // No AWT Label means the game never started.
            assertNull(find(updater, Label.class, l -> true));
            if (urls.contains("missing")) {
                // stops at the failed file and leaves the version for the next start to download again
                assertNotNull(find(updater, JLabel.class, l -> l.getText().contains("missing.jar")));
                assertFalse(cache("version").exists());
            }
        }
    }

    @Test
    void runsAsAWebPageAppletWithDebugAndForce() throws Exception {
        // A cached version equal to the served one would normally skip the download; force=true
        // still makes the applet fetch the files.
        Files.createDirectories(cacheDir.resolve(".2dworlds/lib"));
        Files.writeString(cache("version").toPath(), "1");
        UpdaterApplet applet = new UpdaterApplet();
        applet.setStub(new AppletPlugin(new String[] { "urls=" + GAME + "2DWorlds.jar|" + GAME + "lib/resources.jar",
                "options=5 web key", "debug=true", "force=true" }));
        JTextArea[] area = new JTextArea[1];
        // The text area is looked up right after start returns on the event thread, so debug mode
        // must have built it by then.
        SwingUtilities.invokeAndWait(() -> {
            applet.init();
            applet.start();
            area[0] = find(applet, JTextArea.class, a -> true);
        });
        assertEquals("5 web key", gameText(applet));
        assertTrue(cache("lib/resources.jar").isFile());
        assertTrue(area[0].getText().contains("Version: 1"));
        assertTrue(area[0].getText().contains("Updating..."));
    }

    @Test
    void httpGetFailsOnAnErrorStatusAndAnUnreachableServer() throws IOException {
        assertThrows(IOException.class, () -> LauncherUtil.httpGet(GAME + "missing.jar"));
        int port;
        // The port is released before the request, so nothing listens there and the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertThrows(IOException.class, () -> LauncherUtil.httpGet("http://localhost:" + port + "/"));
    }

    @Test
    void progressBarReachesTheLengthRead() throws IOException {
        JProgressBar bar = new JProgressBar();
        // The 20000 bytes arrive as 8192 + 8192 + 3616, each chunk added to the bar through the
        // overridden array read.
        try (ProgressBarInputStream in = new ProgressBarInputStream(new ByteArrayInputStream(new byte[20000]), bar, 20000)) {
            while (in.read(new byte[8192]) > 0)
                ;
        }
        assertEquals(20000, bar.getMaximum());
        assertEquals(20000, bar.getValue());
    }

    private File cache(String name) {
        return cacheDir.resolve(".2dworlds/" + name).toFile();
    }

    private Properties settings() throws IOException {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(cache("settings.properties"))) {
            settings.load(in);
        }
        return settings;
    }

    /**
     * main may return before the window shows, so the helper polls for it. Disposed frames stay in
     * Frame.getFrames but stop showing, which is why tests dispose one window before opening the
     * next.
     */
    private static LauncherFrame open() {
        LauncherFrame.main(new String[0]);
        return await(() -> {
            for (Frame frame : Frame.getFrames())
                if (frame instanceof LauncherFrame && frame.isShowing())
                    return (LauncherFrame) frame;
            return null;
        });
    }

    private static LauncherFrame clickLogIn(String username, String password, boolean remember) throws Exception {
        LauncherFrame frame = open();
        // invokeAndWait returns once the click handler has run; any login work that continues
        // afterwards is awaited by the callers.
        SwingUtilities.invokeAndWait(() -> {
            usernameField(frame).setText(username);
            find(frame, JPasswordField.class, f -> true).setText(password);
            find(frame, JCheckBox.class, c -> true).setSelected(remember);
            button(frame, "Log in").doClick();
        });
        return frame;
    }

    /** Logs in through a new launcher window and returns what the game shows */
    private static String logIn(String username, String password, boolean remember) throws Exception {
        LauncherFrame frame = clickLogIn(username, password, remember);
        String game = gameText(frame);
        frame.dispose();
        return game;
    }

    private static String gameText(Container root) {
        return await(() -> find(root, Label.class, l -> true)).getText();
    }

    private static JTextField usernameField(Container root) {
        // JPasswordField extends JTextField, so it is excluded to reach the username field.
        return find(root, JTextField.class, f -> !(f instanceof JPasswordField));
    }

    private static JButton button(Container root, String text) {
        // Only showing buttons count, so a button on a hidden panel is not found.
        return find(root, JButton.class, b -> b.getText().equals(text) && b.isShowing());
    }

    /**
     * Depth-first search in component order that returns the first match and null when nothing
     * matches; a subclass of type counts as a match.
     */
    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c)))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Polls every 50 ms; null means not yet. After 30 seconds or an interrupt, fail throws, so a
     * normal return always carries a non-null value.
     */
    private static <T> T await(Supplier<T> supplier) {
        long end = System.currentTimeMillis() + 30000;
        for (T found = supplier.get(); System.currentTimeMillis() < end; found = supplier.get()) {
            if (found != null)
                return found;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        return fail("timed out");
    }
}
