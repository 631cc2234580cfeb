/*
 * Submits gift codes through a fresh GiftCodeActivity for a logged-in user and reads the outcome
 * from the dialog that appears. A new stub server is built from the data files for each test.
 */
package com.ralbevan.vn.account;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.GiftCodeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GiftCodeTest extends AccountTestBase {

    /**
     * setup() brings the activity to the resumed state before the code is typed and confirm is
     * clicked. The answer arrives later, so callers wait for it.
     */
    private GiftCodeActivity submit(String code) {
        GiftCodeActivity activity = Robolectric.buildActivity(GiftCodeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editGiftCode)).setText(code);
        activity.findViewById(R.id.buttonConfirm).performClick();
        return activity;
    }

    private static void closeDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the button's click handling, which finishes the activity on
        // success.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void validCodeIsAcceptedOnceThenRefused() throws Exception {
        logIn();
        GiftCodeActivity first = submit("TETVUIVE");
        waitForMessage("Nhận quà thành công: Bộ hình nền Tết 2027");
        closeDialog();
        // Closing the success dialog finishes the screen with RESULT_OK.
        assertTrue(first.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());

        // Sending the same code a second time, within one test and one server, is refused, and the
        // screen stays open after the dialog closes.
        GiftCodeActivity second = submit("TETVUIVE");
        waitForMessage("Mã quà tặng đã được sử dụng");
        closeDialog();
        assertFalse(second.isFinishing());
    }

    @Test
    public void emptyCodeIsRefused() throws Exception {
        logIn();
        GiftCodeActivity activity = submit("   ");
        // Spaces alone count as empty. The message is read right after the click without waiting,
        // so it shows before any request is made.
        assertEquals(activity.getString(R.string.enter_giftcode_empty), dialogMessage());
        assertFalse(activity.isFinishing());
    }
}
