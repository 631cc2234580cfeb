/*
 * Shows EntertainmentItem entries in a list whose rows come from item_entertainment. A fresh row
 * is inflated once and its root layout, name and image are cached in a holder tag. Each bind uses
 * local resources rather than loaded images: the name goes through HtmlUtils.fromHtml, and the
 * image and root background are set straight from resource ids on the item.
 */
package com.ralbevan.vn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.model.EntertainmentItem;
import com.ralbevan.vn.util.HtmlUtils;

import java.util.ArrayList;
import java.util.List;

public class EntertainmentAdapter extends BaseAdapter{
	/**
	 * The constructor replaces this with the caller's list; a null list counts as empty.
	 */
	private List<EntertainmentItem> items = new ArrayList<EntertainmentItem>();
	private Context context;
	private EntertainmentViewHolder holder = null;

	public EntertainmentAdapter(Context context, List<EntertainmentItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	/**
	 * Returns null for a null list; an index out of range still throws from List.get.
	 */
	public EntertainmentItem getEntry(int index) {
		return items == null ? null : items.get(index);
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id.
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflation and the child lookups happen only for a fresh row; a recycled row brings its
		// holder in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_entertainment, parent, false);

			holder = new EntertainmentViewHolder();
			holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.layout_root);
			holder.nameText = (TextView) convertView.findViewById(R.id.text_name);
			holder.image = (ImageView) convertView.findViewById(R.id.image);

			convertView.setTag(holder);
		} else {
			holder = (EntertainmentViewHolder) convertView.getTag();
		}

		final EntertainmentItem entry = getEntry(position);

		if (entry == null) {
			convertView = null;
		} else {
			// Appending an empty string turns a null name into the text "null" before HTML
			// parsing.
			holder.nameText.setText(HtmlUtils.fromHtml(entry.getName() + ""));
			// The image and the background are both set on every bind, so a recycled row drops the
			// previous item's image and background.
			holder.image.setImageResource(entry.getImageResId());
			holder.rootLayout.setBackgroundResource(entry.getBackgroundResId());
		}
		return convertView;
	}

	static class EntertainmentViewHolder {
		private TextView nameText;
		private ImageView image;
		private RelativeLayout rootLayout;
	}
}
