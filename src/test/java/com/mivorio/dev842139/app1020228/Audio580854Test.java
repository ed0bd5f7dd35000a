package com.mivorio.dev842139.app1020228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio580854 opened from the home screen, with the real AudioService bound to it. */
@RunWith(RobolectricTestRunner.class)
public class Audio580854Test {

    final Application app = RuntimeEnvironment.getApplication();
    AudioService service;
    ActivityController<Audio580854> controller;

    @After
    public void tearDown() {
        DataSource.reset();
        controller.pause().stop().destroy();
    }

    /** Lets the main thread run and hands the audio service the intents the screen started. */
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

    View row(Audio580854 screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromHomePlaysATrackAndShowsItsTrackInfo() throws Exception {
        // Host set-up: the MediaPlayer and tag-reader stand-ins accept the app's asset files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sections = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(sections).performItemClick(3);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio580854.class.getName(), open.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio580854.class, open).setup();
        Audio580854 screen = controller.get();
        idle();
        assertEquals(app.getString(R.string.Audio580854_activity_title),
                screen.getSupportActionBar().getTitle().toString());

        row(screen, 1).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Green", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("1:15", text(screen.getWindow().getDecorView(), R.id.time_total));

        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        row(screen, 0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        Dialog dialog = null;
        for (int i = 0; i < 500 && !(dialog instanceof AlertDialog && dialog.isShowing()); i++) {
            Thread.sleep(10);
            idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        View info = dialog.findViewById(R.id.scrollview);
        assertEquals("Red", text(info, R.id.title_text));
        assertEquals("Ann", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("Like a cherry.", text(info, R.id.description_text));
    }
}
