package com.mivorio.dev842139.app1020228;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.Consumer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audio screen tests' shared set-up (a @Rule): an audio screen opened from the home screen,
 *  with the real AudioService bound to it and handed the intents the screen starts. */
class ScreenHarness<A extends AppCompatActivity> extends ExternalResource {

    final Application app = RuntimeEnvironment.getApplication();
    final Class<A> type;
    final int duration;
    /** Takes the started intents of services other than AudioService (by default they are dropped). */
    Consumer<Intent> others = intent -> { };
    AudioService service;
    ActivityController<A> controller;
    A screen;

    ScreenHarness(Class<A> type, int duration) {
        this.type = type;
        this.duration = duration;
    }

    @Override
    protected void before() {
        // Host set-up: the MediaPlayer and tag-reader stand-ins accept the app's asset files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
        // Every descriptor-based source resolves to the same key, whatever its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    }

    @Override
    protected void after() {
        // Resets the transform, so it does not carry into other tests.
        DataSource.reset();
        // The support library's LocalBroadcastManager outlives the test: the screen unregisters.
        controller.pause().stop().destroy();
    }

    /** Starts the home screen, taps the given section and starts the screen it asks for. */
    void open(int section) {
        // Only created, never started. The screen reaches it through the binding registered below,
        // and idle() hands it the started intents.
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sections list is the first child of the content view.
        ListView sections = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(sections).performItemClick(section);
        Intent opened = shadowOf(home).getNextStartedActivity();
        // Fails early if the tapped section opens another screen.
        assertEquals(type.getName(), opened.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, opened).setup();
        screen = controller.get();
        idle();
    }

    /** Lets the main thread run and hands the services the intents the screen started. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Drains the queue. Handling one intent can start more services, hence the idle after
        // each. AudioService intents always get start id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                others.accept(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // RecyclerView creates rows only once it is measured and laid out. A row not laid out has
        // no view holder, and the lookup then fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a track's row and picks an item of the context menu it builds. */
    void contextItem(int position, int group) throws Exception {
        // The platform's context menu builder is hidden, so it is built by reflection.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item of group " + group);
    }

    /** Waits for a track-info task running off the main thread to post its result. */
    Dialog awaitDialog(int viewId) throws InterruptedException {
        // Polls up to 500 × 10 ms = 5 s.
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Requires the view, so an earlier dialog still showing does not end the wait.
            if (dialog instanceof AlertDialog && dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info shown");
    }

    /** The text of a view of the latest dialog, or null when the view is not shown. */
    String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Both invisible and gone count as not shown.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }
}
