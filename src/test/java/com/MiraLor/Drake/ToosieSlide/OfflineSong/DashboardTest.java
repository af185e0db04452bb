/*
 * Drives Main's dashboard under Robolectric at a 360dp by 640dp portrait size. Each grid button
 * must start its own player activity, and the share and home menu items must send a plain-text
 * share naming the app and then finish the activity. The grid's column count must follow the
 * orientation unless the adaptive-columns boolean resource reports false. Main is built and set up
 * as a field, so every test method works on a freshly created activity and grid.
 */
package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DashboardTest {
    /**
     * JUnit creates a new instance for each test method, so this setup runs again per test, and
     * the grid field below can be read only because setup has already inflated the layout.
     */
    private final Main main = Robolectric.buildActivity(Main.class).setup().get();
    private final RecyclerView grid = main.findViewById(R.id.dashboard_grid);

    @Test
    public void eachButtonOpensItsPlayer() {
        // The order must match the grid's child order: child i is labelled "Player i+1" and must
        // start players[i].
        Class<?>[] players = {Audioplayer_1586407154_c87624e556.class,
                Audioplayer_1586407816_7674cbfe95.class, Audioplayer_1586406401_9c8b0ef983.class,
                Audioplayer_1586365494_676e9c9569.class};
        assertEquals(players.length, grid.getChildCount());
        for (int i = 0; i < players.length; i++) {
            Button button = (Button) grid.getChildAt(i);
            assertEquals("Player " + (i + 1), button.getText().toString());
            // Robolectric does not launch the activity; it queues the started intent, and
            // getNextStartedActivity pops it, so each click is checked against exactly its own
            // intent.
            button.performClick();
            assertEquals(players[i].getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void shareSendsTheAppNameAndUpCloses() {
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(main.getString(R.string.app_name)));

        // Home must also be handled (true) and must leave Main finishing.
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(main.isFinishing());
    }

    /** Adaptive columns: a portrait screen gets the base count, a landscape one more. */
    @Test
    public void portraitGridHasTheBaseCount() {
        // In portrait the adaptive manager keeps the base count of 2, the same count the landscape
        // test passes to a non-adaptive manager.
        assertEquals(2, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp")
    public void landscapeGridHasMoreColumnsOnlyWhenAdaptive() {
        // The method-level qualifiers swap the sizes to 640dp by 360dp, so Main is built in
        // landscape and its adaptive grid shows 4 columns where portrait shows 2.
        assertEquals(4, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // A context whose resources report false for the adaptive-columns boolean and pass every
        // other boolean lookup through, so a manager built on it sees the feature switched off.
        Context fixed = new ContextWrapper(main) {
            @Override
            public Resources getResources() {
                Resources r = super.getResources();
                return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // The && short-circuits: for the adaptive id the result is false without
                        // consulting the real resource.
                        return id != R.bool.dashboard_adaptive_columns && super.getBoolean(id);
                    }
                };
            }
        };
        RecyclerView fixedGrid = new RecyclerView(fixed);
        fixedGrid.setLayoutManager(new ColumnGridLayoutManager(fixed, 2));
        ViewGroup parent = (ViewGroup) grid.getParent();
        // The fixed grid takes the original grid's place in the same parent at index 0 and is laid
        // out to the original width, so it is sized under the same landscape conditions; its span
        // count must stay at the 2 it was built with.
        parent.removeView(grid);
        fixedGrid.layout(0, 0, grid.getWidth(), 100);
        parent.addView(fixedGrid, 0);
        assertEquals(2, ((ColumnGridLayoutManager) fixedGrid.getLayoutManager()).getSpanCount());
    }
}
