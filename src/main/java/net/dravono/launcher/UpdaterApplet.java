/*
 * Downloads a game's jar files into a local cache directory when the cached version number differs
 * from the one published on the server, then loads the game's main applet class from those jars
 * and hosts it inside this applet. The constructors choose the cache directory, init builds the
 * painted background and progress panel and splits the "urls" parameter, and start runs update.
 * update compares the local version file with the remote version.txt, then on a background thread
 * either downloads each URL or maps the cached files, and hands the resulting file URLs to
 * startGame. This applet also acts as the game applet's AppletStub, so the game's parameter
 * lookups reach the parameters map. The started, loading and error fields are shared with the
 * painting code, and failures go through error, which shows a message and a Redownload button.
 */
package net.dravono.launcher;

import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketPermission;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.PrivilegedAction;
import java.security.SecureClassLoader;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public final class UpdaterApplet extends JApplet implements AppletStub {

	private int w;
	private int h;

	private String options;

	/**
	 * True only when built by the desktop constructor; startGame adds a socket permission for the
	 * applet's host only when this is false.
	 */
	private boolean launcher = false;
	/**
	 * Always true for the web applet; the desktop caller can pass false to skip downloading even
	 * when versions differ.
	 */
	private boolean update;

	/**
	 * Once the game applet is initialised, the content pane stops painting the tiled background.
	 */
	private boolean started = false;

	private boolean loading = false;

	/**
	 * Wraps the connection of the file currently being downloaded so the progress bar advances;
	 * replaced for each URL.
	 */
	private ProgressBarInputStream downloadStream;

	private UpdaterPanel updatePanel;

	private BufferedImage bg;
	private BufferedImage loadingImage;

	public TexturePaint paint;

	/**
	 * Consulted before the applet tag, so the desktop constructor can supply values that would
	 * otherwise come from HTML.
	 */
	private HashMap<String, String> parameters = new HashMap<String, String>(1);

	/**
	 * Filled in init by splitting the "urls" parameter on '|'; the order sets the "File i/n"
	 * numbering and the class path order.
	 */
	private String[] urls;
	private String error;

	/**
	 * Kept because inside the anonymous classes below, this refers to those classes rather than
	 * the applet.
	 */
	private UpdaterApplet instance;

	private String gamePath;

	private boolean force = false;

	private JTextArea debugTextArea;
	private JScrollPane debugScrollPane;

	private OutputStream defaultOut;

	/**
	 * This will be run as an applet
	 */
	public UpdaterApplet() {
		super();
		w = getWidth();
		h = getHeight();
		this.update = true;
		instance = this;

		// Uses the deployment cache directory when it is set and the OS is not Windows, otherwise
		// the temp directory.
		String path = System.getProperty("deployment.user.cachedir");

		if (path == null || System.getProperty("os.name").startsWith("Win")) {
			path = System.getProperty("java.io.tmpdir");
		}

		gamePath = path + "/.2dworlds/";

		File file = new File(gamePath);

		// The lib subfolder is made only when the base folder is new; downloads of URLs under lib/
		// write there, e.g. .../game/lib/resources.jar becomes gamePath + "/lib/resources.jar".
		if (!file.exists()) {
			file.mkdir();

			File libDir = new File(gamePath + "/lib");

			libDir.mkdir();
		}
	}

	/**
	 * This will be run as a desktop application
	 * 
	 * @param w
	 *            Width of applet
	 * @param h
	 *            Height of applet
	 * @param options
	 *            Options passed to game
	 * @param update
	 *            Update true or false
	 */
	public UpdaterApplet(int w, int h, String options, boolean update) {
		super();
		setSize(w, h);
		launcher = true;
		this.options = options;
		this.update = update;
		// Without an applet tag, init would find no "urls" value, so the three jar URLs are stored
		// here, separated by '|'.
		setParameter("options", options);
		setParameter(
				"urls",
				"http://downloads.example/game/2DWorlds.jar|http://downloads.example/game/lib/resources.jar|http://downloads.example/game/lib/jsyntaxpane-0.9.5-b29.jar");
		instance = this;
		String path = System.getProperty("deployment.user.cachedir");

		if (path == null || System.getProperty("os.name").startsWith("Win")) {
			path = System.getProperty("java.io.tmpdir");
		}

		gamePath = path + "/.2dworlds/";

		File file = new File(gamePath);

		if (!file.exists()) {
			file.mkdir();

			File libDir = new File(gamePath + "/lib");

			libDir.mkdir();
		}
	}

	public void setParameter(String key, String val) {
		parameters.put(key, val);
	}

	/**
	 * If getParameter was called from the game, but we don't have a <applet>
	 * tag, utilise internal params map
	 */
	public String getParameter(String key) {
		if (parameters.containsKey(key)) {
			return parameters.get(key);
		} else {
			// Without an applet stub the inherited lookup can throw, so any exception yields null.
			try {
				return super.getParameter(key);
			} catch (Exception ex) {
				return null;
			}
		}
	}

	public void init() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			// load images

			bg = ImageIO
					.read(UpdaterApplet.class.getResource("/circlebg.jpg"));

			// Tiles the background image in 1000x600 cells anchored at the panel's origin.
			paint = new TexturePaint(bg, new Rectangle(0, 0, 1000, 600));

			loadingImage = ImageIO.read(UpdaterApplet.class
					.getResource("/loading.png"));

		} catch (IOException ex) {
			ex.printStackTrace();
		}

		setContentPane(new JPanel() {
			public void paintComponent(Graphics g) {
				if (!started) {
					Graphics2D g2 = (Graphics2D) g;
					Paint old = g2.getPaint();
					g2.setPaint(paint);
					g2.fillRect(0, 0, getWidth(), getHeight());
					g2.setPaint(old);
					// Children are painted explicitly so the progress panel sits on the
					// background, with the error text and loading image drawn on top of both.
					paintChildren(g);

					if (error != null) {
						g2.setColor(Color.white);
						g2.drawString(error, 100, 100);
					}

					if (loading) {
						g2.drawImage(loadingImage, getWidth() / 2
								- loadingImage.getWidth() / 2, getHeight() / 2
								- loadingImage.getHeight() / 2, null);
					}

				} else {
					super.paintComponent(g);
				}
			}
		});

		// Default constraints centre the single progress panel in the content pane.
		setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		updatePanel = new UpdaterPanel();

		add(updatePanel, c);

		invalidate();
		repaint();

		// The pipe is escaped because split takes a regular expression, where a bare | means
		// alternation.
		urls = getParameter("urls").split("\\|");

	}

	private void error(final Exception ex) {
		error = "Unexpected error: " + ex.toString()
				+ " Redownloading the game may fix the problem.";
		// Clearing loading and started makes the content pane paint the background and this
		// message again.
		loading = false;
		started = false;
		JButton b = new JButton("Redownload");
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Where the Desktop API is unavailable the button does nothing.
				if (Desktop.isDesktopSupported()) {
					try {
						Desktop.getDesktop().browse(
								new URL(
										"http://downloads.example/editor.php?update")
										.toURI());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
		add(b);
		validate();
		// Undoes the setIgnoreRepaint(true) that startGame applies once the game has taken over.
		setIgnoreRepaint(false);
		repaint();

		System.err.println("Error starting 2DWorlds");
		ex.printStackTrace();
	}

	private void startGame(final URL[] urls) {
		System.err.println("Starting game");
		// The progress panel is removed and loading set before the class loading starts, so the
		// repaint shows the loading image meanwhile.
		remove(updatePanel);

		invalidate();
		loading = true;
		repaint();

		try {
			// Runs the loading on the event thread and blocks the calling download thread until
			// the game applet has been initialised and started.
			EventQueue.invokeAndWait(new Runnable() {
				@SuppressWarnings({ "rawtypes", "unchecked" })
				public void run() {
					URLClassLoader loader = new URLClassLoader(urls) {
						@Override
						protected PermissionCollection getPermissions(
								CodeSource codeSource) {
							PermissionCollection perms = null;
							try {
								// Asks the launcher's own class loader, through
								// SecureClassLoader's protected method, for the permissions of
								// each game code source; if any step throws, the trace is printed
								// and perms is returned as it stands.
								Method method = SecureClassLoader.class
										.getDeclaredMethod("getPermissions",
												new Class[] { CodeSource.class });
								method.setAccessible(true);
								perms = (PermissionCollection) method.invoke(
										getClass().getClassLoader(),
										new Object[] { codeSource });

								if (!launcher) {
									// When running as a web applet, allow
									// connections to the applet's own host
									String host = getCodeBase().getHost();
									perms.add(new SocketPermission(host,
											"connect,accept"));
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							return (perms);
						}
					};
					System.err.println("Setting class loader..");
					// Game code that loads classes or resources through the context class loader
					// then resolves them from the downloaded jars.
					Thread.currentThread().setContextClassLoader(loader);
					try {
						System.err.println("Loading net.dravono.MainApplet");
						@SuppressWarnings("unchecked")
						Class mainClass = loader
								.loadClass("net.dravono.MainApplet");
						System.err.println("Creating game instance");
						Applet applet = (Applet) mainClass.newInstance();
						// Makes the game's getParameter and resize requests come back to this
						// applet.
						applet.setStub(instance);

						applet.setSize(getWidth(), getHeight());

						applet.init();
						// init runs before the content pane is swapped, and start only after the
						// game is visible.
						started = true;
						setIgnoreRepaint(true);
						setContentPane(applet);
						applet.start();
						if (debugScrollPane != null) {
							remove(debugScrollPane);
						}
					} catch (Exception ex) {
						error(ex);
					}

				}
			});
		} catch (Exception ex) {
			error(ex);
		}
	}

	public void start() {
		// update runs with this code's own permissions, not those of the code that called start.
		AccessController.doPrivileged(new PrivilegedAction() {
			@Override
			public Object run() {
				update();
				return null;
			}
		});
	}

	private static void printDir(String dir) {
		try {
			File dirFile = new File(dir);
			System.out.println(dirFile.getAbsolutePath());
			// For a missing directory listFiles returns null, so the loop throws and the exception
			// is only printed.
			File[] files = dirFile.listFiles();
			for (File f : files) {
				if (f.isDirectory()) {
					printDir(f.getAbsolutePath());
				} else {
					System.out.println(f.getAbsolutePath());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void update() {
		defaultOut = System.out;
		// Any value of "debug" sends System.out and System.err into a text area added to the
		// applet.
		if (getParameter("debug") != null) {
			debugTextArea = new JTextArea();
			debugTextArea.setEditable(true);
			debugScrollPane = new JScrollPane();
			debugScrollPane.setViewportView(debugTextArea);
			debugScrollPane.setSize(300, 200);
			add(debugScrollPane);
			System.setOut(new PrintStream(new TextAreaOutputStream(debugTextArea)));
			System.setErr(new PrintStream(new TextAreaOutputStream(debugTextArea)));
		}

		// Stays 0 when no version file exists; if the file cannot be read, error is shown but the
		// method still goes on with 0.
		int version = 0;

		File versionFile = new File(gamePath + "/version");
		if (versionFile.exists()) {
			try (FileInputStream fileIn = new FileInputStream(versionFile)) {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						fileIn));
				version = Integer.parseInt(in.readLine().trim());
			} catch (Exception ex) {
				error(ex);
			}
		}

		int currentVersion;

		try {
			currentVersion = Integer
					.parseInt(LauncherUtil
							.httpGet("http://downloads.example/game/version.txt")
							.trim());

			System.err.println("Version: " + version);
			System.err.println("Curent version: " + currentVersion);

			// Downloads when updating is allowed and either versions differ, the first URL
			// contains "test", or "force" is set; e.g. local 3 and remote 3 with none of the
			// others start the cached files.
			if (update
					&& (version != currentVersion || urls[0].contains("test") || getParameter("force") != null)) {
				System.err.println("Updating...");

				new Thread(new Runnable() {
					public void run() {
						// Counts from 1 for the "File i/n" label, hence fileURLs[i - 1] below.
						int i = 1;
						URL[] fileURLs = new URL[urls.length];

						try {
							// Records each URL followed by '|', so two URLs give "a|b|".
							DataOutputStream dout = new DataOutputStream(
							new FileOutputStream(gamePath + "/urls"));
							for (String urlString : urls) {
								
								dout.write((urlString + "|").getBytes());
								
								updatePanel.fileLabel.setText("File " + i
										+ "/" + urls.length);

								try {
									URL url = new URL(urlString);

									HttpURLConnection conn = (HttpURLConnection) url
											.openConnection();

									conn.setUseCaches(false);

									int len = conn.getContentLength();

									downloadStream = new ProgressBarInputStream(
											conn.getInputStream(),
											updatePanel.progressBar, len);

									// Strips the server prefix to get the local path, e.g.
									// .../game/2DWorlds.jar becomes gamePath + "/2DWorlds.jar".
									String filePath = gamePath + "/"
											+ urlString.replace(
													"http://downloads.example/game/",
													"");

									File file = new File(filePath);
									file.delete();

									FileOutputStream out = new FileOutputStream(
											filePath);

									byte[] buffer = new byte[8192];

									int read = 0;

									// read returns -1 at end of stream, which ends the loop.
									while ((read = downloadStream.read(buffer)) > 0) {
										out.write(buffer, 0, read);
									}

									out.close();

									downloadStream.close();
									fileURLs[i - 1] = new File(filePath)
											.toURI().toURL();

								} catch (Exception ex) {
									// Shows the failure in the progress panel, closes the URL list
									// and rethrows, so the outer catch reports it and the game is
									// not started.
									updatePanel.updateLabel
											.setText("Unexpected error: "
													+ ex.toString());
									dout.close();
									throw ex;
								}

								i += 1;
							}
							dout.close();

							// Written only after every file has downloaded, so an interrupted
							// download is repeated on the next launch.
							DataOutputStream versionOut = new DataOutputStream(
									new FileOutputStream(gamePath + "/version"));
							versionOut.write(Integer.toString(currentVersion).getBytes());
							versionOut.close();
						} catch (Exception ex) {
							error(ex);
							return;
						}
						startGame(fileURLs);

					}

				}).start();

			} else {
				System.err.println("Not updating");

				new Thread(new Runnable() {
					public void run() {
						URL[] fileURLs = new URL[urls.length];

						int i = 0;

						printDir(gamePath);
						System.out.println("URLs:");
						for (String urlString : urls) {
							System.out.println(urlString);
							// Uses the same path mapping as the download branch; a URL that cannot
							// be formed leaves a null entry in fileURLs.
							String filePath = gamePath
									+ "/"
									+ urlString.replace(
											"http://downloads.example/game/",
											"");

							try {
								fileURLs[i] = new File(filePath).toURI().toURL();
							} catch (MalformedURLException ex) {
								ex.printStackTrace();
							}

							i += 1;
						}

						repaint();

						try {
							Thread.sleep(200);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}

						startGame(fileURLs);
					}
				}).start();

			}

		} catch (Exception ex) {
			// Reached when the remote version cannot be fetched or parsed; the game is then not
			// started.
			error(ex);
		}
	}

	public void appletResize(int width, int height) {
		// Called by the game applet through its stub, so the game's resize requests resize this
		// applet.
		resize(width, height);
	}
}
