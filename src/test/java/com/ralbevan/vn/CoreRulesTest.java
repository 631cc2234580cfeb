/*
 * Exercises rules held in the shared AppController and its helpers, using fixed data and no
 * server. The rules are channel search with the adult filter, group lookup by link prefix,
 * comma-separated domain lists, cleanText, the VIP-only adult category, and the HTTP client's
 * cache. Each test sets the state it reads on the same AppController instance.
 */
package com.ralbevan.vn;

import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.Channel;
import com.ralbevan.vn.model.ChannelGroup;
import com.ralbevan.vn.model.User;
import com.ralbevan.vn.util.AppUtils;
import com.ralbevan.vn.util.JsonDataParser;
import com.squareup.okhttp.Cache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    private final AppController app = AppController.getInstance();

    /**
     * Only the id, category, name and description vary; the other constructor arguments are fixed.
     */
    private static Channel channel(int id, int categoryId, String name, String description) {
        return new Channel(id, categoryId, name, "", "link" + id, description, 0, false, "");
    }

    @Test
    public void searchMatchesNameOrDescriptionAndHidesAdultUnlessAllowed() {
        // Channel 2 sits in category 9, the adult category hidden here, and channel 3 matches
        // "vtv" only through its description.
        app.setChannels(new ArrayList<Channel>(Arrays.asList(
                channel(1, 1, "VTV1", "thoi su"), channel(2, 9, "VTV dem", "18+"), channel(3, 2, "HTV7", "vtv doi tac"))));
        app.setShowAdultCategory(false);
        // With adults hidden, lower-case "vtv" finds VTV1 by name and HTV7 by description, giving
        // 2 results. List order is kept, so index 1 is channel 3.
        assertEquals(2, app.searchChannels("vtv").size());
        assertEquals(3, app.searchChannels("vtv").get(1).getId());
        app.setShowAdultCategory(true);
        // Allowing adults adds "VTV dem" for 3 results, and upper-case "VTV" matching them shows
        // the search ignores case.
        assertEquals(3, app.searchChannels("VTV").size());
        assertEquals(0, app.searchChannels("sctv").size());
    }

    @Test
    public void channelGroupIsTheFirstWhosePrefixStartsTheLink() {
        ChannelGroup short1 = new ChannelGroup(1, "x", "u1", false);
        ChannelGroup long1 = new ChannelGroup(2, "xy", "u2", false);
        app.setChannelGroups(new ArrayList<ChannelGroup>(Arrays.asList(short1, long1)));
        // Both "x" and "xy" start "xyz"; the first group in list order wins, not the longest
        // prefix.
        assertSame(short1, app.findChannelGroup("xyz"));
        // "axy" contains "xy" but starts with neither prefix, so no group is found.
        assertNull(app.findChannelGroup("axy"));
        assertNull(app.findChannelGroup(null));
    }

    @Test
    public void domainListsDropBlanksAndKeepTheOldListForBlankText() {
        // The text is split on commas and each piece is trimmed; the blank middle piece is
        // dropped, leaving two domains.
        app.setAllowedDomains("a.com, ,b.com ");
        assertEquals(Arrays.asList("a.com", "b.com"), app.getAllowedDomains());
        // Text that is blank after trimming leaves the previous list untouched rather than
        // clearing it.
        app.setAllowedDomains("  ");
        assertEquals(Arrays.asList("a.com", "b.com"), app.getAllowedDomains());
        app.setExcludedDomains("c.vn");
        assertEquals(Arrays.asList("c.vn"), app.getExcludedDomains());
    }

    @Test
    public void cleanTextDecryptsLinksEncryptedWithTheServerKeys() throws Exception {
        // applyPrivateKeys reads both keys as Base64 text under privateKey, so the raw
        // 16-character keys are encoded first.
        JsonDataParser.applyPrivateKeys(new JSONObject().put("privateKey", new JSONObject()
                .put("ivKey", AppUtils.base64Encode("k7Qm2vXa9Lp4Zt1c"))
                .put("secretKey", AppUtils.base64Encode("Rb5Fc8Wf9Lc6Yr2l"))));
        // "fptplay=vtv1,ytb=abc" encrypted with those keys, zero-filled to two blocks
        assertEquals("fptplay=vtv1,ytb=abc", AppUtils.cleanText("LaX2GouyiUJZVEXtVyLM5BKHMpXpzUfB7RyG4htJ0T8="));
        // Text that is not encrypted comes back only trimmed, and null gives the empty string.
        assertEquals("vhtv2=VTV1", AppUtils.cleanText(" vhtv2=VTV1 "));
        assertEquals("", AppUtils.cleanText(null));
    }

    @Test
    public void adultCategoryAndItsChannelsAreKeptOnlyForVip() throws Exception {
        JSONObject data = new JSONObject()
                .put("category", new JSONArray("[{\"id\":1,\"title\":\"VTV\"},{\"id\":9,\"title\":\"18+\"}]"))
                .put("channel", new JSONArray("[{\"id\":1,\"categoryId\":1,\"title\":\"a\"},{\"id\":2,\"categoryId\":9,\"title\":\"b\"}]"));
        // This user is not VIP, so category 9 and its one channel are left out, leaving one
        // category and one channel.
        app.setLoggedInUser(new User(1, "A", "", "a@b.c", "p", "", false, null));
        JsonDataParser.applyCategories(data);
        JsonDataParser.applyChannels(data);
        assertEquals(1, app.getCategories().size());
        assertEquals(1, app.getChannels().size());
        // The same data applied again for a VIP user keeps both categories, and the second channel
        // keeps category 9.
        app.setLoggedInUser(new User(1, "A", "", "a@b.c", "p", "", true, "31/12/2027"));
        JsonDataParser.applyCategories(data);
        JsonDataParser.applyChannels(data);
        assertEquals(2, app.getCategories().size());
        assertEquals(9, app.getChannels().get(1).getCategoryId());
        // Logging out again keeps the VIP user from carrying over to later tests through the
        // shared AppController.
        app.setLoggedInUser(null);
    }

    @Test
    public void sharedInstanceIsTheRunningApplication() {
        // screens hand it to analytics as a context
        assertEquals("com.ralbevan.vn", AppController.getInstance().getApplicationContext().getPackageName());
    }

    @Test
    public void httpClientKeepsOneDiskCache() {
        Cache cache = app.getHttpClient().getCache();
        assertNotNull(cache);
        // A second call must return the very same Cache object, so the disk cache is built once
        // rather than per call.
        assertSame(cache, app.getHttpClient().getCache());
    }
}
