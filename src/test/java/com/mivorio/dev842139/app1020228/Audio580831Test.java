package com.mivorio.dev842139.app1020228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio580831 opened from the home screen, with the real AudioService bound to it. */
@RunWith(RobolectricTestRunner.class)
public class Audio580831Test {

    final Application app = RuntimeEnvironment.getApplication();
    AudioService service;
    ActivityController<Audio580831> controller;

    @After
    public void tearDown() {
        DataSource.reset();
        controller.pause().stop().destroy();
    }

    /** Lets the main thread run and hands AudioService the intents the screen started. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void opensFromHomePlaysATrackAndShowsItsInfo() throws Exception {
        // Host set-up: the MediaPlayer and tag-reader stand-ins accept the app's asset files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sections = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(sections).performItemClick(1);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio580831.class.getName(), opened.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio580831.class, opened).setup();
        Audio580831 screen = controller.get();
        idle();

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();

        assertTrue(service.isPlaying());
        assertEquals("Two", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("1:15", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        RoboMenuItem trackInfo = new RoboMenuItem(1);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        Dialog dialog = null;
        for (int i = 0; i < 500 && !(dialog instanceof AlertDialog && dialog.isShowing()); i++) {
            Thread.sleep(10);
            idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Two", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Ann", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("A pair of drums.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
