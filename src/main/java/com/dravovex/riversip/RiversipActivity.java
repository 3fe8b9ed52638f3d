/*
 * Base for the app's activities. Its lifecycle and options-menu callbacks are final: each one does
 * shared bookkeeping and then calls a protected hook that subclasses override. It owns at most one
 * progress bar at a time, shown by showProgress and removed by progressCompleted or by onStop.
 * Network-error notifications are listened for only between onStart and onStop, and they change
 * the progress prompt. The static Fragment helpers forward to the hosting activity while one is
 * attached.
 */
package com.dravovex.riversip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravovex.riversip.components.RiversipProgressBar;
import com.dravovex.riversip.extra.RiversipApplication;
import com.dravovex.riversip.extra.RiversipNetworkMonitor;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public abstract class RiversipActivity extends SherlockFragmentActivity {
	
	/**
	 * Subclasses set this before onStart. It controls both the action-bar up button and whether
	 * the go_home menu item is shown.
	 */
	protected boolean showHomeAsUp = true;
	private boolean isPaused;
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		isPaused = false;
		
		RiversipApplication.activityCreated(this);
		
		precrashLogActivityMessage("Activity onCreate");
		
		onCreateOverride(savedInstanceState);
	}
	
	@Override
	protected final void onStart() {
		super.onStart();
		
		RiversipApplication.activityStarted(this);
		
		precrashLogActivityMessage("Activity onStart");
		
		// When false, nothing is changed, so the action bar keeps its default home settings.
		if(showHomeAsUp) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(showHomeAsUp);
			getSupportActionBar().setHomeButtonEnabled(showHomeAsUp);			
		}	
		// The same listener instance is unregistered in onStop, so the pair stays balanced.
		AppNotifications.registerNetworkError(onErrorListener );
	}
	
	@Override
	protected final void onStop() {
		super.onStop();
		// Dismisses any open progress bar so it does not outlive the visible activity.
		progressCompleted();
		RiversipApplication.activityStopped(this);
		
		precrashLogActivityMessage("Activity onStop");
		
		AppNotifications.unregisterNetworkError(onErrorListener );
	}
	
	@Override
	protected final void onResume() {
		super.onResume();
		
		isPaused = false;
		
		RiversipApplication.activityResumed();
		
		precrashLogActivityMessage("Activity onResume");
		
		onResumeOverride();
	}
	
	@Override
	protected final void onPause() {
		super.onPause();
		
		isPaused = true;
		
		RiversipApplication.activityPaused();
		
		precrashLogActivityMessage("Activity onPause. window token: "+ getWindow().getDecorView().getWindowToken());
		
		onPauseOverride();
	}
	
	protected void onResumeOverride() {
		//do nothing
	}
	
	protected void onPauseOverride() {
		//do nothing
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The global menu is inflated before the subclass hook, so subclass items come after its
		// items.
		getSupportMenuInflater().inflate(R.menu.global_menu, menu);
		onCreateOptionsMenuOverride(menu);
		return true;
	}
	
	protected void onCreateOptionsMenuOverride(Menu menu) {
		//do nothing
	}
	
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Relies on global_menu, inflated in onCreateOptionsMenu, containing go_home.
		MenuItem goHome = menu.findItem(R.id.go_home);
		goHome.setEnabled(showHomeAsUp);
		goHome.setVisible(showHomeAsUp);
		onPrepareOptionsMenuOverride(menu);
		return true;
	}
	
	protected void onPrepareOptionsMenuOverride(Menu menu) {
		//do nothing
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Home and go_home are consumed here. Other items go to the subclass first and reach super
		// only when the subclass returns false.
		boolean result = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onSoftBackPressed();
		}
		else if(item.getItemId() == R.id.go_home)
		{
			Intent i = new Intent(getApplicationContext(), TabsFragmentActivity.class);
			// Clears the activities above an existing TabsFragmentActivity in the task instead of
			// stacking a new home screen.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		else if(!onOptionsItemSelectedOverride(item)) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	final void showProgress(int resId){
		showProgress(getString(resId));
	}
	
	final void showProgress(String message){
		// An existing bar is reused and only its prompt changes, so repeated calls never stack
		// bars.
		RiversipProgressBar tmp = pd;
		if(tmp == null) {
			precrashLogActivityMessage("RiversipActivity showProgress");
			pd = tmp = RiversipProgressBar.attachNew(this);			
		}
		tmp.setPrompt(message);
	}
	
	final void progressCompleted() {
		RiversipProgressBar tmp = pd;
		if(tmp != null){
			precrashLogActivityMessage("RiversipActivity progressCompleted");
			tmp.dismiss();
			pd = null;
		}
	}

	final void toast(int resId){
		precrashLogActivityMessage("RiversipActivity toast");
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}
	
	protected abstract void onCreateOverride(Bundle savedInstanceState);
	
	protected boolean onOptionsItemSelectedOverride(MenuItem item) {
		return false;
	}
	
	protected void onSoftBackPressed() {
		onBackPressed();
	}
	
	/**
	 * A field rather than a new object per call, so unregisterNetworkError receives the exact
	 * instance that was registered.
	 */
	private INotificationListener onErrorListener = new  INotificationListener() {
		
		@Override
		public void onNotificationArrived(Object sender, Object arg) {
			boolean isSocial = AppNotifications.isSocialFromNotification(arg);
			handleNetworkError(isSocial);
		}
	};

	private String crashLogID;

	private RiversipProgressBar pd;
	
	/**
	 * Ignored when no progress bar is showing. Otherwise the update is posted through the bar's
	 * handler instead of running on the notifying thread.
	 */
	private void handleNetworkError(boolean isSocial) {
		if(pd != null){
			pd.getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					showNetworkError(isSocial);
				}
			});
			
		}
	}
	
	private void showNetworkError(boolean isSocial) {
		// Checked again because the bar may have been dismissed between posting and running.
		if(pd != null){
			pd.setPrompt(R.string.network_error);
			
			HashMap<String, String> map = new HashMap<String, String>(2);
			// The prompt changes either way, but the Flurry event is logged only while a
			// connection is reported.
			if(RiversipNetworkMonitor.isConnected()){
				map.put("Network Used", RiversipNetworkMonitor.isWifiConnected() ? "Wifi" : "3G");
				map.put("Social Was Used", isSocial ? "Yes" : "No" );
				
				FlurryAgent.logEvent("Network error reported", map);
			}
		}
	}

	//static methods
	
	static final void showProgress(Fragment fragment, int resId) {
		// The cast assumes a RiversipActivity host; a detached fragment gives null and the call
		// does nothing.
		RiversipActivity activity = ( RiversipActivity )fragment.getActivity();
		if(activity != null){
			activity.showProgress(resId);
		}
	}
	
	static final void showProgress(Fragment fragment,String message) {
		RiversipActivity activity = ( RiversipActivity)fragment.getActivity();
		if(activity != null){
			activity.showProgress(message);
		}
	}
	
	static final void progressCompleted(Fragment fragment) {
		RiversipActivity activity = ( RiversipActivity)fragment.getActivity();
		if(activity != null){
			activity.progressCompleted();
		}
	}
	
	static final void toast(Fragment fragment, int resId) {
		RiversipActivity activity = ( RiversipActivity)fragment.getActivity();
		if(activity != null){
			activity.toast(resId);
		}
	}
	
	//other:
	protected final void precrashLogActivityMessage(String msg) {
		// The prefix is built once and cached, e.g. class name plus hash code "12345" gives
		// "<class name> 12345: Activity onStart".
		String tempCrashLogID = crashLogID;
		if(tempCrashLogID == null) {
			crashLogID = tempCrashLogID = getClass().getName()
					+" "+ hashCode()+": ";
		}
		Crashlytics.log(tempCrashLogID + msg);
	}
	
	protected final boolean isPaused() {
		return isPaused;
	}
}
