/*
 * Appends whatever is written to a Swing text area; single bytes go through the array write, and
 * each chunk is decoded with the platform default charset.
 */
package net.dravono.launcher;

import java.io.OutputStream;

import javax.swing.JTextArea;

public class TextAreaOutputStream extends OutputStream {
    private JTextArea area;

    public TextAreaOutputStream(JTextArea area) {
        this.area = area;
    }

    @Override
    public void write(int b) {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        area.append(new String(b, off, len));
    }
}
