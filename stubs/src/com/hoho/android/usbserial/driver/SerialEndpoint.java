/*
 * Stand-in for the usb-serial-for-android library (com.hoho.android.usbserial), which is not
 * served. Not part of the library: the far end of a stand-in port, e.g. a simulated RxBox module,
 * installed with UsbSerialPort.setEndpoint.
 */
package com.hoho.android.usbserial.driver;

import java.io.IOException;

public interface SerialEndpoint {

    /**
     * Fills dest with bytes the device sends and returns their count; waits at most
     * timeoutMillis and returns 0 when nothing came.
     */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    /**
     * Takes bytes the app sends to the device.
     */
    void write(byte[] data) throws IOException;
}
