/*
 * Starts a wrapper activity whose intent names a fragment class and an optional argument bundle
 * under two keys. On first creation the activity instantiates that class by name and adds it to
 * the content view. Because Fragment.instantiate creates the fragment by reflection, the class
 * needs a public no-argument constructor.
 */
package com.dravovex.riversip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

/**
 * Hosts a single fragment, named with its arguments in the intent.
 */
public class SimpleFragmentWrapperActivity extends RiversipActivity {

	/**
	 * Holds the fragment's class name, as written by pushWrapperActivity and read in
	 * onCreateOverride.
	 */
	private final static String FRAGMENT_CLASS = "SimpleFragmentWrapperActivity.fragmentClass";
	/**
	 * Holds the fragment's argument bundle, which is null when the fragment was pushed without
	 * arguments.
	 */
	private final static String FRAGMENT_ARGS = "SimpleFragmentWrapperActivity.fragmentArgs";

	@Override
	protected void onCreateOverride(Bundle savedInstanceState) {
		// After a configuration change the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			// When no arguments were pushed, the bundle read here is null and the fragment is
			// instantiated without arguments.
			Fragment fragment = Fragment.instantiate(this, intent.getStringExtra(FRAGMENT_CLASS), intent.getBundleExtra(FRAGMENT_ARGS));

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(android.R.id.content, fragment);
			ft.commit();
		}
	}

	public static void pushWrapperActivity(Context context, Class<? extends Fragment> fragmentClass) {
		pushWrapperActivity(context, fragmentClass, null);
	}

	/**
	 * The page does not count toward the preview count.
	 */
	public static void pushWebActivity(Context context, String url) {
		pushWrapperActivity(context, RiversipWebViewFragment.class, RiversipWebViewFragment.generateBundle(url, false));
	}

	/**
	 * Every public entry point goes through this method, so the two extras are always written
	 * together.
	 */
	private static void pushWrapperActivity(Context context, Class<? extends Fragment> fragmentClass, Bundle args) {
		Intent i = new Intent(context, SimpleFragmentWrapperActivity.class);
		i.putExtra(FRAGMENT_CLASS, fragmentClass.getName());
		i.putExtra(FRAGMENT_ARGS, args);
		context.startActivity(i);
	}
}
