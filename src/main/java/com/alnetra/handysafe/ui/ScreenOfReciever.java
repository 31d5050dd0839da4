package com.alnetra.handysafe.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Notes that the screen went off while "lock_in_background" is on, so that the next resume locks
 * the app the way the activity counter's background lock does. reset() clears the note.
 */
public class ScreenOfReciever extends BroadcastReceiver {

	private static boolean sNeedToLock;

	@Override
	public void onReceive(Context aCtx, Intent aIntent) {
		sNeedToLock = aCtx.getSharedPreferences("com.alnetra.handysafe_preferences", Context.MODE_PRIVATE)
				.getBoolean("lock_in_background", false);
	}

	static boolean needToLock() {
		return sNeedToLock;
	}

	static void reset() {
		sNeedToLock = false;
	}
}
