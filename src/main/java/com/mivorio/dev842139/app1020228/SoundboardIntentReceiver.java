/*
 * A broadcast receiver whose onReceive does nothing with any intent it is delivered.
 */
package com.mivorio.dev842139.app1020228;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
