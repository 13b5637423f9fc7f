/*
 * Stand-in for the usb-serial-for-android library (com.hoho.android.usbserial), which is not
 * served. Only the members the app uses, plus a static registry of SerialEndpoints (keyed by
 * UsbDevice name) that carries the port's data. With no endpoint installed, read waits out its
 * timeout and returns 0, and writes are dropped.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class here; in the library UsbSerialPort is an interface implemented by each driver's port.
 */
public class UsbSerialPort {

    private static final Map<String, SerialEndpoint> endpoints = new ConcurrentHashMap<>();

    /**
     * Installs the far end for the device with this name (UsbDevice.getDeviceName()); null
     * removes it.
     */
    public static void setEndpoint(String deviceName, SerialEndpoint endpoint) {
        if (endpoint == null) {
            endpoints.remove(deviceName);
        } else {
            endpoints.put(deviceName, endpoint);
        }
    }

    private final UsbDevice device;

    private UsbDeviceConnection connection;

    public UsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) {
            throw new IOException("Already open");
        }
        this.connection = connection;
    }

    /**
     * All four arguments are ignored here; the library's ports apply them to the device.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        if (connection == null) {
            throw new IOException("Connection closed");
        }
    }

    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("Already closed");
        }
        connection = null;
    }

    public int read(byte[] dest, int timeoutMillis) throws IOException {
        if (connection == null) {
            throw new IOException("Connection closed");
        }
        SerialEndpoint endpoint = endpoints.get(device.getDeviceName());
        if (endpoint != null) {
            return endpoint.read(dest, timeoutMillis);
        }
        // With no endpoint, a timeout of 0 returns at once here, whereas in the library a read
        // timeout of 0 means waiting without limit.
        try {
            Thread.sleep(timeoutMillis);
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        return 0;
    }

    /**
     * timeoutMillis is ignored here; the library's write honours it.
     */
    public void write(byte[] src, int timeoutMillis) throws IOException {
        if (connection == null) {
            throw new IOException("Connection closed");
        }
        SerialEndpoint endpoint = endpoints.get(device.getDeviceName());
        if (endpoint != null) {
            endpoint.write(src);
        }
    }
}
