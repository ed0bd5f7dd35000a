/*
 * Opens Audio580831 through the ScreenHarness rule, plays its second row and checks the playing
 * title, total time and pause button. It then opens that row's track info and checks the tags
 * given to the shadow retriever.
 */
package com.mivorio.dev842139.app1020228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Audio580831 opened from the home screen, with the real AudioService bound to it. */
@RunWith(RobolectricTestRunner.class)
public class Audio580831Test {

    @Rule
    public final ScreenHarness<Audio580831> h = new ScreenHarness<>(Audio580831.class, 75000);

    @Test
    public void opensFromHomePlaysATrackAndShowsItsInfo() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        h.open(1);

        h.row(1).performClick();
        h.idle();

        assertTrue(h.service.isPlaying());
        assertEquals("Two", h.text(R.id.track_title));
        assertEquals("1:15", h.text(R.id.time_total));
        assertEquals(View.VISIBLE, h.screen.findViewById(R.id.pause).getVisibility());

        // Built by hand instead of through the harness: item id 1 in group 6 asks for the track
        // info of row 1, the row played above.
        RoboMenuItem trackInfo = new RoboMenuItem(1);
        trackInfo.setGroupId(6);
        h.screen.onContextItemSelected(trackInfo);
        Dialog dialog = h.awaitDialog(R.id.title_text);
        assertEquals("Two", h.dialogText(R.id.title_text));
        assertEquals("Ann", h.dialogText(R.id.artist_text));
        // No album tag was registered, so the album view is hidden with GONE rather than left
        // empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("A pair of drums.", h.dialogText(R.id.description_text));
    }
}
