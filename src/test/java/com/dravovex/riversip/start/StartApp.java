/*
 * Drives one app's start from its boot, with its content server, to a settled main screen. It lays
 * the window out at 480 by 800 and prints the tab labels and the text of each list row in view. It
 * then draws the window into a bitmap and writes it as a PNG under target/. Subclasses supply the
 * runner, graphics mode and application and call start with a name, which titles the output and
 * names the screenshot.
 */
package com.dravovex.riversip.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dravovex.riversip.Host;
import com.dravovex.riversip.R;
import com.dravovex.riversip.TabsFragmentActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The start of an app: the content server, the app's boot, its main screen with Android's part
 * done until nothing is left, what the screen shows printed, and a screenshot under target/.
 */
abstract class StartApp {

	protected void start(String name) throws Exception {
		// Host.freshProcess both starts the server and yields the URL that is printed.
		System.out.println(name + ": content server at " + Host.freshProcess().url());
		TabsFragmentActivity activity = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		Host.settle();

		// laid out twice: the rows in view start loading their images when first laid out
		View decor = activity.getWindow().getDecorView();
		for (int pass = 0; pass < 2; pass++) {
			decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 480, 800);
			Host.settle();
		}

		TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// Each tab's label is read from its riversip_indicator_text view.
			names.add(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.riversip_indicator_text)).getText().toString());
		}
		System.out.println("Tabs: " + String.join(" | ", names));

		// The first list shown inside the tab content, or null when there is none, in which case
		// no rows are printed.
		AbsListView list = findList(activity.findViewById(R.id.realtabcontent));
		System.out.println("Rows in view:");
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			List<String> texts = new ArrayList<String>();
			collectTexts(list.getChildAt(i), texts);
			System.out.println("  " + String.join(" | ", texts));
		}

		// The same 480 by 800 size as the layout, so the drawn window fills the bitmap.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// A path relative to the working directory.
		String shot = "target/" + name + ".png";
		try (FileOutputStream out = new FileOutputStream(shot)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + shot);
	}

	/**
	 * Depth-first search for the first AbsListView that is shown; a hidden list is not returned,
	 * but its children are still searched.
	 */
	static AbsListView findList(View view) {
		if (view instanceof AbsListView && view.isShown()) {
			return (AbsListView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				AbsListView found = findList(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Adds the text of each visible, non-empty TextView in depth-first order, with newlines turned
	 * into spaces so a row prints on one line; any view that is not VISIBLE is skipped with all
	 * its children.
	 */
	static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString().replace('\n', ' '));
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
