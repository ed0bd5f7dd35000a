/*
 * Checks how two custom views read their XML attributes: SlidingPanel's duration and
 * AspectRatioImageView's aspect flags and ancestor-based size cap. The attribute sets are built
 * with Robolectric rather than inflated. Drawables with fixed intrinsic sizes give a known aspect
 * ratio, and each measure uses AT_MOST specs, so every expected size can be worked out by hand.
 */
package com.mivorio.dev842139.app1020228;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewAttributesTest {

    /**
     * A set-up activity supplies the themed context the views are built with.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static int duration(SlidingPanel panel) throws Exception {
        // duration is private, so it is read by reflection; renaming the field breaks this test.
        Field field = SlidingPanel.class.getDeclaredField("duration");
        field.setAccessible(true);
        return field.getInt(panel);
    }

    @Test
    public void slidingPanelReadsItsDurationOrDefaultsTo300() throws Exception {
        // A given 750 is kept; with no attribute the panel falls back to 300.
        AttributeSet given = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "750").build();
        assertEquals(750, duration(new SlidingPanel(activity, given)));
        assertEquals(300, duration(new SlidingPanel(activity, Robolectric.buildAttributeSet().build())));
    }

    /**
     * Despite the parameter names, both specs are AT_MOST bounds, not exact sizes.
     */
    private AspectRatioImageView measured(String flags, int exactWidth, int exactHeight) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, flags).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // 200 by 100 gives a 2:1 aspect.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(exactWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(exactHeight, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableAspectForEachFlag() {
        // With both flags inside 300 by 300, the width fills 300 and the height follows at 300 / 2
        // = 150.
        AspectRatioImageView both = measured("width|height", 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // With "width" and a 400 bound, the height is 400 / 2 = 200. With "height" and a 250
        // bound, the width is 250 * 2 = 500, within its 1000 bound.
        assertEquals(200, measured("width", 400, 1000).getMeasuredHeight());
        assertEquals(500, measured("height", 1000, 250).getMeasuredWidth());
    }

    @Test
    public void aspectRatioImageViewCapsItsSizeAtTheAncestorFraction() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.audio_download_notification);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(800, 600));
        FrameLayout inner = new FrameLayout(activity);
        ancestor.addView(inner);
        // The cap is half of the 800 by 600 ancestor, 400 by 300. A square drawable is limited by
        // the 300 height, so the width follows at 300.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, "width|height")
                .addAttribute(R.attr.parentViewId, "@id/audio_download_notification")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new ColorDrawable() {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 200; }
        });
        inner.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());

        // shown in a window with no view of that id above it: no cap
        activity.setContentView(ancestor);
        // Once the ancestor is laid out in the window and loses its id, no view above matches
        // parentViewId, so only the 1000 bound applies.
        ancestor.setId(View.NO_ID);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(1000, view.getMeasuredWidth());
    }
}
