/*
 * A LinearLayout whose constructor reads an animation duration from its XML attributes, falling
 * back to 300, and loads a fade animation. A nested SavedState carries one visibility int through
 * a Parcel. A shared listener sets the panel to GONE when any animation it is attached to ends.
 */
package com.mivorio.dev842139.app1020228;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	
	private int duration = 300;

	private boolean hidden = false;
	
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		
		// 300 is used when the duration attribute is absent.
		this.duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
		
		// The TypedArray must be recycled only after every attribute has been read from it.
		a.recycle();
		
		this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	static class SavedState extends BaseSavedState {

		int visibility;

		/**
		 * Fields are read back in the order writeToParcel wrote them: superclass state first, then
		 * the visibility int.
		 */
		private SavedState(Parcel in) {
			super(in);
			this.visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(this.visibility);
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
		    public SavedState createFromParcel(Parcel in) {
		        return new SavedState(in);
		    }

		    public SavedState[] newArray(int size) {
		        return new SavedState[size];
		    }
		};
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		
		// Hiding at the end rather than the start keeps the panel visible for the whole animation.
		public void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {
			
		}

		public void onAnimationStart(Animation animation) {
			
		}
		
	};
}
