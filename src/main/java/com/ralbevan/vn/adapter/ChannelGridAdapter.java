/*
 * Feeds a grid with Channel cells. getView inflates item_channel_grid for a fresh cell, keeps its
 * root layout, name and image in a GridViewHolder tag, then binds the name through
 * HtmlUtils.fromHtml and the image through the shared ImageLoader. Taps and long presses anywhere
 * on the cell go to the ChannelActionListener set by setListener, and each first marks that cell's
 * name view selected. The listener field is read at click time, so it can be set after cells are
 * already shown.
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
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.ChannelActionListener;
import com.ralbevan.vn.model.Channel;
import com.ralbevan.vn.util.HtmlUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ChannelGridAdapter extends BaseAdapter {
	/**
	 * The constructor replaces this with the caller's list; a null list makes getCount zero and
	 * getChannel return null.
	 */
	private List<Channel> channels = new ArrayList<Channel>();
	private Context context;
	/**
	 * Holder is a field, so the click callbacks below keep their own cell's name view in a local.
	 */
	private GridViewHolder holder = null;
	private ChannelActionListener listener;

	public ChannelGridAdapter(Context context, List<Channel> channels) {
		this.context = context;
		this.channels = channels;
	}

	@Override
	public int getCount() {
		return channels == null ? 0 : channels.size();
	}

	public Channel getChannel(int index) {
		return channels == null ? null : channels.get(index);
	}
	
	@Override
	public Object getItem(int position) {
		return getChannel(position);
	}

	@Override
	public long getItemId(int position) {
		// Position doubles as the id, so an id follows a grid slot, not a channel.
		return position;
	}

	public void setListener(ChannelActionListener listener) {
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Only a fresh cell is inflated and searched; a recycled cell gets its holder back from
		// its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_channel_grid, parent, false);

			holder = new GridViewHolder();
			holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.layout_root);
			holder.nameText = (TextView) convertView.findViewById(R.id.text_name);
			holder.channelImage = (ImageView) convertView.findViewById(R.id.image_channel);

			convertView.setTag(holder);
		} else {
			holder = (GridViewHolder) convertView.getTag();
		}

		final Channel channel = getChannel(position);

		if (channel == null) {
			// A null entry shows as an empty cell, since the grid takes no null view.
			holder.nameText.setText("");
			ImageLoader.getInstance().displayImage(null, holder.channelImage, AppController.getInstance().getImageOptions());
			// Clearing both listeners keeps an empty cell from firing the callbacks of the channel
			// it showed before.
			holder.rootLayout.setOnClickListener(null);
			holder.rootLayout.setOnLongClickListener(null);
		} else {
			final TextView nameText = holder.nameText;
			// Appending an empty string turns a null URL into the text "null" before it reaches
			// the loader.
			String imageUrl = channel.getImageUrl() + "";
			// Name
			holder.nameText.setText(HtmlUtils.fromHtml(channel.getName()));

			// Image
			ImageLoader.getInstance().displayImage(imageUrl, holder.channelImage, AppController.getInstance().getImageOptions());

			// Both listeners are replaced on every bind and close over this cell's channel, so a
			// recycled cell reports what it now shows.
			holder.rootLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Selecting the name lets a TextView run a marquee if its layout asks for one;
					// it happens before the listener is called.
					nameText.setSelected(true);
					if (listener != null) {
						listener.onChannelClick(v, channel);
					}
				}
			});

			holder.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					nameText.setSelected(true);
					if (listener != null) {
						listener.onChannelLongClick(v, channel);
					}
					// Returning true consumes the long press, so no ordinary click follows it.
					return true;
				}
			});
		}
		return convertView;
	}

	/**
	 * Caches a cell's views; the root layout is kept because it carries both click listeners.
	 */
	static class GridViewHolder {
		private RelativeLayout rootLayout;
		private TextView nameText;
		private ImageView channelImage;
	}
}
