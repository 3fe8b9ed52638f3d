package com.dravovex.riversip;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.dravovex.riversip.extra.RiversipApplication;

/**
 * Shares the app's link (config appURL) the way ShareItemLogic shares an article, with the app's
 * name as the title.
 */
public class ShareAppLogic {
	private final Context ctx;
	private final String appURL;
	private final String title;

	public ShareAppLogic(Context ctx) {
		this.ctx = ctx;
		// Until the config has loaded, the store page of this package stands in for appURL.
		this.appURL = RiversipApplication.getApplication(ctx).getConfigOr("appURL", "http://play.google.com/store/apps/details?id=" + ctx.getPackageName());
		// The app's name serves as the title in every share: Facebook, mail subject and message
		// formats.
		this.title = ctx.getString(R.string.app_name);
	}

	/**
	 * The article formats serve for the app, with the app's link as the item's.
	 */
	private String getShareMessage(String fmt) {
		return new ShareItemLogic(ctx, appURL, title, null).getShareMessage(fmt);
	}

	public void shareWithFacebook() {
		String message = getShareMessage("facebookShareMessageFormat");
		// Facebook gets the title, the formatted message and the link as separate values.
		ctx.startActivity(ShareWithFacebookActivity.makeIntention(ctx, title, message, appURL));
	}

	public void shareWithTwitter() {
		// {shortURL} is replaced by the delegate once the Twitter activity supplies a URL.
		final String defaultText = getShareMessage("twitterShareMessageFormatV2");
		ShareWithTwitterActivity.shareWithTwitter(ctx, appURL, new ShareWithTwitterActivity.ShareWithTwitterActivityDelegate() {
			@Override
			public String makeDefaultText(String url) {
				return defaultText.replace("{shortURL}", url);
			}
		});
	}

	public void shareByMail() {
		// The link follows the message on its own line, even when the message format already
		// includes it.
		String postText = getShareMessage("emailShareMessageFormat") + "\n" + appURL;

		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		mailIntent.setType("text/plain");
		mailIntent.putExtra(Intent.EXTRA_TEXT, postText);
		// The chooser lets the user pick the mail app; its title is the text of the settings share
		// row.
		ContextExtensionMethods.startActivity(ctx, Intent.createChooser(mailIntent,
				ctx.getString(R.string.settings_ShareTitle)));
	}

	public void shareByClipboard() {
		ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		// Only the link is copied; no message format is used.
		clipboard.setText(appURL);
		Toast.makeText(ctx, R.string.link_copied, Toast.LENGTH_SHORT).show();
	}
}
