package com.syrilio.newalbum;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Audio618313 a = Robolectric.buildActivity(Audio618313.class).setup().get();
        assertEquals("no track", ((TextView) a.findViewById(R.id.track_title)).getText().toString());
    }
}
