/*
 * Main launcher window: it prepares a per-user game folder and the saved login settings, shows a
 * login form in the lower right corner over a tiled background, and hands control to an
 * UpdaterApplet once a session is chosen. Logging in runs on a new thread that calls the web
 * service. It then shows a failure notice, or an error panel with retry and offline options, or
 * saves the settings and replaces the whole content pane with the updater. The corner is swapped
 * through setCornerPanel, which relies on cornerPanel naming the panel currently inside
 * cornerContainer. Offline play reads its update list from the urls file in the game folder
 * instead.
 */
package net.dravono.launcher;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;

public class LauncherFrame extends JFrame {
    private BufferedImage bg;
    private Color bgColor = new Color(235, 235, 235);
    private BufferedImage logo;
    /**
     * Background image tiled in 1000x600 cells. It is set after the content pane is installed but
     * is read only when that pane paints.
     */
    public TexturePaint paint;
    private JPanel cornerPanel;
    private String gameArguments;
    private Properties properties = new Properties();
    /**
     * Game folder path, shared statically and ending in a slash; the constructor sets it before
     * any file access.
     */
    public static String gamePath;
    /**
     * Reference to this frame for code inside anonymous Runnables, where this means the Runnable;
     * login passes it to ConnectionErrorPanel.
     */
    private LauncherFrame instance;
    
