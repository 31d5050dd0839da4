/*
 * Shows the card icons in a grid and returns the tapped icon's number as the activity result, or
 * -1 if the user leaves without choosing.
 */
package com.alnetra.handysafe.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.alnetra.handysafe.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectIconActivity extends BaseActivity
{

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.select_image );

		GridView gridview = (GridView) findViewById( R.id.gridview );
		gridview.setAdapter( getIcons() );
		gridview.setOnItemClickListener( mOnClickListener );
		
		// This stands as the result if the activity closes without a tap.
		setResult( -1 );
		
		setTitle( R.string.txt_select_icon_title );
	}

	private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick( AdapterView<?> adapter, View view, int index, long id )
		{
			// icons are listed starting from id 1
			setResult( index + 1 );
			// The result is set before finish so the caller receives it.
			finish();
		}
	};
	
	private SimpleAdapter getIcons()
	{
		ArrayList<HashMap<String, Integer>> list = new ArrayList<HashMap<String, Integer>>();
		int count = IconsMap.getCardIconCount();
		// Icon 0 is skipped and count is exclusive. With count 5, icons 1 to 4 fill grid positions
		// 0 to 3, matching index + 1 in the click handler.
		for( int i = 1; i < count; ++i )
		{
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			// The "content" key is bound to R.id.icon1 in the adapter below.
			map.put( "content", IconsMap.getCardIcon( i ) );
			list.add( map );
		}
		return new SimpleAdapter( this, list, R.layout.simple_image_item, new String[]
		{ "content" }, new int[]
		{ R.id.icon1, } );
	}
}
