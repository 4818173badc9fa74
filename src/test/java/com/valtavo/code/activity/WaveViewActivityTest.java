/*
 * Checks the wave animation by drawing its view onto a canvas that counts circles instead of
 * painting them: rings appear after start-up, disappear shortly after stop and return after start.
 */
package com.valtavo.code.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.valtavo.code.R;
import com.valtavo.code.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class WaveViewActivityTest {
    private int rings;
    /**
     * Colour of the last circle drawn, with alpha masked off, so the check compares only the RGB
     * of connect_22 whatever alpha the ring uses.
     */
    private int rgb;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Draws the wave once and counts its rings: a running wave always has one. */
    private int draw(View wave) {
        rings = 0;
        // The bitmap only gives the canvas a backing; drawCircle is overridden without calling
        // super, so circles are counted but not painted.
        wave.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                rings++;
                rgb = paint.getColor() & 0xFFFFFF;
            }
        });
        return rings;
    }

    @Test
    public void waveRunsStopsLaterAndStartsAgain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WaveViewActivity.class);
        WaveViewActivity a = Robolectric.buildActivity(WaveViewActivity.class, intent).setup().get();
        View wave = a.findViewById(R.id.wave);
        TestSupport.advance(600);
        assertTrue(draw(wave) > 0);
        assertEquals(a.getResources().getColor(R.color.connect_22) & 0xFFFFFF, rgb);

        a.findViewById(R.id.stop).performClick();
        // Stop does not clear the rings at once: the next draw still has them, and they are
        // expected to be gone only after 10 ms more.
        assertTrue(draw(wave) > 0);
        TestSupport.advance(10);
        assertEquals(0, draw(wave));

        a.findViewById(R.id.start).performClick();
        TestSupport.advance(600);
        assertTrue(draw(wave) > 0);
    }
}
