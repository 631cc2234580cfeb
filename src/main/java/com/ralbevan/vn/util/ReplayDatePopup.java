/*
 * Builds a drop-down popup of replay dates, slightly wider than three quarters of the screen.
 * Callers take the list view to handle selection, then show and dismiss the popup. The constructor
 * creates the popup and the list before binding the adapter, which needs the list.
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ralbevan.vn.R;
import com.ralbevan.vn.adapter.ReplayDateAdapter;
import com.ralbevan.vn.model.ReplayDate;

import java.util.List;

public class ReplayDatePopup {
    private PopupWindow popupWindow = null;
    private Activity activity = null;
    private List<ReplayDate> dates = null;
    private ListView listView = null;
    private ReplayDateAdapter adapter = null;

    public ReplayDatePopup(Activity activity, List<ReplayDate> dates) {
        this.activity = activity;
        this.dates = dates;

        createPopup();
        setupAdapter();
    }

    public ListView getListView() {
        return this.listView;
    }

    private void createPopup() {
        DisplayMetrics metrics = new DisplayMetrics();

        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RelativeLayout layoutPopup = (RelativeLayout) ((LayoutInflater)
                activity.getSystemService(ContextWrapper.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.popup_select_type, (ViewGroup) activity.findViewById(R.id.layout_root), false);

        ScreenMetrics mt = new ScreenMetrics(activity);
        // The width is 20 px plus three quarters of the screen width, multiplied before the
        // integer division: a 1080 px screen gives 20 + 810 = 830 px.
        popupWindow = new PopupWindow(layoutPopup, 20 + mt.getWidth() * 3/4, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        popupWindow.setTouchable(true);
        // Because a background drawable is set, a touch outside the popup closes it.
        popupWindow.setOutsideTouchable(true);


        popupWindow.setContentView(layoutPopup);
        listView = (ListView) layoutPopup.findViewById(R.id.listview_menu);
        // The selector drawable replaces the list's default pressed and selected row background.
        listView.setSelector(R.drawable.bg_default_listview);
    }

    private void setupAdapter() {
        adapter = new ReplayDateAdapter(activity, this.dates);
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
}
