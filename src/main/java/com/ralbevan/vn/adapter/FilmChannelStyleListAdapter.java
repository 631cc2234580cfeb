/*
 * Shows Film entries in rows inflated from the channel list's item_channel layout. A fresh row
 * keeps its name, description, image and menu views in a holder tag. Binding parses the title and
 * description with HtmlUtils.fromHtml and loads the image through the shared ImageLoader. It also
 * selects the description and removes the menu icon, which this adapter never wires to anything.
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
import com.ralbevan.vn.model.Film;
import com.ralbevan.vn.util.HtmlUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FilmChannelStyleListAdapter extends BaseAdapter{
	/**
	 * The constructor swaps in the caller's list; if that list is null, getCount is zero.
	 */
	private List<Film> films = new ArrayList<Film>();
	private Context context;

	public FilmChannelStyleListAdapter(Context context, List<Film> films) {
		this.context = context;
		this.films = films;
	}

	@Override
	public int getCount() {
		return films == null ? 0 : films.size();
	}

	public Film getFilm(int index) {
		// A null list gives null; a bad index still throws from List.get.
		return films == null ? null : films.get(index);
	}

	@Override
	public Object getItem(int position) {
		return getFilm(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, not anything tied to the film.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FilmChannelStyleListViewHolder holder = null;
		if (convertView == null) {
			// The layout is shared with channel rows; its menu view is fetched only so each bind
			// can hide it.
			convertView = inflater.inflate(R.layout.item_channel, parent, false);

			holder = new FilmChannelStyleListViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.text_name);
			holder.descriptionText = (TextView) convertView.findViewById(R.id.text_description);
			holder.channelImage = (ImageView) convertView.findViewById(R.id.image_channel);
			holder.menuImage = (ImageView) convertView.findViewById(R.id.image_menu);

			convertView.setTag(holder);
		} else {
			holder = (FilmChannelStyleListViewHolder) convertView.getTag();
		}

		final Film film = getFilm(position);

		if (film == null) {
			convertView = null;
		} else {
			// An empty string is appended, so a null URL becomes the text "null".
			String imageUrl = film.getImageUrl() + "";
			// Name
			holder.nameText.setText(HtmlUtils.fromHtml(film.getTitle()));

			// Description
			holder.descriptionText.setText(HtmlUtils.fromHtml(film.getDescription()));

			// Image
			ImageLoader.getInstance().displayImage(imageUrl, holder.channelImage, AppController.getInstance().getImageOptions());

			// Selecting the description lets a TextView run a marquee when its layout requests
			// one.
			holder.descriptionText.setSelected(true);
			// Set to GONE on every bind, so the icon takes no space in a row showing a film.
			holder.menuImage.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class FilmChannelStyleListViewHolder {
		private TextView nameText;
		private TextView descriptionText;
		private ImageView channelImage;
		private ImageView menuImage;
	}
}
