/*
 * Shares one item, given by its URI, title and source label, through Facebook, Twitter or a mail
 * chooser, picked from a dialog. showDialog lists four choices and handleClick maps the tapped
 * index to one of the three share methods. Each share method builds its text through
 * getShareMessage, which fills placeholders in a template looked up in the application's config
 * map. Facebook sharing hands title, message and URI to ShareWithFacebookActivity as intent
 * extras. Twitter sharing passes a delegate that finishes the text later.
 */
package com.dravovex.riversip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.dravovex.riversip.components.TextViewExtensionMethods;
import com.dravovex.riversip.extra.RiversipApplication;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.util.Collections;
import java.util.Map;

public class ShareItemLogic {
	private final Context ctx;
	private final String uri;
	private final String title;
	private final String source;
	
	public ShareItemLogic(Context ctx, String uri, String title, String source) {
		this.ctx = ctx;
		this.uri = uri;
		this.title = title;
		this.source = source;
	}
	
	private String getString(int r) {
		return ctx.getString(r);
	}
	
	private String getString(int r, Object... args) {
		return ctx.getString(r, args);
	}
	
	private String getSharingTitle() {
		// The title is passed as the format argument to the via_riversip string resource.
		return getString(R.string.via_riversip, title);
	}

	public void shareWithFacebook() {
		try {
			String title = getSharingTitle();
			String message = getShareMessage("facebookShareMessageFormat");
			ctx.startActivity(ShareWithFacebookActivity.makeIntention(ctx, title, message, uri));
		} catch (RuntimeException e) {
			Toast.makeText(ctx, "Oops. I don't know what I'm doing", Toast.LENGTH_LONG).show();
		}
	}

	public void shareWithTwitter() {
		// The template may still hold "{shortURL}", which getShareMessage leaves alone; the
		// delegate replaces it once ShareWithTwitterActivity supplies a URL.
		String defaultText = getShareMessage("twitterShareMessageFormatV2");
		ShareWithTwitterDelegate delegate = new ShareWithTwitterDelegate(defaultText);
		ShareWithTwitterActivity.shareWithTwitter(ctx, uri, delegate);
	}
	
	private RiversipApplication getApplication() {
		return RiversipApplication.getApplication(ctx);
	}
	
	/**
	 * If fmt names a template in the config, three placeholders are replaced: template
	 * "{itemTitle} - {itemURL}" with title "News" and uri "u1" gives "News - u1". If no template
	 * is found, the result is title, a space, then uri. When a template exists, config must also
	 * hold "appURL", since its toString is called whether or not the template uses it.
	 */
	String getShareMessage(String fmt) {
		RiversipApplication app = getApplication();
		Map<String, Object> config = app.getConfig();
		Object value = config.get(fmt);
		String shareMessage;
		if (value != null) {
			shareMessage = value.toString()
					.replace("{itemURL}", uri)
					.replace("{appURL}", config.get("appURL").toString())
					.replace("{itemTitle}", title);
		} else {
			shareMessage = title + " " + uri;
		}
		return shareMessage;
	}

	public void shareByMail() {
		String sharingTitle = getSharingTitle();
    	
    	String newsshare = getShareMessage("emailShareMessageFormat");
    	
    	// The URI is appended after the formatted message even if the template already contains
    	// it.
    	final String postText = newsshare + "\n" + uri;
    	final String mailSubject = sharingTitle;

        final Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
        mailIntent.setType("text/plain");
        mailIntent.putExtra(Intent.EXTRA_TEXT, postText);
        ContextExtensionMethods.startActivity(ctx, Intent.createChooser(mailIntent,
        		getString(R.string.share_article_with)));
        
        // This is logged when the chooser opens, before the user picks an app, so it counts
        // attempts rather than completed shares.
        FlurryAgent.logEvent("User will share article (unconfirmed)", Collections.singletonMap("Source", source));
	}

	public void showDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        b.setTitle(R.string.share_article_with);
        
        String shareFB    = getString(R.string.item_share_facebook);
        String shareTwitter= getString(R.string.item_share_twitter);
        String shareGeneral= getString(R.string.item_share);
        String cancel     = getString(R.string.cancel);
        
        // The order must match the indices in handleClick: 0 Facebook, 1 Twitter, 2 mail.
        String[] items = new String[] { shareFB, shareTwitter, shareGeneral, cancel };
		b.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handleClick(which);
			}
		});
		
		AlertDialog dialog = b.create();
        Crashlytics.log("going to setup dialog for " + ctx.hashCode());
        dialog.show();
        TextViewExtensionMethods.doYourMagicOnDialog(dialog);
	}
	
	private void handleClick(int which) {
		// Index 3, Cancel, matches no case, so tapping it only closes the dialog.
		switch (which) {
		case 0:
			shareWithFacebook(); 
			break;
		case 1:
			shareWithTwitter();
			break;
		case 2:
			shareByMail();
			break;
		}
	}
    
	/**
	 * Holds the already formatted Twitter message until a URL is known.
	 */
	private static class ShareWithTwitterDelegate implements
			ShareWithTwitterActivity.ShareWithTwitterActivityDelegate {
		private final String defaultText;

		public ShareWithTwitterDelegate(String defaultText) {
			this.defaultText = defaultText;
		}

		@Override
		public String makeDefaultText(String url) {
			String tweetDefaultText = defaultText.replace("{shortURL}", url);
			return tweetDefaultText;
		}
	}

}
