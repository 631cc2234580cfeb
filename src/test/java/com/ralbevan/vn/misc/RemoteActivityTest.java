package com.ralbevan.vn.misc;

import android.widget.GridView;
import android.widget.ListView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.ServerTestBase;
import com.ralbevan.vn.activity.RemoteActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubserver.TvBox;

import static org.junit.Assert.assertEquals;

public class RemoteActivityTest extends ServerTestBase {
    private TvBox box;

    @Before
    public void startBox() throws Exception {
        box = new TvBox("TV Box phòng khách", "127.0.0.1");
        box.start();
    }

    @After
    public void stopBox() {
        box.stop();
    }

    /**
     * Setup drives the activity through its lifecycle. The latest dialog is read as the device
     * list, and the condition needs exactly one entry.
     */
    private ListView findBox(ActivityController<RemoteActivity> controller) throws Exception {
        controller.setup();
        final ListView devices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listContent);
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return devices.getAdapter().getCount() == 1;
            }
        });
        return devices;
    }

    @Test
    public void theBoxIsFoundAndReceivesTheKeysInOrder() throws Exception {
        ActivityController<RemoteActivity> first = Robolectric.buildActivity(RemoteActivity.class);
        findBox(first);
        // leaving the screen frees the discovery port, so the box is found again on the next visit
        first.get().finish();
        // After finish, the rest of the lifecycle is driven, so the first activity is torn down
        // before the second one is built.
        first.pause().stop().destroy();

        ActivityController<RemoteActivity> controller = Robolectric.buildActivity(RemoteActivity.class);
        ListView devices = findBox(controller);
        RemoteActivity activity = controller.get();
        assertEquals("TV Box phòng khách", devices.getAdapter().getView(0, null, devices)
                .<android.widget.TextView>findViewById(R.id.text_name).getText().toString());
        // A freshly built row view is passed as the clicked view.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);

        activity.findViewById(R.id.btnPower).performClick();
        activity.findViewById(R.id.btnUp).performClick();
        activity.findViewById(R.id.btnCenter).performClick();
        GridView keypad = (GridView) activity.findViewById(R.id.gridKeypad);
        // As the assertion below shows, keypad cells 6 and 10 send "7" and "0".
        keypad.getChildAt(6).performClick();
        keypad.getChildAt(10).performClick();
        activity.findViewById(R.id.btnBack).performClick();
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return box.keys().size() == 6;
            }
        });
        assertEquals(Arrays.asList("POWER", "UP", "CENTER", "7", "0", "BACK"), box.keys());
        // The box must have seen exactly one remote after both visits.
        assertEquals(1, box.remotes().size());
        activity.finish();
    }
}
