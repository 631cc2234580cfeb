/*
 * Shared set-up for the home tests: splashNext runs SplashActivity and captures the intent it
 * starts, and startHome builds MainActivity from that intent. startHome returns only once channels
 * are on screen. The logged-in user is held by the AppController singleton and outlives a single
 * test, so it is cleared before every test.
 */
package com.ralbevan.vn.home;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.ServerTestBase;
import com.ralbevan.vn.activity.MainActivity;
import com.ralbevan.vn.activity.SplashActivity;
import com.ralbevan.vn.application.AppController;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * Starts the app as its launcher does: SplashActivity fetches the config, then MainActivity opens.
 */
public abstract class HomeTestBase extends ServerTestBase {

    @Before
    public void resetUser() {
        AppController.getInstance().setLoggedInUser(null);
    }

    protected Intent splashNext() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A one-element array lets the anonymous condition hand back the intent, since it can only
        // capture final locals. Each check takes the next started intent from the queue.
        final Intent[] next = new Intent[1];
        waitFor(new Condition() {
            @Override
            public boolean met() {
                next[0] = Shadows.shadowOf(splash).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    protected MainActivity startHome() throws Exception {
        // MainActivity is built from splash's own intent, so any extras splash sets reach it.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, splashNext()).setup().get();
        // the channels, as category tabs or as a grid
        waitFor(new Condition() {
            @Override
            public boolean met() {
                ViewPager tabs = (ViewPager) main.findViewById(R.id.channel_pager);
                GridView grid = (GridView) main.findViewById(R.id.grid_content);
                // The tab pager must exist. Then either its pages or the grid must have children,
                // which covers both display types.
                return tabs != null && (tabs.getChildCount() > 0 || grid.getChildCount() > 0);
            }
        });
        return main;
    }
}
