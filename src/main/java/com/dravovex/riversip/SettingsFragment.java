/*
 * Builds the settings rows once the activity exists and hands each tap to the tapped row. Each
 * switch row reads its value from SharedData through isChecked and writes it back with
 * SharedData.Commit. Some switches also run a follow-up step: push registration, summary
 * invalidation or a new browser strategy. The Facebook sign-in state is kept between resumes so
 * that a change made in another screen refreshes the like row. Every resume redraws all rows so
 * they show the current stored state. The fragment is its own IListItemContext and exposes its
 * adapter, but refuses to have the adapter replaced.
 */
package com.dravovex.riversip;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListFragment;
import com.dravovex.Predicate;
import com.dravovex.riversip.extra.C2DMReceiver;
import com.dravovex.riversip.extra.RiversipApplication;
import com.dravovex.riversip.extra.SharedData;
import com.dravovex.riversip.tasks.RateAppTask;
import com.dravovex.riversip.tasks.ShareAppTask;

import java.util.ArrayList;

/**
 * The More tab: the stored settings, the social sign-ins and the app's action rows. The rows read
 * their state when they are bound, so a resume only has to redraw them.
 */
public class SettingsFragment extends SherlockListFragment implements IListItemContext {

	/**
	 * Set in onActivityCreated. onResume and onListItemClick both use it, so they rely on
	 * onActivityCreated having run first.
	 */
	private NewsAdapter adapter;
	/**
	 * The Facebook sign-in state last seen by this fragment, compared with the stored state in
	 * onResume. The Facebook sign-out handler clears it itself, so the next resume does not
	 * refresh the like row a second time.
	 */
	private boolean facebookSignedIn;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// createItems calls getString and its callbacks call getActivity, so the rows can only be
		// built once the fragment is attached, which onActivityCreated ensures.
		adapter = new NewsAdapter(createItems());
		setListAdapter(adapter);
		// Read after the rows are built. This is the baseline the first onResume compares against.
		facebookSignedIn = ShareWithFacebookActivity.isSignedIn(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The like button shows the Facebook user, so it reloads when the sign-in changed.
		boolean signedIn = ShareWithFacebookActivity.isSignedIn(getActivity());
		if (signedIn != facebookSignedIn) {
			facebookSignedIn = signedIn;
			LikeItem.forceRefresh(getActivity());
		}
		// Rebinding makes each switch call isChecked again. A Twitter sign-in finished in
		// ShareWithTwitterActivity therefore shows as checked when this tab comes back.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(android.widget.ListView l, android.view.View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Each row decides what a press does, and the fragment passes itself as the
		// IListItemContext.
		adapter.getDisplayedItem(position).InvokeItemPressed(this);
	}

