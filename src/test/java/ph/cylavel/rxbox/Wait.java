/*
 * Lets Robolectric tests wait for work that finishes off the main thread. It drains the paused
 * main looper and polls a condition until it holds or a deadline passes. It can also remove the
 * active network so that connectivity checks end at once.
 */
package ph.cylavel.rxbox;

import android.content.Context;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: runs the main looper while background work (AsyncTasks, threads) finishes. */
public final class Wait {

    /**
     * No instances are made; everything here is static.
     */
    private Wait() {
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    public static void until(BooleanSupplier condition) {
        // The deadline uses wall-clock time. The condition is checked once more after the deadline
        // passes, before the failure is thrown.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs the callbacks that background work has posted, such as an
            // AsyncTask's onPostExecute, before the condition is read.
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                // The short sleep gives background threads time to post their results between
                // rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** No active network, so LoginActivity's update check ends without reaching its fixed address. */
    public static void noNetwork() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, connectivity checks report that there is no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
    }
}
