/*
 * Stand-in for the game's login server (launcher.example) and download server (downloads.example).
 * One HTTP server on localhost; the launcher reaches it through the proxy settings
 * -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT, and only the path of each request counts:
 *   /game/login.php?user=U&pass=P  checks U and P against accounts.txt (lines "user password uid"):
 *                                  "uid|key;url|url" when right, "0|0" when wrong
 *   /game/version.txt              the number in the version file, read at each request
 *   /game/2DWorlds.jar             the game stand-in (game/net/dravono/MainApplet.java, compiled at start)
 *   /game/lib/resources.jar        a library jar
 * Anything else answers 404.
 * Run from the project's root: java stubs/src/net/dravono/stubs/GameServer.java [port] [version file]
 */
package net.dravono.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

public class GameServer {
    private static final String DOWNLOADS = "http://downloads.example";

    private final File dir;
    private final File versionFile;
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * @param dir the stubs folder, which holds accounts.txt and the game stand-in's source
     */
    public GameServer(File dir, File versionFile) throws IOException {
        this.dir = dir;
        this.versionFile = versionFile;
        File classes = Files.createTempDirectory("game").toFile();
        String source = new File(dir, "game/net/dravono/MainApplet.java").getPath();
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-Xlint:-removal", "-d", classes.getPath(), source) != 0)
            throw new IOException("The game stand-in does not compile: " + source);
        files.put("/game/2DWorlds.jar", jar("net/dravono/MainApplet.class",
                Files.readAllBytes(new File(classes, "net/dravono/MainApplet.class").toPath())));
        files.put("/game/lib/resources.jar", jar("resources.txt",
                "Library jar of the game stand-in\n".getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] jar(String name, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes)) {
            out.putNextEntry(new JarEntry(name));
            out.write(content);
        }
        return bytes.toByteArray();
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = files.get(path);
        if (path.equals("/game/login.php"))
            body = login(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
        else if (path.equals("/game/version.txt"))
            body = Files.readAllBytes(versionFile.toPath());
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (body == null ? 404 : 200));
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null)
                out.write(body);
        }
    }

    private String login(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        List<String> accounts = Files.readAllLines(new File(dir, "accounts.txt").toPath());
        for (String line : accounts) {
            String[] account = line.trim().split("\\s+");
            if (account.length == 3 && account[0].equals(params.get("user")) && account[1].equals(params.get("pass"))) {
                StringBuilder answer = new StringBuilder(account[2] + "|" + Long.toHexString(random.nextLong()) + ";");
                for (String file : files.keySet())
                    answer.append(DOWNLOADS).append(file).append("|");
                return answer.substring(0, answer.length() - 1);
            }
        }
        return "0|0";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File versionFile = new File(args.length > 1 ? args[1] : "stubs/version.txt");
        new GameServer(new File("stubs"), versionFile).start(port);
        System.out.println("Login and download server stand-in on localhost:" + port);
    }
}
