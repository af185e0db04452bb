package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void mainStarts() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertNotNull(main.getSupportActionBar());
    }
}
