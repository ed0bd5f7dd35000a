package com.mivorio.dev842139.app1020228;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: it lays out the screen through the setContentView() hook, shows the
 * title and the Up arrow in the action bar, and tells the screen the bar's colours and when ads
 * may load.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the home screen's sections. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** Whether Up leads back to the home screen. */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes in first, and the action bar is read only after it. The bar is null when
        // the screen has none, so Up is then never shown.
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The bar's background is the theme's colorPrimary; its foreground is left to the theme.
        TypedValue value = new TypedValue();
        // Only a plain colour counts. If colorPrimary is missing, or resolves to something other
        // than a colour int, the background falls back to -1.
        boolean found = getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
        // The foreground is always -1 here, because the theme decides it.
        onToolbarSwatchReady(found ? value.data : -1, -1);
        // Ads load once the window is shown.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Called once the action bar's colours are known; -1 stands for a colour there is none of. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Called once ads may load. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(titleRes);
        }
    }

    /** The menu the screen has filled; the flag is the screens' own and adds nothing here. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // The inflater and the flag are unused; only the menu reaches the framework.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // CLEAR_TOP brings the existing home screen back and closes the screens above it.
            // finish() also closes this one when the home screen was not beneath it.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen can show Up to its parent in a given look. */
    public static class MaterialChecker {

        /** "material" is the action bar's Up arrow, which needs the screen to have an action bar. */
        public boolean isReachable(AppCompatActivity activity, String style) {
            // The match is case-sensitive, and a null style gives false.
            return "material".equals(style) && activity.getSupportActionBar() != null;
        }
    }
}
