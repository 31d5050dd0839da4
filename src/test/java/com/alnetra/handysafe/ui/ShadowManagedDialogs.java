package com.alnetra.handysafe.ui;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test host only: Robolectric's own managed dialogs call onPrepareDialog before the dialog is
 * created, where Android creates it first (so its views can be found) and prepares it at every
 * showing. This hands managed dialogs back to Android's own Activity code.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	@RealObject
	private Activity mActivity;

	@Implementation
	protected boolean showDialog(int aId, Bundle aArgs) {
		return reflector(ActivityDialogs.class, mActivity).showDialog(aId, aArgs);
	}

	@Implementation
	protected void dismissDialog(int aId) {
		reflector(ActivityDialogs.class, mActivity).dismissDialog(aId);
	}

	@Implementation
	protected void removeDialog(int aId) {
		reflector(ActivityDialogs.class, mActivity).removeDialog(aId);
	}

	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int aId, Bundle aArgs);

		@Direct
		void dismissDialog(int aId);

		@Direct
		void removeDialog(int aId);
	}
}
