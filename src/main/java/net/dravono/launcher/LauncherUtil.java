package net.dravono.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class LauncherUtil {
    /**
     * Returns the body of an HTTP GET; an error status throws an IOException
     */
    public static String httpGet(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        try {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
