/*
 * Shows the app's cached channels grouped by category, either as one swipeable tab per category or
 * as a single grid with a header at the start of each category. The layout comes from the saved
 * "display_type" setting: 1 builds tabs, any other value builds the grid. onCreateView finds the
 * views, then refresh() builds the chosen layout and attaches click handlers. Both layouts also
 * collect the channels whose ids are in FavoriteChannelStore and pass them to
 * MainActivity.showChannels. When either cached list is missing or empty, a message appears
 * instead, and tapping it reloads settings and rebuilds everything.
 */
package com.ralbevan.vn.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.ralbevan.vn.R;
import com.ralbevan.vn.adapter.ChannelGridAdapter;
import com.ralbevan.vn.activity.BaseActivity;
import com.ralbevan.vn.activity.MainActivity;
import com.ralbevan.vn.activity.PlayerActivity;
import com.ralbevan.vn.activity.PlayerDefaultActivity;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.LoadListener;
import com.ralbevan.vn.callback.ChannelActionListener;
import com.ralbevan.vn.model.Category;
import com.ralbevan.vn.model.Channel;
import com.ralbevan.vn.service.SettingsService;
import com.ralbevan.vn.util.ChannelPopupMenu;
import com.ralbevan.vn.util.FavoriteChannelStore;
import com.ralbevan.vn.viewpager.ChannelPagerAdapter;

