package com.alnetra.handysafe.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

/**
 * Passes the storage broadcasts to App's mount handler: arg1 is 1 when the card is mounted, 0 when
 * it went away.
 */
public class SdCardMountReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context aCtx, Intent aIntent) {
		Message msg = App.getInstance(aCtx).getMountHandler().obtainMessage();
		msg.arg1 = Intent.ACTION_MEDIA_MOUNTED.equals(aIntent.getAction()) ? 1 : 0;
		msg.sendToTarget();
	}
}
