/*
 * Shows Film entries in the same item_channel row layout that the channel lists use. A fresh row
 * caches its name, description, image and menu views in a holder tag. Each bind parses the title
 * and description with HtmlUtils.fromHtml, loads the image through the shared ImageLoader, and
 * sets the description selected. It then hides the menu icon, because this adapter attaches no
 * action to it.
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

public class FilmChannelStyleAdapter extends BaseAdapter{
	/**
	 * The constructor replaces this with the caller's list; a null list counts as empty.
	 */
	private List<Film> films = new ArrayList<Film>();
	private Context context;

	public FilmChannelStyleAdapter(Context context, List<Film> films) {
		this.context = context;
		this.films = films;
	}

	@Override
	public int getCount() {
		return films == null ? 0 : films.size();
	}

	public Film getFilm(int index) {
		// Null for a null list; an index out of range still throws from List.get.
		return films == null ? null : films.get(index);
	}

	@Override
	public Object getItem(int position) {
		return getFilm(position);
	}

	@Override
	public long getItemId(int position) {
		// Position serves as the id, so it tracks a slot rather than a film.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FilmChannelStyleViewHolder holder = null;
		if (convertView == null) {
			// Reuses the channel row layout, so the menu view is looked up only to be hidden
			// later.
			convertView = inflater.inflate(R.layout.item_channel, parent, false);

			holder = new FilmChannelStyleViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.text_name);
			holder.descriptionText = (TextView) convertView.findViewById(R.id.text_description);
			holder.channelImage = (ImageView) convertView.findViewById(R.id.image_channel);
			holder.menuImage = (ImageView) convertView.findViewById(R.id.image_menu);

			convertView.setTag(holder);
		} else {
			holder = (FilmChannelStyleViewHolder) convertView.getTag();
		}

		final Film film = getFilm(position);

		if (film == null) {
			convertView = null;
		} else {
			// Appending an empty string turns a null URL into the text "null".
			String imageUrl = film.getImageUrl() + "";
			// Name
			holder.nameText.setText(HtmlUtils.fromHtml(film.getTitle()));

			// Description
			holder.descriptionText.setText(HtmlUtils.fromHtml(film.getDescription()));

			// Image
			ImageLoader.getInstance().displayImage(imageUrl, holder.channelImage, AppController.getInstance().getImageOptions());

			// A TextView must be selected before it will scroll a marquee, if its layout sets one.
			holder.descriptionText.setSelected(true);
			// Hidden on every bind, and GONE also frees the icon's space in the row.
			holder.menuImage.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class FilmChannelStyleViewHolder {
		private TextView nameText;
		private TextView descriptionText;
		private ImageView channelImage;
		private ImageView menuImage;
	}
}
