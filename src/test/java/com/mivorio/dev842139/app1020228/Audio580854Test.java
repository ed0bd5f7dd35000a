/*
 * Opens Audio580854 through the ScreenHarness rule and checks its action bar title. It then plays
 * the second row, opens the first row's track info and reads each field inside the dialog's scroll
 * view.
 */
package com.mivorio.dev842139.app1020228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Audio580854 opened from the home screen, with the real AudioService bound to it. */
@RunWith(RobolectricTestRunner.class)
public class Audio580854Test {

    @Rule
    public final ScreenHarness<Audio580854> h = new ScreenHarness<>(Audio580854.class, 75000);

    @Test
    public void opensFromHomePlaysATrackAndShowsItsTrackInfo() throws Exception {
        // Tags are registered before the screen opens; no album is given, so the album field is
        // expected to be GONE.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        h.open(3);
        assertEquals(h.app.getString(R.string.Audio580854_activity_title),
                h.screen.getSupportActionBar().getTitle().toString());

        h.row(1).performClick();
        h.idle();
        assertTrue(h.service.isPlaying());
        assertEquals("Green", h.text(R.id.track_title));
        assertEquals("1:15", h.text(R.id.time_total));

        // Group 6 is the track-info entry, asked here for row 0, Red, while row 1 plays.
        h.contextItem(0, 6);
        // Fields are looked up inside the scroll view of the shown dialog.
        View info = h.awaitDialog(R.id.title_text).findViewById(R.id.scrollview);
        assertEquals("Red", h.text(info, R.id.title_text));
        assertEquals("Ann", h.text(info, R.id.artist_text));
        assertEquals("1999", h.text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("Like a cherry.", h.text(info, R.id.description_text));
    }
}
