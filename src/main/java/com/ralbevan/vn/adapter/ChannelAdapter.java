/*
 * Feeds a list view with Channel rows. getView inflates item_channel for a fresh row and caches
 * its four child views in a ChannelViewHolder stored as the row's tag. Each bind fills the name
 * and description through HtmlUtils.fromHtml and loads the image through the shared ImageLoader
 * with the app's image options. It also wires the menu icon to the ChannelSelectListener given to
 * setListener, which is read only when a click happens.
 */
package com.ralbevan.vn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.ChannelSelectListener;
import com.ralbevan.vn.model.Channel;
import com.ralbevan.vn.util.HtmlUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends BaseAdapter {
	/**
	 * The constructor replaces this with the caller's list, and the adapter reads that same list
	 * object; a null list counts as empty in getCount and getChannel.
	 */
	private List<Channel> channels = new ArrayList<Channel>();
	private Context context;
	/**
	 * Shared by every getView call; during a call it points only at the holder of the row being
	 * bound.
	 */
	private ChannelViewHolder holder = null;
	private ChannelSelectListener listener = null;

	public ChannelAdapter(Context context, List<Channel> channels) {
		this.context = context;
		this.channels = channels;
	}

	@Override
	public int getCount() {
		return channels == null ? 0 : channels.size();
	}

	public Channel getChannel(int index) {
		// A null list yields null, but an index outside the list still throws from List.get.
		return channels == null ? null : channels.get(index);
	}

	@Override
	public Object getItem(int position) {
		return getChannel(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row position, so it names a place in the list rather than a channel.
		return position;
	}

	public void setListener(ChannelSelectListener listener) {
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflation and the findViewById lookups run only for a fresh row; a recycled row brings
		// its holder back through its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_channel, parent, false);

			holder = new ChannelViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.text_name);
			holder.descriptionText = (TextView) convertView.findViewById(R.id.text_description);
			holder.channelImage = (ImageView) convertView.findViewById(R.id.image_channel);
			holder.menuImage = (ImageView) convertView.findViewById(R.id.image_menu);

			convertView.setTag(holder);
		} else {
			holder = (ChannelViewHolder) convertView.getTag();
		}

		final Channel channel = getChannel(position);

		if (channel == null) {
			// A null entry shows as an empty row, since ListView takes no null view.
			holder.nameText.setText("");
			holder.descriptionText.setText("");
			ImageLoader.getInstance().displayImage(null, holder.channelImage, AppController.getInstance().getImageOptions());
			holder.menuImage.setOnClickListener(null);
		} else {
			// Appending an empty string turns a null URL into the text "null" rather than passing
			// null to the loader.
			String imageUrl = channel.getImageUrl() + "";
			// Name
			holder.nameText.setText(HtmlUtils.fromHtml(channel.getName()));

			// Description
			holder.descriptionText.setText(HtmlUtils.fromHtml(channel.getDescription() + ""));

			// Image
			ImageLoader.getInstance().displayImage(imageUrl, holder.channelImage, AppController.getInstance().getImageOptions());

			// Marks the description selected, which a TextView needs before it will scroll a
			// marquee when its layout asks for one.
			holder.descriptionText.setSelected(true);

			// A new listener closing over this row's channel is set on every bind, so a recycled
			// row reports the channel it now shows.
			holder.menuImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Checked at click time, so rows bound before setListener still reach a
					// listener set later.
					if (listener != null) {
						listener.onChannelSelected(v, channel);
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * Caches a row's child views so that binding a recycled row skips findViewById.
	 */
	static class ChannelViewHolder {
		private TextView nameText;
		private TextView descriptionText;
		private ImageView channelImage;
		private ImageView menuImage;
	}
}
