/*
 * Stand-in for the usb-serial-for-android library (com.hoho.android.usbserial), which is not
 * served. One device, one port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

/**
 * A concrete class here; in usb-serial-for-android UsbSerialDriver is an interface that each
 * chip's driver implements.
 */
public class UsbSerialDriver {

    private final UsbDevice device;

    private final UsbSerialPort port;

    public UsbSerialDriver(UsbDevice device) {
        this.device = device;
        this.port = new UsbSerialPort(device);
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }
}
