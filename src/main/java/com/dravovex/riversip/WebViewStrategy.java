/*
 * Chooses between showing articles in an in-app web view fragment and handing them to an external
 * browser through a view intent, once at class load and again on each selectStrategy call. Callers
 * keep the wrapper returned by setupWebView or prefetchWebView and pass it back on the next call,
 * so a fragment preloaded in advance can be reused when the article is shown. Wrappers are either
 * real ones around a fragment, which track whether a preload was started, or placeholders whose
 * methods do nothing. Strategies cast the public wrapper back to the private interface to reach
 * the fragment and its preload state.
 */
package com.dravovex.riversip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dravovex.riversip.extra.RiversipNetworkMonitor;
import com.dravovex.riversip.extra.SharedData;

final class WebViewStrategy {
	/**
	 * Replaced wholesale by selectStrategy; callers should fetch it through getCurrentStrategy
	 * each time, since a kept instance still follows the earlier choice.
	 */
	private static IWebViewStrategy currentStrategy;
	static {
		// Runs when the class is first used, so getCurrentStrategy never returns null; a later
		// change to the shared flag takes effect only after another selectStrategy call.
		selectStrategy();
	}
	
	/**
	 * Returns the current strategy to use.
	 */
	static IWebViewStrategy getCurrentStrategy() {
		return currentStrategy;
	}
	
	/**
	 * Chooses which strategy to use based on current SharedData settings.
	 */
	static void selectStrategy() {
		if (SharedData.useDeviceBrowser) {
			currentStrategy = new DeviceBrowserStrategy();
		} else {
			currentStrategy = new RiversipBrowserStrategy();
		}
	}
	
	public interface IWebViewStrategy {
		/**
		 * Returns true if the uri was opened outside the app, false if a web view fragment was inserted.
		 */
		boolean createSimpleFragment(Context context, FragmentManager fragmentManager, String uri);

		/**
		 * Takes the wrapper from the previous prefetch or setup call, which may be null, and
		 * returns the one the caller must pass in next time.
		 */
		IBrowserFragmentWrapper setupWebView(IBrowserFragmentWrapper current, FragmentManager fragmentManager, Activity activity, String articleUri);
		
		IBrowserFragmentWrapper prefetchWebView(IBrowserFragmentWrapper current, Activity activity, String articleUri);
	}
	
	public interface IBrowserFragmentWrapper {
		public void stopPreloading();
		public void destroyPreloading();
	}
	
	/**
	 * Every wrapper this class hands out implements this interface, which is why the strategies
	 * can cast the public one back to it.
	 */
	private interface IBrowserFragmentWrapperPrivate extends IBrowserFragmentWrapper {
		public boolean isPlaceHolder();
		public void resetPreloadingState();
		public Fragment getFragment();
		public void loadIfNotLoaded(String articleUri);
		public void preload(Activity activity, String articleUri);
	}
	
	private static class RiversipBrowserStrategy implements IWebViewStrategy {
		@Override
		public boolean createSimpleFragment(Context context, FragmentManager fragmentManager, String uri) {
			Fragment newFragment = Fragment.instantiate(context, RiversipWebViewFragment.class.getName(),
					RiversipWebViewFragment.generateBundle(uri));
			FragmentTransaction ft = fragmentManager.beginTransaction();
			// Add rather than replace, so the new fragment goes on top of whatever is already in
			// the content container.
			ft.add(android.R.id.content, newFragment, "RiversipWebViewFragment");
			ft.commit();
			return false;
		}

		@Override
		public IBrowserFragmentWrapper setupWebView(IBrowserFragmentWrapper current, FragmentManager fragmentManager, Activity activity, String articleUri) {
			IBrowserFragmentWrapperPrivate newFragment;
			// A null or placeholder input has no fragment to reuse, so a new fragment is built
			// with the article URI in its arguments.
			if (current == null || ((IBrowserFragmentWrapperPrivate) current).isPlaceHolder()) {
				RiversipWebViewFragment realFragment = (RiversipWebViewFragment) Fragment.instantiate(activity,
						RiversipWebViewFragment.class.getName(), RiversipWebViewFragment.generateBundle(articleUri));
				newFragment = new RealWebViewFragmentWrapper(realFragment);
			} else {
				newFragment = (IBrowserFragmentWrapperPrivate) current;
				// A reused fragment may have been preloaded with another URI or none at all, so it
				// is asked to load this one unless it already has.
				newFragment.loadIfNotLoaded(articleUri);
			}
			// Once the fragment is shown it no longer counts as preloading, so a later
			// stopPreloading or destroyPreloading on this wrapper leaves it alone.
			newFragment.resetPreloadingState();
			
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(android.R.id.content, newFragment.getFragment(), "RiversipWebViewFragment");
			ft.commit();
			
			return newFragment;
		}
		
