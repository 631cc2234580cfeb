/*
 * Hands an APK URL to the system DownloadManager, which saves it in the public Downloads folder
 * under the URL's last path segment and leaves a notification when done. The method returns after
 * queueing and showing a toast; it neither waits for the download nor opens it.
 */
package com.ralbevan.vn.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.ralbevan.vn.R;

/**
 * Downloads a new version's APK in the background with the system's download manager, which
 * notifies when it is done.
 */
public class ApkUpdater {
    private Activity activity;

    public ApkUpdater(Activity activity) {
        this.activity = activity;
    }

    public void downloadUpdate(String url) {
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file takes the URL's last path segment as its name, so ".../files/app-2.apk" is
        // saved as Downloads/app-2.apk.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once; the download id it returns is not kept, so this class never
        // learns when the download ends.
        manager.enqueue(request);
        Toast.makeText(activity, R.string.txt_downloading_update, Toast.LENGTH_LONG).show();
    }
}
