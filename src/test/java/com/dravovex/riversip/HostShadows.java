package com.dravovex.riversip;

import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Where Robolectric's stand-ins part from the Android the app ran on (named in
 * robolectric.properties).
 */
public final class HostShadows {

	private HostShadows() {
	}

	/** Android's own TabHost, which puts each tab's indicator in the TabWidget. */
	@Implements(TabHost.class)
	public static class AndroidTabHost extends ShadowViewGroup {
	}

	/** Android's own TabSpec, which hands its indicator to the real TabHost. */
	@Implements(TabHost.TabSpec.class)
	public static class AndroidTabSpec {
	}

	/**
	 * Android before 5.0, and later Android for an app that targets below 21, starts a service
	 * named by its action alone (C2DM's REGISTER).
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class OldTargetContextImpl extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
			// API level 21 is Android 5.0; below it, validation is skipped so an intent with only
			// an action can start a service.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
				super.validateServiceIntent(service);
			}
		}
	}
}
