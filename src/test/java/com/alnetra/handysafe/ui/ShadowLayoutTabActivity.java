package com.alnetra.handysafe.ui;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test host only: Robolectric's TabActivity hands out a detached TabHost, where Android's returns
 * the one of the content view (with its tabs and tab content). This restores Android's own.
 */
@Implements(TabActivity.class)
public class ShadowLayoutTabActivity extends ShadowTabActivity {

	@RealObject
	private TabActivity mActivity;

	@Implementation
	protected TabHost getTabHost() {
		return reflector(TabActivityHost.class, mActivity).getTabHost();
	}

	@ForType(TabActivity.class)
	interface TabActivityHost {
		@Direct
		TabHost getTabHost();
	}
}
