/*
 * Builds support-library AlertDialogs and returns each one already shown, so callers can dismiss
 * it later. The message, HTML and display-type dialogs close on a choice and report it through
 * DialogButtonListener. The three password dialogs share passwordFields and showFormDialog, which
 * stack masked EditTexts and attach the click handlers after show so that neither button closes
 * the dialog; those callers receive the EditText views, read them and must dismiss the returned
 * dialog themselves.
 */
package com.ralbevan.vn.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralbevan.vn.R;
import com.ralbevan.vn.callback.DialogButtonListener;
import com.ralbevan.vn.callback.FormListener;
import com.ralbevan.vn.callback.TextFieldListener;
import com.ralbevan.vn.callback.TextPairListener;

/**
 * Static helpers only; each call takes its context and keeps no state.
 */
public class DialogUtils {

    /**
     * Shows a message with up to two buttons: the negative text calls onNegative, the positive
     * text calls onPositive, and a null text leaves that button out. Either button closes the
     * dialog.
     */
    public static Dialog showAlertDialog(Context context, String title, String negativeText, String positiveText,
                                         String message, boolean cancelOnTouchOutside, boolean cancelable,
                                         final DialogButtonListener listener) {
        // A null title leaves the title area out.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        if (negativeText != null) {
            // With both button texts null the dialog can only be left by back or an outside touch,
            // and only when those are allowed.
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    listener.onNegative();
                }
            });
        }
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    listener.onPositive();
                }
            });
        }
        AlertDialog dialog = builder.create();
        // Set on the built dialog; cancelling by back or outside touch calls neither listener
        // method.
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.show();
        return dialog;
    }

    /**
     * Shows an HTML page with an OK button, which calls onPositive.
     */
    public static Dialog showWebDialog(Context context, String title, String html, boolean cancelable,
                                       final DialogButtonListener listener) {
        // The HTML is loaded with no base URL, so relative links and images in it do not resolve
        // against any site.
        WebView webView = new WebView(context);
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(webView)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                    // AlertDialog closes the dialog itself after this runs; back, when cancelable,
                    // closes it without a callback.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositive();
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Lets the user choose how the channels show: the grid calls onPositive, the category tabs
     * (displayType 1) call onNegative. The current type is checked.
     */
    public static Dialog showDisplayTypeDialog(Activity activity, boolean cancelable, int displayType,
                                               final DialogButtonListener listener) {
        // Index 0 is tabs and index 1 is grid; displayType 1 checks tabs and any other value, such
        // as 0 or 2, checks grid.
        String[] types = {activity.getString(R.string.txt_display_tabs), activity.getString(R.string.txt_display_grid)};
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.txt_display_channel_type)
                .setCancelable(cancelable)
                .setSingleChoiceItems(types, displayType == 1 ? 0 : 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any pick closes the dialog, and picking the already checked type still
                        // calls the listener.
                        dialog.dismiss();
                        if (which == 1) {
                            listener.onPositive();
                        } else {
                            listener.onNegative();
                        }
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Asks for a new password twice. Confirm calls onConfirm and leaves the dialog open for
     * the caller to check; cancel calls onCancel.
     */
    public static Dialog showEnterPasswordDialog(Activity activity, boolean cancelOnTouchOutside, boolean cancelable,
                                                 final TextPairListener listener) {
        // fields[0] is the new password and fields[1] its confirmation; the listener gets the
        // views, not their text.
        final EditText[] fields = passwordFields(activity, R.string.txt_new_password, R.string.txt_confirm_password);
        // Cancel is wired like OK, after show, so it too leaves the dialog open until onCancel
        // dismisses it.
        return showFormDialog(activity, R.string.txt_set_password, fields, R.string.txt_cancel,
                cancelOnTouchOutside, cancelable, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onConfirm(fields[0], fields[1]);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onCancel(fields[0], fields[1]);
                    }
                });
    }

    /**
     * Asks for the current password, a new one and its confirmation. Confirm calls onConfirm and
     * leaves the dialog open for the caller to check; cancel calls onCancel.
     */
    public static Dialog showChangePasswordDialog(Activity activity, boolean cancelOnTouchOutside, boolean cancelable,
                                                  final FormListener listener) {
        // Field order is current, new, confirmation, matching the three arguments of onConfirm and
        // onCancel.
        final EditText[] fields = passwordFields(activity, R.string.txt_current_password,
                R.string.txt_new_password, R.string.txt_confirm_password);
        return showFormDialog(activity, R.string.txt_change_password, fields, R.string.txt_cancel,
                cancelOnTouchOutside, cancelable, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onConfirm(fields[0], fields[1], fields[2]);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onCancel(fields[0], fields[1], fields[2]);
                    }
                });
    }

    /**
     * Asks for the password. Confirm calls onConfirm and leaves the dialog open for the
     * caller to check; the second button, "change password", calls onChangePassword.
     */
    public static Dialog showLoginPasswordDialog(Activity activity, boolean cancelOnTouchOutside, boolean cancelable,
                                                 final TextFieldListener listener) {
        // The one field goes to both handlers, so the change-password path can start from what was
        // typed.
        final EditText[] fields = passwordFields(activity, R.string.txt_password);
        return showFormDialog(activity, R.string.txt_enter_password, fields, R.string.txt_change_password,
                cancelOnTouchOutside, cancelable, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onConfirm(fields[0]);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onChangePassword(fields[0]);
                    }
                });
    }

    /**
     * One masked field per hint, in hint order; callers rely on that index order. The password
     * variation only masks when combined with TYPE_CLASS_TEXT.
     */
    private static EditText[] passwordFields(Activity activity, int... hints) {
        EditText[] fields = new EditText[hints.length];
        for (int i = 0; i < hints.length; i++) {
            fields[i] = new EditText(activity);
            fields[i].setHint(hints[i]);
            fields[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        return fields;
    }

    /**
     * secondText labels the negative button, which callers use as Cancel or as "change password".
     */
    private static Dialog showFormDialog(Activity activity, int title, EditText[] fields, int secondText,
                                         boolean cancelOnTouchOutside, boolean cancelable,
                                         View.OnClickListener confirm, View.OnClickListener second) {
        // Fields stack in array order, top to bottom.
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        for (EditText field : fields) {
            form.addView(field);
        }
        // Null listeners still create the buttons, but getButton only returns them once the dialog
        // is shown.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(form)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.txt_ok, null)
                .setNegativeButton(secondText, null)
                .create();
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.show();
        // Set after show so that the buttons leave closing the dialog to the caller.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(confirm);
        // Back or an outside touch, when allowed, still closes the dialog without calling either
        // handler.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(second);
        return dialog;
    }
}
