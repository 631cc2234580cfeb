/*
 * Robolectric tests for SettingActivity on its own, without the server base. They cover the player
 * choice stored in AppController's preferences, the checkboxes kept across a new activity, and the
 * adult category toggle guarded by a password. The answer helper fills the latest dialog's text
 * fields in layout order and presses a button. That lets each test step through the create,
 * confirm, change and enter flows.
 */
package com.ralbevan.vn.misc;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.SettingActivity;
import com.ralbevan.vn.application.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Each call builds a new, fully set-up activity, which several tests use to read back what was
     * stored.
     */
    private static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Picks list item index from the player dialog, then idles the main looper so any work that
     * was posted runs first.
     */
    private static void choosePlayer(SettingActivity activity, int index) {
        activity.findViewById(R.id.textSelectPlayer).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playerChoiceIsSavedForThePlayers() {
        SettingActivity activity = open();
        choosePlayer(activity, 0);
        // Index 0 must give a default player and useDevicePlayer true on a new activity, and index
        // 1 must give false for both.
        assertTrue(AppController.getInstance().getPreferences().isDefaultPlayer());
        assertTrue(open().useDevicePlayer());
        choosePlayer(activity, 1);
        assertFalse(AppController.getInstance().getPreferences().isDefaultPlayer());
        assertFalse(open().useDevicePlayer());
    }

    @Test
    public void volumeAndNotificationChoicesAreKept() {
        SettingActivity activity = open();
        ((CheckBox) activity.findViewById(R.id.checkbox_show_control_volume_brightness)).setChecked(false);
        activity.finish();
        SettingActivity again = open();
        assertFalse(((CheckBox) again.findViewById(R.id.checkbox_show_control_volume_brightness)).isChecked());
        // The notification box is never touched and must be checked in a new activity.
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox_enable_notification)).isChecked());
    }

    /**
     * Depth-first walk that adds EditTexts in child order. answer relies on this order to match
     * texts to fields.
     */
    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    /** Fills the latest dialog's fields and presses one of its buttons. */
    private static void answer(int button, String... texts) {
        // texts[i] goes into the i-th field found. More texts than fields throws, and fewer leaves
        // the remaining fields as they are.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<EditText>();
        collect(dialog.getWindow().getDecorView(), fields);
        for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
        }
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void adultCategoryIsSwitchedBehindItsPassword() {
        SettingActivity activity = open();
        CheckBox adult = (CheckBox) activity.findViewById(R.id.checkbox_show_category);
        SharedPreferences prefs = activity.getSharedPreferences("prefs_setting", Context.MODE_PRIVATE);

        // With no password set, the dialog takes a new password twice. "12" is rejected with
        // txt_min_password_error, while "1234" switches the category on and stores the flag.
        adult.performClick();
        answer(AlertDialog.BUTTON_POSITIVE, "12", "12");
        assertEquals(activity.getString(R.string.txt_min_password_error), ShadowToast.getTextOfLatestToast());
        answer(AlertDialog.BUTTON_POSITIVE, "1234", "1234");
        assertTrue(adult.isChecked());
        assertTrue(prefs.getBoolean("is_showed_category_18", false));

        // With a password set, the dialog has one field. A wrong entry gives
        // txt_confirm_password_error and leaves the dialog showing.
        adult.performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        answer(AlertDialog.BUTTON_POSITIVE, "9999");
        assertEquals(activity.getString(R.string.txt_confirm_password_error), ShadowToast.getTextOfLatestToast());
        assertTrue(login.isShowing());
        // The negative button opens a three-field dialog for the old, new and confirmed password.
        // Changing 1234 to 5678 stores "5678" and leaves the box checked.
        answer(AlertDialog.BUTTON_NEGATIVE);
        answer(AlertDialog.BUTTON_POSITIVE, "1234", "5678", "5678");
        assertEquals("5678", prefs.getString("password18", null));
        assertTrue(adult.isChecked());

        // The right password switches the category off and stores false, which a new activity
        // reads back as unchecked.
        adult.performClick();
        answer(AlertDialog.BUTTON_POSITIVE, "5678");
        assertFalse(adult.isChecked());
        assertFalse(prefs.getBoolean("is_showed_category_18", true));
        assertFalse(((CheckBox) open().findViewById(R.id.checkbox_show_category)).isChecked());
    }

    @Test
    public void aPasswordTypedWithSpacesAroundItStillOpensTheCategory() {
        SettingActivity activity = open();
        CheckBox adult = (CheckBox) activity.findViewById(R.id.checkbox_show_category);
        adult.performClick();
        // A password created with surrounding spaces must be accepted when entered the same way,
        // switching the category off.
        answer(AlertDialog.BUTTON_POSITIVE, " 1234 ", " 1234 ");
        adult.performClick();
        answer(AlertDialog.BUTTON_POSITIVE, " 1234 ");
        assertFalse(adult.isChecked());

        adult.performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Old password without spaces, new one with spaces. Entering " 5678 " must then switch the
        // category back on.
        answer(AlertDialog.BUTTON_POSITIVE, "1234", " 5678 ", " 5678 ");
        adult.performClick();
        answer(AlertDialog.BUTTON_POSITIVE, " 5678 ");
        assertTrue(adult.isChecked());
    }
}
