/*
 * Binds Channel search results to rows of the item_channel layout with name, description and logo,
 * on a search-specific background. Unlike the other list adapters here, a null entry still gets a
 * row: its texts are cleared and its image is reset. The menu icon is hidden for every row. Rows
 * are recycled through a ChannelViewHolder in the view's tag.
 */
package com.ralbevan.vn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.Channel;
import com.ralbevan.vn.util.HtmlUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SearchChannelAdapter extends BaseAdapter {
    private Context context;
    /**
     * The constructor always replaces this with the caller's list, which may be null.
     */
    private List<Channel> items = new ArrayList<>();

    public SearchChannelAdapter(Context context, List<Channel> items) {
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

    public Channel getItemAt(int position) {
        // position must be below getCount(), or List.get throws IndexOutOfBoundsException.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they shift when the results change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        ChannelViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (result == null) {
            result = inflater.inflate(R.layout.item_channel, parent, false);
            holder = new ChannelViewHolder();
            holder.name = (TextView) result.findViewById(R.id.text_name);
            holder.description = (TextView) result.findViewById(R.id.text_description);
            holder.channelImage = (ImageView) result.findViewById(R.id.image_channel);
            holder.menuIcon = (ImageView) result.findViewById(R.id.image_menu);
            holder.root = (RelativeLayout) result.findViewById(R.id.layout_root);
            result.setTag(holder);
        } else {
            // Assumes convertView was inflated here from item_channel, so its tag is a
            // ChannelViewHolder.
            holder = (ChannelViewHolder) result.getTag();
        }
        // Hidden before the null check, so both kinds of row, fresh or recycled, lose the menu
        // icon.
        holder.menuIcon.setVisibility(View.GONE);
        Channel channel = getItemAt(position);
        if (channel == null) {
            // A null entry shows as an empty row, since ListView takes no null view.
            holder.name.setText("");
            holder.description.setText("");
            // Requesting a null URI makes the loader replace the recycled row's previous logo,
            // following the configured options.
            ImageLoader.getInstance().displayImage(null, holder.channelImage, AppController.getInstance().getImageOptions());
        } else {
            // Set on each bind of a real channel; the same drawable is applied every time.
            holder.root.setBackgroundResource(R.drawable.bg_search_listview);
            // Concatenation turns the URL value into text; a null URL becomes the string "null"
            // passed to the loader.
            String logoUrlString = "" + channel.getImageUrl();

            holder.name.setText(HtmlUtils.fromHtml(channel.getName()));
            holder.description.setText(HtmlUtils.fromHtml(channel.getDescription()));
            ImageLoader.getInstance().displayImage(logoUrlString, holder.channelImage, AppController.getInstance().getImageOptions());
        }
        return result;
    }

    static class ChannelViewHolder {
        private RelativeLayout root;
        private TextView name;
        private TextView description;
        private ImageView channelImage;
        private ImageView menuIcon;
    }
}
