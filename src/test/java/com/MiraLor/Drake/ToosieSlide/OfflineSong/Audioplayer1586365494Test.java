/*
 * Checks one player activity under Robolectric. After setup and host.run, its list shows one row
 * per entry of its titles array, with the first title first. Tapping the first track and idling
 * the main looper for 1.5 seconds leaves the now-playing text naming the second title.
 */
package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The fourth player has its own playlist manager and the listeners of Audioplayer_1586407154_c87624e556. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer1586365494Test {
    @Test
    public void opensAndListsItsTracksAndPlaysTheNextOfTheExpandedPlaylist() {
        Host host = new Host();
        Audioplayer player = Robolectric.buildActivity(Audioplayer_1586365494_676e9c9569.class).setup().get();
        host.run();
        ListView list = player.findViewById(R.id.track_list);
        String[] titles = player.getResources().getStringArray(R.array.audioplayer_1586365494_676e9c9569_titles);
        assertEquals(titles.length, list.getCount());
        assertEquals(titles[0], ((AudioItem) list.getItemAtPosition(0)).title);

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Advancing the main looper by 1500 ms is what moves playback on to the second track in
        // this test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(player.getString(R.string.now_playing, titles[1]),
                ((TextView) player.findViewById(R.id.now_playing)).getText().toString());
    }
}
