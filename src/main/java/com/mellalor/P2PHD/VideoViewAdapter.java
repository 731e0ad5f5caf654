package com.mellalor.P2PHD;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Binds the video_item cells of one grid page and tags each clickable child with the cell's
 * position in its page, which VideoList's click handlers parse.
 */
public class VideoViewAdapter extends SimpleAdapter {

	public VideoViewAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup cell = (ViewGroup) super.getView(position, convertView, parent);
		String tag = String.valueOf(position);
		cell.getChildAt(VideoList.VIDEO_IMAGEVIEW_INDEX).setTag(tag);
		cell.getChildAt(VideoList.DELETE_BUTTON_INDEX).setTag(tag);
		cell.getChildAt(VideoList.SET_BUTTON_INDEX).setTag(tag);
		cell.getChildAt(VideoList.ADD_IMAGEVIEW_INDEX).setTag(tag);
		return cell;
	}
}
