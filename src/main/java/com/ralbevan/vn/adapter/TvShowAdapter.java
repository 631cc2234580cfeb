/*
 * Binds Replay entries to item_tvshow rows showing a title and an image, so the same Replay model
 * can be shown as shows with pictures. getView inflates a row only when no recycled view is
 * offered, keeps its views in a TvShowViewHolder stored as the tag, and loads each image through
 * the shared ImageLoader with AppController's options.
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
import com.ralbevan.vn.model.Replay;
import com.ralbevan.vn.util.HtmlUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class TvShowAdapter extends BaseAdapter {
    private Context context;
    /**
     * The constructor always replaces this with the caller's list, which may be null.
     */
    private List<Replay> items = new ArrayList<>();

    public TvShowAdapter(Context context, List<Replay> items) {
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

    public Replay getItemAt(int position) {
        // position must be below getCount(), or List.get throws IndexOutOfBoundsException.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        TvShowViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (result == null) {
            result = inflater.inflate(R.layout.item_tvshow, parent, false);
            holder = new TvShowViewHolder();
            holder.name = (TextView) result.findViewById(R.id.text_name);
            holder.channelImage = (ImageView) result.findViewById(R.id.image_channel);
            result.setTag(holder);
        } else {
            // Assumes convertView was inflated here from item_tvshow, so its tag is a
            // TvShowViewHolder.
            holder = (TvShowViewHolder) result.getTag();
        }
        Replay replay = getItemAt(position);
        if (replay == null) {
            result = null;
        } else {
            // Concatenation turns the image value into text; a null image becomes the string
            // "null" passed to the loader.
            String urlString = "" + replay.getImage();

            holder.name.setText(HtmlUtils.fromHtml(replay.getTitle()));
            // The image is requested on every bind, so a recycled row shows this replay's picture
            // and not the previous one.
            ImageLoader.getInstance().displayImage(urlString, holder.channelImage, AppController.getInstance().getImageOptions());
        }
        return result;
    }

    static class TvShowViewHolder {
        private TextView name;
        private ImageView channelImage;
    }
}
