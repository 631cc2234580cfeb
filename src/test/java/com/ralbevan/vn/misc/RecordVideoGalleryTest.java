/*
 * Tests the recordings screen on files written into ralbevan/record under external storage:
 * listing, order, playing, deleting one and deleting all. Four files are made with chosen sizes
 * and ages. The list must show only the three that are not empty, newest first. A click must open
 * PlayerEntertainmentActivity with the file path, and the long-press and menu deletions must
 * remove the files on disk. A final fresh activity checks the empty state and that the folder
 * itself stays.
 */
package com.ralbevan.vn.misc;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.ServerTestBase;
import com.ralbevan.vn.activity.PlayerEntertainmentActivity;
import com.ralbevan.vn.activity.RecordVideoGallery;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.RecordItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordVideoGalleryTest extends ServerTestBase {

    /**
     * Writes size zero bytes and sets the modification time to now minus age milliseconds, so a
     * larger age makes an older file.
     */
    private static File record(File folder, String name, int size, long age) throws Exception {
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    /**
     * Needs an AlertDialog showing, and presses its positive button.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void recordsAreListedPlayedAndDeleted() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "ralbevan/record");
        folder.mkdirs();
        // Ages are 30 s, 10 s, 20 s and 0 s. The empty file is the newest but has size 0, so four
        // files give three rows, ordered 10 s, 20 s, 30 s.
        File oldest = record(folder, "vtv1.mp4", 300, 30000);
        File newest = record(folder, "vtv3.mp4", 100, 10000);
        record(folder, "htv7.mp4", 200, 20000);
        record(folder, "empty.mp4", 0, 0);
        // The default player is turned off, and the test then expects a click to open
        // PlayerEntertainmentActivity with the path under video_link.
        AppController.getInstance().getPreferences().setDefaultPlayer(false);

        final RecordVideoGallery activity = Robolectric.buildActivity(RecordVideoGallery.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.gridContent);
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return list.getAdapter() != null;
            }
        });
        assertEquals(3, list.getAdapter().getCount());
        String[] order = {"vtv3.mp4", "htv7.mp4", "vtv1.mp4"};
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], ((RecordItem) list.getAdapter().getItem(i)).getTitle());
        }

        // Position 2 is the oldest file.
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerEntertainmentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(oldest.getAbsolutePath(), started.getStringExtra("video_link"));

        // Long-pressing position 0, the newest file, and confirming must remove both its row and
        // the file.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        confirm();
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return list.getAdapter().getCount() == 2;
            }
        });
        assertFalse(newest.exists());

        // The delete-all menu item must empty the folder entirely, taking the unlisted empty file
        // as well, and then show textNoRecord.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        confirm();
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return activity.findViewById(R.id.textNoRecord).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(0, folder.list().length);

        // A fresh screen on the now-empty folder must also show textNoRecord, and the folder must
        // still exist.
        final RecordVideoGallery empty = Robolectric.buildActivity(RecordVideoGallery.class).setup().get();
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return empty.findViewById(R.id.textNoRecord).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(folder.isDirectory());
    }
}
