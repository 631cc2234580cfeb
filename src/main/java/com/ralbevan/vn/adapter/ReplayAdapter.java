/*
 * Binds Replay titles to single-text rows of the item_replay layout. getView inflates a row only
 * when no recycled view is offered, keeps its TextView in a ReplayViewHolder stored as the view's
 * tag, and then sets the title for the given position.
 */
package com.ralbevan.vn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.model.Replay;
import com.ralbevan.vn.util.HtmlUtils;

import java.util.ArrayList;
import java.util.List;

public class ReplayAdapter extends BaseAdapter {
    private Context context;
    /**
     * The constructor always replaces this with the caller's list, which may be null.
     */
    private List<Replay> items = new ArrayList<>();

    public ReplayAdapter(Context context, List<Replay> items) {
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
        ReplayViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (result == null) {
            result = inflater.inflate(R.layout.item_replay, parent, false);
            holder = new ReplayViewHolder();
            holder.name = (TextView) result.findViewById(R.id.text_name);
            result.setTag(holder);
        } else {
            // Assumes convertView was inflated here from item_replay, so its tag is a
            // ReplayViewHolder.
            holder = (ReplayViewHolder) result.getTag();
        }
        Replay replay = getItemAt(position);
        if (replay == null) {
            result = null;
        } else {
            holder.name.setText(HtmlUtils.fromHtml(replay.getTitle()));
        }
        return result;
    }

    static class ReplayViewHolder {
        private TextView name;
    }
}
