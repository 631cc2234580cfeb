/*
 * Binds PopupMenuItem names to rows of the item_popup_menu layout and marks one row as selected.
 * The selection is a plain row index held in selectedPosition; getView compares each position with
 * it, setting the root layout's selected state and showing the check icon only on the match. Rows
 * are recycled through a PopupMenuViewHolder kept in each view's tag.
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
import com.ralbevan.vn.model.PopupMenuItem;
import com.ralbevan.vn.util.HtmlUtils;

import java.util.ArrayList;
import java.util.List;

public class PopupMenuAdapter extends BaseAdapter {
    private Context context;
    private List<PopupMenuItem> items = new ArrayList<>();
    /**
     * -1 matches no row, so nothing is marked until setSelectedPosition is called.
     */
    private int selectedPosition = -1;

    public PopupMenuAdapter(Context context, List<PopupMenuItem> items) {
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

    public PopupMenuItem getItemAt(int position) {
        // position must be below getCount(), or List.get throws IndexOutOfBoundsException.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Stores an index, not an item, and visible rows redraw only after notifyDataSetChanged; if
     * the list is reordered, the mark stays on the same index.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        PopupMenuViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (result == null) {
            result = inflater.inflate(R.layout.item_popup_menu, parent, false);
            holder = new PopupMenuViewHolder();
            holder.root = (RelativeLayout) result.findViewById(R.id.layout_root);
            holder.name = (TextView) result.findViewById(R.id.textview_name);
            holder.selectedIcon = (ImageView) result.findViewById(R.id.image_view_selected);
            result.setTag(holder);
        } else {
            // Assumes convertView came from item_popup_menu here, so its tag is a
            // PopupMenuViewHolder.
            holder = (PopupMenuViewHolder) result.getTag();
        }
        PopupMenuItem menuItem = getItemAt(position);
        if (menuItem == null) {
            result = null;
        } else {
            holder.name.setText(HtmlUtils.fromHtml(menuItem.getName()));
            // Both branches reset the selected state and icon, since a recycled row may have been
            // the selected one; with selectedPosition 2, only row 2 gets setSelected(true) and a
            // visible icon.
            if (selectedPosition == position) {
                holder.root.setSelected(true);
                holder.selectedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.root.setSelected(false);
                holder.selectedIcon.setVisibility(View.GONE);
            }
        }
        return result;
    }

    static class PopupMenuViewHolder {
        private RelativeLayout root;
        private TextView name;
        private ImageView selectedIcon;
    }
}
