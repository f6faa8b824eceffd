/*
 * PagerAdapter that inflates one page per image resource id, adds it to the pager's container, and
 * removes it when the pager drops it.
 */
package com.drametia.taxibu.common.ui;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drametia.taxibu.common.R;

/**
 * One taxi_help_item page per image, in the order of the array.
 */
public class ViewPagerAdapter extends PagerAdapter {

	private final Activity activity;
	/**
	 * Held as given, not copied.
	 */
	private final int[] images;

	public ViewPagerAdapter(Activity activity, int[] images) {
		this.activity = activity;
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so an identity match is enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = activity.getLayoutInflater().inflate(R.layout.taxi_help_item, container, false);
		((ImageView) page.findViewById(R.id.image)).setImageResource(images[position]);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// object is the page view that instantiateItem returned, so the cast holds.
		container.removeView((View) object);
	}
}
