/*
 * Builds a drop-down popup that lists search-result channels and opens the chosen one in a player
 * screen. The constructor runs three steps in order. createPopup inflates the layout, fixes the
 * maximum height and finds the list; setupAdapter binds the channels and shrinks the popup to fit
 * its rows; setupListeners handles taps. The same channel list backs both the adapter and the
 * click handler, so a row's position indexes straight into it. The hosting activity must be a
 * BaseActivity, because the click handler casts to it.
 */
package com.ralbevan.vn.util;

import android.app.Activity;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.BaseActivity;
import com.ralbevan.vn.activity.PlayerActivity;
import com.ralbevan.vn.activity.PlayerDefaultActivity;
import com.ralbevan.vn.adapter.SearchChannelAdapter;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.Channel;

import java.util.ArrayList;

public class ChannelSearchPopup {
    private PopupWindow popupWindow = null;
    private Activity activity = null;
    private ArrayList<Channel> channels = null;
    private ListView listView = null;
    private SearchChannelAdapter adapter = null;
    /**
     * Upper bound for the popup height. createPopup sets it to half the screen height before
     * setupAdapter compares against it.
     */
    private int popupHeight = 0;

    /**
     * The order matters: setupAdapter and setupListeners use the popup and list view that
     * createPopup creates, and would hit null without it.
     */
    public ChannelSearchPopup(Activity activity, ArrayList<Channel> channels) {
        this.activity = activity;
        this.channels = channels;

        createPopup();
        setupAdapter();
        setupListeners();
    }

    public PopupWindow getPopupWindow() {
        return this.popupWindow;
    }

    private void createPopup() {
        DisplayMetrics metrics = new DisplayMetrics();

        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RelativeLayout layoutPopup = (RelativeLayout) ((LayoutInflater)
                activity.getSystemService(ContextWrapper.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.popup_search, (ViewGroup) activity.findViewById(R.id.layout_root), false);

        ScreenMetrics mt = new ScreenMetrics(activity);
        popupHeight = mt.getHeight() / 2;
        // The popup starts at full width and the maximum height, and setupAdapter may lower the
        // height afterwards. The true flag makes the popup focusable.
        popupWindow = new PopupWindow(layoutPopup, ViewGroup.LayoutParams.MATCH_PARENT,
                popupHeight, true);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);

        popupWindow.setContentView(layoutPopup);

        // Tắt fast scroll với các loại thiết bị 11, 12 và 13
        listView = (ListView) layoutPopup.findViewById(R.id.listview_menu);
        int deviceType = AppController.getInstance().getSdkVersion();
        if (
                deviceType == 11 ||
                deviceType == 12 ||
                deviceType == 13) {
            listView.setFastScrollEnabled(false);
        } else {
            listView.setFastScrollEnabled(true);
        }
    }

    /**
     * Inflates and measures every row with no constraint, sums their heights, adds 10 px and uses
     * the smaller of that total and popupHeight. On a 1920 px screen, 5 rows of 100 px give a 510
     * px popup, while 20 rows total 2010 and are capped at 960.
     */
    private void setupAdapter() {
        adapter = new SearchChannelAdapter(activity, this.channels);
        listView.setAdapter(adapter);

        // tính chiều cao của ListView
        int totalHeight = 0;
        View view;
        for (int i = 0; i < adapter.getCount(); i++) {
            view = adapter.getView(i, null, listView);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += view.getMeasuredHeight();
        }
        totalHeight += 10;

        if (totalHeight >= popupHeight) {
            popupWindow.setHeight(popupHeight);
        } else {
            popupWindow.setHeight(totalHeight);
        }
    }

    private void setupListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup closes and setSoftInputAdjustPan runs before any checks, so both
                // happen even for a tap that ends in a toast.
                popupWindow.dismiss();
                ((BaseActivity) activity).setSoftInputAdjustPan(activity);
                if (channels != null && position < channels.size()) {
                    Channel channel = channels.get(position);
                    // A null channel, or one with a missing or blank link, only shows the
                    // updating-data toast. Otherwise the channel goes into a bundle with category
                    // type 0, and the default-player preference decides which player screen opens.
                    if (channel == null || channel.getLink() == null
                            || channel.getLink().trim().length() == 0) {
                        Toast.makeText(activity,
                                activity.getResources().getString(R.string.txt_updating_data),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("channel", channel);
                        bundle.putInt("category_type", 0);

                        if (AppController.getInstance().getPreferences().isDefaultPlayer()) {
                            ((BaseActivity) activity).openScreen(PlayerDefaultActivity.class, bundle);
                        } else {
                            ((BaseActivity) activity).openScreen(PlayerActivity.class, bundle);
                        }

                    }

                }
            }
        });
    }

    public void showAt(View anchor) {
        popupWindow.showAsDropDown(anchor);
    }

}
