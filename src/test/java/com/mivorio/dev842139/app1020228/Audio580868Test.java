/*
 * Checks Audio580868, whose four-track list Audio580868_PlaylistManager expands, through the
 * ScreenHarness rule: playing a row, showing its tags, and recreating the screen both during an
 * info fetch and during playback. setUp clears the manager's current playlist and runs each
 * manager start on this thread, so the list is ready when the screen opens.
 */
package com.mivorio.dev842139.app1020228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Audio580868 opened from the home screen: its M3U entry is expanded, a track plays and shows its tags. */
@RunWith(RobolectricTestRunner.class)
public class Audio580868Test {

    @Rule
    public final ScreenHarness<Audio580868> h = new ScreenHarness<>(Audio580868.class, 2000);

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Resets the playlist held on the manager class so that no test reuses an earlier test's
        // list.
        Audio580868_PlaylistManager.setCurrentPlaylist(null);
        h.others = intent -> {
            if (Audio580868_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(Audio580868_PlaylistManager.class, intent).create().handleIntent();
            }
        };
        h.open(4);
    }

    @Test
    public void theListIsExpandedATapPlaysATrackAndItsInfoShowsItsTags() throws Exception {
        assertEquals(h.app.getString(R.string.Audio580868_activity_title), h.screen.getSupportActionBar().getTitle());
        // Four rows, with Spring first and Winter last.
        assertEquals(4, ((RecyclerView) h.screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Spring", h.text(h.row(0), R.id.row_title));
        assertEquals("Winter", h.text(h.row(3), R.id.row_title));

        h.row(1).performClick();
        h.idle();
        assertTrue(h.service.isPlaying());
        assertEquals("Summer", h.text(R.id.track_title));
        assertEquals("0:02", h.text(R.id.time_total));

        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        h.contextItem(1, 6);
        // Fields are read from the dialog's decor view, which holds the whole dialog content.
        View info = h.awaitDialog(R.id.title_text).getWindow().getDecorView();
        assertEquals("Summer", h.text(info, R.id.title_text));
        assertEquals("Ann", h.text(info, R.id.artist_text));
        assertEquals("1999", h.text(info, R.id.year_text));
        // The screen's flag is set while the info is shown.
        assertTrue(h.screen.showingTrackInfo);
    }

    @Test
    public void aRecreationWhileTheInfoIsFetchedAndTheListIsLoadingShowsTheTracksOwnInfo() throws Exception {
        // An executor that drops every task keeps the info fetch from ever running, so only its
        // progress dialog is up when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        h.contextItem(1, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        h.controller.recreate();
        h.screen = h.controller.get();
        // the host prepares the restored progress dialog before the list is loaded again (Robolectric's
        // activity keeps its dialogs apart and restores none)
        h.screen.onPrepareDialog(3, progress);
        h.idle();
        // After idling, the recreated screen shows the info for row 1, Summer, and not for another
        // track.
        assertEquals("Summer", h.dialogText(R.id.title_text));
    }

    @Test
    public void theReloadedListKeepsThePlayingTrackAndTheNotificationOpensTheScreen() {
        h.row(1).performClick();
        h.idle();
        // The foreground notification's content intent opens this screen and marks the launch with
        // fromNotification.
        Intent open = shadowOf(shadowOf(h.service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio580868.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Recreating while Summer plays reloads the list. next then gives Autumn, so the current
        // position 1 was kept.
        h.controller.recreate();
        h.screen = h.controller.get();
        h.idle();
        h.screen.findViewById(R.id.next).performClick();
        h.idle();
        assertEquals("Autumn", h.service.getCurrentItem().title);
    }
}
