/*
 * Lists the channels passed in the "channel_list" argument and opens a player screen when a row
 * with a link is tapped. The adapter's own select callback opens a popup menu for a channel
 * instead. onCreateView reads the list, then sets up the ListView, the adapter and the click
 * handling in that order, since each later step uses fields set by the earlier ones. A copy of the
 * list is kept in displayedChannels, but the adapter and the clicks use channels.
 */
package com.ralbevan.vn.fragment;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.BaseActivity;
import com.ralbevan.vn.activity.PlayerActivity;
import com.ralbevan.vn.activity.PlayerDefaultActivity;
import com.ralbevan.vn.adapter.ChannelAdapter;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.ChannelSelectListener;
import com.ralbevan.vn.model.Channel;
import com.ralbevan.vn.util.ChannelPopupMenu;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB) public class ChannelFragment extends Fragment {
  private View rootView;
  private List<Channel> channels;
  private List<Channel> displayedChannels;
  private ListView listView;
  private ChannelAdapter adapter;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.layout_channel_list, container, false);
    channels = getArguments().getParcelableArrayList("channel_list");

    // The fragment needs arguments; if they lack the list, it returns no view and none of the
    // setup below runs.
    if (channels == null) {
      return null;
    }

    displayedChannels = new ArrayList<>();
    displayedChannels.addAll(channels);

    setupListView();
    setupAdapter();
    setupItemClick();
    return rootView;
  }

  private void setupListView() {
    listView = (ListView) rootView.findViewById(R.id.listview_content);
    int apiLevel = AppController.getInstance().getSdkVersion();
    // Fast scroll is turned off only on API levels 11 to 13 and turned on for every other level.
    if (apiLevel == 11
        || apiLevel == 12
        || apiLevel == 13) {
      listView.setFastScrollEnabled(false);
    } else {
      listView.setFastScrollEnabled(true);
    }
  }

  private void setupAdapter() {
    adapter = new ChannelAdapter(getActivity(), channels);
    listView.setAdapter(adapter);
    listView.setVisibility(View.VISIBLE);
  }

  private void setupItemClick() {
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((BaseActivity) getActivity()).setSoftInputAdjustPan(getActivity());
        // Ignores a click whose position is past the end of the list.
        if (channels == null || position >= channels.size()) return;
        Channel channel = channels.get(position);
        if (channel != null
            && channel.getLink() != null
            && !channel.getLink().trim().isEmpty()) {
          Bundle bundle = new Bundle();
          bundle.putParcelable("channel", channel);
          // The tapped channel and a category_type of 0 go to the player screen.
          bundle.putInt("category_type", 0);

          // A user preference chooses between the default player screen and the app's own player.
          if (AppController.getInstance().getPreferences().isDefaultPlayer()) {
            ((BaseActivity) getActivity()).openScreen(PlayerDefaultActivity.class, bundle);
          } else {
            ((BaseActivity) getActivity()).openScreen(PlayerActivity.class, bundle);
          }
        } else {
          // A channel with a null or blank link shows an "updating data" toast instead of opening
          // a player.
          Toast.makeText(getActivity(),
              getActivity().getResources().getString(R.string.txt_updating_data),
              Toast.LENGTH_SHORT).show();
        }
      }
    });

    // setupAdapter runs before this method in onCreateView, so the adapter is set here.
    if (adapter != null) {
      adapter.setListener(new ChannelSelectListener() {
        @Override public void onChannelSelected(View view, Channel channel) {
          new ChannelPopupMenu(getActivity(), channel, view, true);
        }
      });
    }
  }
}
