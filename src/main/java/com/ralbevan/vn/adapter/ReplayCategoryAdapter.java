/*
 * Binds ReplayCategory entries to rows of the item_channel layout, filling title, description and
 * image. The layout also has a menu icon, which this adapter hides on every bind. Rows are
 * recycled through a ReplayCategoryViewHolder stored as the view's tag, and images load through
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
import com.ralbevan.vn.model.ReplayCategory;
import com.ralbevan.vn.util.HtmlUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ReplayCategoryAdapter extends BaseAdapter {
    private Context context;
    /**
     * The constructor always replaces this with the caller's list, which may be null.
     */
    private List<ReplayCategory> items = new ArrayList<>();

    public ReplayCategoryAdapter(Context context, List<ReplayCategory> items) {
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

    public ReplayCategory getItemAt(int position) {
        // position must be below getCount(), or List.get throws IndexOutOfBoundsException.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        ReplayCategoryViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (result == null) {
            result = inflater.inflate(R.layout.item_channel, parent, false);
            holder = new ReplayCategoryViewHolder();
            holder.name = (TextView) result.findViewById(R.id.text_name);
            holder.description = (TextView) result.findViewById(R.id.text_description);
            holder.channelImage = (ImageView) result.findViewById(R.id.image_channel);
            holder.menuIcon = (ImageView) result.findViewById(R.id.image_menu);
            result.setTag(holder);
        } else {
            // Assumes convertView was inflated here from item_channel, so its tag is a
            // ReplayCategoryViewHolder.
            holder = (ReplayCategoryViewHolder) result.getTag();
        }
        ReplayCategory replayCategory = getItemAt(position);
        if (replayCategory == null) {
            result = null;
        } else {
            // Concatenation turns the image value into text; a null image becomes the string
            // "null" passed to the loader.
            String urlString = "" + replayCategory.getImage();

            holder.name.setText(HtmlUtils.fromHtml(replayCategory.getTitle()));
            holder.description.setText(HtmlUtils.fromHtml(replayCategory.getDescription()));
            ImageLoader.getInstance().displayImage(urlString, holder.channelImage, AppController.getInstance().getImageOptions());
            // TextView runs marquee scrolling only while selected, so this lets a long description
            // scroll if the layout asks for marquee ellipsizing.
            holder.description.setSelected(true);
            // Hidden on every bind, recycled rows included, so no row of this list shows the menu
            // icon.
            holder.menuIcon.setVisibility(View.GONE);
        }
        return result;
    }

    static class ReplayCategoryViewHolder {
        private TextView name;
        private TextView description;
        private ImageView channelImage;
        private ImageView menuIcon;
    }
}
