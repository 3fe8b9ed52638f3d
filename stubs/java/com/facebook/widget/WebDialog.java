// Stand-in for the Facebook SDK 3.x's com.facebook.widget.WebDialog, which is not served: a plain
// stand-in whose feed dialog lists the post's fields and, on its button, completes with them and a
// post id made on this machine; cancelling it completes with nothing and no error.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.parameters = parameters;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, parameters, listener);
		}
	}

	private WebDialog(Context context, final Session session, final Bundle parameters,
			final OnCompleteListener listener) {
		super(context);
		setTitle("Facebook");
		LinearLayout fields = new LinearLayout(context);
		fields.setOrientation(LinearLayout.VERTICAL);
		for (String key : parameters.keySet()) {
			TextView field = new TextView(context);
			field.setText(key + ": " + parameters.get(key));
			fields.addView(field);
		}
		Button share = new Button(context);
		share.setText("Share");
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle values = new Bundle(parameters);
				values.putString("post_id", Integer.toHexString(session.getAccessToken().hashCode())
						+ "_" + System.currentTimeMillis());
				dismiss();
				// The SDK skips the listener when none was set; this stub calls it regardless.
				listener.onComplete(values, null);
			}
		});
		fields.addView(share);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(fields);
		setContentView(scroll);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The SDK's dialog reports a cancel as a FacebookOperationCanceledException error;
				// this stub passes null for both.
				listener.onComplete(null, null);
			}
		});
	}
}
