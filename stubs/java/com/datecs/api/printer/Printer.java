package com.datecs.api.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Datecs printer SDK's Printer (not served): the members PrintManager calls,
 * writing plain ESC/POS bytes to the printer's stream. Tagged text is sent as text: {br} becomes a
 * new line and other {tags} are dropped.
 */
public class Printer {
    public interface ConnectionListener {
        void onDisconnect();
    }

    private final OutputStream out;

    public Printer(InputStream in, OutputStream out) {
        this.out = out;
    }

    public void setConnectionListener(ConnectionListener listener) {
    }

    public void reset() throws IOException {
        out.write(new byte[]{0x1B, 0x40});
    }

    public void selectCodetable(int codetable) throws IOException {
        out.write(new byte[]{0x1B, 0x74, (byte) codetable});
    }

    public void printTaggedText(String text, String charset) throws IOException {
        out.write(text.replace("{br}", "\n").replaceAll("\\{[^}]*\\}", "").getBytes(charset));
    }

    public void feedPaper(int lines) throws IOException {
        out.write(new byte[]{0x1B, 0x4A, (byte) Math.min(lines, 255)});
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() {
        try {
            out.close();
        } catch (IOException ignored) {
        }
    }
}
