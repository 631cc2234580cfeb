package com.ralbevan.vn.util;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.MainActivity;
import com.ralbevan.vn.model.Channel;
import com.ralbevan.vn.model.PopupMenuItem;

import java.util.ArrayList;

/**
 * A channel's menu, shown at the given view as soon as it is made: add the channel to the
 * favourites (or remove it) and show its schedule. The favourites drawer of the home screen
 * follows the change. fromList is true when opened from a channel list, false from a player.
 */
public class ChannelPopupMenu {
    private Activity activity;
    private Channel channel;
    private MenuPopup popup;

    public ChannelPopupMenu(Activity activity, Channel channel, View anchor, boolean fromList) {
        this.activity = activity;
        this.channel = channel;
        final boolean favorite = new FavoriteChannelStore(activity).containsChannelId(channel.getId());
        ArrayList<PopupMenuItem> items = new ArrayList<PopupMenuItem>();
        items.add(new PopupMenuItem(activity.getString(favorite ? R.string.txt_remove_favorite : R.string.txt_add_favorite), null));
        items.add(new PopupMenuItem(activity.getString(R.string.txt_channel_schedule), null));
        popup = new MenuPopup(activity, items);
        popup.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popup.dismiss();
                if (position == 0) {
                    toggleFavorite(favorite);
                } else {
                    AppHelper.showSchedule(ChannelPopupMenu.this.activity, ChannelPopupMenu.this.channel);
                }
            }
        });
        popup.showAt(anchor);
    }

    private void toggleFavorite(boolean favorite) {
        FavoriteChannelStore store = new FavoriteChannelStore(activity);
        MainActivity main = MainActivity.getInstance();
        if (favorite) {
            store.removeChannelId(channel.getId());
            if (main != null) {
                // The drawer may hold another copy of the channel: remove it by id.
                for (Channel item : new ArrayList<Channel>(main.getFavouriteChannels())) {
                    if (item.getId() == channel.getId()) {
                        main.removeChannel(item);
                    }
                }
            }
            Toast.makeText(activity, R.string.txt_removed_favorite, Toast.LENGTH_SHORT).show();
        } else {
            store.addChannelId(channel.getId());
            if (main != null) {
                main.addChannel(channel);
            }
            Toast.makeText(activity, R.string.txt_added_favorite, Toast.LENGTH_SHORT).show();
        }
    }
}
