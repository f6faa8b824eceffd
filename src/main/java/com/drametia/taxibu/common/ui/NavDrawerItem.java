/*
 * Immutable drawer row: the title, icon and id are fixed at construction and have getters only.
 */
package com.drametia.taxibu.common.ui;

/**
 * One row of the navigation drawer. The id is the number the screen's item handler switches on.
 */
public class NavDrawerItem {
	private String title;
	private int icon;
	private int id;

	public NavDrawerItem(String title, int icon, int id) {
		this.title = title;
		this.icon = icon;
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * A drawable resource id, which NavDrawerListAdapter passes to setImageResource.
	 */
	public int getIcon() {
		return icon;
	}

	public int getId() {
		return id;
	}
}