		@Override
		public IBrowserFragmentWrapper prefetchWebView(IBrowserFragmentWrapper current, Activity activity, String articleUri) {
			// Preloading happens only on Wi-Fi; otherwise the caller gets back its own wrapper, or
			// a new placeholder if it had none, with nothing preloading.
			if (RiversipNetworkMonitor.isWifiConnected()) {
				IBrowserFragmentWrapperPrivate newFragment;
				if (current == null || ((IBrowserFragmentWrapperPrivate) current).isPlaceHolder()) {
					// Created without arguments; the URI reaches the fragment through preload
					// below instead.
					RiversipWebViewFragment realFragment = (RiversipWebViewFragment) Fragment.instantiate(activity,
							RiversipWebViewFragment.class.getName());
					newFragment = new RealWebViewFragmentWrapper(realFragment);
				} else {
					newFragment = (IBrowserFragmentWrapperPrivate) current;
				}
				newFragment.preload(activity, articleUri);
				return newFragment;
			} else {
				if (current == null) {
					return new EmptyPlaceHolder();
				} else {
					((IBrowserFragmentWrapperPrivate) current).resetPreloadingState();
					return current;
				}
			}
		}
	}

	private static class RealWebViewFragmentWrapper implements IBrowserFragmentWrapperPrivate {
		private final RiversipWebViewFragment fragment;
		/**
		 * Set by preload and cleared by reset or stop; it guards stopPreloading and
		 * destroyPreloading so they reach the fragment only after a preload was started through
		 * this wrapper.
		 */
		private boolean preloaded;

		public RealWebViewFragmentWrapper(RiversipWebViewFragment fragment) {
			this.fragment = fragment;
		}
		
		@Override
		public boolean isPlaceHolder() {
			return false;
		}

		@Override
		public Fragment getFragment() {
			return fragment;
		}

		@Override
		public void loadIfNotLoaded(String articleUri) {
			fragment.loadIfNotLoaded(articleUri);
		}

		@Override
		public void preload(Activity activity, String articleUri) {
			fragment.preload(activity, articleUri);
			preloaded = true;
		}

		@Override
		public void resetPreloadingState() {
			preloaded = false;
		}
		
		@Override
		public void stopPreloading() {
			if (preloaded) {
				preloaded = false;
				fragment.stopPreloading();
			}
		}

		@Override
		public void destroyPreloading() {
			if (preloaded) {
				// There was a preloading session, we need to clean it up.
				fragment.destroyPreloading();
			}
		}
	}
	
	/**
	 * Sends each URI to whatever activity handles a view intent and never keeps a fragment, so
	 * every wrapper it returns is a placeholder.
	 */
	private static class DeviceBrowserStrategy implements IWebViewStrategy {
		@Override
		public boolean createSimpleFragment(Context context, FragmentManager fragmentManager, String uri) {
			openInWeb(context, uri);
			return true;
		}

		@Override
		public IBrowserFragmentWrapper setupWebView(IBrowserFragmentWrapper current, FragmentManager fragmentManager, Activity activity, String articleUri) {
			openInWeb(activity, articleUri);
			return new EmptyPlaceHolder();
		}
		
		private void openInWeb(Context context, String uri) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(uri));
			ContextExtensionMethods.startActivity(context, i);
		}
		
		@Override
		public IBrowserFragmentWrapper prefetchWebView(IBrowserFragmentWrapper current, Activity activity, String articleUri) {
			// Nothing can be preloaded in an external browser, so the given wrapper is dropped and
			// a placeholder is returned.
			return new EmptyPlaceHolder();
		}
	}
	
	/**
	 * Means that no fragment exists yet; every method is a no-op except getFragment, which
	 * setupWebView never calls on a placeholder because it checks isPlaceHolder first.
	 */
	private static class EmptyPlaceHolder implements IBrowserFragmentWrapperPrivate {
		@Override
		public boolean isPlaceHolder() {
			return true;
		}

		@Override
		public Fragment getFragment() {
			throw new RuntimeException();
		}

		@Override
		public void loadIfNotLoaded(String articleUri) {
		}

		@Override
		public void preload(Activity activity, String articleUri) {
		}

		@Override
		public void resetPreloadingState() {
		}

		@Override
		public void stopPreloading() {
		}

		@Override
		public void destroyPreloading() {
		}
	}
}
