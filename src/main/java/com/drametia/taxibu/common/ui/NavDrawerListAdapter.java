/*
 * BaseAdapter over a list of NavDrawerItem. It inflates drawer_list_item rows and fills each row's
 * icon and text from the item at that position.
 */
package com.drametia.taxibu.common.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drametia.taxibu.common.R;

import java.util.ArrayList;

/**
 * The navigation drawer's rows (drawer_list_item). getItemId is the item's own id, not its
 * position, so a click listener gets the id the item was made with.
 */
public class NavDrawerListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<NavDrawerItem> navDrawerItems;

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
		this.context = context;
		// The list is kept, not copied, so changes to it show once notifyDataSetChanged is called.
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	/**
	 * An item made with id 7 at position 0 gives 7 here, not 0.
	 */
	@Override
	public long getItemId(int position) {
		return navDrawerItems.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a view passed back in is refilled, so both the icon and the text must
		// be set for every position.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
		}
		NavDrawerItem item = navDrawerItems.get(position);
		((ImageView) convertView.findViewById(R.id.icon)).setImageResource(item.getIcon());
		((TextView) convertView.findViewById(R.id.text)).setText(item.getTitle());
		return convertView;
	}
}
