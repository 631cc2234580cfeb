/*
 * Lists Film entries in rows inflated from item_film. Each fresh row caches its name, description
 * and image views in a FilmViewHolder tag. Binding parses the title and description with
 * HtmlUtils.fromHtml and loads the image URL through the shared ImageLoader with the app's image
 * options.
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

public class FilmAdapter extends BaseAdapter{
	/**
	 * The constructor replaces this with the caller's list; null counts as empty.
	 */
	private List<Film> films = new ArrayList<Film>();
	private Context context;

	public FilmAdapter(Context context, List<Film> films) {
		this.context = context;
		this.films = films;
	}

	@Override
	public int getCount() {
		return films == null ? 0 : films.size();
	}

	public Film getFilm(int index) {
		// A null list returns null; an out-of-range index still throws from List.get.
		return films == null ? null : films.get(index);
	}

	@Override
	public Object getItem(int position) {
		return getFilm(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Local, so the holder belongs only to the row in this call.
		FilmViewHolder holder = null;
		// Inflation and view lookups happen once per fresh row; recycled rows reuse the tagged
		// holder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_film, parent, false);

			holder = new FilmViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.text_name);
			holder.descriptionText = (TextView) convertView.findViewById(R.id.text_description);
			holder.channelImage = (ImageView) convertView.findViewById(R.id.image_channel);

			convertView.setTag(holder);
		} else {
			holder = (FilmViewHolder) convertView.getTag();
		}

		final Film film = getFilm(position);

		if (film == null) {
			convertView = null;
		} else {
			// Appending an empty string makes a null URL into the text "null".
			String imageUrl = film.getImageUrl() + "";
			// Name
			holder.nameText.setText(HtmlUtils.fromHtml(film.getTitle() + ""));

			// Description
			holder.descriptionText.setText(HtmlUtils.fromHtml(film.getDescription() + ""));

			// Image
			ImageLoader.getInstance().displayImage(imageUrl, holder.channelImage, AppController.getInstance().getImageOptions());
		}
		return convertView;
	}

	static class FilmViewHolder {
		private TextView nameText;
		private TextView descriptionText;
		private ImageView channelImage;
	}
}
