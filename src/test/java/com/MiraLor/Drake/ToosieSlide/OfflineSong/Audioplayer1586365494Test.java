package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The fourth player has its own playlist manager and the listeners of Audioplayer_1586407154_c87624e556. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer1586365494Test {
    @Test
    public void opensAndListsItsTracks() {
        Host host = new Host();
        Audioplayer player = Robolectric.buildActivity(Audioplayer_1586365494_676e9c9569.class).setup().get();
        host.run();
        ListView list = player.findViewById(R.id.track_list);
        String[] titles = player.getResources().getStringArray(R.array.audioplayer_1586365494_676e9c9569_titles);
        assertEquals(titles.length, list.getCount());
        assertEquals(titles[0], ((AudioItem) list.getItemAtPosition(0)).title);
    }
}
