/*
 * Lists FilmEpisode entries as single-line rows inflated from item_chon_tap_film. Each fresh row
 * caches only its name view in a holder tag. Each bind sets that view to the episode title parsed
 * by HtmlUtils.fromHtml.
 */
package com.ralbevan.vn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.model.FilmEpisode;
import com.ralbevan.vn.util.HtmlUtils;

import java.util.ArrayList;
import java.util.List;

public class FilmEpisodeAdapter extends BaseAdapter{
	/**
	 * Holds FilmEpisode entries; the constructor replaces it with the caller's list, and null
	 * counts as empty.
	 */
	private List<FilmEpisode> films = new ArrayList<FilmEpisode>();
	private Context context;

	public FilmEpisodeAdapter(Context context, List<FilmEpisode> films) {
		this.context = context;
		this.films = films;
	}

	@Override
	public int getCount() {
		return films == null ? 0 : films.size();
	}

	public FilmEpisode getFilm(int index) {
		// Returns null for a null list; an index out of range still throws from List.get.
		return films == null ? null : films.get(index);
	}

	@Override
	public Object getItem(int position) {
		return getFilm(position);
	}

	@Override
	public long getItemId(int position) {
		// Each row's id is its position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TapFilmViewHolder holder = null;
		if (convertView == null) {
			// Inflated only when no recycled row is offered; otherwise the holder comes from the
			// tag.
			convertView = inflater.inflate(R.layout.item_chon_tap_film, parent, false);

			holder = new TapFilmViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.text_name);

			convertView.setTag(holder);
		} else {
			holder = (TapFilmViewHolder) convertView.getTag();
		}

		final FilmEpisode film = getFilm(position);

		if (film == null) {
			convertView = null;
		} else {
			// An empty string is appended, so a null title shows as the text "null".
			holder.nameText.setText(HtmlUtils.fromHtml(film.getTitle() + ""));
		}
		return convertView;
	}

	static class TapFilmViewHolder {
		private TextView nameText;
	}
}
