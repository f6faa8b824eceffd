/*
 * Feeds an AutoCompleteTextView from the location service's autocomplete lookup. Each getFilter
 * call makes a new Filter: its performFiltering runs the lookup on the typed text, and its
 * publishResults swaps the list this adapter serves.
 */
package com.drametia.taxibu.common.ui;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.drametia.taxibu.common.poc.PersistanceInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Place suggestions for an AutoCompleteTextView, asked from the location service as the user
 * types. The lookup runs on the filter's worker thread; the list changes on the UI thread.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
	/**
	 * Replaced whole by publishResults and never changed in place. getCount and getItem read it
	 * instead of ArrayAdapter's own storage.
	 */
	private List<String> resultList = new ArrayList<String>();

	public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public String getItem(int index) {
		return resultList.get(index);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// A null constraint, or a null answer from the service, leaves count at 0, so
				// publishResults keeps the old list.
				if (constraint != null) {
					List<String> found = PersistanceInterface.getInstance().getLocationService()
							.findAutocompleteLocations(constraint.toString(), getContext());
					if (found != null) {
						filterResults.values = found;
						filterResults.count = found.size();
					}
				}
				return filterResults;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// With no results, the previous suggestions stay, but the view is told the data
				// set is invalid.
				if (results != null && results.count > 0) {
					resultList = (List<String>) results.values;
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
	}
}
