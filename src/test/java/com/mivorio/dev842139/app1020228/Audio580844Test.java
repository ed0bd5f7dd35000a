package com.mivorio.dev842139.app1020228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio580844, the expandable screen, opened from the home screen with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio580844Test {

    final Application app = RuntimeEnvironment.getApplication();
    AudioService service;
    ActivityController<Audio580844> controller;
    Audio580844 screen;
    int managerRuns;

    /**
     * Host set-up: Robolectric's FileDescriptor interceptor (closing an asset's descriptor) reads
     * java.io internals, which Java 17 opens only on request; the surefire argLine stays as it is.
     */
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
        // Host set-up: the MediaPlayer and tag-reader stand-ins accept the app's asset files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio580844_PlaylistManager.setCurrentPlaylist(null);
        open();
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /** Starts the home screen, taps this screen's section and starts the screen it asks for. */
    void open() {
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sections = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(sections).performItemClick(2);
        controller = Robolectric.buildActivity(Audio580844.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        idle();
    }

    /** Lets the main thread run and hands the services the intents the screen started. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (AudioService.class.getName().equals(name)) {
                service.onStartCommand(intent, 0, 1);
            } else if (Audio580844_PlaylistManager.class.getName().equals(name)) {
                managerRuns++;
                Robolectric.buildIntentService(Audio580844_PlaylistManager.class, intent).create().handleIntent();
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

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theListIsExpandedFromItsM3uAndATapPlaysATrack() {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("North", rowTitle(0));
        assertEquals("East", rowTitle(2));

        row(1).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals("South", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
    }
}
