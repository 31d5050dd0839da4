/*
 * Counts visible activities so the app can tell when it has gone to the background. A resume
 * increments the count at once, while a pause decrements it only after two seconds on a shared
 * non-daemon Timer. needToLock is true only when the count is zero and the lock_in_background
 * preference is set. The same Timer also starts activities after short delays.
 */
package com.alnetra.handysafe.ui;

import android.content.Context;
import android.content.Intent;

import com.alnetra.handysafe.model.Model;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityCounter {

	private int mCount = 0;
	private Timer mTimer = new Timer(false);
	private Context mContext;

	public ActivityCounter(Context aCtx) {
		mContext = aCtx;
	}

	public synchronized int getCount() {
		return mCount;
	}

	public synchronized void increment() {
		++mCount;
	}

	/**
	 * The 2000 ms delay keeps the count from reaching zero when one activity is paused and the
	 * next resumes. For example, A pauses at count 1 and B resumes, giving 2. Two seconds later
	 * the decrement leaves 1, so B never sees 0.
	 */
	public void decrement() {
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The timer thread and the main thread both change the count.
				synchronized (ActivityCounter.this) {
					--mCount;
				}
			}
		}, 2000);
	}

	public synchronized boolean needToLock(){
		return mCount == 0 && isLockInBackground(); 
	}
	
	private boolean isLockInBackground(){
		return mContext.getSharedPreferences("com.alnetra.handysafe_preferences", Context.MODE_PRIVATE)
		.getBoolean("lock_in_background", false);
		
	}

	public void showMemoryLockActivity() {
		if (!Model.isSdcardMounted() && !MemoryCardLockActivity.isAlive()) {
			final Intent intent = new Intent(mContext,
					MemoryCardLockActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			final Context ctx = mContext;
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					App.getInstance(ctx).startActivity(intent);
				}
			}, 350);

		}
	}

	/**
	 * Runs ctx.startActivity on the Timer thread 500 ms later, after the caller's resume has
	 * returned.
	 */
	public void showActivityDelayed(final Context ctx, final Intent intent) {

		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				ctx.startActivity(intent);
			}
		}, 500);
	}

};
