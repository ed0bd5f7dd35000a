package com.mivorio.dev842139.app1020228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio580868 opened from the home screen: its M3U entry is expanded, a track plays and shows its tags. */
@RunWith(RobolectricTestRunner.class)
public class Audio580868Test {

    final Application app = RuntimeEnvironment.getApplication();
    AudioService service;
    ActivityController<Audio580868> controller;
    Audio580868 screen;

    /** Host set-up: Robolectric's FileDescriptor interceptor reads java.io internals, which Java 17
     *  opens only on request (as in Audio580844Test). */
    static class Layout {
        boolean override;
        Object accessCheckCache;
    }

    static {
        try {
            java.lang.reflect.Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
            java.lang.reflect.Method open = Module.class.getDeclaredMethod("implAddOpens", String.class);
            unsafe.putBoolean(open, unsafe.objectFieldOffset(Layout.class.getDeclaredField("override")), true);
            open.invoke(Object.class.getModule(), "java.io");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio580868_PlaylistManager.setCurrentPlaylist(null);

        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sections = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(sections).performItemClick(4);
        controller = Robolectric.buildActivity(Audio580868.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        DataSource.reset();
        controller.pause().stop().destroy();
    }

    /** Lets the main thread run and hands the services the intents the screen started. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (AudioService.class.getName().equals(name)) {
                service.onStartCommand(intent, 0, 1);
            } else if (Audio580868_PlaylistManager.class.getName().equals(name)) {
                Robolectric.buildIntentService(Audio580868_PlaylistManager.class, intent).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theListIsExpandedATapPlaysATrackAndItsInfoShowsItsTags() throws Exception {
        assertEquals(getString(R.string.Audio580868_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Spring", text(row(0), R.id.row_title));
        assertEquals("Winter", text(row(3), R.id.row_title));

        row(1).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Summer", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_total));

        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        row(1).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()); i++) {
            idle();
            Thread.sleep(10);
        }
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Summer", text(info, R.id.title_text));
        assertEquals("Ann", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertTrue(screen.showingTrackInfo);
    }

    String getString(int id) {
        return app.getString(id);
    }
}
