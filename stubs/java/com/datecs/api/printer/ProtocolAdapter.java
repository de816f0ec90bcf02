/*
 * Returns the two streams it was built with: getChannel ignores its id, so all channels share
 * them, and setPrinterListener keeps no listener.
 */
package com.datecs.api.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Datecs printer SDK's protocol adapter (not served): the members PrintManager
 * calls. It speaks no protocol, so the printer is driven through the raw streams.
 */
public class ProtocolAdapter {
    public interface PrinterListener {
        void onThermalHeadStateChanged(boolean overheated);

        void onPaperStateChanged(boolean out);

        void onBatteryStateChanged(boolean lowBattery);
    }

    public interface Channel {
        InputStream getInputStream();

        OutputStream getOutputStream();
    }

    private final InputStream in;
    private final OutputStream out;

    public ProtocolAdapter(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public boolean isProtocolEnabled() {
        return false;
    }

    public void setPrinterListener(PrinterListener listener) {
    }

    public Channel getChannel(int id) {
        return new Channel() {
            public InputStream getInputStream() {
                return in;
            }

            public OutputStream getOutputStream() {
                return out;
            }
        };
    }

    public InputStream getRawInputStream() {
        return in;
    }

    public OutputStream getRawOutputStream() {
        return out;
    }

    public void close() {
        try {
            in.close();
            out.close();
        } catch (IOException ignored) {
        }
    }
}
