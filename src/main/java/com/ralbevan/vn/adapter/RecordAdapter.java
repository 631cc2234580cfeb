/*
 * Binds RecordItem entries to item_record rows with a title, a thumbnail bitmap and optional size
 * and duration lines. Thumbnails come from the item itself rather than from a loader, and a
 * loading drawable shows while the item has none. Size and duration get a bold label from string
 * resources and are hidden when blank. Rows are recycled through a RecordViewHolder stored as each
 * view's tag.
 */
package com.ralbevan.vn.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.model.RecordItem;
import com.ralbevan.vn.util.HtmlUtils;

import java.util.ArrayList;
import java.util.List;

public class RecordAdapter extends BaseAdapter {
    private Context context;
    /**
     * The constructor always replaces this with the caller's list, which may be null.
     */
    private List<RecordItem> items = new ArrayList<>();

    public RecordAdapter(Context context, List<RecordItem> items) {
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

    public RecordItem getItemAt(int position) {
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
        RecordViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (result == null) {
            result = inflater.inflate(R.layout.item_record, parent, false);
            holder = new RecordViewHolder();
            holder.title = (TextView) result.findViewById(R.id.textTitle);
            holder.size = (TextView) result.findViewById(R.id.textSize);
            holder.duration = (TextView) result.findViewById(R.id.textDuration);
            holder.thumbnail = (ImageView) result.findViewById(R.id.thumbnail);
            result.setTag(holder);
        } else {
            // Assumes convertView was inflated here from item_record, so its tag is a
            // RecordViewHolder.
            holder = (RecordViewHolder) result.getTag();
        }
        RecordItem item = getItemAt(position);
        if (item == null) {
            result = null;
        } else {
            String title = item.getTitle();
            Bitmap thumbnail = item.getThumbnail();
            String size = item.getSize();
            String durationString = item.getDuration();
            // Concatenating with an empty string shows a null title as the text "null".
            holder.title.setText("" + title);
            // A missing bitmap falls back to ic_loading; both branches set an image, so a recycled
            // row never keeps the previous record's thumbnail.
            if (thumbnail == null)
                holder.thumbnail.setImageResource(R.drawable.ic_loading);
            else
                holder.thumbnail.setImageBitmap(thumbnail);
            if (size == null || size.trim().isEmpty())
                holder.size.setVisibility(View.GONE);
            else {
                // Builds markup such as "<b>Size:</b> 4.2 MB" when the resource text is "Size:"
                // and size is "4.2 MB", so only the label renders bold.
                holder.size.setText(HtmlUtils.fromHtml("<b>" + context.getString(R.string.size) + "</b> " + size));
                holder.size.setVisibility(View.VISIBLE);
            }
            // A null or blank duration hides the line, and the VISIBLE branch undoes that for
            // recycled rows.
            if (durationString == null || durationString.trim().isEmpty())
                holder.duration.setVisibility(View.GONE);
            else {
                holder.duration.setText(HtmlUtils.fromHtml("<b>" + context.getString(R.string.duration) + "</b> " + durationString));
                holder.duration.setVisibility(View.VISIBLE);
            }
        }
        return result;
    }

    static class RecordViewHolder {
        private TextView title;
        private TextView size;
        private TextView duration;
        private ImageView thumbnail;
    }
}
