/*
 * Builds a drop-down popup of search-result films: a tap opens the film's detail screen and a long
 * press shows its description. Setup runs createPopup, then setupAdapter, then setupListeners, and
 * each step uses fields the previous one filled. The films list is shared by the adapter and both
 * listeners, so list positions index into it directly. The hosting activity must be a
 * BaseActivity.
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
import com.ralbevan.vn.activity.entertainment.FilmDetailActivity;
import com.ralbevan.vn.adapter.FilmChannelStyleAdapter;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.DialogButtonListener;
import com.ralbevan.vn.model.Film;

import java.util.ArrayList;

public class FilmSearchPopup {
    private PopupWindow popupWindow = null;
    private Activity activity = null;
    private ArrayList<Film> films = null;
    private ListView listView = null;
    private FilmChannelStyleAdapter adapter = null;
    /**
     * Maximum popup height, half the screen height; setupAdapter never lets the popup grow past
     * it.
     */
    private int popupHeight = 0;

    public FilmSearchPopup(Activity activity, ArrayList<Film> films) {
        this.activity = activity;
        this.films = films;

        createPopup();
        setupAdapter();
        setupListeners();
    }

    private void createPopup() {
        DisplayMetrics metrics = new DisplayMetrics();

        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RelativeLayout layoutPopup = (RelativeLayout) ((LayoutInflater)
                activity.getSystemService(ContextWrapper.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.popup_search, (ViewGroup) activity.findViewById(R.id.layout_root), false);

        ScreenMetrics mt = new ScreenMetrics(activity);
        popupHeight = mt.getHeight() / 2;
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
     * The popup height follows the rows: each row is inflated and measured with no constraint, the
     * heights are summed, 10 px is added, and the result is capped at popupHeight. On a 1920 px
     * screen, 3 rows of 150 px give 460 px, while 15 such rows reach 2260 and are capped at 960.
     */
    private void setupAdapter() {
        adapter = new FilmChannelStyleAdapter(activity, this.films);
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
                // The popup is dismissed first, so it closes on every tap, even one that only ends
                // in a toast.
                popupWindow.dismiss();
                ((BaseActivity) activity).setSoftInputAdjustPan(activity);
                if (films != null && films.size() > position) {
                    Film film = films.get(position);
                    // A null or blank link only shows the updating-data toast.
                    if (film.getLink() == null || film.getLink().trim().trim().isEmpty()) {
                        Toast.makeText(activity,
                                activity.getResources().getString(R.string.txt_updating_data),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // The film is passed under the "film" key. The detail screen is started
                        // for a result with request code 102, which the hosting activity receives
                        // when that screen finishes.
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("film", film);
                        ((BaseActivity) activity).openScreenForResult(FilmDetailActivity.class, bundle, 102);
                    }

                }
            }
        });

        // ấn lâu vào item có mô tả thì sẽ hiển thị mô tả item đó cho biết
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (films != null && films.size() > position) {
                    Film film = films.get(position);
                    if (film.getDescription() != null && !film.getDescription().trim().isEmpty()) {
                        showDialog(film.getTitle(), film.getDescription());
                    }

                }
                // Returning true consumes the long press, so the normal item click does not also
                // fire. This applies whether or not a dialog was shown.
                return true;
            }
        });
    }

    public void showAt(View anchor) {
        popupWindow.showAsDropDown(anchor);
    }

    /**
     * Shows the given title and message through DialogUtils.showAlertDialog with only the OK label
     * supplied. Both button callbacks are empty, so the dialog simply closes.
     */
    private void showDialog(String title, String message) {
        DialogUtils.showAlertDialog(
                activity,
                title,
                null,
                activity.getString(R.string.txt_ok),
                message,
                false,
                true,
                new DialogButtonListener() {
                    @Override
                    public void onPositive() {

                    }

                    @Override
                    public void onNegative() {

                    }
                }
        );
    }
}
