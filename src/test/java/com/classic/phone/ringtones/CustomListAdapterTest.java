/*
 * Tests CustomListAdapter on a fully loaded main screen. It checks the view type each position
 * reports and the layout each type inflates, how the play button changes when another row starts
 * playing, and that a second settings tap while one is already opening starts nothing. Rows are
 * driven by performClick, and the looper is idled so posted updates reach the views.
 */
package com.classic.phone.ringtones;

import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The list's rows: their view types, switching the playing row, and the settings lock. */
public class CustomListAdapterTest extends AppTestBase {

    @Test
    public void eachStateHasItsViewTypeAndLayout() {
        MainActivity activity = startMain();
        CustomListAdapter adapter = MainActivity.cla;
        // The loaded list has three unlocked rows, an ad, one unlocked row, two locked rows and
        // two tail ads. The types expected are 0 for unlocked rows, 1 for locked rows and 2 for ad
        // rows.
        assertEquals(Arrays.asList(0, 0, 0, 2, 0, 1, 1, 2, 2), Arrays.asList(
                adapter.getItemViewType(0), adapter.getItemViewType(1), adapter.getItemViewType(2),
                adapter.getItemViewType(3), adapter.getItemViewType(4), adapter.getItemViewType(5),
                adapter.getItemViewType(6), adapter.getItemViewType(7), adapter.getItemViewType(8)));
        // A parent is needed for inflation: type 1 inflates the layout with btnPlay, and type 2
        // inflates the one with txtAppTitle.
        FrameLayout parent = new FrameLayout(activity);
        assertNotNull(adapter.onCreateViewHolder(parent, 1).itemView.findViewById(R.id.btnPlay));
        assertNotNull(adapter.onCreateViewHolder(parent, 2).itemView.findViewById(R.id.txtAppTitle));
    }

    @Test
    public void playingAnotherRowStopsTheFirstRowsButton() {
        MainActivity activity = startMain();
        row(activity, 0).performClick();
        idle(100);
        row(activity, 1).performClick();
        idle(100);
        // The shared player moved to row 1 and keeps playing.
        assertEquals(1, MainActivity.mPlayingPosition);
        assertTrue(MainActivity.mMediaPlayer.isPlaying());
        // getCreatedFromResId reveals which drawable the button shows, so row 0 went back to play
        // while row 1 shows stop.
        assertEquals(R.drawable.btn_play_selector, shadowOf(((ImageView) row(activity, 0).findViewById(R.id.btnPlay)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.btn_stop_selector, shadowOf(((ImageView) row(activity, 1).findViewById(R.id.btnPlay)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aSecondSettingsTapWhileOneOpensStartsNothing() {
        MainActivity activity = startMain();
        // The first tap opens settings for row 0, and the idle lets its start go through before
        // the second tap.
        row(activity, 0).findViewById(R.id.btnSettings).performClick();
        idle(100);
        row(activity, 1).findViewById(R.id.btnSettings).performClick();
        assertEquals("Bell.wav", shadowOf(activity).getNextStartedActivity().getStringExtra("ringtoneNameWithExtension"));
        // Only one activity was started, for row 0's file, and the queue is empty after it.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
