/*
 * Stand-in for the RxBox monitor hardware, the module behind the USB serial port: a simulated
 * module on the far end of the usb-serial stand-in (UsbSerialPort.setEndpoint). While the port is
 * open it streams, one frame every 20 ms, packets in the format RxboxProtocol decodes, built from
 * the readings it is given (see stubs/rxbox/readings.properties; a missing reading is a sensor
 * that is not attached). Blood pressure: 'r', a cuff char and 'D' inflate the cuff in 10 mmHg
 * steps to the chosen pressure, each frame a progress packet (a type 52 fragment holding the
 * pressure, then type 50); the cuff holds there until the readings hold a result (bp) or a failed
 * reading (bp.error), which goes out as the 42-character message in types 52..57. 'E' during a
 * measurement ends it with a no-reading result. packet() sends any other packet, e.g. a
 * type 14 board reset. Every char the app sends is kept for commands().
 */
package stub.rxbox;

import com.hoho.android.usbserial.driver.SerialEndpoint;

import java.io.ByteArrayOutputStream;
import java.io.InterruptedIOException;
import java.util.Properties;

/**
 * Output is produced only when read is called: each read waits up to one frame interval, appends a
 * whole new frame to the shared buffer, hands over as many bytes as fit in the caller's array and
 * keeps the rest queued ahead of the next frame. write and packet change the same state under the
 * same lock, so a cuff command or a queued packet takes effect at the next frame. Every data byte
 * goes out with bit 7 set, and its own bit 7 is carried in the second byte of its packet.
 */
public class RxboxModule implements SerialEndpoint {

    private static final int FRAME_MILLIS = 20;

    /** The cuff chars the app sends, for 80 to 240 mmHg in steps of 20. */
    private static final String CUFF_CHARS = "uvwxyzABC";

    private final Properties readings;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final StringBuilder commands = new StringBuilder();
    private int sample;
    private int cuffTarget = 180;
    /** Cuff pressure of the running measurement, -1 when none runs. */
    private int cuff = -1;

    public RxboxModule(Properties readings) {
        this.readings = readings;
    }

    /** Every char the app has sent, in order. */
    public synchronized String commands() {
        return commands.toString();
    }

    /** Queues one packet: the type, the byte carrying the data bytes' bit 7s, then the data. */
    public synchronized void packet(int type, int... data) {
        int high = 0x80;
        for (int i = 0; i < data.length; i++) {
            high |= ((data[i] >> 7) & 1) << i;
        }
        out.write(type);
        out.write(high);
        for (int d : data) {
            out.write(d | 0x80);
        }
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws InterruptedIOException {
        try {
            Thread.sleep(Math.min(FRAME_MILLIS, timeoutMillis));
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        synchronized (this) {
            frame();
            byte[] bytes = out.toByteArray();
            int count = Math.min(bytes.length, dest.length);
            System.arraycopy(bytes, 0, dest, 0, count);
            out.reset();
            out.write(bytes, count, bytes.length - count);
            return count;
        }
    }

    @Override
    public synchronized void write(byte[] data) {
        for (byte b : data) {
            char c = (char) b;
            commands.append(c);
            if (CUFF_CHARS.indexOf(c) >= 0) {
                cuffTarget = 80 + 20 * CUFF_CHARS.indexOf(c);
            } else if (c == 'D') {
                cuff = 0;
            } else if (c == 'E' && cuff >= 0) {
                cuff = -1;
                // error 3: the app shows no error text for 0 and 3
                bpMessage(3, "---", "---", "---", "---");
            }
        }
    }

    private void frame() {
        String[] ecg = readings.getProperty("ecg", "0").split(",");
        int lead = Integer.parseInt(ecg[sample++ % ecg.length].trim()) + 127;
        packet(1, lead, lead, lead);
        packet(18, lead, lead, lead, lead, lead);

        int heartRate = number("heart_rate");
        int respirationRate = number("respiration_rate");
        packet(4, heartRate & 0xFF, heartRate >> 8, respirationRate & 0xFF, respirationRate >> 8);

        String temperature = readings.getProperty("temperature");
        int tenths = temperature == null ? 0 : (int) Math.round(Double.parseDouble(temperature) * 10);
        packet(17, temperature == null ? 1 : 0, tenths & 0xFF, tenths >> 8);

        // flags: bit 4 = no finger, bit 6 = bit 7 of the pulse rate
        int pulse = number("pulse");
        int flags = (readings.getProperty("spo2") == null ? 0x10 : 0) | (pulse & 0x80) >> 1;
        packet(33, 0, 0, flags, pulse & 0x7F, number("spo2"));

        // status bit 2 = no fetal heart rate
        packet(64, number("fhr"), 0, number("toco"), 0, readings.getProperty("fhr") == null ? 0x04 : 0);

        if (cuff >= 0) {
            cuff = Math.min(cuff + 10, cuffTarget);
            chunk(52, String.format(" %03d   ", cuff));
            packet(50, cuff & 0xFF);
            String bp = readings.getProperty("bp");
            if (cuff == cuffTarget && (bp != null || readings.getProperty("bp.error") != null)) {
                cuff = -1;
                if (bp == null) {
                    bpMessage(number("bp.error"), "---", "---", "---", "---");
                } else {
                    int systolic = Integer.parseInt(bp.split("/")[0].trim());
                    int diastolic = Integer.parseInt(bp.split("/")[1].trim());
                    bpMessage(0, three(systolic), three(diastolic),
                            three((systolic + 2 * diastolic) / 3), three(number("pulse")));
                }
            }
        }
    }

    /**
     * The result message: cuff pressure at 1..3, cycle period 8..9, error 12..13, systolic
     * 16..18, diastolic 19..21, mean 22..24, heart rate 27..29, time to the next cycle 32..35.
     */
    private void bpMessage(int error, String systolic, String diastolic, String mean, String heartRate) {
        String message = String.format(" 000    00  %02d  %s%s%s  %s  0000      ",
                error, systolic, diastolic, mean, heartRate);
        for (int i = 0; i < 6; i++) {
            chunk(52 + i, message.substring(7 * i, 7 * i + 7));
        }
    }

    private void chunk(int type, String chars) {
        packet(type, chars.chars().toArray());
    }

    private static String three(int value) {
        return String.format("%03d", value);
    }

    private int number(String key) {
        return Integer.parseInt(readings.getProperty(key, "0").trim());
    }
}
