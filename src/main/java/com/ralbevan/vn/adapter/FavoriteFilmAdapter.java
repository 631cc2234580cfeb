/*
 * Lists Film entries in rows inflated from item_favorite_film. A fresh row keeps its name,
 * description and image views in a holder tag. Each bind sets the title and description through
 * HtmlUtils.fromHtml and loads the poster through the shared ImageLoader with the app's image
 * options. The adapter wires no clicks of its own.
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

public class FavoriteFilmAdapter extends BaseAdapter{
	/**
	 * The constructor replaces this with the caller's list; a null list makes getCount zero.
	 */
	private List<Film> films = new ArrayList<Film>();
	private Context context;

	public FavoriteFilmAdapter(Context context, List<Film> films) {
		this.context = context;
		this.films = films;
	}

	@Override
	public int getCount() {
		return films == null ? 0 : films.size();
	}

	public Film getFilm(int index) {
		// A null list gives null, while an index out of range still throws from List.get.
		return films == null ? null : films.get(index);
	}

	@Override
	public Object getItem(int position) {
		return getFilm(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position is the id, so ids follow places in the list, not films.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A local holder means each call only touches the row it is binding.
		FavoriteFilmViewHolder holder = null;
		// Only a fresh row is inflated and searched; a recycled one returns its holder through its
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_favorite_film, parent, false);

			holder = new FavoriteFilmViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.text_name);
			holder.descriptionText = (TextView) convertView.findViewById(R.id.text_description);
			holder.channelImage = (ImageView) convertView.findViewById(R.id.image_channel);

			convertView.setTag(holder);
		} else {
			holder = (FavoriteFilmViewHolder) convertView.getTag();
		}

		final Film film = getFilm(position);

		if (film == null) {
			convertView = null;
		} else {
			// Appending an empty string makes a null URL the text "null" instead of null.
			String imageUrl = film.getImageUrl() + "";
			// Name
			holder.nameText.setText(HtmlUtils.fromHtml(film.getTitle()));

			// Description
			holder.descriptionText.setText(HtmlUtils.fromHtml(film.getDescription()));

			// Image
			ImageLoader.getInstance().displayImage(imageUrl, holder.channelImage, AppController.getInstance().getImageOptions());
		}
		// Every bind asks the loader again, so a recycled row's image view is retargeted to the
		// current film.
		return convertView;
	}

	static class FavoriteFilmViewHolder {
		private TextView nameText;
		private TextView descriptionText;
		private ImageView channelImage;
	}
}
