/*
 * Drives the app under Robolectric from its launcher activity through each activity it starts in
 * turn, saving every screen as a numbered PNG. start() may first register a simulated USB serial
 * device. It then loops: it sets up the activity the pending intent names, lets background threads
 * and the main looper run, draws the decor view to a file and takes the next started intent.
 * attachRxbox links a UsbDevice name to an endpoint in UsbSerialPort's static registry, so that
 * name is what ties the USB manager's device list to the data the port carries.
 */
package ph.cylavel.rxbox.start;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileReader;
import java.util.Properties;

import stub.rxbox.RxboxModule;

import ph.cylavel.rxbox.Wait;
import ph.cylavel.rxbox.enai3c.LoginActivity;
import rxbox.cylavel.ph.enai3c.R;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The app's start under Robolectric, its host here: launches SplashScreenActivity as the
 * manifest's launcher does, runs the main looper, follows each activity the app starts and writes
 * a PNG of each screen that comes up into the folder -Dstart.out names (target/screens by default).
 * Run it with: mvn -q test -Dtest=AppStart
 * With -Dstart.readings=FILE (e.g. stubs/rxbox/readings.properties) the stand-in RxBox module,
 * streaming those readings, is attached as a USB device before the launch. With
 * -Dstart.standalone=true the login menu's standalone item is picked, as a user would, so that
 * MainActivity comes up too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AppStart {

    @Test
    public void start() throws Exception {
        // A relative path resolves against the working directory; mkdirs returns false, unchecked,
        // when the folder already exists.
        File out = new File(System.getProperty("start.out", "target/screens")).getAbsoluteFile();
        out.mkdirs();
        Wait.noNetwork();
        // The device is attached before the first activity is built, so it is already listed
        // whenever the app queries the UsbManager.
        if (System.getProperty("start.readings") != null) {
            Properties readings = new Properties();
            try (FileReader reader = new FileReader(System.getProperty("start.readings"))) {
                readings.load(reader);
            }
            attachRxbox(readings);
        }
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("rxbox.cylavel.ph.enai3c", "ph.cylavel.rxbox.enai3c.SplashScreenActivity");
        // Each pass handles one activity and numbers its file from 1 upward; the loop ends once an
        // activity has started no other.
        for (int screen = 1; next != null; screen++) {
            // asSubclass throws ClassCastException if the intent names a class that is not an
            // Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
            Activity activity = controller.get();
            // The real-time sleep gives background threads time to work. idleFor then moves the
            // main looper's clock 5 seconds ahead, so that tasks those threads posted, and delayed
            // tasks, run before the screen is drawn.
            Thread.sleep(2000);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            // For example, the first pass writes 1-SplashScreenActivity.png.
            File png = new File(out, screen + "-" + type.getSimpleName() + ".png");
            writePng(activity.getWindow().getDecorView(), png);
            System.out.println("screen: " + png);
            // The click comes before the next started intent is read, so an activity the menu item
            // starts is picked up for the following pass.
            if (activity instanceof LoginActivity && Boolean.getBoolean("start.standalone")) {
                shadowOf(activity).clickMenuItem(R.id.action_standalone);
            }
            // getNextStartedActivity removes the intent it returns from the queue, so no intent is
            // visited twice; null ends the loop.
            next = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("screens written to " + out);
    }

    /** Attaches the stand-in RxBox module, streaming these readings, as a USB device the app may open. */
    public static RxboxModule attachRxbox(Properties readings) {
        // newInstanceOf builds the UsbDevice without running its constructor, so the name is set
        // by reflection. That name must equal the key given to setEndpoint, or the port finds no
        // endpoint.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        RxboxModule module = new RxboxModule(readings);
        UsbSerialPort.setEndpoint(device.getDeviceName(), module);
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The true argument grants the app permission for the device.
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return module;
    }

    /**
     * Width and height come from the layout that setup() ran; a view that has not been laid out
     * has size 0, and createBitmap then throws IllegalArgumentException.
     */
    static void writePng(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
