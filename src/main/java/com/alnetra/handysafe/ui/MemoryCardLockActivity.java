/*
 * Shows a title-less lock screen while external storage is unavailable. update reads
 * Environment.getExternalStorageState and shows either the ejected picture or the mounted-by-PC
 * picture with matching text, and finishes the activity once the state is MEDIA_MOUNTED. It runs
 * after layout, on resume and on each mount-state callback. A static flag records whether an
 * instance is alive, and back press marks LoginActivity as logging out.
 */
package com.alnetra.handysafe.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnetra.handysafe.R;

public class MemoryCardLockActivity extends BaseActivity  {

	/**
	 * True from onCreate to onDestroy of the latest instance. It is static so other code can check
	 * it without a reference.
	 */
	private static boolean isAlive;

	public static boolean isAlive()
	{
		return isAlive;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which runs later in onPostCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		isAlive = true;
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		isAlive = false;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		setContentView(R.layout.memory_card_lock);
		ImageView ejected = (ImageView)findViewById(R.id.mcImage_ejected);
		ejected.setBackgroundColor(Color.BLACK);
		
		ImageView mounted_pc = (ImageView)findViewById(R.id.mcImage_mounted_by_pc);
		mounted_pc.setBackgroundColor(Color.BLACK);
		
		update();
	}
	/**
	 * The argument is ignored; update reads the storage state again.
	 */
	@Override
	public void onMountStateChanged( boolean aIsMounted )
	{
		update();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		update();
	}

	@Override
	public void onBackPressed()
	{
		// Leaving the lock screen counts as logging out, as back does on the login screen.
		LoginActivity.setLogingOut(true);
		super.onBackPressed();
	}
	
	/**
	 * Maps the storage state to the screen. BAD_REMOVAL, REMOVED and any state not listed show the
	 * ejected picture, UNMOUNTED and SHARED show the PC picture, and MOUNTED hides both and closes
	 * the screen.
	 */
	private void update()
	{
		ImageView ejected = (ImageView)findViewById(R.id.mcImage_ejected);
		ImageView mounted_pc = (ImageView)findViewById(R.id.mcImage_mounted_by_pc);
		
		String state = Environment.getExternalStorageState();
		
		if( state.equals(Environment.MEDIA_BAD_REMOVAL))
		{
			ejected.setVisibility(View.VISIBLE);
			mounted_pc.setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.TextView02)).setText(R.string.txt_sd_card_is_ejected_text);
		}
		else if(state.equals(Environment.MEDIA_REMOVED))
		{
			ejected.setVisibility(View.VISIBLE);
			mounted_pc.setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.TextView02)).setText(R.string.txt_sd_card_is_ejected_text);
		}
		else if(state.equals(Environment.MEDIA_UNMOUNTED))
		{
			ejected.setVisibility(View.INVISIBLE);
			mounted_pc.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.TextView02)).setText(R.string.txt_sd_card_is_mounted_by_pc_text);
		}
		else if(state.equals(Environment.MEDIA_SHARED))
		{
			ejected.setVisibility(View.INVISIBLE);
			mounted_pc.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.TextView02)).setText(R.string.txt_sd_card_is_mounted_by_pc_text);
		}
		else if(state.equals(Environment.MEDIA_MOUNTED))
		{
			ejected.setVisibility(View.INVISIBLE);
			mounted_pc.setVisibility(View.INVISIBLE);
			// Once storage is usable, the lock screen closes itself without changing the text.
			finish();
		}
		else
		{
			ejected.setVisibility(View.VISIBLE);
			mounted_pc.setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.TextView02)).setText(R.string.txt_sd_card_is_ejected_text);
		}

	}
}
