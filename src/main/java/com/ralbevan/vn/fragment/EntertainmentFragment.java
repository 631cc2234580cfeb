/*
 * Builds a fixed grid of five entertainment entries and sends each tap to its screen, logging an
 * "Action Category" event with the entry's title. Each entry carries an id from 1 to 5, and the
 * click switch uses that id rather than the grid position, so the order in buildItems can change
 * without breaking routing. Entries 3 to 5 all open TVShowCategoryActivity with a title and two
 * URL keys in the bundle, while entries 1 and 2 open their own screens without a bundle. The host
 * activity must be a MainActivity, since clicks cast to it.
 */
package com.ralbevan.vn.fragment;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.MainActivity;
import com.ralbevan.vn.activity.entertainment.FilmListActivity;
import com.ralbevan.vn.activity.entertainment.ReplayCategoryActivity;
import com.ralbevan.vn.activity.entertainment.TVShowCategoryActivity;
import com.ralbevan.vn.adapter.EntertainmentAdapter;
import com.ralbevan.vn.model.EntertainmentItem;

import java.util.ArrayList;

public class EntertainmentFragment extends BaseFragment {

  private View rootView;
  private GridView gridView;
  private ArrayList<EntertainmentItem> items;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // With no container no view is created, and bindViews, buildItems and setupItemClick do not
    // run.
    if (container == null) {
      return null;
    }
    rootView = inflater.inflate(R.layout.fragment_entertainment, container, false);

    bindViews();
    buildItems();
    setupItemClick();
    return rootView;
  }

  private void bindViews() {
    gridView = (GridView) rootView.findViewById(R.id.grid_content);
  }

  private void buildItems() {
    items = new ArrayList<>();
    // Below API 16 the replay tile uses the same background as the TV show tile; from API 16 it
    // gets its own.
    if (Build.VERSION.SDK_INT < 16) {
      items.add(new EntertainmentItem(1, getActivity().getString(R.string.txt_entertainment_replay),
          R.drawable.ic_replay, R.drawable.bg_entertainment_item_4));
    } else {
      items.add(new EntertainmentItem(1, getActivity().getString(R.string.txt_entertainment_replay),
          R.drawable.ic_replay, R.drawable.bg_entertainment_item_1));
    }
    items.add(new EntertainmentItem(2, getActivity().getString(R.string.txt_entertainment_film),
        R.drawable.ic_film, R.drawable.bg_entertainment_item_2));
    items.add(new EntertainmentItem(3, getActivity().getString(R.string.txt_entertainment_cartoon),
        R.drawable.ic_cartoon, R.drawable.bg_entertainment_item_3));
    items.add(new EntertainmentItem(4, getActivity().getString(R.string.txt_entertainment_tv_show),
        R.drawable.ic_tv_show, R.drawable.bg_entertainment_item_4));
    items.add(new EntertainmentItem(5, getActivity().getString(R.string.txt_entertainment_football_video),
            R.drawable.ic_football, R.drawable.bg_entertainment_item_5));
    EntertainmentAdapter adapter = new EntertainmentAdapter(getActivity(), items);
    gridView.setAdapter(adapter);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB) private void setupItemClick() {
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores a click whose position is past the end of the list.
        if (items.size() <= position) return;
        int entryId = items.get(position).getId();
        // A bundle is made for every click, but only entries 3 to 5 fill it and pass it on.
        Bundle bundle = new Bundle();
        switch (entryId) {
          case 1: // Replay
            ((MainActivity) getActivity()).openScreen(ReplayCategoryActivity.class);
            ((MainActivity) getActivity()).trackEvent("Action Category",
                getString(R.string.txt_entertainment_replay));
            break;
          case 2: // Film
            ((MainActivity) getActivity()).openScreen(FilmListActivity.class);
            ((MainActivity) getActivity()).trackEvent("Action Category",
                getString(R.string.txt_entertainment_film));
            break;
          case 3: // Cartoon
            bundle.putString("screen_title",
                getString(R.string.txt_entertainment_cartoon));
            // The URL keys are passed exactly as written, and TVShowCategoryActivity reads them
            // from its bundle.
            bundle.putString("url_category",
                "==wYhJHdv9mbDFGdld2bylHTpNHd");
            bundle.putString("url_list",
                "=MWYyR3bv5GTpNHd");
            ((MainActivity) getActivity()).openScreen(TVShowCategoryActivity.class, bundle);
            ((MainActivity) getActivity()).trackEvent("Action Category",
                getString(R.string.txt_entertainment_cartoon));
            break;
          case 4: // TV Show
            bundle.putString("screen_title",
                getString(R.string.txt_entertainment_tv_show));
            bundle.putString("url_category",
                "0Z3co92dDFGdld2bylHTpNHd");
            bundle.putString("url_list",
                "==Ad2NHavdHTpNHd");
            ((MainActivity) getActivity()).openScreen(TVShowCategoryActivity.class, bundle);
            ((MainActivity) getActivity()).trackEvent("Action Category",
                getString(R.string.txt_entertainment_tv_show));
            break;
          case 5: // Football video
            bundle.putString("screen_title",
                    getString(R.string.txt_entertainment_football_video));
            bundle.putString("url_category",
                    "m92b0JWYsxmVpRWZvNUY0V2ZvJXe");
            bundle.putString("url_list",
                    "=Y2bvRnYhxGbWlGZl9GTpNHd");
            // Only the football entry sets football_video_type, so the other category screens open
            // without that flag.
            bundle.putBoolean("football_video_type", true);
            ((MainActivity) getActivity()).openScreen(TVShowCategoryActivity.class, bundle);
            ((MainActivity) getActivity()).trackEvent("Action Category",
                    getString(R.string.txt_entertainment_football_video));
            break;
        }
      }
    });
  }
}
