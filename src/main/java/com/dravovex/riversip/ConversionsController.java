/*
 * Full-screen translucent dialog that shows a configurable prompt with a title, message, icon and
 * optional link. showIfRequired reads the configuration map and decides whether the prompt is due.
 * It then packs the values into ConversionParams and shows the dialog. onCreate builds the views
 * from those params, and one click listener serves both buttons.
 */
package com.dravovex.riversip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravovex.riversip.extra.RiversipApplication;
import com.crashlytics.android.Crashlytics;
import com.solnedex.components.LoaderImageView;

import java.util.Map;

public class ConversionsController extends Dialog {

    /**
     * Plain holder for the values the prompt displays. A null url hides cancel, so the ok button
     * only closes the dialog.
     */
    private static class ConversionParams {
        public String title;
        public String message;
        public String url;
        public String icon;
    }

    private final ConversionParams params;

    /**
     * Private, so showIfRequired is the only place that creates this dialog.
     */
    private ConversionsController(Context context, ConversionParams params) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.params = params;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Shared by both buttons. Only ok opens the url, through ContextExtensionMethods so a missing
     * handler shows an apology instead of crashing. Every click dismisses the dialog.
     */
    private final View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.ok) {
                //navigate to a configured address
                if (params.url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(params.url));
                    ContextExtensionMethods.startActivity(v.getContext(), intent);
                }
            }
            dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = getContext();

        FrameLayout panel = new FrameLayout(context);
        panel.setPadding(5, 5, 5, 5);
        // Alpha 0x55 out of 0xFF is about one-third-opaque black, which dims the screen behind the
        // prompt.
        panel.setBackgroundColor(Color.argb(0x55, 0, 0, 0));

        // The background is the entire screen
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflating with panel as the root attaches the layout to panel and returns panel itself.
        View simpleDialog = inflater.inflate(R.layout.conversions_prompt, panel);

        View prompt = simpleDialog.findViewById(R.id.conversion_prompt);
        TextView titleView = (TextView) prompt.findViewById(R.id.title);
        TextView messageView = (TextView) prompt.findViewById(R.id.message);
        LoaderImageView iconView = (LoaderImageView) prompt.findViewById(R.id.loaderImage);

        titleView.setText(params.title);
        messageView.setText(params.message);
        iconView.setImageDrawable(params.icon);

        Button ok = (Button) prompt.findViewById(R.id.ok);
        Button cancel = (Button) prompt.findViewById(R.id.cancel);

        ok.setOnClickListener(listener);

        // Without a url, the only visible button is ok, which just closes the dialog.
        if (params.url != null) {
            cancel.setOnClickListener(listener);
        } else {
            cancel.setVisibility(View.GONE);
        }

        addContentView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    public static boolean  showIfRequired(Activity topActivity, Map<String,Object> conversionsConfig) {

        try {
            // A missing enabled value unboxes null and throws NullPointerException, which is
            // caught below and returns false.
            boolean enabled = (Boolean) conversionsConfig.get("enabled");
            long dateSeconds = 0;
            if (conversionsConfig.containsKey("date")) {
                // date is in epoch seconds; without it, dateSeconds stays 0 and the time check
                // passes.
                dateSeconds = Long.parseLong(conversionsConfig.get("date").toString());
            }

            // The comparison below is strict, so a date of 1000 is not due at second 1000 but is
            // due at 1001.
            long currentTime = System.currentTimeMillis() / 1000l;

            String message = conversionsConfig.get("message").toString();
            String title = conversionsConfig.get("title").toString();
            Object url_ = conversionsConfig.get("android_url");
            String url = url_ == null ? null : url_.toString();

            if (enabled && currentTime > dateSeconds) { //have ok date
                if (message != null && message.length() > 0 && title != null && title.length() > 0) {

                    // The application context must be a RiversipApplication, otherwise a
                    // ClassCastException ends in false.
                    RiversipApplication app = (RiversipApplication) topActivity.getApplicationContext();

                    ConversionParams params = new ConversionParams();
                    params.message = message;
                    params.title = title;
                    params.url = url;
                    params.icon = app.getClient().getConversionIcon();

                    Crashlytics.log("going to setup dialog for " + topActivity.hashCode());

                    new ConversionsController(topActivity, params).show();
                    return true;
                }
            }

        } catch (RuntimeException ex) {
            //swallow the exception anyway.
        }
        // Also reached after any RuntimeException while parsing, such as a non-numeric date or a
        // missing message or title, so callers get false rather than a crash.
        return false;
    }
}
