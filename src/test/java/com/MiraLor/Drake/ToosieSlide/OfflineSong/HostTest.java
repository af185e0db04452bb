package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostTest {
    @Test
    public void mainStarts() {
        Host host = new Host();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        host.run();
        assertNotNull(main.getSupportActionBar());
    }
}
