/*
 * Lets the user choose how right-to-left text is displayed by picking one of four radio options,
 * each mapped to a pair of flags: userAppliedBidi and userReveresedGravity. Once the prompt has
 * been seen, runIfRequired only copies the stored flags into TextViewExtensionMethods. Otherwise
 * it shows the dialog below API 14 and, on newer devices, marks the prompt as seen without asking.
 * Confirming saves the flags in SharedData, commits them, applies them and raises a display-change
 * notification.
 */
package com.dravovex.riversip.israelNews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dravovex.riversip.AppNotifications;
import com.dravovex.riversip.R;
import com.dravovex.riversip.components.TextViewExtensionMethods;
import com.dravovex.riversip.extra.SharedData;

public class BidiGravityDialogController implements View.OnClickListener, DialogInterface.OnCancelListener {
	
	private RadioGroup group;
	private Dialog dialog;
	private Context context;
	private Button ok;

	/**
	 * seenPrompt is saved as soon as the dialog is shown, so cancelling still counts as seen and
	 * runIfRequired won't ask again.
	 */
	public static void run(Activity curActivity) {
		final Dialog dialog = new Dialog(curActivity);
		dialog.setContentView(R.layout.bidi_gravity_dialog);
		dialog.setTitle(R.string.bidi_dialog_title);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		// The instance isn't stored; the dialog keeps it reachable through the click and cancel
		// listeners it holds.
		new BidiGravityDialogController(dialog);
		
		dialog.show();
		SharedData.seenPrompt = true;
		SharedData.Commit(curActivity);
	}
	
	public static void runIfRequired(final Activity curActivity) {

		if (SharedData.seenPrompt) {
			updateTextViewMethods();
		}
		else {
			// On API 14 and later the dialog is skipped, and this call does not copy the flags
			// into TextViewExtensionMethods.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				BidiGravityDialogController.run(curActivity);
			}
			else {
				SharedData.seenPrompt = true;
				SharedData.Commit(curActivity);
			}
		}
	}
	
	private BidiGravityDialogController(Dialog dialog) {
		this.dialog = dialog;
		this.context = dialog.getContext();
		// The preselected button comes from the flags currently in TextViewExtensionMethods, not
		// from SharedData.
		this.group = ((RadioGroup)dialog.findViewById(R.id.bidi_group));
		((RadioButton)group.findViewById(getCurrentSelection())).setChecked(true);
		
		this.ok = (Button)dialog.findViewById(R.id.ok);
		ok.setOnClickListener(this);
		dialog.setOnCancelListener(this);
	}

	@Override
	public void onClick(View v) {
		final int selectedButtonId = group.getCheckedRadioButtonId();

		
		final Context context = dialog.getContext();
		dialog.dismiss();

		final boolean userReveresedGravity, userAppliedBidi;
		// Mapping: ics_compatible sets neither flag, xoom_compatible sets gravity only,
		// galaxy_compatible sets bidi only, and non_compatible sets both; getCurrentSelection is
		// the reverse of this table.
		if (selectedButtonId == R.id.ics_compatible) {
			userReveresedGravity = false;
			userAppliedBidi = false;
		}
		else if (selectedButtonId == R.id.xoom_compatible) {
			userReveresedGravity = true;
			userAppliedBidi = false;
		}
		else if (selectedButtonId == R.id.galaxy_compatible) {
			userReveresedGravity = false;
			userAppliedBidi = true;
		}
		else if (selectedButtonId == R.id.non_compatible) {
			userReveresedGravity = true;
			userAppliedBidi = true;
		}
		else {
			userReveresedGravity = false;
			userAppliedBidi = false;
		}
		
		SharedData.userAppliedBidi = userAppliedBidi;
		SharedData.userReveresedGravity = userReveresedGravity;
		SharedData.Commit(context);
		updateTextViewMethods();
		toast(R.string.bidi_dialog_confirmed);
	}

	private static int getCurrentSelection() {
		
		final boolean userReveresedGravity = TextViewExtensionMethods.userReveresedGravity;
		final boolean userAppliedBidi = TextViewExtensionMethods.userAppliedBidi;
		
		final int ret;
		if (userAppliedBidi && userReveresedGravity) {
			ret = R.id.non_compatible;
		}
		else if (!userAppliedBidi && !userReveresedGravity) {
			ret = R.id.ics_compatible;
		}
		else if (userAppliedBidi) {
			ret = R.id.galaxy_compatible;
		}
		else {
			ret = R.id.xoom_compatible;
		}
		return ret;
	}

	/**
	 * The notification is raised with a null sender after the flags are copied, so listeners see
	 * the new values.
	 */
	private static void updateTextViewMethods() {
		
		TextViewExtensionMethods.userAppliedBidi = SharedData.userAppliedBidi;
		TextViewExtensionMethods.userReveresedGravity = SharedData.userReveresedGravity;

		AppNotifications.raiseDisplayPropertiesChanged(null);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		toast(R.string.bidi_dialog_cancelled);	
	}
	
	private void toast(int messageID) {
		Toast.makeText(context, messageID, Toast.LENGTH_LONG).show();
	}
}
