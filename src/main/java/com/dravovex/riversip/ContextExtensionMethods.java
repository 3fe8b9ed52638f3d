/*
 * Wrappers that start an activity or service and log any failure to Flurry and Crashlytics instead
 * of letting it propagate. A failed activity start also shows an apology dialog.
 */
package com.dravovex.riversip;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.util.Collections;

public final class ContextExtensionMethods {

    public static void startActivity(Context self, Intent intent) {
        try {
            self.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            FlurryAgent.logEvent("android can't help you now", Collections.singletonMap("message", e.getMessage()));
            Crashlytics.log("Swallowed exception:" + e.getMessage());
            showSorryPrompt(self);
        }
    }

    /**
     * Builds the dialog on the caller's context, so that context must be able to host a dialog
     * window. A touch outside the dialog closes it.
     */
    private static void showSorryPrompt(Context self) {
        Crashlytics.log("going to setup dialog for "+self.hashCode());
        AlertDialog.Builder builder = new AlertDialog.Builder(self);
        builder.setTitle(R.string.sorry_title).setMessage(R.string.sorry_body);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Returns false when starting the service throws any RuntimeException, and true otherwise.
     */
    public static boolean startService(Context self, Intent intent) {
        try {
            self.startService(intent);
            return true;
        } catch (RuntimeException e) {
            //Illegal state or Security exception
            FlurryAgent.logEvent("android can't help you now", Collections.singletonMap("message", e.getMessage()));
            Crashlytics.log("Swallowed exception:" + e.getMessage());
            return false;
        }
    }
}
