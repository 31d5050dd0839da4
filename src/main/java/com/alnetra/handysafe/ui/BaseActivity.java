/*
 * Base activity that locks the app again after it was left. Each pause schedules a delayed
 * decrement of the shared ActivityCounter and each resume increments it. doResume then decides
 * whether to show the trial dialog, finish during logout, or open LoginActivity. The activity
 * observes memory-card mounts from creation to destruction and finishes when the card goes away.
 */
package com.alnetra.handysafe.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alnetra.drm.DrmDialogsActivity;
import com.alnetra.drm.DrmModel;

public class BaseActivity extends Activity implements App.SdCardMountObserver {

	@Override
	protected void onPause() {
		super.onPause();
		App.getInstance(this).getActivityCounter().decrement();
	}

	@Override
	protected void onResume() {
		super.onResume();

		doResume(this);
	}

	static void doResume(Activity self) {
		ActivityCounter activityCounter = App.getInstance(self)
				.getActivityCounter();

		// needToLock must be read before the increment, because afterwards the count is never
		// zero. Returning from the background at count 0 locks, while switching between two
		// activities sees count 1 and does not.
		boolean needToLock = activityCounter.needToLock()
				|| ScreenOfReciever.needToLock();

		activityCounter.increment();

		// the trial dialog is not shown over dialog activities
		if (!(self instanceof DrmDialogsActivity
				|| self instanceof MemoryCardLockActivity)) {
			if (DrmModel.getInstance().IsProbablyExpired()
					&& DrmModel.getInstance().ShowTrialDialogIfNeed(self)&&!LoginActivity.isLogingOut()) {
				// probably expired and shown
				return;
			}
			// A count of exactly 1 means this is the only active activity, as on a first start or
			// a return from the background.
			if (activityCounter.getCount() == 1
					&& DrmModel.getInstance().ShowTrialDialogIfNeed(self)) {
				// first application start and shown
				return;
			}
		}

		if (LoginActivity.isLogingOut()) {
			self.finish();
		} else if (needToLock) {
			// The screen-off state is reset before locking, and LoginActivity itself is never sent
			// to the lock screen.
			ScreenOfReciever.reset();
			if (!(self instanceof LoginActivity))
				lock(self);
			// activity lock
		}

	}

	private static boolean TrialExpired(Context ctx) {
		return TrialActivity.getDaysLeft(ctx) == 0;
	}

	/**
	 * Opens LoginActivity with LOCK_IN_BACKGROUND set to true, through ActivityCounter's 500 ms
	 * delay.
	 */
	static void lock(Activity activity) {
		ActivityCounter activityCounter = App.getInstance(activity)
				.getActivityCounter();
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra(LOCK_IN_BACKGROUND, true);
		activityCounter.showActivityDelayed(activity, intent);
	}

	final static String LOCK_IN_BACKGROUND = "com.alnetra.handysafe.lockinbackground";

	static void showTrialDialog(Activity self) {
		ActivityCounter activityCounter = App.getInstance(self)
				.getActivityCounter();
		Intent intent = new Intent(App.getInstance(self), TrialActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activityCounter.showActivityDelayed(App.getInstance(self), intent);
	}

	@Override
	public void onMountStateChanged(boolean aIsMounted) {
		if (!aIsMounted) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance(this).registerSdCardMountObserver(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.getInstance(this).unregisterSdCardMountObserver(this);
	}

}
