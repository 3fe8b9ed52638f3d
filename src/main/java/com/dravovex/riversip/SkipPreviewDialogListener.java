/*
 * Asks the user whether to skip previews and stores the answer in SharedData.skipPreviewMode, 1
 * for the positive button and 2 for the negative. showIfRequired shows the dialog only while the
 * mode is 0. Each button click sets the mode, persists it through SharedData.Commit and shows a
 * confirming toast.
 */
package com.dravovex.riversip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.dravovex.riversip.components.TextViewExtensionMethods;
import com.dravovex.riversip.extra.SharedData;
import com.crashlytics.android.Crashlytics;

class SkipPreviewDialogListener {
    private Context context;

    public SkipPreviewDialogListener(Context context) {
        this.context = context;
    }

    public void showIfRequired() {
        if (SharedData.skipPreviewMode == 0) {
            show();
        }
    }

    public void show() {
        Crashlytics.log("going to setup dialog for " + context.hashCode());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Cancelling sets nothing, so the mode stays 0 and showIfRequired will show the dialog
        // again later.
        builder.setCancelable(true);
        builder.setMessage(R.string.skip_preview_prompt);
        builder.setPositiveButton(R.string.enable_skip_preview, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                // String resource IDs act as the button tag that handleClick compares against.
                handleClick(dialog, R.string.yes);
            }
        });
        builder.setNegativeButton(R.string.disable_skip_preview, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                handleClick(dialog, R.string.no);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // Called after show(), once the dialog's views have been created.
        TextViewExtensionMethods.doYourMagicOnDialog(dialog);
    }

    private void handleClick(DialogInterface dialog, int button) {
        if (button == R.string.yes) {
            SharedData.skipPreviewMode = 1;
        }
        else if (button == R.string.no) {
            SharedData.skipPreviewMode = 2;
        }
        SharedData.Commit(context);
        Toast.makeText(context, R.string.skip_preview_was_set, Toast.LENGTH_LONG).show();
    }
}
