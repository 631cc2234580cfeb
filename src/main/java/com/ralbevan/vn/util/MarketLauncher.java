package com.ralbevan.vn.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.ralbevan.vn.R;

public class MarketLauncher {
    public static void openStoreLink(Context context, String linkName) {
        // A null or blank link does nothing.
        if (linkName != null && !linkName.trim().isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(linkName));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                showUninstallToast(context);
            } catch (Exception e) {
                e.printStackTrace();
                showUninstallToast(context);
            }
        }
    }

    private static void showUninstallToast(Context context) {
        String message = context.getString(R.string.txt_market_uninstall);
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }
}
