/*
 * Binds Radio stations to item_radio rows showing name, description and a channel image, and marks
 * the station that is playing. The playing station is tracked by its id in playingRadioId rather
 * than by row, so the mark stays with the station if the list order changes. getView recycles rows
 * through a RadioViewHolder in each view's tag and loads images through the shared ImageLoader
 * with AppController's options.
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
import com.ralbevan.vn.model.Radio;
import com.ralbevan.vn.util.HtmlUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class RadioAdapter extends BaseAdapter {
    private Context context;
    /**
     * The constructor always replaces this with the caller's list, which may be null.
     */
    private List<Radio> items = new ArrayList<>();
    /**
     * -1 matches no radio, so no playing icon shows until a radio is set as playing.
     */
    private int playingRadioId = -1;

    public RadioAdapter(Context context, List<Radio> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public Radio getItemAt(int position) {
        // position must be below getCount(), or List.get throws IndexOutOfBoundsException.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they are not stable across list changes.
        return position;
    }

    /**
     * Takes a radio id, not a row index. The caller must call notifyDataSetChanged for visible
     * rows to update.
     */
    public void setPlayingRadioId(int radioId) {
        playingRadioId = radioId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        RadioViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (result == null) {
            result = inflater.inflate(R.layout.item_radio, parent, false);
            holder = new RadioViewHolder();
            holder.name = (TextView) result.findViewById(R.id.text_name);
            holder.playingIcon = (ImageView) result.findViewById(R.id.image_playing);
            holder.description = (TextView) result.findViewById(R.id.text_description);
            holder.channelImage = (ImageView) result.findViewById(R.id.image_channel);
            result.setTag(holder);
        } else {
            // Assumes convertView was inflated here from item_radio, so its tag is a
            // RadioViewHolder.
            holder = (RadioViewHolder) result.getTag();
        }
        Radio radio = getItemAt(position);
        if (radio == null) {
            result = null;
        } else {
            // Concatenation turns the image value into text; a null image becomes the string
            // "null", which is then passed to the loader as the URI.
            String urlString = "" + radio.getImage();

            holder.name.setText(HtmlUtils.fromHtml(radio.getName()));
            holder.description.setText(HtmlUtils.fromHtml(radio.getDescription()));
            ImageLoader.getInstance().displayImage(urlString, holder.channelImage, AppController.getInstance().getImageOptions());
            // the playing marker follows the radio's id, not the list position
            if (playingRadioId == radio.getId())
                holder.playingIcon.setVisibility(View.VISIBLE);
            else {
                // Hidden explicitly because a recycled row may have shown the icon for the
                // previous station.
                holder.playingIcon.setVisibility(View.GONE);
            }
        }
        return result;
    }

    static class RadioViewHolder {
        private TextView name;
        private TextView description;
        private ImageView channelImage;
        private ImageView playingIcon;
    }
}
