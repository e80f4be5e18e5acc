/*
 * Passes reads through while counting the bytes delivered, so a Swing progress bar shows how far a
 * stream of known length has been read.
 */
package net.dravono.launcher;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JProgressBar;

public class ProgressBarInputStream extends FilterInputStream {
    private JProgressBar bar;
    private int done = 0;

    /**
     * @param length
     *            Number of bytes to come, -1 when unknown
     */
    public ProgressBarInputStream(InputStream in, JProgressBar bar, int length) {
        super(in);
        this.bar = bar;
        bar.setIndeterminate(length < 0);
        bar.setMaximum(length);
        bar.setValue(0);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read = super.read(b, off, len);
        // Only positive counts are added, so the -1 at end of stream never lowers the shown total.
        if (read > 0) {
            done += read;
            bar.setValue(done);
        }
        return read;
    }
}