	/**
	 * Adds the rows in display order: the optional notifications group (header plus 2 rows),
	 * Reading (header plus 4), Social (header plus 2), and About (header plus 6, ending with the
	 * like and version rows). With notifications that is 3 + 5 + 3 + 7 = 18 rows, so the initial
	 * capacity of 20 holds them all without growing.
	 */
	private ArrayList<IDisplayedItem> createItems() {
		ArrayList<IDisplayedItem> items = new ArrayList<IDisplayedItem>(20);

		// The notifications group is left out entirely when the app does not support
		// notifications, so later rows move up.
		if (RiversipApplication.supportsNotifications()) {
			items.add(category(R.string.settings_NotificationsTitle));
			items.add(new SwitchCell(getString(R.string.settings_NotificationsSwitch), getString(R.string.settings_NotificationsSwitchDescription), new SwitchCell.SwitchCellAction() {
				@Override
				public void onCheckedChanged(boolean newValue) {
					SharedData.userEnabledNotifications = newValue;
					// register turns the setting off again when the push service cannot be
					// started, so the commit follows it.
					if (newValue) {
						C2DMReceiver.register(getActivity());
					} else {
						C2DMReceiver.unregister(getActivity());
					}
					SharedData.Commit(getActivity());
				}

				@Override
				public boolean isChecked() {
					return SharedData.userEnabledNotifications;
				}
			}, true));
			// The press handler casts the host activity to RiversipActivity, so this row assumes
			// that host. The predicate asks C2DMReceiver whether a notification is pending.
			items.add(new TwoLineActionCellWithBadge(getString(R.string.settings_NotificationsListTitle), getString(R.string.settings_NotificationsListDescription), new ActionCell.HowIMissDelegates() {
				@Override
				public void InvokeItemPressed(IListItemContext listItemContext) {
					new NotificationsController((RiversipActivity) getActivity()).startLoadingNotifications();
				}
			}, new Predicate<TwoLineActionCellWithBadge>() {
				@Override
				public boolean accept(TwoLineActionCellWithBadge cell) {
					return C2DMReceiver.hasNotification(getActivity());
				}
			}));
		}

		items.add(category(R.string.settings_ReadingHeader));
		items.add(new SwitchCell(getString(R.string.settings_TipsSwitch), getString(R.string.settings_TipsSwitchDescription), new SwitchCell.SwitchCellAction() {
			@Override
			public void onCheckedChanged(boolean newValue) {
				SharedData.userEnablesTips = newValue;
				SharedData.Commit(getActivity());
			}

			@Override
			public boolean isChecked() {
				return SharedData.userEnablesTips;
			}
		}, true));
		// The order matters: the new value is committed first, then every summary already held is
		// invalidated.
		items.add(new SwitchCell(getString(R.string.settings_SocialSummarySwitch), getString(R.string.settings_SocialSummaryButton), new SwitchCell.SwitchCellAction() {
			@Override
			public void onCheckedChanged(boolean newValue) {
				SharedData.isSocialSummaryEnabled = newValue;
				SharedData.Commit(getActivity());
				// Summaries already held were fetched the other way.
				RiversipApplication.getApplication(getActivity()).invalidateAllSummaries();
			}

			@Override
			public boolean isChecked() {
				return SharedData.isSocialSummaryEnabled;
			}
		}, true));
		items.add(new SwitchCell(getString(R.string.settings_DeviceBrowserSwitch), getString(R.string.settings_DeviceBrowserSwitchDescription), new SwitchCell.SwitchCellAction() {
			@Override
			public void onCheckedChanged(boolean newValue) {
				SharedData.useDeviceBrowser = newValue;
				SharedData.Commit(getActivity());
				// Runs after the value is stored, so the strategy is chosen again with the new
				// setting in place.
				WebViewStrategy.selectStrategy();
			}

			@Override
			public boolean isChecked() {
				return SharedData.useDeviceBrowser;
			}
		}, true));
		items.add(new SwitchCell(getString(R.string.settings_SkipPreviewSwitch), getString(R.string.settings_SkipPreviewSwitchDescription), new SwitchCell.SwitchCellAction() {
			@Override
			public void onCheckedChanged(boolean newValue) {
				// Only ENABLED counts as checked in isChecked. Any other stored mode shows
				// unchecked, and turning the switch on or off stores exactly ENABLED or DISABLED.
				SharedData.skipPreviewMode = newValue ? SharedData.SKIP_PREVIEW_MODE_ENABLED : SharedData.SKIP_PREVIEW_MODE_DISABLED;
				SharedData.Commit(getActivity());
			}

			@Override
			public boolean isChecked() {
				return SharedData.skipPreviewMode == SharedData.SKIP_PREVIEW_MODE_ENABLED;
			}
		}, false));

		items.add(category(R.string.settings_SocialHeader));
		// Turning the switch on only starts the sign-in screen. isChecked reads the stored token,
		// so the row shows the true state when onResume redraws it. Turning it off signs out at
		// once and redraws immediately.
		items.add(new SocialNetworkCell(getString(R.string.settings_Twitter), R.drawable.twitter_icon_small, new SwitchCell.SwitchCellAction() {
			@Override
			public void onCheckedChanged(boolean newValue) {
				if (newValue) {
					ShareWithTwitterActivity.signin(getActivity());
				} else {
					ShareWithTwitterActivity.signout(getActivity());
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public boolean isChecked() {
				return ShareWithTwitterActivity.isSignedIn(getActivity());
			}
		}));
		items.add(new SocialNetworkCell(getString(R.string.settings_Facebook), R.drawable.facebook_icon_small, new SwitchCell.SwitchCellAction() {
			@Override
			public void onCheckedChanged(boolean newValue) {
				if (newValue) {
					ShareWithFacebookActivity.signin(getActivity());
				} else {
					// Clearing facebookSignedIn here keeps onResume from seeing a change and
					// refreshing the like row again.
					ShareWithFacebookActivity.signout(getActivity());
					facebookSignedIn = false;
					LikeItem.forceRefresh(getActivity());
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public boolean isChecked() {
				return ShareWithFacebookActivity.isSignedIn(getActivity());
			}
		}));

		items.add(category(R.string.settings_AboutHeader));
		items.add(new TwoLineActionCell(getString(R.string.settings_ShareTitle), getString(R.string.settings_ShareDescription), new ActionCell.HowIMissDelegates() {
			@Override
			public void InvokeItemPressed(IListItemContext listItemContext) {
				new ShareAppTask().performTask(getActivity());
			}
		}));
		items.add(new TwoLineActionCell(getString(R.string.settings_RateTitle), getString(R.string.rate_app_title), new ActionCell.HowIMissDelegates() {
			@Override
			public void InvokeItemPressed(IListItemContext listItemContext) {
				new RateAppTask().performTask(getActivity());
			}
		}));
		items.add(new TwoLineActionCell(getString(R.string.settings_FeedbackButton), getString(R.string.settings_FeedbackDescription), new ActionCell.HowIMissDelegates() {
			@Override
			public void InvokeItemPressed(IListItemContext listItemContext) {
				SimpleFragmentWrapperActivity.pushWrapperActivity(getActivity(), SimpleFeedbackFragment.class);
			}
		}));
		items.add(new TwoLineActionCell(getString(R.string.settings_HelpTitle), getString(R.string.settings_HelpDescription), new ActionCell.HowIMissDelegates() {
			@Override
			public void InvokeItemPressed(IListItemContext listItemContext) {
				AppNotifications.raiseHelpRequested(SettingsFragment.this);
			}
		}));
		items.add(new LikeItem());
		// The second line is the versionName from the package info. The row has no press action.
		items.add(new TwoLineActionCell(getString(R.string.settings_VersionTitle), RiversipApplication.safeGetPackageInfo().versionName, null));

		return items;
	}

	/**
	 * Picks the Tapuz header cell when RiversipApplication.isTapuz holds, and the plain
	 * CategoryCell otherwise. Both show the same string.
	 */
	private IDisplayedItem category(int headerID) {
		return RiversipApplication.isTapuz() ? new TapuzCategoryCell(getString(headerID)) : new CategoryCell(getString(headerID));
	}

	@Override
	public void itemTapped() {
	}

	@Override
	public NewsAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Throws on every call, because the adapter is fixed when the activity is created.
	 */
	@Override
	public void setAdapter(NewsAdapter adapter) {
		throw new RuntimeException("Operation not supported");
	}
}