import dev.dworks.libs.astickyheader.SimpleSectionedGridAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Fragment that builds its channel display from the categories and channels held by AppController.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainChannelFragment extends BaseFragment {
    /**
     * Header positions for the grid, given as item indexes into channels; it is refilled on each
     * grid build.
     */
    private ArrayList<SimpleSectionedGridAdapter.Section> sections = new ArrayList<SimpleSectionedGridAdapter.Section>();
    /**
     * Pages for the tab layout, one ChannelFragment per category, kept in the same order as
     * tabTitles.
     */
    private List<Fragment> fragments = new Vector<Fragment>();
    /**
     * This fragment's own copy of the channel list; both setup methods reorder it or remove
     * entries from it.
     */
    private ArrayList<Channel> channels;
    private ArrayList<Category> categories;
    private ChannelGridAdapter channelAdapter;

    private ProgressBar progressBar;
    private TextView networkText;
    private GridView contentGrid;
    private View rootView;

    private PagerSlidingTabStrip tabStrip;
    private ViewPager channelPager;
    private ChannelPagerAdapter pagerAdapter;
    /**
     * Tab labels, one per category, matched by index to fragments.
     */
    private ArrayList<String> tabTitles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container there is nothing to inflate into, so no view is created.
        if (container == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.fragment_main_channel, container, false);
        // If any setup step throws, the stack trace is printed and the partly built root view is
        // still returned.
        try {
            initViews();
            loadContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }


    private void initViews() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        networkText = (TextView) rootView.findViewById(R.id.textview_network);
        contentGrid = (GridView) rootView.findViewById(R.id.grid_content);

        // The grid's fast scroll depends on the device's API level, independent of the display
        // type used later to choose tabs or grid.
        int apiLevel = AppController.getInstance().getSdkVersion();
        // API levels 11, 12 and 13 disable grid fast scroll
        if (apiLevel == 11 || apiLevel == 12 || apiLevel == 13) {
            contentGrid.setFastScrollEnabled(false);
        } else {
            contentGrid.setFastScrollEnabled(true);
        }

        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.channels_tabs);
        channelPager = (ViewPager) rootView.findViewById(R.id.channel_pager);

        tabStrip.setIndicatorColorResource(R.color.color_tab_strip_indicator);
        tabStrip.setIndicatorHeight(6);
        tabStrip.setTextColorResource(R.color.color_tabs_item);
        tabStrip.setAllCaps(false);
    }

    private void loadContent() {
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Hides the message and the grid so that showCategories makes visible only the layout it
     * builds. Listeners are attached afterwards so that the grid adapter already exists when one
     * was built.
     */
    private synchronized void refresh() {
        progressBar.setVisibility(View.VISIBLE);
        networkText.setVisibility(View.GONE);
        contentGrid.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        showCategories();
        setListeners();
    }

    /**
     * Linear search that returns the first category with the given id, or null when there is no
     * match or the list has not been loaded.
     */
    public Category findCategoryById(int id) {
        if (categories != null) {
            for (int i = 0; i < categories.size(); i++) {
                if (categories.get(i).getId() == id) {
                    return categories.get(i);
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Chooses between the empty message, the tab layout and the grid layout.
     */
    private void showCategories() {
        ArrayList<Category> categoryList = AppController.getInstance().getCategories();
        ArrayList<Channel> channelList = AppController.getInstance().getChannels();
        if (categoryList == null || channelList == null || categoryList.size() == 0 || channelList.size() == 0) {
            contentGrid.setVisibility(View.GONE);
            showEmptyMessage();
            return;
        }
        // New lists are filled from AppController's lists, so the removals and reordering done
        // later change only these copies.
        categories = new ArrayList<Category>();
        channels = new ArrayList<Channel>();

        categories.addAll(categoryList);
        channels.addAll(channelList);

        if (categories != null && channels != null && categories.size() != 0 && channels.size() != 0) {
            // When the setting was never saved, the default 1 selects the tab layout.
            int displayType = getActivity().getSharedPreferences("prefs_setting", Context.MODE_PRIVATE).getInt("display_type", 1);

            if (displayType == 1) {
                tabStrip.setVisibility(View.VISIBLE);
                channelPager.setVisibility(View.VISIBLE);
                setupTabs();
            } else {
                contentGrid.setVisibility(View.VISIBLE);
                setupGrid();
            }
        } else {
            contentGrid.setVisibility(View.GONE);
            showEmptyMessage();
        }
    }

    /**
     * Builds one page per category holding that category's channels, then attaches the pages to
     * the pager and the tab strip.
     */
    private void setupTabs() {
        tabStrip.setVisibility(View.VISIBLE);
        channelPager.setVisibility(View.VISIBLE);

        tabTitles = new ArrayList<String>();
        fragments = new ArrayList<Fragment>();

        // The list is reversed and then walked from its end, so each category still sees channels
        // in their original order. Walking backwards lets matched channels be removed without
        // skipping the next one.
        Collections.reverse(channels);
        ArrayList<Channel> favList = new ArrayList<Channel>();

        FavoriteChannelStore store = new FavoriteChannelStore(getActivity());
        ArrayList<Integer> favIds = store.getChannelIds();

        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            tabTitles.add(category.getName());

            List<Channel> categoryChannels = new ArrayList<Channel>();

            for (int j = channels.size() - 1; j >= 0; j--) {
                Channel channel = channels.get(j);
                // Each matched favourite id is removed from favIds, so a channel seen again under
                // a later category is not added a second time.
                if (favIds != null) {
                    for (int k = 0; k < favIds.size(); k++) {
                        if (favIds.get(k) == channel.getId()) {
                            favList.add(channel);
                            favIds.remove(k);
                            break;
                        }
                    }
                }
                // A channel is removed once it is placed, so later categories scan fewer channels;
                // channels whose category id matches no category are never placed on a page.
                if (channel.getCategoryId() == category.getId()) {
                    categoryChannels.add(channel);
                    channels.remove(j);
                }
            }

            /*
             * Show the list of channels in current main category tag
             */
            ChannelFragment chFragment = new ChannelFragment();
            Bundle args = new Bundle();
            // The channels go to the page as a parcelable list under "channel_list".
            args.putParcelableArrayList("channel_list", (ArrayList<? extends Parcelable>) categoryChannels);
            chFragment.setArguments(args);
            fragments.add(chFragment);
        }

        pagerAdapter = new ChannelPagerAdapter(getActivity().getSupportFragmentManager(), fragments, tabTitles);

        channelPager.setAdapter(pagerAdapter);

        // Converts 4 dp into pixels for the gap between pages, for example 8 px at a display
        // density of 2.0.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                .getDisplayMetrics());
        channelPager.setPageMargin(pageMargin);

        tabStrip.setViewPager(channelPager);
        // After the pager and tabs are wired up, the collected favourites go to the activity.
        pagerAdapter.notifyDataSetChanged();
        ((MainActivity) getActivity()).showChannels(favList);
    }

    /**
     * Orders the channels by category, records a header at each category change and sets the
     * grid's adapter, which wraps the channel adapter with those headers.
     */
    private void setupGrid() {
        // The headers of an earlier build of the grid go, so each build has its own.
        sections.clear();
        ArrayList<Channel> favList = new ArrayList<Channel>();
        FavoriteChannelStore store = new FavoriteChannelStore(getActivity());
        ArrayList<Integer> favIds = store.getChannelIds();

        ArrayList<Channel> orderedChannels = new ArrayList<Channel>();
        // Channels are taken category by category in category order, so each category's channels
        // end up next to each other. Channels whose category id matches no category are dropped.
        for (int i = 0; i < this.categories.size(); i++) {
            Category category = categories.get(i);
            for (int j = 0; j < channels.size(); j++) {
                Channel channel = channels.get(j);
                if (category.getId() == channel.getCategoryId()) {
                    orderedChannels.add(channel);
                }
                // Favourites are collected during the first category's pass, since each found id
                // is removed from favIds.
                if (favIds != null) {
                    for (int k = 0; k < favIds.size(); k++) {
                        if (favIds.get(k) == channel.getId()) {
                            favList.add(channel);
                            favIds.remove(k);
                            break;
                        }
                    }
                }
            }
        }

        // The fields are updated in place with the grouped order so that the grid adapter and the
        // header positions use the same list.
        if (channels != null) {
            channels.clear();
        } else {
            channels = new ArrayList<Channel>();

        }
        channels.addAll(orderedChannels);

        // Adds a header at index 0 for the first channel's category and another at each index
        // where the category id changes. Example: category ids [5, 5, 7] give headers at 0 and 2.
        if (channels != null && channels.size() > 0 && categories != null && categories.size() > 0) {
            int categoryId = channels.get(0).getCategoryId();
            Category category = findCategoryById(categoryId);
            if (category != null) {
                sections.add(new SimpleSectionedGridAdapter.Section(0, category.getName()));
            }

            for (int i = 0; i < channels.size(); i++) {
                Channel channel = channels.get(i);
                if (channel.getCategoryId() != categoryId) {
                    categoryId = channel.getCategoryId();
                    category = findCategoryById(categoryId);

                    if (category != null) {
                        sections.add(new SimpleSectionedGridAdapter.Section(i, category.getName()));
                    }
                }
            }
        } else {
            channels = new ArrayList<Channel>();
        }

        // The grid adapter is built here, and its listener is attached later by setListeners.
        channelAdapter = new ChannelGridAdapter(getActivity(), channels);

        SimpleSectionedGridAdapter simpleSectionedGridAdapter = new SimpleSectionedGridAdapter(getActivity(),
                channelAdapter, R.layout.grid_item_header, R.id.header_layout, R.id.header);

        simpleSectionedGridAdapter.setGridView(contentGrid);

        // An array of exactly the right size is passed, so toArray fills that array rather than
        // allocating a new one.
        SimpleSectionedGridAdapter.Section[] dummy = new SimpleSectionedGridAdapter.Section[sections.size()];
        simpleSectionedGridAdapter.setSections(sections.toArray(dummy));

        contentGrid.setAdapter(simpleSectionedGridAdapter);
        contentGrid.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).showChannels(favList);
    }

    /**
     * Reuses the network text view to show the empty-data message; setListeners makes the same
     * view a reload button.
     */
    private void showEmptyMessage() {
        networkText.setText(getString(R.string.txt_empty_data));
        networkText.setVisibility(View.VISIBLE);
    }

    /**
     * Attaches the reload handler to the message view and, when a grid adapter exists, the channel
     * click handlers; in the tab layout channelAdapter is still null here.
     */
    private synchronized void setListeners() {
        networkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When offline, only an error dialog appears; otherwise the settings are fetched
                // again before rebuilding.
                if (!AppController.getInstance().isNetworkAvailable()) {
                    ((BaseActivity) getActivity()).showInfoDialog(null,
                            getString(R.string.txt_check_error_network));
                } else {
                    SettingsService service = new SettingsService(getActivity());
                    service.fetchSettings(new LoadListener() {
                        @Override
                        public void onLoadFailed() {
                            ((BaseActivity) getActivity()).showInfoDialog(null,
                                    getString(R.string.msg_error_occurred));
                        }

                        @Override
                        public void onLoadFinished() {
                            // Once the settings have loaded, the views are looked up again and the
                            // chosen layout is rebuilt from the refreshed AppController data.
                            initViews();
                            loadContent();
                        }
                    });
                }
            }
        });

        if (channelAdapter != null) {
            channelAdapter.setListener(new ChannelActionListener() {
                @Override
                public void onChannelLongClick(View caller, Channel channel) {
                    new ChannelPopupMenu(getActivity(), channel, caller, true);
                }

                @Override
                public void onChannelClick(View caller, Channel channel) {
                    // A channel opens only when its link has characters other than whitespace;
                    // otherwise a short toast reports the error.
                    if (channel != null && channel.getLink() != null && channel.getLink().trim().length() != 0) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("channel", channel);
                        // Opening from this screen always passes category type 0 to the player.
                        bundle.putInt("category_type", 0);
                        // The player preference decides which of the two player screens receives
                        // the channel.
                        if (AppController.getInstance().getPreferences().isDefaultPlayer()) {
                            ((BaseActivity) getActivity()).openScreen(PlayerDefaultActivity.class, bundle);
                        } else {
                            ((BaseActivity) getActivity()).openScreen(PlayerActivity.class, bundle);
                        }
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.txt_error_channel)
                                , Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
