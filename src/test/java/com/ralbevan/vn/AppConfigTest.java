package com.ralbevan.vn;

import com.ralbevan.vn.activity.MyTestActivity;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.LoadListener;
import com.ralbevan.vn.model.Category;
import com.ralbevan.vn.model.Channel;
import com.ralbevan.vn.service.ApiResponse;
import com.ralbevan.vn.service.HttpClient;
import com.ralbevan.vn.service.SettingsService;
import com.ralbevan.vn.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class AppConfigTest extends ServerTestBase {

    @Test
    public void fetchedConfigIsApplied() throws Exception {
        AppController.getInstance().setAppConfig(null);
        MyTestActivity activity = Robolectric.buildActivity(MyTestActivity.class).setup().get();
        final boolean[] finished = new boolean[1];
        new SettingsService(activity).fetchSettings(new LoadListener() {
            @Override
            public void onLoadStarted() {
            }

            @Override
            public void onLoadFinished() {
                finished[0] = true;
            }
        });
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return finished[0];
            }
        });

        ArrayList<Category> categories = AppController.getInstance().getCategories();
        assertEquals(3, categories.size());
        assertEquals("Kênh VTV", categories.get(0).getName());
        ArrayList<Channel> channels = AppController.getInstance().getChannels();
        assertEquals(5, channels.size());
        assertFalse(channels.get(0).getLink().contains("live/"));
        assertEquals(StubServer.baseUrl() + "live/vtv1.m3u8", AppUtils.cleanText(channels.get(0).getLink()));
        assertEquals(StubServer.baseUrl() + "topup-info", AppController.getInstance().getPreferences().getTopupUrl());
        assertEquals("com.ralbevan.vn", AppController.getInstance().getUserProfile().getPackageName());
    }

    @Test
    public void serverErrorGivesErrorResponse() {
        ApiResponse response = new HttpClient().request(AppController.getInstance().encodeUrl("t9mYpxWZ"), "POST",
                new ArrayList<com.ralbevan.vn.service.RequestParam>());
        assertEquals(108, response.getCode());
        assertEquals("Không thể kết nối đến server (108_400)", response.getMessage());
        assertNull(response.getData());
    }
}