    public LauncherFrame() {
        super("2DWorlds");
        
        // Three icon sizes are given so the window system can pick the best fit.
        ArrayList<Image> icons = new ArrayList<>();
        icons.add(new ImageIcon(getClass().getResource("/icon.png")).getImage());
        icons.add(new ImageIcon(getClass().getResource("/icon32.png")).getImage());
        icons.add(new ImageIcon(getClass().getResource("/icon64.png")).getImage());
        
        try {
            this.setIconImages(icons);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        
        // Uses the deployment.user.cachedir property when it is set and the OS is not Windows,
        // otherwise the temporary folder. On Windows, for example, the game folder becomes the
        // temp directory followed by /.2dworlds/.
        String cacheDir = System.getProperty("deployment.user.cachedir");
        if(cacheDir == null || System.getProperty("os.name").startsWith("Win"))
            cacheDir  = System.getProperty("java.io.tmpdir");
        gamePath = cacheDir + "/.2dworlds/";
        
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        setContentPane(new JPanel() {
            @Override
            public void paintComponent(Graphics g) {
                // Tiles the texture over the whole pane and restores the previous paint so the
                // solid box uses bgColor. It then draws a 196x78 box behind the logo at (20,20)
                // and paints the child components on top.
                Graphics2D g2 = (Graphics2D)g;
                Paint old = g2.getPaint();
                g2.setPaint(paint);
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.setPaint(old);
                g2.setColor(bgColor);
                g2.fillRect(0, 0, 196, 78);
                g2.drawImage(logo, 20, 20, this);
                this.paintChildren(g);
            }
        });
        
        // Folders are created only when the game folder is missing, using single-level mkdir
        // calls, so lib is not created for a game folder that already exists.
        File gamePathFile = new File(gamePath);
        if(!gamePathFile.exists()) {
            gamePathFile.mkdir();
            File libFile = new File(gamePath + "/lib");
            libFile.mkdir();
        }
        
        // Any IO failure, including a missing file on first run, falls back to the placeholder
        // texts that are also stored when remember is off.
        try (FileInputStream in = new FileInputStream(gamePath + "/settings.properties")) {
            properties.load(in);
        } catch (IOException ex) {
            properties.setProperty("username", "Username");
            properties.setProperty("password", "Password");
            properties.setProperty("remember", "false");
        }
        
        // Must run after setContentPane, since the layout it builds is attached to the custom
        // background pane.
        initComponents();
        
        usernameField.setText(properties.getProperty("username"));
        passwordField.setText(properties.getProperty("password"));
        rememberCheckbox.setSelected(Boolean.parseBoolean(properties.getProperty("remember")));
        
        // Records the login panel as the current corner occupant so the first setCornerPanel call
        // removes it.
        cornerPanel = loginPanel;
        
        try {
            bg = ImageIO.read(LauncherFrame.class.getResource("/circlebg.jpg"));
            paint = new TexturePaint(bg, new Rectangle(0, 0, 1000, 600));
            
            logo = ImageIO.read(LauncherFrame.class.getResource("/logo.png"));
        } catch(IOException e) {
            e.printStackTrace();
        }
        
        instance = this;
    }
    
    /**
     * Each call starts a fresh thread.
     */
    private void runInBackground(Runnable r) {
        new Thread(r).start();
    }
    
    /**
     * Shows the waiting panel, then on a background thread sends the URL-encoded credentials as a
     * GET request and parses a reply of the form uid|key;urls. For example, the reply 42|abc;list
     * gives uid 42, key abc and update list "list". A uid of 0 means the credentials were
     * rejected. Any exception, such as a malformed reply, an unreachable server or a settings
     * write error, ends at the connection error panel.
     */
    private void login() {
        setCornerPanel(new LoggingInPanel());
        
        this.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String username = usernameField.getText();
                    String password = String.copyValueOf(passwordField.getPassword());

                    String result = LauncherUtil.httpGet("http://launcher.example/game/login.php?user=" + URLEncoder.encode(username, "UTF-8") + "&pass=" + URLEncoder.encode(password, "UTF-8")).trim();

                    String[] parts = result.split(";");
                    String[] login = parts[0].split("\\|");

                    int uid = Integer.parseInt(login[0]);
                    String key = login[1];

                    if(uid == 0) {
                        loginFailed();
                    } else {
                        // getSelectedObjects returns null exactly when the box is unchecked.
                        boolean checked = rememberCheckbox.getSelectedObjects() != null;
                        // With remember off, the stored values revert to the placeholder texts the
                        // form shows on the next start.
                        if(checked) {
                            properties.setProperty("username", username);
                            properties.setProperty("password", password);
                        } else {
                            properties.setProperty("username", "Username");
                            properties.setProperty("password", "Password");
                        }

                        properties.setProperty("remember", Boolean.toString(checked));

                        // The output stream creates the file first, so the two setReadable calls
                        // act on it: the first removes read access for everyone, and the second
                        // grants it back to the owner only.
                        File settingsFile = new File(gamePath + "/settings.properties");
                        FileOutputStream out = new FileOutputStream(settingsFile);
                        settingsFile.setReadable(false, false);
                        settingsFile.setReadable(true, true);
                        properties.store(out, "2DWorlds launcher properties");
                        out.close();

                        // Space-separated arguments for the game, in the order uid, username, key.
                        gameArguments = uid + " " + username + " " + key;

                        // The updater is sized from the frame's current size; the last argument is
                        // true here and false in playOffline. It is configured and initialised
                        // before it replaces the content pane, and started only after validate has
                        // laid it out.
                        UpdaterApplet updater = new UpdaterApplet(getWidth(), getHeight(), gameArguments, true);

                        updater.setParameter("urls", parts[1]);

                        updater.init();
                        setContentPane(updater);
                        validate();

                        updater.start();
                    }
                } catch(Exception e) {
                    setCornerPanel(new ConnectionErrorPanel(instance));
                }
            }
        });
    }
    
    /**
     * Puts back the original login panel instance, so its fields keep what the user typed.
     */
    public void tryAgain() {
        setCornerPanel(loginPanel);
    }
    
    /**
     * Only checks that the urls file exists, not its content; ConnectionErrorPanel uses this to
     * decide whether offline play is enabled.
     */
    public boolean isGameDownloaded() {
        return new File(gamePath + "/urls").exists();
    }
    
    /**
     * Starts the updater with fixed arguments (uid 0, username Player, key X) and the first line
     * of the urls file as its update list. Any failure is only printed, and the current panel
     * stays in place.
     */
    public void playOffline() {
        gameArguments = "0 Player X";
        
        try {
            FileInputStream in = new FileInputStream(gamePath + "/urls");
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            String urls = r.readLine();
            r.close();
            
            UpdaterApplet updater = new UpdaterApplet(getWidth(), getHeight(), gameArguments, false);

            updater.setParameter("urls", urls);

            updater.init();
            setContentPane(updater);
            validate();

            updater.start();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs on the login thread, so the two-second pause keeps the failure notice visible without
     * blocking the event thread; an interrupt just ends the pause early.
     */
    private void loginFailed() {
        this.setCornerPanel(new LoginFailedPanel());
        
        try {
            Thread.sleep(2000);
        } catch(InterruptedException ex) {}
        
        this.setCornerPanel(loginPanel);
    }
    
    /**
     * Replaces whatever cornerPanel names with the given panel and updates that field. It then
     * sets the panel's size and the container's preferred size to 203x117 before validating and
     * repainting.
     */
    private void setCornerPanel(JPanel panel) {
        cornerContainer.remove(cornerPanel);
        
        cornerPanel = panel;
        cornerContainer.add(panel);
        
        panel.setSize(203, 117);
        cornerContainer.setPreferredSize(new java.awt.Dimension(203, 117));
        
        this.validate();
        this.repaint();
    }

    /**
     * Lays the login form out as username, then password, then the checkbox and button on one row.
     * cornerContainer holds the form at its bottom, and the content pane pushes cornerContainer to
     * the lower right behind growable gaps that prefer 466 and 347 pixels.
     */
    private void initComponents() {
                                        
        cornerContainer = new JPanel();
        loginPanel = new JPanel();
        usernameField = new JTextField();
        loginButton = new JButton();
        rememberCheckbox = new JCheckBox();
        passwordField = new JPasswordField();

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        loginPanel.setBackground(bgColor);

        // Placeholder text, which the constructor overwrites from the loaded settings.
        usernameField.setText("Username");

        loginButton.setText("Log in");
        loginButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loginButtonActionPerformed(evt);
            }
        });

        rememberCheckbox.setText("Remember");

        passwordField.setText("Password");

        GroupLayout loginPanelLayout = new GroupLayout(loginPanel);
        loginPanel.setLayout(loginPanelLayout);
        loginPanelLayout.setHorizontalGroup(
            loginPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(loginPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(loginPanelLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(passwordField, GroupLayout.DEFAULT_SIZE, 183, Short.MAX_VALUE)
                    .addComponent(usernameField, GroupLayout.DEFAULT_SIZE, 183, Short.MAX_VALUE)
                    .addGroup(Alignment.TRAILING, loginPanelLayout.createSequentialGroup()
                        .addComponent(rememberCheckbox)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(loginButton)))
                .addContainerGap())
        );
        loginPanelLayout.setVerticalGroup(
            loginPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(loginPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(usernameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(loginPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(loginButton)
                    .addComponent(rememberCheckbox))
                .addContainerGap(15, Short.MAX_VALUE))
        );

        GroupLayout cornerContainerLayout = new GroupLayout(cornerContainer);
        cornerContainer.setLayout(cornerContainerLayout);
        cornerContainerLayout.setHorizontalGroup(
            cornerContainerLayout.createParallelGroup(Alignment.LEADING)
            .addComponent(loginPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
        cornerContainerLayout.setVerticalGroup(
            cornerContainerLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, cornerContainerLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(loginPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(466, Short.MAX_VALUE)
                .addComponent(cornerContainer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(347, Short.MAX_VALUE)
                .addComponent(cornerContainer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        // pack sizes the frame here, but main then sets it to 1024x768.
        pack();
    }                                                                       

    private void loginButtonActionPerformed(ActionEvent evt) {                                            
        login();
    }                                           
    
    // Variables declaration - do not modify                     
    private JPanel cornerContainer;
    private JButton loginButton;
    private JPanel loginPanel;
    private JPasswordField passwordField;
    private JCheckBox rememberCheckbox;
    private JTextField usernameField;
    // End of variables declaration                   
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Builds and shows the frame on the event dispatch thread, centred on the screen.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                LauncherFrame frame = new LauncherFrame();
                frame.setSize(1024, 768);
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }
    
}
