package com.dravovex.riversip.tasks;

/**
 * Tasks don't get direct access to dialogs, only to this wrapper
 *
 */
interface TaskDialogWrapper {

	/**
	 * closes the dialog
	 */
	void dismiss();

}
