/*
 * Supplies search suggestions to the platform search UI. A query takes the text typed by the user
 * from the last segment of the URI and asks the application's client for autocomplete data. It
 * parses the reply into answers and returns them as rows of a MatrixCursor. Insert, update, delete
 * and getType do nothing.
 */
package com.dravovex.riversip.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.dravovex.riversip.R;
import com.dravovex.riversip.api.Autocomplete;
import com.dravovex.riversip.api.RiversipClient;
import com.dravovex.riversip.extra.RiversipApplication;
import com.dravovex.riversip.services.RiversipEngine;
import com.solnedex.helpers.Helpers;

public class RiversipSuggestionProvider extends ContentProvider {

	public static final String provider_prefix = "content://";
	public static final String provider_authority = "com.dravovex.riversip.RiversipSuggestionProvider";
	public static final String provider_autocomplete = "/autocomplete";

	public static final Uri CONTENT_URI = Uri.parse(provider_prefix + provider_authority);

	/**
	 * These are the column names the search framework reads, and each row below must add its
	 * values in this same order.
	 */
	String suggetionColumns[] = new String[] { "_id", "suggest_text_1",
			"suggest_text_2", "suggest_intent_query" };
	private RiversipClient client;
	/**
	 * onCreate replaces this with the localized topic string, padded with three leading spaces.
	 */
	private String topicHeader = "  Topic";

	@Override
	public int delete(Uri arg0, String arg1, String[] arg2) {
		return 0;
	}

	@Override
	public String getType(Uri arg0) {
		return null;
	}

	@Override
	public Uri insert(Uri arg0, ContentValues arg1) {
		return null;
	}

	@Override
	public boolean onCreate() {

		topicHeader = String.format("   %s", getContext().getString(
				R.string.topic));
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {

		// The client comes from the application on the first query and is reused after that.
		if (client == null) {
			client = ((RiversipApplication) getContext()
					.getApplicationContext()).getClient();
		}

		Cursor res_cursor = null;

		// The last segment holds the typed text, lowercased, so a URI ending in
		// "/search_suggest_query/Rive" gives "rive".
		String query = uri.getLastPathSegment().toLowerCase();

		// With nothing typed, the last segment is the suggest path itself, so no lookup runs and
		// the method returns null.
		if (!query.equalsIgnoreCase(android.app.SearchManager.SUGGEST_URI_PATH_QUERY)) {
			if (!Helpers.isNullOrBlank(query)) {

				// The cursor exists before the network call, so a failure still returns a cursor
				// rather than null.
				res_cursor = new MatrixCursor(suggetionColumns);
				try {
					String result = client
							.Invoke_Autocomplete_AsString(query);
					Autocomplete autocomplete = RiversipEngine
							.getAutoComplete(result);

					// _id is the current row count, giving 0, 1, 2 and so on; answers ["a","b"]
					// give rows (0,a,topic,a) and (1,b,topic,b).
					for (String item : autocomplete.getAnswers()) {
						((MatrixCursor) res_cursor).newRow()
								.add(res_cursor.getCount())
								.add(item)
								.add(topicHeader)
								.add(item);
					}

				} catch (Exception e) {
					// Failures are only printed, and the cursor keeps any rows added before the
					// error.
					e.printStackTrace();
				}
			}
		}

		return res_cursor;
	}

	@Override
	public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {
		return 0;
	}
}
