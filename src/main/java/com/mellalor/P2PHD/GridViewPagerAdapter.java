package com.mellalor.P2PHD;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.List;

/**
 * One page per GridView of camera cells. VideoList refills the same list, so items are always
 * rebuilt on notifyDataSetChanged and removed by the view object, not by position.
 */
public class GridViewPagerAdapter extends PagerAdapter {
	private List<GridView> grids;

	public GridViewPagerAdapter(List<GridView> grids) {
		this.grids = grids;
	}

	@Override
	public int getCount() {
		return grids.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		GridView grid = grids.get(position);
		container.addView(grid);
		return grid;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
