/*
 * Binds a list of ItemLive matches to rows of the item_live layout for an AdapterView. Each row
 * shows two team names and a league, optional round, hour, date and note lines, and two logos
 * loaded through the shared ImageLoader with options from AppController. getView inflates a row
 * only when no recycled view is offered, keeps its child views in a LiveViewHolder stored as the
 * row's tag, and on reuse reads that holder back, so only the binding step runs for each position.
 * getCount, getItemAt and getView all read the one list passed to the constructor.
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
import com.ralbevan.vn.model.ItemLive;
import com.ralbevan.vn.util.HtmlUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class LiveAdapter extends BaseAdapter {
    private Context context;
    /**
     * The constructor always overwrites this with the caller's list, which may be null, so every
     * reader checks for null first.
     */
    private List<ItemLive> items = new ArrayList<>();

    public LiveAdapter(Context context, List<ItemLive> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view asks for no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public ItemLive getItemAt(int position) {
        // position must be below getCount(), or List.get throws IndexOutOfBoundsException.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        LiveViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (result == null) {
            result = inflater.inflate(R.layout.item_live, parent, false);
            holder = new LiveViewHolder();
            // Child views are looked up once per inflated row; recycled rows reach the same
            // references through the tag.
            holder.team1 = (TextView) result.findViewById(R.id.textTeam1);
            holder.team2 = (TextView) result.findViewById(R.id.textTeam2);
            holder.league = (TextView) result.findViewById(R.id.textLeague);
            holder.round = (TextView) result.findViewById(R.id.textRound);
            holder.hour = (TextView) result.findViewById(R.id.textHour);
            holder.date = (TextView) result.findViewById(R.id.textDate);
            holder.note = (TextView) result.findViewById(R.id.textNote);
            holder.logo1 = (ImageView) result.findViewById(R.id.imageLogo1);
            holder.logo2 = (ImageView) result.findViewById(R.id.imageLogo2);
            result.setTag(holder);
        } else {
            // Assumes convertView was inflated here from item_live, so its tag is a
            // LiveViewHolder; any other tag makes this cast fail.
            holder = (LiveViewHolder) result.getTag();
        }
        ItemLive item = getItemAt(position);
        if (item == null) {
            result = null;
        } else {
            String team1 = item.getTeam1();
            String team2 = item.getTeam2();
            String league = item.getLeague();
            String round = item.getRound();
            String hour = item.getHour();
            String date = item.getDate();
            String note = item.getNote();

            holder.team1.setText(HtmlUtils.fromHtml(team1));
            holder.team2.setText(HtmlUtils.fromHtml(team2));
            holder.league.setText(HtmlUtils.fromHtml(league));
            // Each optional line sets visibility in both branches because a recycled row may still
            // show the previous item's state; for example, a row that showed round "Final" and is
            // reused for an item whose round is "  " trims to empty and hides the view.
            if (round == null || round.trim().isEmpty())
                holder.round.setVisibility(View.GONE);
            else {
                holder.round.setText(HtmlUtils.fromHtml(round));
                holder.round.setVisibility(View.VISIBLE);
            }
            if (hour == null || hour.trim().isEmpty())
                holder.hour.setVisibility(View.GONE);
            else {
                holder.hour.setText(HtmlUtils.fromHtml(hour));
                holder.hour.setVisibility(View.VISIBLE);
            }
            if (date == null || date.trim().isEmpty())
                holder.date.setVisibility(View.GONE);
            else {
                holder.date.setText(HtmlUtils.fromHtml(date));
                holder.date.setVisibility(View.VISIBLE);
            }
            if (note == null || note.trim().isEmpty())
                holder.note.setVisibility(View.GONE);
            else {
                holder.note.setText(HtmlUtils.fromHtml(note));
                holder.note.setVisibility(View.VISIBLE);
            }
            // Both logos are requested on every bind, so a recycled row's ImageViews get this
            // item's images and not the last row's.
            ImageLoader.getInstance().displayImage(item.getLogo1(), holder.logo1, AppController.getInstance().getImageOptions());
            ImageLoader.getInstance().displayImage(item.getLogo2(), holder.logo2, AppController.getInstance().getImageOptions());
        }
        return result;
    }

    static class LiveViewHolder {
        private TextView team1;
        private TextView team2;
        private TextView league;
        private TextView round;
        private TextView hour;
        private TextView date;
        private TextView note;
        private ImageView logo1;
        private ImageView logo2;
    }
}
