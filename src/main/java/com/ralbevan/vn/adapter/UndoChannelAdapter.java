/*
 * Feeds a swipe-to-dismiss list from the ListViewAnimations library with Channel rows, and
 * implements its UndoAdapter so the library can put an undo row in place of a swiped one. getView
 * binds rows like a plain channel list: name, description, image and a menu icon reporting to the
 * ChannelSelectListener. getUndoView supplies the undo_row layout and getUndoClickView finds its
 * undo button. getItemId and hasStableIds give the library ids that stay with each channel while
 * rows come and go.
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
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class UndoChannelAdapter extends BaseAdapter implements UndoAdapter {
	/**
	 * The constructor replaces this with the caller's list; a null list counts as empty.
	 */
	private List<Channel> channels = new ArrayList<Channel>();
	private Context context;
	/**
	 * Shared across getView calls; it only refers to the row bound in the current call.
	 */
	private UndoChannelViewHolder holder = null;
	private ChannelSelectListener listener = null;

	public UndoChannelAdapter(Context context, List<Channel> channels) {
		this.context = context;
		this.channels = channels;
	}

	@Override
	public int getCount() {
		return channels == null ? 0 : channels.size();
	}

	public Channel getChannel(int index) {
		// A null list returns null; an index out of range still throws from List.get.
		return channels == null ? null : channels.get(index);
	}

	@Override
	public Object getItem(int position) {
		return getChannel(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the channels' ids, as hasStableIds reports, so removing or restoring an item
		// leaves the ids of the others unchanged.
		Channel channel = getChannel(position);
		// A null entry has no channel, so its position is used as the id instead.
		return channel == null ? position : channel.getId();
	}

	public void setListener(ChannelSelectListener listener) {
		// The listener is read only at click time, so it may be set after rows are shown.
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Only a fresh row is inflated and searched; a recycled row returns its holder through the
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_channel, parent, false);

			holder = new UndoChannelViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.text_name);
			holder.descriptionText = (TextView) convertView.findViewById(R.id.text_description);
			holder.channelImage = (ImageView) convertView.findViewById(R.id.image_channel);
			holder.menuImage = (ImageView) convertView.findViewById(R.id.image_menu);

			convertView.setTag(holder);
		} else {
			holder = (UndoChannelViewHolder) convertView.getTag();
		}

		final Channel channel = getChannel(position);

		if (channel == null) {
			// A null entry shows as an empty row, since the list takes no null view.
			holder.nameText.setText("");
			holder.descriptionText.setText("");
			ImageLoader.getInstance().displayImage(null, holder.channelImage, AppController.getInstance().getImageOptions());
			// Clearing the listener keeps an empty row from reporting the channel it last showed.
			holder.menuImage.setOnClickListener(null);
		} else {
			// Appending an empty string makes a null URL the text "null" instead of null.
			String imageUrl = channel.getImageUrl() + "";
			// Name
			holder.nameText.setText(HtmlUtils.fromHtml(channel.getName()));

			// Description
			holder.descriptionText.setText(HtmlUtils.fromHtml(channel.getDescription()));

			// Image
			ImageLoader.getInstance().displayImage(imageUrl, holder.channelImage, AppController.getInstance().getImageOptions());

			// Replaced on every bind and closing over this row's channel, so recycled rows never
			// report an earlier channel.
			holder.menuImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Checked when the click happens, not when the row is bound.
					if (listener != null) {
						listener.onChannelSelected(v, channel);
					}
				}
			});
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Pairs with getItemId, which ties ids to channels rather than positions.
		return true;
	}

	@Override
	public View getUndoClickView(View view) {
		// The view passed in is expected to be a row from getUndoView; on any view without that
		// id, findViewById returns null.
		return view.findViewById(R.id.undo_row_undobutton);
	}

	@Override
	public View getUndoView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled view is returned unchanged, because the undo row holds nothing that depends
		// on the position.
		return (convertView != null ? convertView : inflater.inflate(R.layout.undo_row, parent, false));
	}

	/**
	 * Caches a row's child views; the menu view is kept so each bind can attach its click
	 * listener.
	 */
	static class UndoChannelViewHolder {
		private TextView nameText;
		private TextView descriptionText;
		private ImageView channelImage;
		private ImageView menuImage;
	}
}
