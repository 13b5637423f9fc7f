/*
 * Shows a splash screen in which four logo quarters slide into place. When the upward slide ends,
 * the activity closes and LoginActivity opens. onCreate loads the animations and registers the
 * activity as their listener, onStart runs them, and onAnimationEnd does the navigation.
 */
package ph.cylavel.rxbox.enai3c;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import rxbox.cylavel.ph.enai3c.R;

public class SplashScreenActivity extends AppCompatActivity implements Animation.AnimationListener {

    ImageView rxlogoq1, rxlogoq2, rxlogoq3, rxlogoq4, rxlogolinkup, rxlogolinkdown, rxlogolinkleft, rxlogolinkright;
    /**
     * Each animation is played by exactly one quarter view in onStart.
     */
    Animation slidefromright, slidefromleft, slideup, slidedown;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        rxlogoq1 = (ImageView)findViewById(R.id.rxlogoq1);
        rxlogoq2 = (ImageView)findViewById(R.id.rxlogoq2);
        rxlogoq3 = (ImageView)findViewById(R.id.rxlogoq3);
        rxlogoq4 = (ImageView)findViewById(R.id.rxlogoq4);

        rxlogolinkup = (ImageView)findViewById(R.id.rxlogolinkup);
        rxlogolinkdown = (ImageView)findViewById(R.id.rxlogolinkdown);
        rxlogolinkleft = (ImageView)findViewById(R.id.rxlogolinkleft);
        rxlogolinkright = (ImageView)findViewById(R.id.rxlogolinkright);

        // All four animations report to this activity; onAnimationEnd below acts on the last one
        // started only, so LoginActivity opens once.
        slidefromright = AnimationUtils.loadAnimation(getBaseContext(),R.anim.slide_from_right);
        slidefromright.setAnimationListener(this);

        slidefromleft = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_from_left);
        slidefromleft.setAnimationListener(this);

        slideup = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_up);
        slideup.setAnimationListener(this);

        slidedown = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_down);
        slidedown.setAnimationListener(this);


    }

    /**
     * The animations start here rather than in onCreate, so the views are already attached when
     * they run.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Each quarter is made visible just as its slide begins.
        rxlogoq1.setVisibility(View.VISIBLE);
        rxlogoq1.startAnimation(slidefromleft);

        rxlogoq2.setVisibility(View.VISIBLE);
        rxlogoq2.startAnimation(slidedown);

        rxlogoq3.setVisibility(View.VISIBLE);
        rxlogoq3.startAnimation(slidefromright);

        rxlogoq4.setVisibility(View.VISIBLE);
        // slideup starts last, and its end is the only one that triggers navigation.
        rxlogoq4.startAnimation(slideup);

    }



    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation != slideup) {
            return;
        }
        // finish() only marks this activity to close, so the startActivity below still runs.
        // Finishing first keeps Back from returning to the splash screen.
        finish();
        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(i);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
