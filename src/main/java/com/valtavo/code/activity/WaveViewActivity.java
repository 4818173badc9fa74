/*
 * Shows a WaveView that can be started and stopped with two buttons. onCreate inflates the layout
 * and configures a filled wave with a 5000 ms duration, speed 500, a color resource and an
 * accelerate-decelerate interpolator, then starts it. The start button applies the same settings
 * again before starting, and the stop button stops the wave through a short delayed post.
 */
package com.valtavo.code.activity;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;

import com.valtavo.code.R;
import com.valtavo.code.widget.WaveView;

public class WaveViewActivity extends AppCompatActivity {

    private WaveView waveView;
    private Button startButton;
    private Button stopButton;

    /**
     * Repeats the onCreate setup, so starting after a stop uses the same settings.
     */
    private void configureWave() {
        waveView.setDuration(5_000);
        waveView.setStyle(Paint.Style.FILL);
        waveView.setSpeed(500);
        waveView.setColor(R.color.connect_22);
        waveView.setInterpolator(new AccelerateDecelerateInterpolator());
        waveView.start();
    }

    private void stopWave() {
        // Stops the wave 10 ms later through the view's message queue.
        waveView.postDelayed(new Runnable() {
            @Override
            public void run() {
                waveView.stop();
            }
        }, 10);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wave_view);
        waveView = findViewById(R.id.wave);
        startButton = findViewById(R.id.start);
        stopButton = findViewById(R.id.stop);

        // The same values as configureWave, applied at creation so the wave runs without a button
        // press.
        waveView.setDuration(5000);
        waveView.setStyle(Paint.Style.FILL);
        waveView.setSpeed(500);
        //波纹颜色
        waveView.setColor(R.color.connect_22);
        waveView.setInterpolator(new AccelerateDecelerateInterpolator());
        waveView.start();


        // Start reapplies the full configuration instead of only calling start.
        startButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               configureWave();
                                           }
                                       }
        );

        stopButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              stopWave();
                                          }
                                      }
        );

    }
}
