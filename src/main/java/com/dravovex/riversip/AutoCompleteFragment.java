/*
 * List screen that fetches autocomplete topic suggestions for a query taken from the fragment
 * arguments. It then shows a header message followed by one row per topic. onCreate starts a
 * background task that calls the client and parses the returned JSON. When the task completes, it
 * builds the items and installs a NewsAdapter. Taps go to the tapped item, with this fragment as
 * its list context.
 */
package com.dravovex.riversip;

import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.dravovex.riversip.api.Autocomplete;
import com.dravovex.riversip.api.RiversipClient;
import com.dravovex.riversip.extra.RiversipApplication;
import com.dravovex.riversip.services.RiversipEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AutoCompleteFragment extends SherlockListFragment implements IListItemContext {

	private String query;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the fragment, which the anonymous task references, alive
		// across configuration changes.
		setRetainInstance(true);

		// The arguments must contain query; a missing bundle throws here.
		query = getArguments().getString("query");

		RiversipApplication application = (RiversipApplication)getActivity().getApplication();
		final RiversipClient client = application.getClient();

		AsyncTask<Void, Void, Autocomplete> task = new AsyncTask<Void, Void, Autocomplete>() {
			@Override
			protected Autocomplete doInBackground(Void... p) {
				Autocomplete news = null;
				String json = null;

				// Any network or parse failure is printed and returns null, which the UI then
				// shows as no topics for the query.
				try {
					json = client.Invoke_Autocomplete_AsString(query);
					news = RiversipEngine.getAutoComplete(json);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return news;
			}

			@Override
			protected void onPostExecute(Autocomplete autocomplete) {
				super.onPostExecute(autocomplete);
				// When the fragment is not visible, the result is dropped and the adapter stays
				// unset.
				if (!isVisible()) {
					return;
				}

				final ArrayList<IDisplayedItem> items = new ArrayList<IDisplayedItem>();

				if (autocomplete == null || autocomplete.getAnswers().size() == 0) {
					items.add(new MessageView(getString(R.string.no_topics_for_query, query)));
				} else {
					Set<String> nonStarrableTopics = RiversipApplication.nonStarrableTopics();

					items.add(new MessageView(getString(R.string.matching_topics_for_query, query)));

					List<String> interestedIn = autocomplete.getAnswers();

					for (int i = 0; i < interestedIn.size(); i++) {
						String topic = interestedIn.get(i);

						int starVisibility = nonStarrableTopics.contains(topic) ? View.INVISIBLE : View.VISIBLE;
						// The second argument is true for every topic but the last, so three
						// topics give true, true, false. Non-starrable topics hide the star but
						// keep its space.
						items.add(new DisplayedFiledUnder(topic, i < interestedIn.size() - 1, false, starVisibility));
					}
				}

				adapter = new NewsAdapter(items);
				setListAdapter(adapter);
			}
		};

		task.execute((Void) null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		NewsListFragment3.setListStyling(getListView());
		getListView().setSelector(new PaintDrawable(view.getResources().getColor(R.color.TopicListItemBackgroundSelectedTransparent)));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Adapter positions include the header message, so position 0 is that MessageView.
		adapter.getDisplayedItem(position).InvokeItemPressed(this);
	}

	@Override
	public void itemTapped() {
		//Unused
	}

	private NewsAdapter adapter;

	/**
	 * Ignores its argument; the adapter is set only by the background task.
	 */
	@Override
	public void setAdapter(NewsAdapter adapter) {
		//Unused
	}

	@Override
	public NewsAdapter getAdapter() {
		return adapter;
	}

}
