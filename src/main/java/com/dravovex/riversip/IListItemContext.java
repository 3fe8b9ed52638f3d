/*
 * Host a row receives on presses, exposing the adapter and activity.
 */
package com.dravovex.riversip;

import android.app.Activity;

interface IListItemContext {
	void itemTapped();

	NewsAdapter getAdapter();

	void setAdapter(NewsAdapter adapter);

	Activity getActivity();
}
