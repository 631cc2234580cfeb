/*
 * Hosts three top-up fragments in a ViewPager with matching tabs. For its whole lifetime it
 * listens for the "broadcast_relogin" broadcast. Receiving it sets a flag, and finish then returns
 * RESULT_OK with an empty intent; otherwise no result is set. The receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.ralbevan.vn.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.ralbevan.vn.R;
import com.ralbevan.vn.fragment.TopupCardFragment;
import com.ralbevan.vn.fragment.TopupInfoFragment;
import com.ralbevan.vn.fragment.TopupSmsFragment;
import com.ralbevan.vn.viewpager.ChannelPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TopupActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Positions must line up with the titles list built in setupTabs.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private BroadcastReceiver reloginReceiver;
    /**
     * Set by the receiver and read only in finish.
     */
    private boolean reloginRequired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup);
        initViews();
        setupTabs();
        // Registered after the tabs are set up, and stays registered until onDestroy.
        registerReloginReceiver();
    }

    private void registerReloginReceiver() {
        reloginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter admits only this action; the check repeats it, ignoring case.
                if (intent.getAction().equalsIgnoreCase("broadcast_relogin")) {
                    setReloginRequired(true);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_relogin");
        // A receiver registered on the activity context must be unregistered before the activity
        // is destroyed, which onDestroy does.
        registerReceiver(reloginReceiver, filter);
    }

    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
    }

    /**
     * Fragments and titles are paired by index: 0 card top-up, 1 SMS, 2 info.
     */
    private void setupTabs() {
        TopupCardFragment topupCardFragment = new TopupCardFragment();
        TopupSmsFragment topupSmsFragment = new TopupSmsFragment();
        TopupInfoFragment topupInfoFragment = new TopupInfoFragment();
        fragments.add(topupCardFragment);
        fragments.add(topupSmsFragment);
        fragments.add(topupInfoFragment);
        ArrayList<String> titles = new ArrayList<>();
        titles.add(getString(R.string.topup));
        titles.add(getString(R.string.sms));
        titles.add(getString(R.string.topup_info));
        ChannelPagerAdapter adapter = new ChannelPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);
        // The tabs take their labels and count from the adapter through the ViewPager.
        tabLayout.setupWithViewPager(viewPager);
    }

    public void setReloginRequired(boolean reloginRequired) {
        this.reloginRequired = reloginRequired;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button goes through finish so a pending re-login result is still set.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // Without the flag no result is set, so the caller receives the platform default,
        // RESULT_CANCELED.
        if (reloginRequired) {
            setResult(RESULT_OK, new Intent());
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (reloginReceiver != null) {
            try {
                // An IllegalArgumentException here means the receiver was not registered; it is
                // logged and destruction continues.
                unregisterReceiver(reloginReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onDestroy();
    }
}
