/*
 * Checks the app's start-up path under Robolectric: the splash screen's timed hand-off to the
 * login screen, the login screen's update-check dialog and About version text, and the standalone
 * menu item launching MainActivity. Every test drives the main looper by hand, so delayed or
 * posted work runs only when a test idles it. The standalone test feeds the intent the login
 * screen started into MainActivity, so that test covers both ends of the hand-off.
 */
package ph.cylavel.rxbox.enai3c;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ph.cylavel.rxbox.Wait;
import rxbox.cylavel.ph.enai3c.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The start: splash, login screen, About, update check, standalone mode and MainActivity's tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Runs before every test, so each activity starts under whatever network state this call
        // sets up.
        Wait.noNetwork();
    }

    @Test
    public void splashAnimationOpensLoginOnce() {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // Advances simulated main-looper time by three seconds, so delayed posts from the splash
        // animation run without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // A second call returning null shows that the splash screen started exactly one activity.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void loginScreenShowsVersionAndEndsUpdateCheckQuietly() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Taken right after setup, so the newest dialog is the one the login screen opened on
        // start.
        Dialog updateCheck = ShadowDialog.getLatestDialog();
        Wait.until(() -> !updateCheck.isShowing());

        shadowOf(login).clickMenuItem(R.id.action_about);
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.versionNumber);
        assertEquals("Version 1.0", version.getText().toString());
    }

    @Test
    public void standaloneOpensMainActivityWhoseTabsColourTheBar() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        shadowOf(login).clickMenuItem(R.id.action_standalone);
        Intent intent = shadowOf(login).getNextStartedActivity();
        // The fallback is true, so reading false shows that the extra was set explicitly to false.
        assertFalse(intent.getBooleanExtra(KeysIntentExtras.USE_EXTERNAL_EMR, true));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewPager pager = main.findViewById(R.id.container);
        assertEquals(5, pager.getAdapter().getCount());
        int[] colours = {R.color.colorBlue, R.color.colorGreen, R.color.colorPink,
                R.color.colorDeepOrange, R.color.colorDeepOrange};
        // Walking down from the last tab makes every setCurrentItem a real page change, since the
        // pager starts on tab 0.
        for (int tab = 4; tab >= 0; tab--) {
            pager.setCurrentItem(tab);
            // Runs the work posted by the page change before the app bar colour is read.
            shadowOf(getMainLooper()).idle();
            ColorDrawable bar = (ColorDrawable) main.findViewById(R.id.appbar).getBackground();
            assertEquals(main.getResources().getColor(colours[tab]), bar.getColor());
        }
    }
}
