/*
 * Stand-in for the usb-serial-for-android library (com.hoho.android.usbserial), which is not
 * served. run() loops until stop(): it writes the queued bytes, reads from the port and hands
 * what came to the listener. An IOException while running ends the loop through onRunError.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SerialInputOutputManager implements Runnable {

    /**
     * Fixed here; the library's manager lets callers change the read timeout with setReadTimeout.
     */
    private static final int READ_TIMEOUT_MILLIS = 50;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;

    private final Listener listener;

    private final ConcurrentLinkedQueue<byte[]> writeQueue = new ConcurrentLinkedQueue<>();

    private volatile boolean running = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void writeAsync(byte[] data) {
        writeQueue.add(data);
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                byte[] out;
                while ((out = writeQueue.poll()) != null) {
                    port.write(out, 0);
                }
                int len = port.read(buffer, READ_TIMEOUT_MILLIS);
                if (len > 0 && running) {
                    listener.onNewData(Arrays.copyOf(buffer, len));
                }
            }
        } catch (IOException e) {
            if (running) {
                running = false;
                listener.onRunError(e);
            }
        }
    }
}
