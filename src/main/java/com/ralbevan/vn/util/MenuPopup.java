/*
 * Builds a drop-down menu popup one third of the screen wide, filled from a list of menu items.
 * Callers take the list view to attach their own click handling, then show the popup under an
 * anchor and dismiss it. They can also mark an item through removeItem, which only updates the
 * adapter's selected position and redraws.
 */
package com.ralbevan.vn.util;

import android.app.Activity;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ralbevan.vn.R;
import com.ralbevan.vn.adapter.PopupMenuAdapter;
import com.ralbevan.vn.model.PopupMenuItem;

import java.util.List;

public class MenuPopup {
    private PopupWindow popupWindow = null;
    private Activity activity = null;
    private List<PopupMenuItem> items = null;
    private ListView listView = null;
    private PopupMenuAdapter adapter = null;

    public MenuPopup(Activity activity, List<PopupMenuItem> items) {
        this.activity = activity;
        this.items = items;

        createPopup();
        setupAdapter();
    }

    public ListView getListView() {
        return this.listView;
    }

    public PopupWindow getPopupWindow() {
        return this.popupWindow;
    }

    private void createPopup() {
        DisplayMetrics metrics = new DisplayMetrics();

        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        LinearLayout layoutPopup = (LinearLayout) ((LayoutInflater)
                activity.getSystemService(ContextWrapper.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.popup_menu, (ViewGroup) activity.findViewById(R.id.layout_root), false);

        ScreenMetrics mt = new ScreenMetrics(activity);
        // The width is a third of the screen, for example 360 px on a 1080 px display, and the
        // height wraps the rows. The true flag makes the popup focusable.
        popupWindow = new PopupWindow(layoutPopup, mt.getWidth() / 3, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        popupWindow.setTouchable(true);
        // Together with the background drawable set above, this lets a touch outside the popup
        // dismiss it.
        popupWindow.setOutsideTouchable(true);


        popupWindow.setContentView(layoutPopup);
        listView = (ListView) layoutPopup.findViewById(R.id.listview_menu);
    }

    private void setupAdapter() {
        adapter = new PopupMenuAdapter(activity, this.items);
        listView.setAdapter(adapter);
    }

    public void showAt(View anchor) {
        popupWindow.showAsDropDown(anchor);
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Sets index as the adapter's selected position and posts the refresh to the UI thread, so it
     * can be called from a background thread. No item is taken out of the list here.
     */
    public void removeItem (int index) {
        adapter.setSelectedPosition(index);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }
}
