/*
 * Binds ReplayDate names to single-text rows of the item_replay_date layout. A row is inflated
 * only when no recycled view is offered; its TextView is kept in a ReplayDateViewHolder stored as
 * the view's tag, and each bind sets the name for the given position.
 */
package com.ralbevan.vn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.model.ReplayDate;
import com.ralbevan.vn.util.HtmlUtils;

import java.util.ArrayList;
import java.util.List;

public class ReplayDateAdapter extends BaseAdapter {
    private Context context;
    /**
     * The constructor always replaces this with the caller's list, which may be null.
     */
    private List<ReplayDate> items = new ArrayList<>();

    public ReplayDateAdapter(Context context, List<ReplayDate> items) {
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

    public ReplayDate getItemAt(int position) {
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
        ReplayDateViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (result == null) {
            result = inflater.inflate(R.layout.item_replay_date, parent, false);
            holder = new ReplayDateViewHolder();
            holder.name = (TextView) result.findViewById(R.id.text_name);
            result.setTag(holder);
        } else {
            // Assumes convertView was inflated here from item_replay_date, so its tag is a
            // ReplayDateViewHolder.
            holder = (ReplayDateViewHolder) result.getTag();
        }
        ReplayDate replayDate = getItemAt(position);
        if (replayDate == null) {
            result = null;
        } else {
            holder.name.setText(HtmlUtils.fromHtml(replayDate.getName()));
        }
        return result;
    }

    static class ReplayDateViewHolder {
        private TextView name;
    }
}
