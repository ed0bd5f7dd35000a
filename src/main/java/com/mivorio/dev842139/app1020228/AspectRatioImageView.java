/*
 * Measures an ImageView so that it keeps its drawable's proportions, with an optional size cap
 * taken from a named ancestor. The constructor reads the aspect flags, the ancestor id and two
 * ratios from XML attributes once. onMeasure first shrinks the available content size to the
 * ancestor's size times those ratios. Then, depending on which aspect flags are set, it derives
 * one or both dimensions from the drawable's intrinsic size and passes exact specs to
 * ImageView.onMeasure.
 */
package com.mivorio.dev842139.app1020228;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit 1 of aspectFlags; on its own it derives the view's height from the incoming
     * width.
     */
    private final boolean keepWidthAspect;
    /**
     * Set from bit 2; on its own it derives the width from the incoming height, and together with
     * bit 1 the drawable is scaled to fit both dimensions.
     */
    private final boolean keepHeightAspect;
    private final int parentViewId;
    /**
     * Fractions of the ancestor's width and height used for the cap; both default to 1, and while
     * both stay 1.0 the ancestor lookup is skipped entirely.
     */
    private final double widthRatio;
    private final double heightRatio;


    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public AspectRatioImageView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of the aspect flags keeps the width aspect, bit 2 the height aspect
        this.keepWidthAspect = ((array.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1);
        this.keepHeightAspect = ((array.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2);
        // View.NO_ID means no ancestor is named, and the ancestor cap is then skipped.
        this.parentViewId = array
                .getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        this.widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();
        // Content size available inside the padding; it goes negative when the padding is larger
        // than the spec size.
        double origWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double origHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        if ((parentViewId != View.NO_ID)
                && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0)))
        {
            View view = (View) getParent();

            // Walks up the parent chain until it finds a view with the matching id; if none
            // matches, view ends as null and no cap is applied.
            while (view != null) {
                if (view.getId() == parentViewId) {
                    break;
                }

                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }

            if (view != null) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

                if (layoutParams != null) {
                    // A positive layout width is a fixed size and is used directly; otherwise the
                    // ancestor's measured width is used, because MATCH_PARENT and WRAP_CONTENT are
                    // negative constants.
                    double computedWidth = layoutParams.width > 0 
                    	? layoutParams.width 
                    	: view.getMeasuredWidth();
                    double adjustedWidth = 
                    	computedWidth * this.widthRatio - paddingX;
                    double computedHeight = layoutParams.height > 0 
                    	? layoutParams.height 
                    	: view.getMeasuredHeight();
                    double adjustedHeight = 
                    	computedHeight * this.heightRatio - paddingY;

                    // The cap can only lower the size. For example, ancestor width 400, widthRatio
                    // 0.5 and paddingX 20 give 180, so an origWidth of 300 becomes 180 while 150
                    // stays 150. A non-positive adjusted value is ignored.
                    if ((adjustedWidth > 0.0) && (origWidth > adjustedWidth))
                        origWidth = adjustedWidth;

                    if ((adjustedHeight > 0.0) && (origHeight > adjustedHeight))
                        origHeight = adjustedHeight;
                }
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (keepWidthAspect && keepHeightAspect) {
                double origDrawableWidth = drawable.getIntrinsicWidth();
                double origDrawableHeight = drawable.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1, and in that case measuring falls
                // back to ImageView's defaults.
                if ((origDrawableWidth > 0.0) && (origDrawableHeight > 0.0))
                {
                    double scaleX = Math.abs(origWidth / origDrawableWidth);
                    double scaleY = Math.abs(origHeight / origDrawableHeight);
                    // Taking the smaller scale makes the drawable fit in both directions. For
                    // example, 300x200 of space and a 100x50 drawable give scaleX 3 and scaleY 4,
                    // so scale 3 and 300x150 before padding. Math.abs keeps the scale positive
                    // when the available size is negative.
                    double scale = Math.min(scaleX, scaleY);
                    // Adding 0.5 before the later int cast rounds to the nearest pixel, e.g. 150.5
                    // becomes 150 and 150.6 becomes 151.
                    double finalWidth = origDrawableWidth * 
                    	scale + 0.5;
                    double finalHeight = origDrawableHeight * 
                    	scale + 0.5;
                    finalWidth += paddingX;
                    finalHeight += paddingY;
                    // Both specs become EXACTLY whatever the parent's modes were, so the view
                    // takes the fitted size plus padding; from here on widthSize and heightSize
                    // hold specs, not sizes.
                    widthSize = MeasureSpec.makeMeasureSpec((int) (finalWidth),
                            MeasureSpec.EXACTLY);
                    heightSize = MeasureSpec.makeMeasureSpec(
                        (int) (finalHeight), MeasureSpec.EXACTLY);
                    super.onMeasure(widthSize, heightSize);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } 
            else 
                if (keepWidthAspect) {
                double origDrawableWidth = drawable.getIntrinsicWidth();

                if (origDrawableWidth > 0.0) {
                    double origDrawableHeight = drawable.getIntrinsicHeight();
                    // Height follows width: a 300-wide content area and a 100x50 drawable give
                    // 300*50/100+0.5 = 150.5, which is cast to 150 before paddingY is added; the
                    // width spec is passed on unchanged.
                    double finalHeight = origWidth * origDrawableHeight / 
                    	origDrawableWidth + 0.5;
                    heightSize = MeasureSpec
                        .makeMeasureSpec((int) finalHeight + paddingY, MeasureSpec.EXACTLY);
                        super.onMeasure(widthMeasureSpec, heightSize);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (keepHeightAspect) {
                double origDrawableHeight = drawable.getIntrinsicHeight();

                if (origDrawableHeight > 0.0) {
                    double origDrawableWidth = drawable.getIntrinsicWidth();
                    // This mirrors the width case: a 200-high content area and a 100x50 drawable
                    // give 400.5, which is cast to 400 before paddingX is added; the height spec
                    // is passed on unchanged.
                    double finalWidth = 
                    	origHeight * origDrawableWidth / origDrawableHeight + 0.5;
                    widthSize = MeasureSpec.makeMeasureSpec((int) (finalWidth) + paddingX,
                            MeasureSpec.EXACTLY);
                    super.onMeasure(widthSize, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With neither flag set, or with no drawable at all, ImageView measures with the
                // original specs.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
