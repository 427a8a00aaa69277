package com.cyrotia.www.stopwatch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class SplashActivity extends AppCompatActivity {

    private ImageView splashImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.launcher);

        splashImage = findViewById(R.id.imgSplashScreen);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.transition);
        splashImage.startAnimation(animation);

        final Intent mainActivityIntent = new Intent(this, StopTimerActivity.class);
        // The one-second wait runs off the main thread so the splash animation keeps playing.
        Thread timerThread = new Thread() {
            @Override
            public void run() {
                // The finally block still opens the stopwatch screen if the sleep is interrupted;
                // finish() keeps Back from returning to the splash.
                try {
                    sleep(1000); // Sleep for 1 second
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Change the page to main stopwatch activity, unless Back left the splash or a
                    // rotation recreates it, as the new splash opens the stopwatch itself.
                    if (!isFinishing() && !isChangingConfigurations()) {
                        startActivity(mainActivityIntent);
                        finish();
                    }
                }
            }
        };
        timerThread.start();
    }
}
